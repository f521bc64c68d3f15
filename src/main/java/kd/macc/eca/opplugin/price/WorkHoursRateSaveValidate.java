/*
 * Checks that a work-hours rate bill has an org and a cost account, then that each of trade, role
 * and resource marked as required in the org's hour-expense setting is filled. Only the first
 * missing field of org and cost account is reported, and the dimension checks wait, because the
 * setting is read by org id. Once both are present, each missing required dimension gets its own
 * error, unlike the effect validator, which stops at the first.
 */
package kd.macc.eca.opplugin.price;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.eca.common.enums.HourExpenseEnum;
import kd.macc.eca.common.helper.SysParamHelper;

/**
* 功能描述 操作校验插件 保存校验
*/
public class WorkHoursRateSaveValidate extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject org = data.getDynamicObject("org");
            DynamicObject costaccount = data.getDynamicObject("costaccount");
            if (org == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“核算组织”。", "WorkHoursRateSaveValidate_0", "macc-eca", new Object[0]));
            } else if (costaccount == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“成本账簿”。", "WorkHoursRateSaveValidate_1", "macc-eca", new Object[0]));
            } else {
                long orgId = org.getLong("id");
                // The setting map is keyed by HourExpenseEnum values; a key absent from it is
                // treated like false.
                Map<String, Boolean> hourExpenseInfo = SysParamHelper.getHourExpense(orgId);
                Boolean exist = hourExpenseInfo.get(HourExpenseEnum.TRADE.getValue());
                if (exist != null && exist) {
                    // data.get reads the raw value, so only null fails and any non-null value
                    // counts as filled.
                    Object trade = data.get("trade");
                    if (trade == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("成本参数“工时费用维度”中勾选了行业,请填写行业。", "WorkHoursRateSaveValidate_2", "macc-eca", new Object[0]));
                    }
                }
                exist = hourExpenseInfo.get(HourExpenseEnum.ROLE.getValue());
                if (exist != null && exist) {
                    Object role = data.get("role");
                    if (role == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("成本参数“工时费用维度”中勾选了角色,请填写角色。", "WorkHoursRateSaveValidate_3", "macc-eca", new Object[0]));
                    }
                }
                exist = hourExpenseInfo.get(HourExpenseEnum.RESOURCE.getValue());
                if (exist != null && exist) {
                    Object resource = data.get("resource");
                    if (resource == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("成本参数“工时费用维度”中勾选了资源,请填写资源。", "WorkHoursRateSaveValidate_4", "macc-eca", new Object[0]));
                    }
                }
            }
        }
    }
}
