// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * A control holding other controls. Controls added at run time as metadata (addControls)
 * are kept, in order, for a host to read back.
 */
public class Container extends Control {

    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> addedControls = new ArrayList<>();

    public Container() {
    }

    public Container(String key, Control... items) {
        super(key);
        this.items.addAll(Arrays.asList(items));
    }

    /** The live list of child controls. */
    public List<Control> getItems() {
        return items;
    }

    /**
     * Only recorded in this stub; the platform also sends these controls to the client.
     */
    public void addControls(List<Map<String, Object>> controls) {
        addedControls.addAll(controls);
    }

    public List<Map<String, Object>> getAddedControls() {
        return addedControls;
    }
}
