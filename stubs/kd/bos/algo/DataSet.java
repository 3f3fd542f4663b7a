/*
 * Stand-in for the kd.bos platform, for running here: a cursor over query rows held in memory.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @Description 数据集（桩）：既是游标，也可用 for 循环遍历
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * 同一批行上的另一个游标
     */
    public DataSet copy() {
        return new DataSet(rows.subList(position, rows.size()));
    }

    /**
     * 读出剩余的行
     */
    List<Row> remaining() {
        List<Row> list = new ArrayList<Row>(rows.subList(position, rows.size()));
        position = rows.size();
        return list;
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
