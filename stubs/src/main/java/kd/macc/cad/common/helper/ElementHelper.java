// Stand-in for the cost accounting module's ElementHelper: a changed sub-element fills its element (cad_elementdetail subelement -> element).
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ElementHelper {
    /** "subelement" fills "element", "entrysubelement" fills "entryelement", on the header or on the changed entry row. */
    public static void setElement(PropertyChangedArgs e, IFormView view) {
        if (e.getChangeSet() == null || e.getChangeSet().length == 0) return;
        String name = e.getProperty().getName();
        String elementKey = name.replace("subelement", "element");
        IDataModel model = view.getModel();
        for (ChangeData cd : e.getChangeSet()) {
            Object nv = cd.getNewValue();
            Long elementId = null;
            if (nv != null) {
                DynamicObject detail = QueryServiceHelper.queryOne("cad_elementdetail", "id,element",
                        new QFilter[]{new QFilter("subelement", "=", nv instanceof DynamicObject ? ((DynamicObject) nv).getPkValue() : nv)});
                elementId = detail == null || detail.getLong("element") == 0L ? null : detail.getLong("element");
            }
            DynamicObject row = cd.getDataEntity();
            if (row == null || row == model.getDataEntity()) {
                model.setValue(elementKey, elementId);
                view.updateView(elementKey);
            } else {
                model.setValue(elementKey, elementId, cd.getRowIndex());
                view.updateView(elementKey, cd.getRowIndex());
            }
        }
    }
}
