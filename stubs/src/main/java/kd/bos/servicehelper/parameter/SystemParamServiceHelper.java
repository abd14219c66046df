// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * 应用参数，存储在 bos_sysparameter 行 {appid, orgid, key, value}。
 * 值按存入的类型给出；文本 "true" / "false" 给出 Boolean。
 */
public class SystemParamServiceHelper {
    public static final String ENTITY = "bos_sysparameter";

    /** 该应用、该组织的参数值；没有时为 null */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("appid", "=", param.getAppId()));
        filters.add(new QFilter("orgid", "=", param.getOrgId() == null ? 0L : param.getOrgId()));
        filters.add(new QFilter("key", "=", key));
        for (DynamicObject row : DataStore.find(ENTITY, filters.toArray(new QFilter[0]))) {
            Object value = row.get("value");
            if ("true".equals(value) || "false".equals(value)) {
                return Boolean.valueOf((String) value);
            }
            return value;
        }
        return null;
    }

    /** 宿主写入一个参数值 */
    public static void saveAppParameter(AppParam param, String key, Object value) {
        List<DynamicObject> rows = DataStore.find(ENTITY, new QFilter[] {new QFilter("appid", "=", param.getAppId()),
            new QFilter("orgid", "=", param.getOrgId() == null ? 0L : param.getOrgId()), new QFilter("key", "=", key)});
        DynamicObject row = rows.isEmpty()
                ? new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY)) : rows.get(0);
        row.set("appid", param.getAppId());
        row.set("orgid", param.getOrgId() == null ? 0L : param.getOrgId());
        row.set("key", key);
        row.set("value", value);
        DataStore.save(row);
    }
}
