/*
 * Save operation for work-hours fee bills. It loads the header fields and the detail entries, then
 * passes the checks to WorkHoursFeeSaveValidate through onAddValidators.
 */
package kd.macc.eca.opplugin.feealloc;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 工时费用 保存
 */
public class WorkHoursFeeSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");
        fieldKeys.add("costcenter");
        fieldKeys.add("bizdate");
        fieldKeys.add("bookdate");
        fieldKeys.add("role");
        fieldKeys.add("resource");
        fieldKeys.add("trade");
        // Both the entry collection and its amount field are loaded because the validator loops
        // over every entry and reads amount.
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.amount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new WorkHoursFeeSaveValidate());
    }

    /**
     * Adds no logic and only calls the base behaviour.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }
}
