/*
 * Holds fixed lookup tables that tie short ticket-type codes such as atr_receiver to their evp_
 * table names and back. A third table maps each evp_ table name to a verify-file prefix. All three
 * are filled once in the static block when the class loads, and nothing here changes them
 * afterwards. The class also builds a number-to-name map of voucher types read from
 * evp_elevouchertype. It derives XBRL path and file names from a ticket type plus a JSON record
 * holding bookdate, seqno and voucherid.
 */
package kd.fi.evp.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 电子凭证模型
 */
public class EVoucherModel {

    // 分录对照
    public static final Map<String, String> EVTABLEMAP = new HashMap<String, String>(16);
    // 来源单据对照， evp_bkrs->bkrs
    public static final Map<String, String> TICKETTYPEMAP = new HashMap<String, String>(16);
    //电子发票映射验签文件名
    public static final Map<String, String> EVP_TO_VERIFYFILENAME = new HashMap<String, String>(16);

    //分隔符
    public static final String SPLIT_LINE = "_";
    /**
     * Short ticket-type codes. Each is a key of EVTABLEMAP and a value of TICKETTYPEMAP, and
     * createXBRLFilename switches on three of them.
     */
    public static final String ATR_RECEIVER = "atr_receiver";
    public static final String RAI_RECEIVER = "rai_receiver";
    public static final String BKRS = "bkrs";
    public static final String BKER_RECEIVER = "bker_receiver";
    public static final String INV_ORD_RECEIVER = "inv_ord_receiver";
    public static final String INV_SPCL_RECEIVER = "inv_spcl_receiver";
    public static final String INV_TLF_RECEIVER = "inv_tlf_receiver";
    public static final String NTREV_GPM_RECEIVER = "ntrev_gpm_receiver";
    public static final String EINV_ORD_RECEIVER = "einv_ord_receiver";
    public static final String EINV_SPCL_RECEIVER = "einv_spcl_receiver";
    public static final String EFI = "efi";

    // 分录对照
    public static final String EVP_ATRRECEIVER = "evp_atrreceiver";
    public static final String EVP_RAIRECEIVER = "evp_raireceiver";
    public static final String EVP_BKRS = "evp_bkrs";
    public static final String EVP_BKERRECEIVER = "evp_bkerreceiver";
    public static final String EVP_INVORDRECEIVER = "evp_invordreceiver";
    public static final String EVP_INVSPCLRECEIVER = "evp_invspclreceiver";
    public static final String EVP_INVTLFRECEIVER = "evp_invtlfreceiver";
    public static final String EVP_EINVORDRECEIVER = "evp_einvordreceiver";
    public static final String EVP_EINVSPCLRECEIVER = "evp_einvspclreceiver";
    public static final String EVP_NTREVGPMRECEIVER = "evp_ntrevgpmreceiver";
    public static final String EVP_EFI = "evp_efi";
    /**
     * EVP_VOUCHER is in none of the three maps, so a get with it returns null from each of them.
     */
    public static final String EVP_VOUCHER = "evp_voucher";

    static {
        // Every short code maps to its evp_ table name. TICKETTYPEMAP below is the exact inverse,
        // so a round trip such as bkrs -> evp_bkrs -> bkrs returns the starting value.
        EVTABLEMAP.put(ATR_RECEIVER, "evp_atrreceiver");
        EVTABLEMAP.put(RAI_RECEIVER, "evp_raireceiver");
        EVTABLEMAP.put(BKRS, "evp_bkrs");
        EVTABLEMAP.put(BKER_RECEIVER, "evp_bkerreceiver");
        EVTABLEMAP.put(INV_ORD_RECEIVER, "evp_invordreceiver");
        EVTABLEMAP.put(INV_SPCL_RECEIVER, "evp_invspclreceiver");
        EVTABLEMAP.put(INV_TLF_RECEIVER, "evp_invtlfreceiver");
        EVTABLEMAP.put(EINV_ORD_RECEIVER, "evp_einvordreceiver");
        EVTABLEMAP.put(EINV_SPCL_RECEIVER, "evp_einvspclreceiver");
        EVTABLEMAP.put(NTREV_GPM_RECEIVER, "evp_ntrevgpmreceiver");
        EVTABLEMAP.put(EFI, "evp_efi");


        TICKETTYPEMAP.put("evp_atrreceiver", "atr_receiver");
        TICKETTYPEMAP.put("evp_raireceiver", "rai_receiver");
        TICKETTYPEMAP.put("evp_bkrs", "bkrs");
        TICKETTYPEMAP.put("evp_bkerreceiver", "bker_receiver");
        TICKETTYPEMAP.put("evp_invordreceiver", "inv_ord_receiver");
        TICKETTYPEMAP.put("evp_invspclreceiver", "inv_spcl_receiver");
        TICKETTYPEMAP.put("evp_invtlfreceiver", "inv_tlf_receiver");
        TICKETTYPEMAP.put("evp_einvordreceiver", "einv_ord_receiver");
        TICKETTYPEMAP.put("evp_einvspclreceiver", "einv_spcl_receiver");
        TICKETTYPEMAP.put("evp_ntrevgpmreceiver", "ntrev_gpm_receiver");
        TICKETTYPEMAP.put("evp_efi", "efi");

        // Verify-file prefixes mostly drop the receiver suffix, so evp_atrreceiver gives atr. bkrs
        // and efi keep their code unchanged.
        EVP_TO_VERIFYFILENAME.put("evp_atrreceiver", "atr");
        EVP_TO_VERIFYFILENAME.put("evp_raireceiver", "rai");
        EVP_TO_VERIFYFILENAME.put("evp_bkrs", "bkrs");
        EVP_TO_VERIFYFILENAME.put("evp_bkerreceiver", "bker");
        EVP_TO_VERIFYFILENAME.put("evp_invordreceiver", "inv_ord");
        EVP_TO_VERIFYFILENAME.put("evp_invspclreceiver", "inv_spcl");
        EVP_TO_VERIFYFILENAME.put("evp_invtlfreceiver", "inv_tlf");
        EVP_TO_VERIFYFILENAME.put("evp_einvordreceiver", "einv_ord");
        EVP_TO_VERIFYFILENAME.put("evp_einvspclreceiver", "einv_spcl");
        EVP_TO_VERIFYFILENAME.put("evp_ntrevgpmreceiver", "ntrev_gpm");
        EVP_TO_VERIFYFILENAME.put("evp_efi", "efi");
    }

