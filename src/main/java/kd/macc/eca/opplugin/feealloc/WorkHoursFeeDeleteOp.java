/*
 * Stops a work-hours fee bill from being deleted unless its period is the cost account's current
 * period. onPreparePropertys names the fields to load, including cost account and period.
 * onAddValidators registers a validator that reads those two fields on each bill. For each bill
 * that fails the check, the validator adds an error message.
 */
package kd.macc.eca.opplugin.feealloc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 工时费用 删除
 */
public class WorkHoursFeeDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator below reads only costaccount and period, but this list must name them or
        // they may not be loaded into the bills it receives.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");
        fieldKeys.add("costcenter");
        fieldKeys.add("role");
        fieldKeys.add("resource");
        fieldKeys.add("trade");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    DynamicObject costaccount = data.getDynamicObject("costaccount");
                    DynamicObject period = data.getDynamicObject("period");
                    // A bill missing either cost account or period gets no message here, so this
                    // check lets it through.
                    if (costaccount != null && period != null) {
                        // The current period is looked up for each bill from the cost account id.
                        // For example, if the account's current period id is 100 and the bill's
                        // period id is 99, the comparison is non-zero and the "not current period"
                        // message is added.
                        DynamicObject currentperiod = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
                        if (currentperiod == null) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("未找到账簿的当前期间，检查当前账簿是否维护当前期间。", "WorkHoursFeeDeleteOp_0", "macc-eca"));
                        } else if (Long.compare(currentperiod.getLong("id"), period.getLong("id")) != 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("该数据的“期间”不是当前期间，只允许查看，不能修改。", "WorkHoursFeeDeleteOp_1", "macc-eca"));
                        }
                    }
                }
            }
        });
    }
}
