// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;

/**
 * The layout metadata of a field on a form. createControl() gives it as a map:
 * type "FieldAp", id, key, name, fireUpdEvt, width, style {margin {top, left, right}},
 * field {type "MulBasedataField", id, key, baseEntityId}; absent values are left out.
 */
public class FieldAp {

    private String id;
    private String key;
    private LocaleString name;
    private boolean fireUpdEvt;
    private MulBasedataField field;
    private LocaleString width;
    private Style style;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setField(MulBasedataField field) {
        this.field = field;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", "FieldAp");
        control.put("id", id);
        control.put("key", key);
        if (name != null) {
            control.put("name", name.toString());
        }
        control.put("fireUpdEvt", fireUpdEvt);
        if (width != null) {
            control.put("width", width.toString());
        }
        if (style != null && style.getMargin() != null) {
            Margin margin = style.getMargin();
            Map<String, Object> marginMap = new LinkedHashMap<>();
            marginMap.put("top", margin.getTop());
            marginMap.put("left", margin.getLeft());
            marginMap.put("right", margin.getRight());
            Map<String, Object> styleMap = new LinkedHashMap<>();
            styleMap.put("margin", marginMap);
            control.put("style", styleMap);
        }
        if (field != null) {
            Map<String, Object> fieldMap = new LinkedHashMap<>();
            fieldMap.put("type", "MulBasedataField");
            fieldMap.put("id", field.getId());
            fieldMap.put("key", field.getKey());
            fieldMap.put("baseEntityId", field.getBaseEntityId());
            control.put("field", fieldMap);
        }
        return control;
    }
}