    /**
     * Reads every row of evp_elevouchertype with no filter and maps number to name. If two rows
     * share a number, the later row in query order overwrites the earlier one. A new map is built
     * on each call.
     */
    public static Map<String, String> getNameMap() {
        Map<String, String> namemap = new HashMap<String, String>(16);
        DynamicObjectCollection typedyns = QueryServiceHelper.query("evp_elevouchertype", "number, name", null);
        for (DynamicObject dynamicObject : typedyns) {
            namemap.put(dynamicObject.getString("number"), dynamicObject.getString("name"));
        }
        return namemap;
    }

    /**
     * Joins type, bookdate and seqno with underscores, then appends voucherid directly after seqno
     * with no separator when it is non-empty. For example, type bkrs, bookdate D, seqno 7 and
     * voucherid 99 give bkrs_D_799. A missing JSON key reads as null and is concatenated as the
     * text null.
     */
    public static String createXBRLPath(String ticketType, JSONObject json) {
        String date = json.getString("bookdate");
        String voucherid = json.getString("voucherid");
        String seqno = json.getString("seqno");
        if (StringUtils.isNotEmpty(voucherid)) {
            return ticketType + "_" + date + "_" + seqno + voucherid;
        } else {
            return ticketType + "_" + date + "_" + seqno;
        }
    }

    /**
     * Builds the XML file name. Unlike createXBRLPath, it puts an underscore before voucherid, and
     * for three types it replaces seqno with a type-specific JSON field.
     */
    public static String createXBRLFilename(String ticketType, JSONObject json) {
        String date = json.getString("bookdate");
        String voucherid = json.getString("voucherid");
        String seqno = json.getString("seqno");

        // bkrs is renamed before the switch, so it matches no case and keeps seqno. The name then
        // starts with bkrs_receiver: bookdate D, seqno 7 and no voucherid give
        // bkrs_receiver_D_7.xml.
        if ("bkrs".equals(ticketType)) {
            ticketType = "bkrs_receiver";
        }

        // For atr_receiver and rai_receiver the seqno part becomes the ticket-number field, and
        // for bker_receiver it becomes IdentifyingCode. All other types keep seqno.
        switch (ticketType) {
            case ATR_RECEIVER:
                seqno = json.getString("ElectronicInvoiceAirTransportReceiptNumber");
                break;
            case RAI_RECEIVER:
                seqno = json.getString("ElectronicInvoiceRailwayETicketNumber");
                break;
            case BKER_RECEIVER:
                seqno = json.getString("IdentifyingCode");
                break;
            default:
                break;
        }
        if (StringUtils.isNotEmpty(voucherid)) {
            return ticketType + "_" + date + "_" + seqno + "_" + voucherid + ".xml";
        } else {
            return ticketType + "_" + date + "_" + seqno + ".xml";
        }
    }

    /**
     * Returns the text before the first dot, so a.b.xml gives a. A name without a dot comes back
     * whole, and null gives an empty string.
     */
    public static String createXBRLpath(String filename) {
        return filename == null ? "" : filename.split("\\.")[0];
    }

}
