// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.control;

public class Label extends Control {

    public Label() {
    }

    public Label(String key) {
        super(key);
    }
}
