// Stand-in for the host platform's IListView: the view of a list form.
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    IListModel getListModel();

    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    void refresh();
}
