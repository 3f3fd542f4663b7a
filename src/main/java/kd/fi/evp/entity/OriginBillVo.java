/*
 * An archived original of a bill: the bill id, the URL of its XBRL file, the URL of the original
 * file and, for types other than evp_bkrs, the source XBRL.
 */
package kd.fi.evp.entity;

/**
 * @Description 原始单据档案
 */
public class OriginBillVo {

    private Object billid;
    private String xbrlurl;
    private String fileurl;
    private String sourceXbrl;

    public Object getBillid() {
        return billid;
    }

    public void setBillid(Object billid) {
        this.billid = billid;
    }

    public String getXbrlurl() {
        return xbrlurl;
    }

    public void setXbrlurl(String xbrlurl) {
        this.xbrlurl = xbrlurl;
    }

    public String getFileurl() {
        return fileurl;
    }

    public void setFileurl(String fileurl) {
        this.fileurl = fileurl;
    }

    public String getSourceXbrl() {
        return sourceXbrl;
    }

    public void setSourceXbrl(String sourceXbrl) {
        this.sourceXbrl = sourceXbrl;
    }
}
