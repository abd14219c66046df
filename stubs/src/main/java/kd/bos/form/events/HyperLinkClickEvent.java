// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * A click on a hyperlink cell: the field (column) clicked.
 */
public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    public HyperLinkClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
