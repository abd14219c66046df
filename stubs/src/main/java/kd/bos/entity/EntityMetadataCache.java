// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 元数据缓存：宿主注册的实体类型；未注册的实体给出同名的空类型。
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        return type != null ? type : new MainEntityType(entityName);
    }

    public static boolean isRegistered(String entityName) {
        return TYPES.containsKey(entityName);
    }

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static Iterable<MainEntityType> registered() {
        return TYPES.values();
    }

    public static void clear() {
        TYPES.clear();
    }
}
