// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.filter;

/**
 * 过滤行：字段、比较符（QFilter 的比较符）和值。
 */
public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private Object value;
    private String entityNumber;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
