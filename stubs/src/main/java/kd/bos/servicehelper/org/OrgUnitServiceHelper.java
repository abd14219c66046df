// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;

/**
 * 组织：存储中的 bos_org 行 {id, number, name, parent}。
 */
public class OrgUnitServiceHelper {
    public static final String ENTITY = "bos_org";

    /** 根组织：没有上级的组织（有多个时取 id 最小的）；存储中没有组织时为 0 */
    public static long getRootOrgId() {
        long rootId = 0L;
        for (DynamicObject org : DataStore.find(ENTITY, null)) {
            long id = org.getLong("id");
            if (org.getLong("parent") == 0L && (rootId == 0L || id < rootId)) {
                rootId = id;
            }
        }
        return rootId;
    }
}
