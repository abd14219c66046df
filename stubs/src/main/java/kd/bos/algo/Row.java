// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据集的一行，字段名忽略大小写；数值字段为空时按 0 取。
 */
public class Row {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public boolean containsField(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        return DynamicObject.toLong(values.get(name));
    }

    public Integer getInteger(String name) {
        return (int) DynamicObject.toLong(values.get(name));
    }

    public Boolean getBoolean(String name) {
        return DynamicObject.toBoolean(values.get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return DynamicObject.toBigDecimal(values.get(name));
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }
}
