/*
 * Builds the data that XBRL accounting files are made from, and converts and extracts the XBRL
 * itself. json2Xbrl turns a JSON string into UTF-8 XBRL bytes, and extractXBRL pulls XBRL out of
 * an .ofd or .pdf file. getVoucherJson and the getInvoiceJson family query voucher, invoice or
 * bank-statement records and turn each one into an insertion-ordered JSONObject, keyed by source
 * bill id or by record id. For invoice types, the fields that are selected and the keys they are
 * stored under come from the field entries of the matching evp_elevouchertype record. getXbrlurls
 * and notPoolDyns read archived records by their pool state (isintopool) and their deletion flag.
 */
package kd.fi.evp.common.util;

import api.VoucherFileUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.evp.entity.FieldAttr;
import kd.fi.evp.entity.OriginBillVo;

/**
 * @desc 组建XBRL文件的工具类
 */
public class BuildFileUtils {
    /**
     * Used only to log the parameters of json2Xbrl.
     */
    private static final Log logger = LogFactory.getLog(BuildFileUtils.class);

    /**
     * Constants from here to NAMEOFACCOUNTINGENTITY's group are the element keys written into
     * voucher JSON, including the tuple keys that hold nested lists.
     */
    public static final String DEBITORCREDIT = "DebitOrCredit";
    public static final String NAMEOFGENERALLEDGERSUBJECT = "NameOfGeneralLedgerSubject";
    public static final String NAMEOFSUBSIDIARYLEDGERSUBJECT = "NameOfSubsidiaryLedgerSubject";
    public static final String RECORDEDAMOUNT = "RecordedAmount";
    public static final String UNIFIEDSOCIALCREDITCODEOFACCOUNTINGENTITY = "UnifiedSocialCreditCodeOfAccountingEntity";
    public static final String NAMEOFACCOUNTINGENTITY = "NameOfAccountingEntity";
    public static final String NUMBEROFACCOUNTINGDOCUMENTS = "NumberOfAccountingDocuments";
    public static final String POSTINGDATE = "PostingDate";
    public static final String ACCOUNTINGPERIOD = "AccountingPeriod";
    public static final String SUMMARYOFACCOUNTINGDOCUMENTS = "SummaryOfAccountingDocuments";
    public static final String INFORMATIONOFDEBITANDCREDITENTRYTUPLE = "InformationOfDebitAndCreditEntryTuple";
    public static final String INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE = "InformationOfAccountingDocumentsTuple";
    /**
     * Column names read from each fieldentity row of the evp_elevouchertype configuration.
     */
    public static final String GBNAME = "gbname";
    public static final String GBNUMBER = "gbnumber";
    public static final String FIELDNAME = "fieldname";
    public static final String FIELDNUMBER = "fieldnumber";
    public static final String FIELDTYPE = "fieldtype";
    public static final String DISPLAYPROP = "displayprop";
    public static final String ISVISIBLE = "isvisible";
    public static final String ISSYSPRESET = "issyspreset";

