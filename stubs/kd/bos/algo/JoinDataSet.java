/*
 * Stand-in for the kd.bos platform, for running here: a left join of two DataSets on equal
 * columns.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 左关联（桩）：左边每行与右边所有匹配行相连，无匹配时右列为空
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final List<String[]> pairs = new ArrayList<String[]>(4);
    private String[] leftColumns;
    private String[] rightColumns;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftColumn, String rightColumn) {
        pairs.add(new String[]{leftColumn, rightColumn});
        return this;
    }

    public JoinDataSet select(String[] leftColumns, String[] rightColumns) {
        this.leftColumns = leftColumns;
        this.rightColumns = rightColumns;
        return this;
    }

    public DataSet finish() {
        List<Row> rightRows = right.remaining();
        List<Row> rows = new ArrayList<Row>(16);
        for (Row leftRow : left.remaining()) {
            boolean matched = false;
            for (Row rightRow : rightRows) {
                if (matches(leftRow, rightRow)) {
                    rows.add(joined(leftRow, rightRow));
                    matched = true;
                }
            }
            if (!matched) {
                rows.add(joined(leftRow, null));
            }
        }
        return new DataSet(rows);
    }

    private boolean matches(Row leftRow, Row rightRow) {
        for (String[] pair : pairs) {
            String value = leftRow.getString(pair[0]);
            if (value == null || !Objects.equals(value, rightRow.getString(pair[1]))) {
                return false;
            }
        }
        return true;
    }

    private Row joined(Row leftRow, Row rightRow) {
        Map<String, Object> values = new LinkedHashMap<String, Object>(16);
        for (String column : leftColumns) {
            values.put(column, leftRow.get(column));
        }
        for (String column : rightColumns) {
            values.put(column, rightRow == null ? null : rightRow.get(column));
        }
        return new Row(new DynamicObject(values));
    }
}
