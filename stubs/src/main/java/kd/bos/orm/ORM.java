// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /**
     * Rows come from the in-memory DataStore tables of this process, unlike the platform's ORM,
     * which reads its database.
     */
    public DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        return DataStore.query(entity, selector, filters, null, -1);
    }

    public DynamicObject queryOne(String entity, String selector, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(entity, selector, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters) {
        return toDataSet(selector, DataStore.query(entity, selector, filters, null, -1));
    }

    /** 查询结果转为数据集 */
    public static DataSet toDataSet(String selector, DynamicObjectCollection objs) {
        List<String> fields = new ArrayList<>();
        for (String[] field : DataStore.parseSelector(selector)) {
            fields.add(field[1]);
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : objs) {
            rows.add(new Row(obj.getValues()));
        }
        return new DataSet(fields, rows);
    }
}
