// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.field;

/**
 * A multi-select base-data field.
 */
public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit() {
    }

    public MulBasedataEdit(String key) {
        super(key);
    }
}
