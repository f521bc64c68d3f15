// Stand-in for the cost accounting module's CurrencyHelper: a cost account's currency (cal_bd_costaccount calpolicy.currency).
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CurrencyHelper {
    /** The currency id of the cost account's calculation policy; null without account or currency. */
    public static Long getCurrency(DynamicObject costAccount) {
        if (costAccount == null) return null;
        DynamicObject r = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calpolicy.currency currency",
                new QFilter[]{new QFilter("id", "=", costAccount.getPkValue())});
        long id = r == null ? 0L : r.getLong("currency");
        return id == 0L ? null : id;
    }

    /** Sets the model's "currency" from its "costaccount" (cleared without one). */
    public static void setCurrency(IDataModel model, IFormView view) {
        model.setValue("currency", getCurrency(model.getDataEntity().getDynamicObject("costaccount")));
        view.updateView("currency");
    }
}
