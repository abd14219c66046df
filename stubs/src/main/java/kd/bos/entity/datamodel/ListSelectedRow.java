// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.datamodel;

/**
 * A selected list row, known by its primary key.
 */
public class ListSelectedRow {

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
