/*
 * Stand-in for the kd.bos platform, for running here: loads whole records from the data file that
 * QueryServiceHelper reads.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * @Description 业务数据服务（桩）
 */
public class BusinessDataServiceHelper {

    /**
     * 第一条表头字段满足条件的记录，其分录只保留满足分录条件的行；没有时为 null
     */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        // Each call scans the records read from the data file, with no business-data cache behind
        // it as the platform's cached load has.
        for (DynamicObject record : QueryServiceHelper.records(entityName)) {
            if (!QueryServiceHelper.passes(record, null, filters)) {
                continue;
            }
            String entry = QueryServiceHelper.entryOf(record, new ArrayList<String[]>(0), filters);
            if (entry == null) {
                return record;
            }
            DynamicObject copy = record.copy();
            copy.set(entry, QueryServiceHelper.entryRows(record, entry, filters));
            return copy;
        }
        return null;
    }

    /**
     * 表头字段满足条件的全部记录；记录整条载入，selectFields 不裁剪字段
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<DynamicObject>(16);
        for (DynamicObject record : QueryServiceHelper.records(entityName)) {
            if (QueryServiceHelper.passes(record, null, filters)) {
                list.add(record);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }
}
