// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.control;

import kd.bos.form.IFormView;

/**
 * A control on a page, known by its key.
 */
public class Control {

    private String key;
    private IFormView view;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
