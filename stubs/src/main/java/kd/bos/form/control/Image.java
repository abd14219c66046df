// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.control;

public class Image extends Control {

    public Image() {
    }

    public Image(String key) {
        super(key);
    }
}
