// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * The data of a page: one DynamicObject of a MainEntityType.
 */
public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    int getEntryRowCount(String entryKey);

    MainEntityType getDataEntityType();
}
