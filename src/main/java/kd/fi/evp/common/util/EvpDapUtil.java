/*
 * Collects, for a set of voucher ids, the bills linked to them through the ai_daptracker or
 * evp_daptracker tracking tables. Some methods widen this by one step upstream and one step
 * downstream through BFTrackerServiceHelper. Most methods return nested maps keyed first by bill
 * type and then by bill id, with the voucher id, or the set of voucher ids that reached that bill,
 * as the value. getXhVchIdMap pairs vouchers from the two trackers that point at the same bill,
 * and getRationBill reads the ticket tables listed in EVoucherModel.TICKETTYPEMAP. Every method is
 * static and keeps no state between calls.
 */
package kd.fi.evp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * @Description dap 上下游关联关系工具类
 */
public class EvpDapUtil {


    /**
     * 查询凭证关联的单据及其上下游单据
     *
     * @param ids 凭证id
     * @return Map<billtype, Map < billid, voucherids>>
     */
    public static Map<String, Map<Long, Set<Object>>> getLinkUpBills(Collection<Long> ids) {

        // Only ai_daptracker is read here, filtered by the given voucher ids.
        QFilter voucherIdf = new QFilter("voucherid", "in", ids);
        // 查询凭证关联的单据
        DynamicObjectCollection dyos = QueryServiceHelper.query("ai_daptracker", "billtype,sourcebillid,voucherid", new QFilter[]{voucherIdf});
        // Map<billtype,Map<单据id,Set<凭证id>>>
        Map<String, Map<Long, Set<Object>>> map = new HashMap<String, Map<Long, Set<Object>>>(20);
        // For each tracker row, the bill itself, its direct source bills and its direct target
        // bills all get the row's voucher id added. Inner values are sets, so a bill reached by
        // several rows keeps each voucher once. For example, voucher 10 on bill type X id 5, whose
        // source is Y id 3, yields {X:{5:[10]}, Y:{3:[10]}}. The two tracker lookups run once per
        // row, so the call count grows with the row count.
        for (DynamicObject dyo : dyos) {
            Long voucherId = dyo.getLong("voucherid");
            String billType = dyo.getString("billtype");
            Long sourceBillId = dyo.getLong("sourcebillid");

            // 当前 key
            map.computeIfAbsent(billType, value -> new HashMap<Long, Set<Object>>()).computeIfAbsent(sourceBillId,
                    value -> new HashSet<Object>()).add(voucherId);
            // 查询上游
            Map<String, HashSet<Long>> sourceTypeBillIdMap = BFTrackerServiceHelper.findSourceBills(billType,
                    new Long[]{sourceBillId});
            // Source and target results go into the same map as the direct bills. A bill type can
            // therefore hold direct, upstream and downstream bills side by side, with nothing
            // marking which is which.
            for (Map.Entry<String, HashSet<Long>> sourceEntry : sourceTypeBillIdMap.entrySet()) {
                String source = sourceEntry.getKey();
                Set<Long> sourcebillids = sourceEntry.getValue();
                for (Long sourcebillid : sourcebillids) {

                    // 上游 key
                    map.computeIfAbsent(source, value -> new HashMap<Long, Set<Object>>()).computeIfAbsent(sourcebillid,
                            value -> new HashSet<Object>()).add(voucherId);
                }
            }
            // 查询下游
            Map<String, HashSet<Long>> targetTypeBillIdMap = BFTrackerServiceHelper.findTargetBills(
                    billType, new Long[]{sourceBillId});
            for (Map.Entry<String, HashSet<Long>> targetEntry : targetTypeBillIdMap.entrySet()) {
                String target = targetEntry.getKey();
                Set<Long> targetbillids = targetEntry.getValue();
                for (Long targetbillid : targetbillids) {

                    // 下游 key
                    map.computeIfAbsent(target, value -> new HashMap<Long, Set<Object>>()).computeIfAbsent(targetbillid,
                            value -> new HashSet<Object>()).add(voucherId);
                }
            }
        }

        // 由凭证生成的银行日记账
        QFilter bankQfilter1 = new QFilter("sourcebilltype", "=", "gl_voucher");
        // Adds bank journal rows whose source is one of the vouchers, under cas_bankjournal and
        // keyed by journal id. Here the value set holds sourcebillid, which by this filter is the
        // voucher id itself.
        QFilter bankQfilter2 = new QFilter("sourcebillid", "in", ids);
        DynamicObjectCollection bankdyos = QueryServiceHelper.query("cas_bankjournal",
                "sourcebilltype,sourcebillid,id", new QFilter[]{bankQfilter1, bankQfilter2});
        for (DynamicObject dyo : bankdyos) {
            map.computeIfAbsent("cas_bankjournal", value -> new HashMap<Long, Set<Object>>()).computeIfAbsent(
                    dyo.getLong("id"), value -> new HashSet<Object>()).add(dyo.getLong("sourcebillid"));
        }

        return map;
    }


