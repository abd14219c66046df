// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.filter;

import java.util.Collection;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 把过滤条件的各行以"且"连成一个 QFilter；没有行时为恒真条件。
 */
public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreDataPermission) {
        this.condition = condition;
    }

    public void buildFilter(boolean lazy) {
        filter = new QFilter("1", "=", 1);
        for (SimpleFilterRow row : condition.getFilterRow()) {
            Object value = row.getValue();
            if (value instanceof Collection && ((Collection<?>) value).size() == 1 && !row.getCompareType().contains("in")) {
                value = ((Collection<?>) value).iterator().next();
            }
            filter.and(new QFilter(row.getFieldName(), row.getCompareType(), value));
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