    /**
     * 将json转为xbrl
     * 
     * @param json
     * @param configId 配置ID
     */
    public static byte[] json2Xbrl(String json, String configId) {
        logger.info("json2Xbrl参数[json：{}，configId：{}]", json, configId);
        // Stays null when the converter returns null, so callers then get null rather than an
        // empty array.
        byte[] xbrlBytes = null;
        try {
            // 将json转为xbrl流
            String xbrlStr = VoucherFileUtil.json2Xbrl(json, configId);
            if (null != xbrlStr) {
                xbrlBytes = xbrlStr.getBytes("UTF-8");
            }
            return xbrlBytes;
        } catch (Exception e) {
            // Every failure, including encoding errors, is rethrown as a KDBizException whose
            // localized message embeds the stack trace text.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("解析xbrl文件失败，原因为“%s”。", "BuildFileUtils_0", "fi-evp-common", new Object[0]),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }

    /**
     * 从电子原件（ofd或pdf）分析出xbrl
     * 
     * @param ofdFilePath
     */
    public static void extractXBRL(String ofdFilePath, String xbrlPath) {
        try {
            // Only the extension is checked, and the check is case-sensitive: ".OFD", ".xml" or
            // any other ending does nothing and raises no error. A null path throws inside the try
            // and is wrapped like any other failure.
            if (ofdFilePath.endsWith(".ofd")) {
                VoucherFileUtil.extractXBRLFromOFD(ofdFilePath, xbrlPath);
            } else if (ofdFilePath.endsWith(".pdf")) {
                VoucherFileUtil.extractXBRLFromPDF(ofdFilePath, xbrlPath);
            }
        } catch (Exception e) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("解析xbrl文件失败，原因为“%s”。", "BuildFileUtils_0", "fi-evp-common", new Object[0]),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }

    /**
     * 获取凭证转换Json
     * 
     * @param set
     * @return
     */
    public static Map<Object, JSONObject> getVoucherJson(Set<Object> set) {
        // The same billid filter drives both queries, so the set must hold source bill ids rather
        // than voucher ids.
        QFilter filter1 = new QFilter("billid", "in", set);

        // Entry lines are grouped by voucher id and queried first, so the header loop below can
        // attach each voucher's complete list.
        Map<Long, List<Map<String, Object>>> entityjson = new HashMap<>(16);
        try (DataSet entitySet =
                QueryServiceHelper.queryDataSet("BuildFileUtils.getVoucherJson", "evp_voucher",
                        "id, entryentity.amountdc, entryentity.glaccountname, entryentity.detailaccountname, entryentity.bookedamount",
                        new QFilter[] { filter1 }, null);) {
            for (Row entityRow : entitySet) {
                Long id = entityRow.getLong("id");
                // computeIfAbsent creates one list per voucher; rows of the same voucher are
                // appended in the order the DataSet returns them.
                List<Map<String, Object>> entityList = entityjson.computeIfAbsent(id, e -> new ArrayList<>());
                Map<String, Object> entitymap = new LinkedHashMap<>(16);
                // An amountdc of "1" gives the localized debit label; any other value, null
                // included, gives the credit label.
                entitymap.put(DEBITORCREDIT,
                        "1".equals(entityRow.getString("entryentity.amountdc"))
                                ? ResManager.loadKDString("借", "BuildFileUtils_1", "fi-evp-common", new Object[0])
                                : ResManager.loadKDString("贷", "BuildFileUtils_2", "fi-evp-common", new Object[0]));
                entitymap.put(NAMEOFGENERALLEDGERSUBJECT, entityRow.getString("entryentity.glaccountname"));
                entitymap.put(NAMEOFSUBSIDIARYLEDGERSUBJECT, entityRow.getString("entryentity.detailaccountname"));
                // The amount is kept as a BigDecimal, so it is written as a number rather than as
                // text.
                entitymap.put(RECORDEDAMOUNT, entityRow.getBigDecimal("entryentity.bookedamount"));
                entityList.add(entitymap);
            }
        }

        // The result is keyed by billid, not voucher id; if two vouchers share a billid, the row
        // read later replaces the earlier one.
        Map<Object, JSONObject> dynjson = new HashMap<>(16);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BuildFileUtils.getVoucherJson", "evp_voucher",
                "id,billid,org.id org,org.uniformsocialcreditcode,org.ffirmname,org.city.name,voucherno,"
                        + "bookdate,vdescription,period.number",
                new QFilter[] { filter1 }, null);) {
            for (Row voucherRow : dataSet) {
                Object id = voucherRow.get("id");
                // The LinkedHashMap backing keeps keys in put order, so the output elements follow
                // the order of the puts below.
                JSONObject jsonobj = new JSONObject(new LinkedHashMap<>());
                jsonobj.put(UNIFIEDSOCIALCREDITCODEOFACCOUNTINGENTITY,
                        voucherRow.getString("org.uniformsocialcreditcode"));// 记账单位的统一社会信用代码
                jsonobj.put(NAMEOFACCOUNTINGENTITY, voucherRow.getString("org.ffirmname"));// 记账单位的名称
                jsonobj.put("id", id);
                // "org" is the alias given to org.id in the select string.
                jsonobj.put("org", voucherRow.getLong("org"));
                jsonobj.put(NUMBEROFACCOUNTINGDOCUMENTS, voucherRow.getString("voucherno"));// 记账凭证的编号
                jsonobj.put(POSTINGDATE, DateFomatUtils.getTimeStr(voucherRow.getDate("bookdate")));// 记账日期
                // The period number is reformatted, for example "202403" becomes "2024-03".
                jsonobj.put(ACCOUNTINGPERIOD, dealPeriodNumber(voucherRow.getString("period.number")));// 会计期间（年月）
                jsonobj.put(SUMMARYOFACCOUNTINGDOCUMENTS, voucherRow.getString("vdescription"));// 记账凭证的摘要
                // This is null when the voucher has no entry rows in the first query.
                jsonobj.put(INFORMATIONOFDEBITANDCREDITENTRYTUPLE, entityjson.get(id));
                dynjson.put(voucherRow.get("billid"), jsonobj);
            }
        }
        return dynjson;
    }

