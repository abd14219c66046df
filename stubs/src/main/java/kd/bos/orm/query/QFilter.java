// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.impl.DataStore;

/**
 * 过滤条件：property cp value，and/or 追加到本条件上并返回本条件，按追加顺序自左向右求值。
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** 条件用到的全部属性路径 */
    public void collectProperties(Collection<String> paths) {
        if (!isLiteral(property)) {
            paths.add(property);
        }
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(paths);
        }
    }

    /** 用取值函数求值 */
    public boolean test(Function<String, Object> resolver) {
        boolean result = compare(isLiteral(property) ? property : resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean isLiteral(String property) {
        return property.matches("-?\\d+");
    }

    /**
     * Each condition is tested here in memory against one expanded row at a time, unlike the
     * platform, which turns a QFilter into a SQL condition run by the database.
     */
    private boolean compare(Object actual) {
        switch (cp) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "in":
                return contains(actual);
            case "not in":
                return !contains(actual);
            // The pattern becomes a Java regular expression, so characters such as '.' or '(' act
            // as regex syntax here. In SQL LIKE, only % and _ are wildcards.
            case "like":
                return actual != null && String.valueOf(actual)
                        .matches(String.valueOf(value).replace("%", ".*").replace("_", "."));
            case "=":
                return DataStore.compare(actual, value) == 0;
            case "!=":
            case "<>":
                return DataStore.compare(actual, value) != 0;
            case ">":
                return DataStore.compare(actual, value) > 0;
            case ">=":
                return DataStore.compare(actual, value) >= 0;
            case "<":
                return DataStore.compare(actual, value) < 0;
            case "<=":
                return DataStore.compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private boolean contains(Object actual) {
        for (Object candidate : values()) {
            if (DataStore.compare(actual, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    public String toSerializedString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            Object shown = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
            sb.append(' ').append(shown instanceof String ? "'" + shown + "'" : shown);
        }
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
