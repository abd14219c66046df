// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;

public class SaveServiceHelper {
    /** 保存副本；没有 id 的数据包得到新的 long id */
    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = DataStore.save(objs[i]);
        }
        return ids;
    }
}
