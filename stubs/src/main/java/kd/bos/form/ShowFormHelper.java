// Stand-in for the host platform's ShowFormHelper: builds show parameters for lists.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7ClickByFilter, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(formId);
        p.setLookUp(isLookUp);
        return p;
    }
}