    /**
     * 1、期间格式处理成带-
     *
     * @param periodNumber
     * @return
     */
    private static String dealPeriodNumber(String periodNumber) {
        // Null, empty or shorter-than-six values are returned unchanged. Only the first six
        // characters are used, so "2024031" also becomes "2024-03".
        if (!StringUtils.isEmpty(periodNumber) && periodNumber.length() >= 6) {
            periodNumber = periodNumber.substring(0, 4) + "-" + periodNumber.substring(4, 6);
        }
        return periodNumber;
    }

    /**
     * 获取票据Json
     * 
     * @param tablename
     * @param set
     * @return
     */
    public static Map<Object, JSONObject> getInvoiceJson(String tablename, Set<Object> set) {
        // 目标数据来源于凭证
        QFilter filter1 = new QFilter("billid", "in", set);
        // Matches records linked to source bills through billid; the work happens in
        // getInvoiceJsonByFilter.
        return getInvoiceJsonByFilter(tablename, filter1);
    }

    /**
     * 获取票据Json（根据主键ID查询）
     * 
     * @param tablename
     * @param set
     * @return
     */
    public static Map<Object, JSONObject> getInvoiceJsonByPkId(String tablename, Set<Object> set) {
        // 目标数据是影像生成的票据，id对应关系为id
        QFilter filter1 = new QFilter("id", "in", set);
        // Matches records by their own primary key instead of billid; everything else is the same
        // as getInvoiceJson.
        return getInvoiceJsonByFilter(tablename, filter1);
    }

