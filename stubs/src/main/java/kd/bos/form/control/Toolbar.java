// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.control;

import kd.bos.form.container.Container;

/**
 * A toolbar; its bar items are its children.
 */
public class Toolbar extends Container {

    public Toolbar() {
    }

    public Toolbar(String key, Control... items) {
        super(key, items);
    }
}
