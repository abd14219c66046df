// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.sysint.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * 与外部系统（EAS）的数据对照，存储在 sysint_mapping 行
 * {systemid, entitynumber（内部实体，如 bos_user、bos_person）, internalid, externalid,
 * externalnumber, externalname}。内部数据本身从存储中该实体的行读取。
 */
public class SysIntegrationServiceHelper {
    public static final String ENTITY = "sysint_mapping";

    /**
     * 内部数据对应的外部数据 {id, number, name}；没有对照时为 null。
     */
    public static Map<String, String> getExternalData(Long systemId, String entityNumber, String internalId,
            String externalEntity, String fields) {
        DynamicObject mapping = findMapping(systemId, entityNumber, "internalid", internalId);
        if (mapping == null) {
            return null;
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("id", mapping.getString("externalid"));
        data.put("number", mapping.getString("externalnumber"));
        data.put("name", mapping.getString("externalname"));
        return data;
    }

    /**
     * 外部数据对应的内部数据 {id, number, name}（取自存储中该内部实体的行）；
     * 没有对照或内部数据不存在时抛出异常。
     */
    public static Map<String, String> getInternalData(Long systemId, String entityNumber, String externalId,
            String externalEntity, String fields) {
        DynamicObject mapping = findMapping(systemId, entityNumber, "externalid", externalId);
        if (mapping == null) {
            throw new KDException(String.format("外部系统 %s 的数据 %s 没有对应的 %s 数据。", systemId, externalId,
                    entityNumber));
        }
        DynamicObject internal = DataStore.get(entityNumber, mapping.get("internalid"));
        if (internal == null) {
            throw new KDException(String.format("%s 中不存在数据 %s。", entityNumber, mapping.getString("internalid")));
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("id", internal.getString("id"));
        data.put("number", internal.getString("number"));
        data.put("name", internal.getString("name"));
        return data;
    }

    private static DynamicObject findMapping(Long systemId, String entityNumber, String keyField, String keyValue) {
        if (keyValue == null) {
            return null;
        }
        QFilter filter = new QFilter("systemid", "=", systemId).and("entitynumber", "=", entityNumber)
                .and(keyField, "=", keyValue);
        List<DynamicObject> rows = DataStore.find(ENTITY, filter.toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }
}
