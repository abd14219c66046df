// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * 平面查询（选择字段、别名、经引用和分录的路径）。
 */
public class QueryServiceHelper {
    /**
     * Queries read the in-memory DataStore tables, unlike the platform's helper, which queries its
     * database.
     */
    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        return DataStore.query(entity, selector, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy) {
        return DataStore.query(entity, selector, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selector, QFilter[] filters,
                                                String orderBy) {
        return DataStore.query(entity, selector, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String selector, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(entity, selector, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters,
                                       String orderBy) {
        return queryDataSet(algoKey, entity, selector, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters,
                                       String orderBy, int top) {
        return ORM.toDataSet(selector, DataStore.query(entity, selector, filters, orderBy, top));
    }

    public static boolean exists(String entity, Object pk) {
        return entity != null && DataStore.get(entity, pk) != null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return entity != null && !DataStore.find(entity, filters).isEmpty();
    }
}
