// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 内存数据集：按行读取，读过的行不再返回。
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<String> fields;
    private final List<Row> rows;
    private int position;

    public DataSet(List<String> fields, List<Row> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public List<String> getFields() {
        return fields;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return rows.get(position++);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    List<Row> remaining() {
        List<Row> rest = new ArrayList<>(rows.subList(position, rows.size()));
        position = rows.size();
        return rest;
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        // In this stub close only marks every row as read and releases nothing, whereas the
        // platform's DataSet close frees the resources behind it.
        position = rows.size();
    }
}
