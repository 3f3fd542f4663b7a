/*
 * Stand-in for the kd.bos platform, for running here: one row of a DataSet, read by column name.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 数据集的一行（桩）
 */
public class Row {

    private final DynamicObject columns;

    public Row(DynamicObject columns) {
        this.columns = columns;
    }

    public Object get(String column) {
        return columns.get(column);
    }

    public String getString(String column) {
        return columns.getString(column);
    }

    public Long getLong(String column) {
        return columns.getLong(column);
    }

    public BigDecimal getBigDecimal(String column) {
        return columns.getBigDecimal(column);
    }

    public Date getDate(String column) {
        return columns.getDate(column);
    }

    public Boolean getBoolean(String column) {
        return columns.getBoolean(column);
    }
}
