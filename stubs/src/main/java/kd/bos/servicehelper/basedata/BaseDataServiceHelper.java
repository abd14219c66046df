// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料的组织控制：一行基础资料对某组织可用，当它由该组织创建（createorg）、分配给该组织（useorg，
 * 可为多选）或属于该组织（org），或者它不属于任何组织（三者都空）。
 */
public class BaseDataServiceHelper {
    private static final String[] ORG_FIELDS = {"createorg", "useorg", "org"};

    /** 该组织可用的基础资料：id in (在存储中算出的可用 id) */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : DataStore.find(entityNumber, null)) {
            List<Long> orgs = new ArrayList<>();
            for (String field : ORG_FIELDS) {
                collectOrgIds(row.get(field), orgs);
            }
            if (orgs.isEmpty() || (orgId != null && orgs.contains(orgId))) {
                ids.add(row.getPkValue());
            }
        }
        return new QFilter("id", "in", ids);
    }

    private static void collectOrgIds(Object value, List<Long> orgs) {
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof DynamicObject && ((DynamicObject) item).get("fbasedataid") != null) {
                    item = ((DynamicObject) item).get("fbasedataid");
                }
                collectOrgIds(item, orgs);
            }
            return;
        }
        long id = value == null || "".equals(value) ? 0L : DynamicObject.toLong(value);
        if (id != 0L) {
            orgs.add(id);
        }
    }
}