    /**
     * 查询外部凭证关联的单据及其上下游单据
     *
     * @param voucherids 凭证id
     * @return Map<billtype, Map < billid, voucherids>>
     */
    public static Map<String, Map<Long, Set<Object>>> getExtLinkUpBills(Collection<Object> voucherids) {

        // Performs the same walk as getLinkUpBills, but over evp_daptracker and without the bank
        // journal step.
        QFilter voucherIdf = new QFilter("voucherid", "in", voucherids);
        // 查询凭证关联的单据
        DynamicObjectCollection dyos = QueryServiceHelper.query("evp_daptracker", "billtype,sourcebillid,voucherid",
                new QFilter[]{voucherIdf});
        // Map<billtype,Map<单据id,Set<凭证id>>>
        Map<String, Map<Long, Set<Object>>> map = new HashMap<String, Map<Long, Set<Object>>>(20);
        for (DynamicObject dyo : dyos) {
            // The voucher id is read with getLong and stored as an Object, so the sets hold Long
            // values even though the parameter collection is typed Object.
            Object voucherId = dyo.getLong("voucherid");
            String billType = dyo.getString("billtype");
            Long sourceBillId = dyo.getLong("sourcebillid");

            // 当前 key
            map.computeIfAbsent(billType, value -> new HashMap<Long, Set<Object>>()).computeIfAbsent(sourceBillId,
                    value -> new HashSet<Object>()).add(voucherId);
            // 查询上游
            Map<String, HashSet<Long>> sourceTypeBillIdMap = BFTrackerServiceHelper.findSourceBills(billType,
                    new Long[]{sourceBillId});
            for (Map.Entry<String, HashSet<Long>> sourceEntry : sourceTypeBillIdMap.entrySet()) {
                String source = sourceEntry.getKey();
                Set<Long> sourcebillids = sourceEntry.getValue();
                for (Long sourcebillid : sourcebillids) {

                    // 上游 key
                    map.computeIfAbsent(source, value -> new HashMap<Long, Set<Object>>()).computeIfAbsent(sourcebillid,
                            value -> new HashSet<Object>()).add(voucherId);
                }
            }
            // 查询下游
            Map<String, HashSet<Long>> targetTypeBillIdMap = BFTrackerServiceHelper.findTargetBills(
                    billType, new Long[]{sourceBillId});
            for (Map.Entry<String, HashSet<Long>> targetEntry : targetTypeBillIdMap.entrySet()) {
                String target = targetEntry.getKey();
                Set<Long> targetbillids = targetEntry.getValue();
                for (Long targetbillid : targetbillids) {

                    // 下游 key
                    map.computeIfAbsent(target, value -> new HashMap<Long, Set<Object>>()).computeIfAbsent(targetbillid,
                            value -> new HashSet<Object>()).add(voucherId);
                }
            }
        }
        return map;
    }

    /**
     * Maps each ai voucher id to the evp voucher id that is tracked against the same bill type and
     * bill id.
     */
    public static Map<Long, Object> getXhVchIdMap(Set<Object> extVchids) {

        Map<Long, Object> returnMap = new HashMap<Long, Object>(16);
        // evp查询凭证关联的单据
        QFilter voucherIdf = new QFilter("voucherid", "in", extVchids);
        // voucherid is aliased evpvid here and aivid in the second query, so both columns survive
        // the join under distinct names.
        DataSet evpLeftDs = QueryServiceHelper.queryDataSet("EvpDapUtil.getXhVchIdMap", "evp_daptracker",
                "billtype,sourcebillid,voucherid evpvid", new QFilter[]{voucherIdf}, null);
        // 创建副本关联
        DataSet copy = evpLeftDs.copy();
        List<String> billTypes = new ArrayList<String>(16);
        List<Long> billIds = new ArrayList<Long>(16);
        while (copy.hasNext()) {
            Row row = copy.next();
            billTypes.add(row.getString("billtype"));
            billIds.add(row.getLong("sourcebillid"));
        }
        copy.close();
        // ai查询相同单据关联的凭证
        QFilter billf = new QFilter("billtype", "in", billTypes);
        billf.and(new QFilter("sourcebillid", "in", billIds));
        DataSet airightDs = QueryServiceHelper.queryDataSet("EvpDapUtil.getXhVchIdMap", "ai_daptracker",
                "billtype,sourcebillid,voucherid aivid", new QFilter[]{billf}, null);

        // 关联查询
        // The try block closes the joined DataSet when reading ends. If several evp vouchers share
        // an ai voucher, the last row read overwrites the earlier value.
        try (DataSet totalDs = evpLeftDs.leftJoin(airightDs).on("billtype", "billtype").on("sourcebillid", "sourcebillid")
                .select(new String[]{"evpvid"}, new String[]{"aivid"}).finish()) {
            while (totalDs.hasNext()) {
                Row row = totalDs.next();
                if (row.getLong("aivid") != null) {
                    returnMap.put(row.getLong("aivid"), row.get("evpvid"));
                }
            }
        }
        return returnMap;
    }


