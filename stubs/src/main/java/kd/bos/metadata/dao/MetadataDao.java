// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataDao {
    /** 按元数据 id 找实体编码（在已注册的元数据中） */
    public static String getEntityNumberById(String id) {
        for (MainEntityType type : EntityMetadataCache.registered()) {
            if (id != null && id.equals(type.getId())) {
                return type.getName();
            }
        }
        return null;
    }
}