    /**
     * 根据filter获取票据Json
     * 
     * @param tablename
     * @param filter
     * @return
     */
    private static Map<Object, JSONObject> getInvoiceJsonByFilter(String tablename, QFilter filter) {
        // 返回集合
        Map<Object, JSONObject> returnmap = new HashMap<>(16);
        // 字段过滤
        QFilter vtypefilter = new QFilter("number", "=", tablename);
        // Only system-preset field entries whose gbname is not a single space become output
        // fields.
        QFilter issysfilter = new QFilter("fieldentity.issyspreset", "=", "1");
        QFilter gbnamefilter = new QFilter("fieldentity.gbname", "!=", " ");
        List<FieldAttr> fieldAttrs = new ArrayList<>(12);
        // A configuration record numbered tablename must exist, because its field entries are
        // dereferenced without a check.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("evp_elevouchertype", new QFilter[] { vtypefilter, issysfilter, gbnamefilter });
        DynamicObjectCollection dyns = (DynamicObjectCollection) dyn.get("fieldentity");
        // Each field entry becomes a FieldAttr carrying the query column (fieldnumber), the output
        // key (gbnumber) and the type that getJsonValue switches on.
        for (DynamicObject field : dyns) {
            FieldAttr fieldAttr = new FieldAttr();
            fieldAttr.setFieldname(field.getString(FIELDNAME));
            fieldAttr.setFieldnumber(field.getString(FIELDNUMBER));
            fieldAttr.setGbname(field.getString(GBNAME));
            fieldAttr.setGbnumber(field.getString(GBNUMBER));
            fieldAttr.setFieldtype(field.getString(FIELDTYPE));
            fieldAttrs.add(fieldAttr);
        }

        // 查询出要取的字段
        List<String> selectFields = new ArrayList<>(16);
        for (FieldAttr fieldAttr : fieldAttrs) {
            // For type "3", the related .name is selected and aliased back to the field number, so
            // getJsonValue can still read it by fieldnumber. For example, "currency" becomes
            // "currency.name currency".
            if ("3".equals(fieldAttr.getFieldtype())) {
                selectFields.add(fieldAttr.getFieldnumber() + ".name" + " " + fieldAttr.getFieldnumber());
            } else {
                selectFields.add(fieldAttr.getFieldnumber());
            }
        }
        // 来源单据id
        selectFields.add("billid");
        selectFields.add("bookdate");
        // 序号
        if (!selectFields.contains("seqno")) {
            selectFields.add("seqno");
        }
        // 生成的凭证id
        if (!selectFields.contains("voucherid")) {
            selectFields.add("voucherid");
        }
        // id is needed as the result key and, for bank statements, as the filter for the detail
        // query.
        selectFields.add("id");

        // 判断为银行对账单时，下面获取对账单信息
        if ("evp_bkrs".equals(tablename)) {
            // 获取票据信息
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("BuildFileUtils.getInvoiceJson", tablename, String.join(",", selectFields), new QFilter[] { filter }, null);) {
                for (Row row : dataSet) {
                    // 业务ID
                    Long pkId = row.getLong("id");
                    JSONObject jsonobj = new JSONObject(new LinkedHashMap<>());
                    for (FieldAttr fieldAttr : fieldAttrs) {
                        jsonobj.put(fieldAttr.getGbnumber(), getJsonValue(row, fieldAttr));
                    }
                    // The reconciliation month is padded to two digits, for example "3" becomes
                    // "03", while "12" stays as it is.
                    jsonobj.put("MonthOfBankReconciliationStatement",
                            row.getString("reconmonth").length() == 1 ? "0" + row.getString("reconmonth") : row.getString("reconmonth"));
                    jsonobj.put("seqno", row.getString("seqno"));
                    // bookdate is written as yyyyMMdd, unlike configured date fields, which use
                    // yyyy-MM-dd.
                    jsonobj.put("bookdate", DateFomatUtils.getDateString(row.getDate("bookdate"), "yyyyMMdd"));
                    jsonobj.put("voucherid", row.getString("voucherid"));
                    // 放入目标集合
                    returnmap.put(pkId, jsonobj);
                }
            }

            // Detail rows are grouped by the id of their statement, in DataSet order.
            Map<Long, List<JSONObject>> entryJsonMap = new HashMap<>(16);
            // Each entry column is aliased to a short name, and the row getters below read those
            // aliases.
            String selectString = "id, entryentity.ebookdate bookdate, entryentity.businessproductstype businessproductstype, "
                    + "entryentity.businessserialnumber businessserialnumber, entryentity.sourcevouchertype sourcevouchertype,"
                    + "entryentity.sourcevouchernumber sourcevouchernumber, entryentity.electronicreceiptinfo electronicreceiptinfo, "
                    + "entryentity.creditordebit creditordebit, entryentity.transactionamount transactionamount,"
                    + "entryentity.balancedirect balancedirect, entryentity.accountbalance accountbalance, "
                    + "entryentity.transactioncode transactioncode, entryentity.counterpartyaccount counterpartyaccount, "
                    + "entryentity.counterpartyname counterpartyname,entryentity.depositorybank depositorybank, entryentity.bookkeeper bookkeeper, entryentity.booktime booktime, "
                    + "entryentity.accountjournal accountjournal, entryentity.otherinfo otherinfo, entryentity.electronicreceiptnumber electronicreceiptnumber";
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "BuildFileUtils.getVoucherJson", tablename, selectString, new QFilter("id", "in", returnmap.keySet()).toArray(), null);) {
                for (Row entityRow : dataSet) {
                    JSONObject jsonobj = new JSONObject(new LinkedHashMap<>());
                    // A null booking date becomes an empty string instead of null.
                    jsonobj.put("DateOfBookkeeping", entityRow.getDate("bookdate") == null ? "" : DateFomatUtils.getDateString(entityRow.getDate("bookdate"), "yyyy-MM-dd"));
                    jsonobj.put("TypesOfBusinessProducts", entityRow.getString("businessproductstype"));
                    jsonobj.put("BusinessSerialNumber", entityRow.getString("businessserialnumber"));
                    jsonobj.put("TypeOfSourceDocument", entityRow.getString("sourcevouchertype"));
                    jsonobj.put("NumberOfSourceDocument", entityRow.getString("sourcevouchernumber"));
                    jsonobj.put("NotesOfBankElectronicReceipt", entityRow.getString("electronicreceiptinfo"));
                    jsonobj.put("IdentificationOfCreditOrDebit", entityRow.getString("creditordebit"));
                    jsonobj.put("TransactionAmount", entityRow.getString("transactionamount"));
                    jsonobj.put("DebitOrCreditOfBalance", entityRow.getString("balancedirect"));
                    jsonobj.put("AccountBalance", entityRow.getString("accountbalance"));
                    jsonobj.put("TransactionCode", entityRow.getString("transactioncode"));
                    jsonobj.put("AccountOfCounterparty", entityRow.getString("counterpartyaccount"));
                    jsonobj.put("NameOfCounterparty", entityRow.getString("counterpartyname"));
                    jsonobj.put("DepositoryBankOfCounterparty", entityRow.getString("depositorybank"));
                    jsonobj.put("Bookkeeper", entityRow.getString("bookkeeper"));
                    jsonobj.put("TimeOfBookkeeping", entityRow.getString("booktime"));
                    jsonobj.put("JournalAccountOfBookkeeping", entityRow.getString("accountjournal"));
                    jsonobj.put("OtherAccountingInformation", entityRow.getString("otherinfo"));
                    jsonobj.put("NumberOfBankElectronicReceipt", entityRow.getString("electronicreceiptnumber"));
                    entryJsonMap.computeIfAbsent(entityRow.getLong("id"), e -> new ArrayList<>()).add(jsonobj);
                }
            }
            // 放入json
            for (Map.Entry<Object, JSONObject> json : returnmap.entrySet()) {
                // The value is null for a statement that has no detail rows.
                json.getValue().put("InformationOfReconcileDetailsTuple", entryJsonMap.get(json.getKey()));
            }
        } else {
            // 获取票据信息
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("BuildFileUtils.getVoucherJson", tablename, String.join(",", selectFields), new QFilter[] { filter }, null);) {
                for (Row row : dataSet) {
                    JSONObject jsonobj = new JSONObject(new LinkedHashMap<>());
                    for (FieldAttr fieldAttr : fieldAttrs) {
                        jsonobj.put(fieldAttr.getGbnumber(), getJsonValue(row, fieldAttr));
                    }
                    jsonobj.put("seqno", row.getString("seqno"));// 序号
                    jsonobj.put("bookdate", DateFomatUtils.getDateString(row.getDate("bookdate"), "yyyyMMdd"));
                    jsonobj.put("voucherid", row.getString("voucherid"));// 凭证ID
                    // 放入目标集合
                    returnmap.put(row.getLong("id"), jsonobj);
                }
            }
        }

        return returnmap;
    }

    /**
     * 根据字段类型获取对应的值
     * 
     * @param row
     * @param fieldAttr
     * @return
     */
    private static Object getJsonValue(Row row, FieldAttr fieldAttr) {
        // Types "1" and "2" are text, "3" is a drop-down already aliased to its name, "4" is a
        // boolean and "5" is a date written as yyyy-MM-dd (a null date gives ""). Any other type
        // gives null, and a null fieldtype makes the switch throw NullPointerException.
        switch (fieldAttr.getFieldtype()) {
            case "1":
            case "2":
                // 文本和多行文本
                return row.getString(fieldAttr.getFieldnumber());
            case "3":
                // 下拉
                return row.getString(fieldAttr.getFieldnumber());
            case "4":
                // 勾选框
                return row.getBoolean(fieldAttr.getFieldnumber());
            case "5":
                // 日期
                if (row.getDate(fieldAttr.getFieldnumber()) == null) {
                    return "";
                } else {
                    return DateFomatUtils.getDateString(row.getDate(fieldAttr.getFieldnumber()), "yyyy-MM-dd");
                }
        }
        return null;
    }

    /**
     * 获取关联原始单据保存档案服务的XbrlURL
     * 
     * @param entityname
     * @param keySet
     * @return
     */
    public static Map<Object, OriginBillVo> getXbrlurls(String entityname, Set<Object> keySet) {
        // The result is keyed by record id, not billid, with the billid kept inside the value, so
        // one bill can map to several records.
        Map<Object, OriginBillVo> returnmap = new HashMap<>(16);
        QFilter filter = new QFilter("billid", "in", keySet);
        // 增加过滤条件：必须处于入池状态，该入池状态指的是电子版文件已与xbrl文件绑定
        QFilter isintopoolFilter = new QFilter("isintopool", "=", "1");
        // 增加过滤条件：未删除
        QFilter isdeleteFilter = new QFilter("isdelete", "=", "0");
        // fileurl_tag is the column read into the file URL of OriginBillVo.
        String selectFields = "id,billid,xbrlurl,fileurl_tag";
        // sourcexbrl is selected and read only for entities other than evp_bkrs; both places are
        // guarded by the same check, so they must stay in step.
        if (!"evp_bkrs".equals(entityname)) {
            selectFields += ",sourcexbrl";
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BuildFileUtils.getXbrlurls", entityname, selectFields, new QFilter[] { filter, isintopoolFilter, isdeleteFilter }, null);) {
            for (Row row : dataSet) {
                OriginBillVo obv = new OriginBillVo();
                obv.setBillid(row.get("billid"));
                obv.setXbrlurl(row.getString("xbrlurl"));
                obv.setFileurl(row.getString("fileurl_tag"));
                if (!"evp_bkrs".equals(entityname)) {
                    obv.setSourceXbrl(row.getString("sourcexbrl"));
                }
                returnmap.put(row.get("id"), obv);
            }
        }
        return returnmap;
    }

    /**
     * 根据entityname获取集合
     * 
     * @param entityname
     * @return
     */
    public static List<DynamicObject> notPoolDyns(String entityname) {
        // Picks records not yet pooled and not deleted, with no filter on billid or period, so
        // every such record of the entity is loaded.
        QFilter filter = new QFilter("isintopool", "=", "0");
        // 增加过滤条件：未删除
        filter.and(new QFilter("isdelete", "=", "0"));
        String selectFields = "id,billid,voucherno,isintopool,operator,xbrlurl,voucherid,intopooldate,period";
        DynamicObject[] dyns = BusinessDataServiceHelper.load(entityname, selectFields, filter.toArray());
        // Arrays.asList returns a fixed-size list backed by the array, so callers can replace
        // elements but add or remove throws UnsupportedOperationException.
        return Arrays.asList(dyns);
    }

}
