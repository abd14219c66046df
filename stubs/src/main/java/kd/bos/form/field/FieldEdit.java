// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/**
 * A field control; entryKey names the entry it belongs to (null for a header field).
 */
public class FieldEdit extends Control {

    private String entryKey;

    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
    }

    public FieldEdit(String key, String entryKey) {
        super(key);
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
