/*
 * One configured field of an evp_elevouchertype record: the query column (fieldnumber), the key it
 * is written under in invoice JSON (gbnumber), and the field type that decides how it is read.
 */
package kd.fi.evp.entity;

/**
 * @Description 票据字段属性
 */
public class FieldAttr {

    private String fieldname;
    private String fieldnumber;
    private String gbname;
    private String gbnumber;
    private String fieldtype;

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    public String getFieldnumber() {
        return fieldnumber;
    }

    public void setFieldnumber(String fieldnumber) {
        this.fieldnumber = fieldnumber;
    }

    public void setGbname(String gbname) {
        this.gbname = gbname;
    }

    public String getGbnumber() {
        return gbnumber;
    }

    public void setGbnumber(String gbnumber) {
        this.gbnumber = gbnumber;
    }

    public String getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(String fieldtype) {
        this.fieldtype = fieldtype;
    }
}
