// Stand-in for the host platform's ListSelectedRow: a selected row of a list, by primary key.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
