// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

/**
 * The page's entity type before the model is built; a plug-in may give a new one.
 */
public class GetEntityTypeEventArgs {

    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
