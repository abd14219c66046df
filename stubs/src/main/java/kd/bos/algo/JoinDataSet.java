// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.impl.DataStore;

/**
 * 两个数据集按相等的字段值连接。
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> conditions = new ArrayList<>();
    private String[] fields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        conditions.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public DataSet finish() {
        List<Row> leftRows = left.remaining();
        List<Row> rightRows = right.remaining();
        List<Row> rows = new ArrayList<>();
        for (Row l : leftRows) {
            boolean matched = false;
            for (Row r : rightRows) {
                if (joins(l, r)) {
                    matched = true;
                    rows.add(pick(l, r));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                rows.add(pick(l, null));
            }
        }
        return new DataSet(Arrays.asList(fields), rows);
    }

    private boolean joins(Row l, Row r) {
        for (String[] condition : conditions) {
            Object a = l.get(condition[0]);
            Object b = r.get(condition[1]);
            if (a == null || b == null || DataStore.compare(a, b) != 0) {
                return false;
            }
        }
        return true;
    }

    private Row pick(Row l, Row r) {
        Map<String, Object> values = new HashMap<>();
        for (String field : fields) {
            values.put(field, l.containsField(field) || r == null ? l.get(field) : r.get(field));
        }
        return new Row(values);
    }
}
