// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.ComboItem;

/**
 * A common filter column: its default filter (key "Value" -> values) and its drop-down items.
 */
public class CommonFilterColumn extends FilterColumn {

    private Map<String, List<Object>> defaultFilter;
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public Map<String, List<Object>> getDefaultFilter() {
        return defaultFilter;
    }

    public void setDefaultFilter(Map<String, List<Object>> defaultFilter) {
        this.defaultFilter = defaultFilter;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }
}