    /**
     * 查询凭证关联的票据
     *
     * @param voucherids 凭证id
     * @return Map<票据表, Map < 单据id, 凭证id >>
     */
    public static Map<String, Map<String, String>> getRationBill(Set<String> voucherids) {

        // The result is keyed by ticket table name, then billid, with voucherid as the value. A
        // table appears only if its query returned at least one row.
        Map<String, Map<String, String>> returnmap = new HashMap<String, Map<String, String>>(16);
        // 遍历处理指定的单据类型
        Set<String> tables = EVoucherModel.TICKETTYPEMAP.keySet();
        // The same two filters, isdelete equal to 0 and voucherid in the given set, are reused for
        // every table.
        List<QFilter> qFilters = new ArrayList<QFilter>(3);
        qFilters.add(new QFilter("isdelete", "=", "0"));
        qFilters.add(new QFilter("voucherid", "in", voucherids));
        // Runs one query per evp_ table in TICKETTYPEMAP's key set, in that HashMap's iteration
        // order.
        for (String table : tables) {
            // 票据表
            // Rows come ordered by id, so when two rows share a billid, the one with the larger id
            // is put last and wins.
            try (DataSet dataset = QueryServiceHelper.queryDataSet("EvpDapUtil.getRationBill", table,
                    "id,voucherid,billid", qFilters.toArray(new QFilter[0]), "id")) {
                for (Row row : dataset) {
                    String voucherid = row.getString("voucherid");
                    String billid = row.getString("billid");
                    returnmap.computeIfAbsent(table, value -> new HashMap<String, String>()).put(billid, voucherid);
                }
            }
        }
        return returnmap;
    }

    /**
     * 根据凭证id查询ai的dap关联关系
     * @param ids 凭证id
     * @return Map<billtype,Map<单据id,凭证id>>
     */
    public static Map<String, Map<Long, Long>> getAiMainBills(Set<Long> ids) {

        // Unlike getLinkUpBills, this reads only direct links and keeps a single voucher per bill.
        // If a bill is tracked against vouchers 10 and 11, whichever row is read last stays.
        QFilter voucherIdf = new QFilter("voucherid", "in", ids);
        // 查询凭证关联的单据
        DynamicObjectCollection dyos = QueryServiceHelper.query("ai_daptracker", "billtype,sourcebillid,voucherid",
                new QFilter[]{voucherIdf});
        // Map<billtype,Map<单据id,凭证id>>
        Map<String, Map<Long, Long>> map = new HashMap<String, Map<Long, Long>>(20);
        for (DynamicObject dyo : dyos) {
            Long voucherId = dyo.getLong("voucherid");
            String billType = dyo.getString("billtype");
            Long sourceBillId = dyo.getLong("sourcebillid");
            // 当前 key
            map.computeIfAbsent(billType, v -> new HashMap<>()).put(sourceBillId, voucherId);
        }
        return map;
    }

    /**
     * 根据凭证id查询evp的dap关联关系
     * @param ids 凭证id
     * @return Map<billtype,Map<单据id,凭证id>>
     */
    public static Map<String, Map<Long, String>> getEvpMainBills(Set<String> ids) {

        // Mirrors getAiMainBills over evp_daptracker. Here voucherid is read as a String, matching
        // the String ids used in the filter.
        QFilter voucherIdf = new QFilter("voucherid", "in", ids);
        // 查询凭证关联的单据
        DynamicObjectCollection dyos = QueryServiceHelper.query("evp_daptracker", "billtype,sourcebillid,voucherid",
                new QFilter[]{voucherIdf});
        // Map<billtype,Map<单据id,凭证id>>
        Map<String, Map<Long, String>> map = new HashMap<String, Map<Long, String>>(20);
        for (DynamicObject dyo : dyos) {
            String voucherId = dyo.getString("voucherid");
            String billType = dyo.getString("billtype");
            Long sourceBillId = dyo.getLong("sourcebillid");
            // 当前 key
            map.computeIfAbsent(billType, v -> new HashMap<>()).put(sourceBillId, voucherId);
        }
        return map;
    }

}
