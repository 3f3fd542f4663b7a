/*
 * Stand-in for the kd.bos platform, for running here: its bill tracker, read from the entity
 * botp_billtracker of the data file, whose rows each link a source bill (sbilltype, sbillid) to
 * the target bill made from it (tbilltype, tbillid).
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 单据追溯（桩）
 */
public class BFTrackerServiceHelper {

    /**
     * 上游一步的单据，按单据类型分组
     */
    public static Map<String, HashSet<Long>> findSourceBills(String billType, Long[] ids) {
        return find(billType, ids, "t", "s");
    }

    /**
     * 下游一步的单据，按单据类型分组
     */
    public static Map<String, HashSet<Long>> findTargetBills(String billType, Long[] ids) {
        return find(billType, ids, "s", "t");
    }

    private static Map<String, HashSet<Long>> find(String billType, Long[] ids, String from, String to) {
        QFilter filter = new QFilter(from + "billtype", "=", billType);
        filter.and(new QFilter(from + "billid", "in", Arrays.asList(ids)));
        Map<String, HashSet<Long>> map = new HashMap<String, HashSet<Long>>(16);
        for (DynamicObject dyo : QueryServiceHelper.query("botp_billtracker", to + "billtype," + to + "billid",
                filter.toArray())) {
            map.computeIfAbsent(dyo.getString(to + "billtype"), v -> new HashSet<Long>()).add(dyo.getLong(to + "billid"));
        }
        return map;
    }
}
