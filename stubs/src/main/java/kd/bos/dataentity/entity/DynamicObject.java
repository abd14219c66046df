// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.DataStore;

/**
 * 数据包：属性值放在一个忽略大小写的 Map 中；引用存为被引用的 DynamicObject，分录存为 DynamicObjectCollection。
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** 先取字面键，否则按 a.b.c 路径经引用逐级取值 */
    public Object get(String name) {
        // A name that is not a property gives null in this stub, as does a dotted path that cannot
        // be walked, while the platform throws for a property that the type does not define.
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        Object head = values.get(name.substring(0, dot));
        return walk(head, name.substring(dot + 1));
    }

    /** 从一个值出发按剩余路径取值；基础资料按 id 从存储中重新读取 */
    public static Object walk(Object value, String path) {
        if (value == null) {
            return null;
        }
        if (!(value instanceof DynamicObject)) {
            // 只存了 id 的引用：仅能回答 id
            return "id".equalsIgnoreCase(path) ? value : null;
        }
        DynamicObject ref = resolve((DynamicObject) value);
        return ref.get(path);
    }

    /** 引用对象若在存储中有同名实体同 id 的数据，则以存储为准 */
    public static DynamicObject resolve(DynamicObject ref) {
        if (ref.type == null || ref.getPkValue() == null) {
            return ref;
        }
        DynamicObject stored = DataStore.table(ref.type.getName()).get(DataStore.normalizeId(ref.getPkValue()));
        return stored == null ? ref : stored;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? resolve((DynamicObject) v) : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection col = new DynamicObjectCollection();
            values.put(name, col);
            return col;
        }
        return (DynamicObjectCollection) v;
    }

    /** 深拷贝：分录逐行拷贝，引用对象保持为引用 */
    public DynamicObject copy() {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    col.add(row.copy());
                }
                v = col;
            }
            obj.values.put(e.getKey(), v);
        }
        return obj;
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
