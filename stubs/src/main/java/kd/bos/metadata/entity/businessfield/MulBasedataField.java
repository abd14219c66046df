// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.metadata.entity.businessfield;

/**
 * The metadata of a multi-select base-data field.
 */
public class MulBasedataField {

    private String id;
    private String key;
    private String baseEntityId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
