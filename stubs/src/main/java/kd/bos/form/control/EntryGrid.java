// Stand-in for the host platform's EntryGrid: the grid of an entry, with its selected rows.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Host helper: the rows (0-based) that the user selected. */
    public void selectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
    }
}
