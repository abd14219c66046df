// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 内存实体存储：每个实体一张表（id -> 数据包）。查询时经分录的路径按分录行展开为多行，
 * 过滤条件作用在展开后的行上；选出的引用给出其 id。
 */
public class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    public static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static Object normalizeId(Object id) {
        if (id instanceof Integer || id instanceof Short) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) id);
        }
        return id;
    }

    /** 清空存储、元数据、SQL 库、请求上下文和服务登记 */
    public static void reset() {
        TABLES.clear();
        EntityMetadataCache.clear();
        DB.reset();
        RequestContext.reset();
        DispatchServiceHelper.reset();
    }

    public static DynamicObject get(String entity, Object id) {
        DynamicObject obj = table(entity).get(normalizeId(id));
        return obj == null ? null : obj.copy();
    }

    public static Object save(DynamicObject obj) {
        Object id = normalizeId(obj.getPkValue());
        if (id == null || Long.valueOf(0L).equals(id)) {
            id = newId();
        }
        obj.set("id", id);
        giveEntryIds(obj);
        table(obj.getDynamicObjectType().getName()).put(id, obj.copy());
        return id;
    }

    private static void giveEntryIds(DynamicObject obj) {
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getPkValue() == null) {
                        row.set("id", newId());
                    }
                    giveEntryIds(row);
                }
            }
        }
    }

    public static boolean delete(String entity, Object id) {
        return table(entity).remove(normalizeId(id)) != null;
    }

    /** 整个对象满足条件（任一分录展开行满足即可）的副本 */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<String> paths = filterPaths(filters);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : new ArrayList<>(table(entity).values())) {
            for (Map<String, DynamicObject> binding : bindings(obj, paths)) {
                if (matches(obj, binding, filters)) {
                    result.add(obj.copy());
                    break;
                }
            }
        }
        return result;
    }

    /** 按选择字段查询出平面行，top < 0 表示全部 */
    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = parseSelector(selector);
        List<String> paths = filterPaths(filters);
        for (String[] field : fields) {
            paths.add(field[0]);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject obj : new ArrayList<>(table(entity).values())) {
            for (Map<String, DynamicObject> binding : bindings(obj, paths)) {
                if (!matches(obj, binding, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] field : fields) {
                    Object value = walk(obj, field[0], binding);
                    if (value instanceof DynamicObject) {
                        value = normalizeId(((DynamicObject) value).getPkValue());
                    }
                    row.set(field[1], value);
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    /** 选择字段：逗号分隔，每项 "path"、"path alias" 或 "path as alias"，返回 {path, 结果名} */
    public static List<String[]> parseSelector(String selector) {
        List<String[]> fields = new ArrayList<>();
        if (selector == null) {
            return fields;
        }
        for (String item : selector.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            fields.add(new String[]{parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
        }
        return fields;
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filter.collectProperties(paths);
                }
            }
        }
        return paths;
    }

    private static boolean matches(DynamicObject obj, Map<String, DynamicObject> binding, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> {
                    Object v = walk(obj, path, binding);
                    return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                })) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> next = (a, b) -> compare(a.get(parts[0]), b.get(parts[0]));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        rows.sort(comparator);
    }

    /** 路径上尚未选定行的分录 */
    private static final class Unbound {
        private final String prefix;
        private final DynamicObjectCollection rows;

        private Unbound(String prefix, DynamicObjectCollection rows) {
            this.prefix = prefix;
            this.rows = rows;
        }
    }

    /** 按路径取值：分录取 binding 中选定的行，引用从存储中重新读取 */
    private static Object walk(DynamicObject obj, String path, Map<String, DynamicObject> binding) {
        String[] segments = path.split("\\.");
        Object current = obj;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (!(current instanceof DynamicObject)) {
                // 只存了 id 的引用
                return current != null && i == segments.length - 1 && "id".equalsIgnoreCase(segments[i]) ? current : null;
            }
            DynamicObject cur = (DynamicObject) current;
            if (i > 0) {
                cur = DynamicObject.resolve(cur);
                prefix.append('.');
            }
            prefix.append(segments[i]);
            Object value = cur.getValues().get(segments[i]);
            if (value instanceof DynamicObjectCollection && i < segments.length - 1) {
                String key = prefix.toString();
                if (!binding.containsKey(key)) {
                    return new Unbound(key, (DynamicObjectCollection) value);
                }
                value = binding.get(key);
            }
            current = value;
        }
        return current;
    }

    /** 把对象按路径经过的分录展开：每种分录行组合一个 binding（空分录给一行空值） */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, Collection<String> paths) {
        Set<String> distinct = new LinkedHashSet<>(paths);
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        boolean expanded = true;
        while (expanded) {
            expanded = false;
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : result) {
                Unbound unbound = null;
                for (String path : distinct) {
                    Object value = walk(obj, path, binding);
                    if (value instanceof Unbound) {
                        unbound = (Unbound) value;
                        break;
                    }
                }
                if (unbound == null) {
                    next.add(binding);
                    continue;
                }
                expanded = true;
                if (unbound.rows.isEmpty()) {
                    Map<String, DynamicObject> copy = new HashMap<>(binding);
                    copy.put(unbound.prefix, null);
                    next.add(copy);
                }
                for (DynamicObject row : unbound.rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(binding);
                    copy.put(unbound.prefix, row);
                    next.add(copy);
                }
            }
            result = next;
        }
        return result;
    }

    /**
     * 比较两个值：都是数字（或日期）按数值比较，否则按文本比较（'1'、"1"、1 相等）；
     * 布尔按 1/0，引用按其 id，空值与数字比较时视为 0、与文本比较时视为空串。
     */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if ((a == null || a instanceof Number) && (b == null || b instanceof Number)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        String sa = a == null ? "" : a.toString();
        String sb = b == null ? "" : b.toString();
        if (isNumber(sa) && isNumber(sb) && (a instanceof Number || b instanceof Number)) {
            return new BigDecimal(sa).compareTo(new BigDecimal(sb));
        }
        return sa.compareTo(sb);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return normalizeId(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static boolean isNumber(String s) {
        return s.matches("-?\\d+(\\.\\d+)?");
    }

    private static BigDecimal toDecimal(Object v) {
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }
}
