/*
 * Registers the save and effect validators for saving a work-hours rate bill and loads the header
 * fields they read: billno, org, cost account, cost center, both dates and the trade, role and
 * resource dimensions.
 */
package kd.macc.eca.opplugin.price;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class WorkHoursRateSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("costcenter");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("role");
        fieldKeys.add("resource");
        fieldKeys.add("trade");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new WorkHoursRateSaveValidate());
        e.addValidator(new WorkHoursRateEffectValidate());
    }
}
