// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.cardentry;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/**
 * An entry shown as cards; its fields are its children.
 */
public class CardEntry extends Container {

    public CardEntry() {
    }

    public CardEntry(String key, Control... items) {
        super(key, items);
    }
}
