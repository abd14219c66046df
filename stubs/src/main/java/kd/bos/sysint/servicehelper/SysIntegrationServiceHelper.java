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
 * {systemid, entitynumber（内部实体，如 bos_user、bos_person）, internalid, externalentity, externalid,
 * externalnumber, externalname}。内部数据本身从存储中该实体的行读取。
 */
public class SysIntegrationServiceHelper {
    public static final String ENTITY = "sysint_mapping";

    /**
     * 内部数据对应的外部数据 {id, number, name}；没有对照时为 null。
     * externalEntity 给出时只看该外部实体的对照；fields 为逗号分隔的结果键，null 为全部。
     */
    public static Map<String, String> getExternalData(Long systemId, String entityNumber, String internalId,
            String externalEntity, String fields) {
        DynamicObject mapping = findMapping(systemId, entityNumber, externalEntity, "internalid", internalId);
        if (mapping == null) {
            return null;
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("id", mapping.getString("externalid"));
        data.put("number", mapping.getString("externalnumber"));
        data.put("name", mapping.getString("externalname"));
        return pick(data, fields);
    }

    /**
     * 外部数据对应的内部数据 {id, number, name}（取自存储中该内部实体的行）；
     * 没有对照或内部数据不存在时抛出异常。
     */
    public static Map<String, String> getInternalData(Long systemId, String entityNumber, String externalId,
            String externalEntity, String fields) {
        DynamicObject mapping = findMapping(systemId, entityNumber, externalEntity, "externalid", externalId);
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
        return pick(data, fields);
    }

    private static DynamicObject findMapping(Long systemId, String entityNumber, String externalEntity,
            String keyField, String keyValue) {
        if (keyValue == null) {
            return null;
        }
        QFilter filter = new QFilter("systemid", "=", systemId).and("entitynumber", "=", entityNumber)
                .and(keyField, "=", keyValue);
        if (externalEntity != null) {
            filter.and("externalentity", "=", externalEntity);
        }
        List<DynamicObject> rows = DataStore.find(ENTITY, filter.toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Map<String, String> pick(Map<String, String> data, String fields) {
        if (fields == null || fields.trim().isEmpty()) {
            return data;
        }
        Map<String, String> picked = new LinkedHashMap<>();
        for (String field : fields.split(",")) {
            String key = field.trim();
            if (data.containsKey(key)) {
                picked.put(key, data.get(key));
            }
        }
        return picked;
    }
}
