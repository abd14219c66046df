// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORMUtil {
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entity) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection objs = new DynamicObjectCollection(type);
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject(type);
            for (String field : dataSet.getFields()) {
                obj.set(field, row.get(field));
            }
            objs.add(obj);
        }
        return objs;
    }
}
