/*
 * Stand-in for the kd.bos platform, for running here: its ORM queries, answered from one JSON data
 * file named by the system property kd.bos.data and read once on first use. The file is one
 * object: each key an entity name, each value an array of records. A nested object is a referred
 * record, a nested array an entry entity, whole numbers are Long and dates are yyyy-MM-dd text.
 */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * @Description 查询服务（桩）
 */
public class QueryServiceHelper {

    private static Map<String, DynamicObjectCollection> data;

    /**
     * 查询平铺的行。selectFields 为逗号分隔的“路径”或“路径 别名”；字段或条件进入分录时，每个通过的分录行各得一行
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String[]> columns = new ArrayList<String[]>(16);
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            columns.add(new String[]{parts[0], parts[parts.length - 1]});
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : records(entityName)) {
            if (!passes(record, null, filters)) {
                continue;
            }
            String entry = entryOf(record, columns, filters);
            if (entry == null) {
                rows.add(row(record, null, null, columns));
                continue;
            }
            for (DynamicObject entryRow : entryRows(record, entry, filters)) {
                rows.add(row(record, entry, entryRow, columns));
            }
        }
        return rows;
    }

    /**
     * 同 query，结果为数据集；给出 orderBy 时按该列升序
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        // algoKey is ignored here, while the platform hands it to its algo engine for the DataSet.
        List<Row> rows = new ArrayList<Row>(16);
        for (DynamicObject dyo : query(entityName, selectFields, filters)) {
            rows.add(new Row(dyo));
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // The whole orderBy text is taken as one column name and sorted ascending, so the
            // platform's forms such as "a desc" or "a, b" are not parsed here.
            String column = orderBy.trim();
            rows.sort((a, b) -> compare(a.get(column), b.get(column)));
        }
        return new DataSet(rows);
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers are compared by their long value, so decimals that differ only after the
            // point sort as equal here, unlike the database order the platform uses.
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return a.toString().compareTo(b.toString());
    }

    static boolean passes(DynamicObject target, String entry, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(target, entry)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 记录中满足分录条件的分录行
     */
    static DynamicObjectCollection entryRows(DynamicObject record, String entry, QFilter[] filters) {
        DynamicObjectCollection kept = new DynamicObjectCollection();
        for (DynamicObject entryRow : (DynamicObjectCollection) record.get(entry)) {
            if (passes(entryRow, entry, filters)) {
                kept.add(entryRow);
            }
        }
        return kept;
    }

    /**
     * 字段或条件进入的分录名，没有时为 null
     */
    static String entryOf(DynamicObject record, List<String[]> columns, QFilter[] filters) {
        for (String[] column : columns) {
            String entry = QFilter.entryOf(record, column[0]);
            if (entry != null) {
                return entry;
            }
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                String entry = filter == null ? null : filter.entryOf(record);
                if (entry != null) {
                    return entry;
                }
            }
        }
        return null;
    }

    private static DynamicObject row(DynamicObject record, String entry, DynamicObject entryRow,
            List<String[]> columns) {
        Map<String, Object> values = new LinkedHashMap<String, Object>(16);
        for (String[] column : columns) {
            String path = column[0];
            boolean inEntry = entry != null && path.startsWith(entry + ".");
            values.put(column[1], inEntry ? entryRow.get(path.substring(entry.length() + 1)) : record.get(path));
        }
        return new DynamicObject(values);
    }

    /**
     * 实体的全部记录
     */
    static synchronized DynamicObjectCollection records(String entityName) {
        if (data == null) {
            String path = System.getProperty("kd.bos.data");
            if (path == null) {
                throw new IllegalStateException("system property kd.bos.data (the data file) is not set");
            }
            try {
                String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
                JSONObject json = JSON.parseObject(text, Feature.OrderedField);
                Map<String, DynamicObjectCollection> loaded = new HashMap<String, DynamicObjectCollection>(16);
                for (Map.Entry<String, Object> entity : json.entrySet()) {
                    loaded.put(entity.getKey(), (DynamicObjectCollection) convert(entity.getValue()));
                }
                data = loaded;
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the data file " + path, e);
            }
        }
        DynamicObjectCollection records = data.get(entityName);
        return records == null ? new DynamicObjectCollection() : records;
    }

    private static Object convert(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> values = new LinkedHashMap<String, Object>(16);
            for (Map.Entry<String, Object> field : ((JSONObject) value).entrySet()) {
                values.put(field.getKey(), convert(field.getValue()));
            }
            return new DynamicObject(values);
        }
        if (value instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object item : (JSONArray) value) {
                rows.add((DynamicObject) convert(item));
            }
            return rows;
        }
        if (value instanceof Integer || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        return value;
    }
}
