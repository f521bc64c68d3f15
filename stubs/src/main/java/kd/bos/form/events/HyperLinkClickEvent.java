// Stand-in for the host platform's HyperLinkClickEvent: a hyperlink cell clicked (source: the grid), with its field, row index and row data.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;
    private final Object rowData;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex, Object rowData) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
        this.rowData = rowData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getRowData() {
        return rowData;
    }
}
