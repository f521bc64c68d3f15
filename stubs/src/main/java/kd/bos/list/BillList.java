// Stand-in for the host platform's BillList: the grid of a list, with its selected rows; refresh re-runs the list query.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Host helper: the rows that the user selected, by primary key. */
    public void selectRows(Object... pkIds) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pkIds) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    public void refresh() {
        if (view instanceof IListView) {
            ((IListView) view).refresh();
        }
    }
}
