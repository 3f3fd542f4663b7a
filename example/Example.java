/*
 * Calls a few jobs of the library as a caller in the suite would, against the kd.bos stand-in fed
 * from example/kd-bos-data.json, and prints what they return.
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import kd.fi.evp.common.util.BuildFileUtils;
import kd.fi.evp.common.util.EVoucherModel;
import kd.fi.evp.common.util.EvpDapUtil;

/**
 * @Description 调用示例
 */
public class Example {

    public static void main(String[] args) {
        System.out.println("凭证10关联的单据: " + EvpDapUtil.getLinkUpBills(Collections.singletonList(10L)));

        JSONObject voucher = BuildFileUtils.getVoucherJson(Collections.<Object>singleton(500L)).get(500L);
        System.out.println("单据500的凭证JSON: " + voucher);

        JSONObject invoice = BuildFileUtils.getInvoiceJson(EVoucherModel.EVP_INVORDRECEIVER,
                Collections.<Object>singleton(500L)).get(1L);
        String ticketType = EVoucherModel.TICKETTYPEMAP.get(EVoucherModel.EVP_INVORDRECEIVER);
        System.out.println("发票的XBRL文件名: " + EVoucherModel.createXBRLFilename(ticketType, invoice));

        byte[] xbrl = BuildFileUtils.json2Xbrl(JSON.toJSONString(voucher), "voucher");
        System.out.println("凭证的XBRL: " + new String(xbrl, StandardCharsets.UTF_8));
    }
}
