// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;

/**
 * The data model of a page: one DynamicObject of a MainEntityType. A collection property
 * registered on the type always reads as a collection (empty until filled), and setting it to
 * null empties it.
 */
public class BillModel implements IBillModel {

    private final MainEntityType dataEntityType;
    private final DynamicObject dataEntity;

    /** A model over a new, empty object of the type. */
    public BillModel(MainEntityType dataEntityType) {
        this(dataEntityType, new DynamicObject(dataEntityType));
    }

    /** A model over the given object (for a loaded bill). */
    public BillModel(MainEntityType dataEntityType, DynamicObject dataEntity) {
        this.dataEntityType = dataEntityType;
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        Object value = dataEntity.get(key);
        DynamicCollectionProperty collection = collectionProperty(key);
        if (value == null && collection != null) {
            value = new DynamicObjectCollection(collection.getDynamicCollectionItemPropertyType());
            dataEntity.set(key, value);
        }
        return value;
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicCollectionProperty collection = collectionProperty(key);
        if (value == null && collection != null) {
            value = new DynamicObjectCollection(collection.getDynamicCollectionItemPropertyType());
        }
        dataEntity.set(key, value);
    }

    private DynamicCollectionProperty collectionProperty(String key) {
        IDataEntityProperty property = dataEntityType.getProperty(key);
        return property instanceof DynamicCollectionProperty ? (DynamicCollectionProperty) property : null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored in this stub, and the whole object comes back either way; in the
     * platform, true asks that entry rows be loaded into the object too.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The size of that entry's collection. */
    @Override
    public int getEntryRowCount(String entryKey) {
        Object value = getValue(entryKey);
        return value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).size() : 0;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    @Override
    public Object getPKValue() {
        return dataEntity.getPkValue();
    }
}
