/*
 * Stand-in for the kd.bos platform, for running here: a filter of one or more conditions, all of
 * which must hold. Values compare by their text form, as the database casts them, and a null field
 * matches no condition.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @Description 过滤条件（桩），支持 =、!= 和 in
 */
public class QFilter {

    private final List<Object[]> conditions = new ArrayList<Object[]>(4);

    public QFilter(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * 条件所进入的分录名，如 fieldentity.issyspreset 进入 fieldentity；不进入分录时为 null
     */
    public String entryOf(DynamicObject record) {
        for (Object[] condition : conditions) {
            String entry = entryOf(record, (String) condition[0]);
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 路径首段在该记录上是分录时返回首段
     */
    public static String entryOf(DynamicObject record, String path) {
        int dot = path.indexOf('.');
        if (dot > 0 && record.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
            return path.substring(0, dot);
        }
        return null;
    }

    /**
     * entry 为 null 时检查表头字段的条件，否则以 target 为该分录的一行，检查该分录字段的条件
     */
    public boolean test(DynamicObject target, String entry) {
        for (Object[] condition : conditions) {
            String property = (String) condition[0];
            Object value;
            if (entry == null) {
                if (entryOf(target, property) != null) {
                    continue;
                }
                value = target.get(property);
            } else if (property.startsWith(entry + ".")) {
                value = target.get(property.substring(entry.length() + 1));
            } else {
                continue;
            }
            if (!holds(value, (String) condition[1], condition[2])) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(Object field, String cp, Object value) {
        if (field == null) {
            return false;
        }
        String text = field.toString();
        switch (cp) {
            case "=":
                return text.equals(String.valueOf(value));
            case "!=":
                return !text.equals(String.valueOf(value));
            case "in":
                Collection<?> values = value == null ? Collections.emptyList() : (Collection<?>) value;
                for (Object item : values) {
                    if (text.equals(String.valueOf(item))) {
                        return true;
                    }
                }
                return false;
            default:
                // Compare types other than =, != and in throw here, while the platform's QFilter
                // also accepts others, such as > and like.
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }
}
