// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.mvc.list;

import kd.bos.entity.MainEntityType;

/**
 * The model of a list: the entity it lists.
 */
public class ListModel {

    private MainEntityType dataEntityType;

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    public void setDataEntityType(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }
}
