/*
 * Checks work-hours fee bills on save, one bill at a time. Org, cost account, cost center, period,
 * report date and booking date must all be present. The org's cost parameters decide whether
 * trade, role and resource are also required. The bill's period must equal the cost account's
 * current period. Every detail entry must have an amount.
 */
package kd.macc.eca.opplugin.feealloc;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.eca.common.enums.HourExpenseEnum;
import kd.macc.eca.common.helper.SysParamHelper;

public class WorkHoursFeeSaveValidate extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();

            // getDyId never returns null, because an unset or non-Long field becomes 0L. That is
            // why each id below goes through the same emptiness check instead of a null check.
            Long orgId = this.getDyId(data, "org");
            Long costaccountId = this.getDyId(data, "costaccount");
            Long costcenterId = this.getDyId(data, "costcenter");
            Long periodId = this.getDyId(data, "period");


            // Each required-header check uses continue, so a bill gets at most one of these six
            // messages, and the later checks are skipped for it.
            if (CadEmptyUtils.isEmpty(orgId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“核算组织”。", "WorkHoursFeeSaveValidate_0", "macc-eca"));
                continue;
            }
            if (CadEmptyUtils.isEmpty(costaccountId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“成本账簿”。", "WorkHoursFeeSaveValidate_1", "macc-eca"));
                continue;
            }
            if (CadEmptyUtils.isEmpty(costcenterId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“成本中心”。", "WorkHoursFeeSaveValidate_2", "macc-eca"));
                continue;
            }
            if (CadEmptyUtils.isEmpty(periodId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写期间字段,并检查当前账簿是否维护当前期间。", "WorkHoursFeeSaveValidate_3", "macc-eca"));
                continue;
            }
            if (data.get("bizdate") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写汇报时间。", "WorkHoursFeeSaveValidate_4", "macc-eca"));
                continue;
            }
            if (data.get("bookdate") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写记账日期。", "WorkHoursFeeSaveValidate_5", "macc-eca"));
                continue;
            }

            // The parameter map is read once per bill by org. Missing keys count as unchecked.
            // These three dimension checks do not continue, so trade, role and resource messages
            // can all be added together, and the period and entry checks still run.
            Map<String, Boolean> hourExpenseInfo = SysParamHelper.getHourExpense(orgId);
            Boolean exist = hourExpenseInfo.get(HourExpenseEnum.TRADE.getValue());
            if (exist != null && exist) {
                Object trade = data.get("trade");
                if (trade == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("成本参数“工时费用维度”中勾选了行业,请填写行业。", "WorkHoursFeeSaveValidate_6", "macc-eca"));
                }
            }
            exist = hourExpenseInfo.get(HourExpenseEnum.ROLE.getValue());
            if (exist != null && exist) {
                Object role = data.get("role");
                if (role == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("成本参数“工时费用维度”中勾选了角色，请填写角色。", "WorkHoursFeeSaveValidate_7", "macc-eca"));
                }
            }
            exist = hourExpenseInfo.get(HourExpenseEnum.RESOURCE.getValue());
            if (exist != null && exist) {
                Object resource = data.get("resource");
                if (resource == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("成本参数“工时费用维度”中勾选了资源,请填写资源。", "WorkHoursFeeSaveValidate_8", "macc-eca"));

                }
            }

            // A missing current period or a mismatch stops this bill's checks. For example,
            // current period id 100 against bill period 101 adds the "not current period" message,
            // and the entries are not examined.
            DynamicObject currentperiod = PeriodHelper.getCurrentPeriod(costaccountId);
            if (currentperiod == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("未找到账簿的当前期间，检查当前账簿是否维护当前期间。", "WorkHoursFeeSaveValidate_9", "macc-eca"));
                continue;
            } else if (Long.compare(currentperiod.getLong("id"), periodId.longValue()) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该数据的“期间”不是当前期间，只允许查看，不能修改。", "WorkHoursFeeSaveValidate_10", "macc-eca"));
                continue;
            }
            DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
            // No continue follows this message, so the loop below still runs on the same
            // collection.
            if (CadEmptyUtils.isEmpty(entryentity)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写明细信息分录数据。", "WorkHoursFeeSaveValidate_11", "macc-eca"));
            }
            // Row numbers in the message start at 1. If the third entry has an empty amount, the
            // message says row 3. Each empty entry adds its own message.
            int i = 1;
            for (DynamicObject entry : entryentity) {
                BigDecimal amount = entry.getBigDecimal("amount");
                if (CadEmptyUtils.isEmpty(amount)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写明细信息分录第%s行金额。", "WorkHoursFeeSaveValidate_12", "macc-eca"), i));
                }
                i++;
            }

        }
    }

    /**
     * A referenced object gives its primary key cast to Long, and a raw Long is returned as is.
     * Anything else, including null, becomes 0L.
     */
    private Long getDyId(DynamicObject dataObject, String fieldKey) {
        Object value = dataObject.get(fieldKey);
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        } else if (value instanceof Long) {
            return (Long) value;
        } else {
            return 0L;
        }
    }
}
