// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.list.events;

import java.util.EventObject;

/**
 * A click (or double click) on a list row; a plug-in may cancel the default handling.
 */
public class ListRowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public ListRowClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
