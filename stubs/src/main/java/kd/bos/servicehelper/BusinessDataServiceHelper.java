// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * 读取整包数据（副本，保存后才生效）。
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * The selector is ignored and whole objects come back, unlike the platform, which loads only
     * the listed fields.
     */
    public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        List<DynamicObject> objs = DataStore.find(entity, filters);
        return objs.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selector) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selector, QFilter[] filters) {
        List<DynamicObject> objs = DataStore.find(entity, filters);
        return objs.isEmpty() ? null : objs.get(0);
    }

    public static DynamicObject loadHead(Object pk, MainEntityType type) {
        return DataStore.get(type.getName(), pk);
    }
}
