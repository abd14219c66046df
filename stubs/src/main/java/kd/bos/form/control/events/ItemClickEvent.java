// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * A click on a toolbar item: the item key and the operation key bound to it (may be empty).
 */
public class ItemClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String itemKey;
    private final String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
