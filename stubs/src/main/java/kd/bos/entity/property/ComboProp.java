// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {
    private final Map<String, String> items = new LinkedHashMap<>();

    public void putItem(String value, String name) {
        items.put(value, name);
    }

    /** 按下拉项的值取其名称 */
    public String getItemByName(String value) {
        String name = items.get(value);
        return name == null ? value : name;
    }
}
