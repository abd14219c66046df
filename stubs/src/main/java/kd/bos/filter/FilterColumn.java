// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.filter;

/**
 * A column of a list's filter panel.
 */
public class FilterColumn {

    private final String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
