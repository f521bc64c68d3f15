/*
 * Rejects a bill when another stored work-hours rate bill shares its org, cost account, cost
 * center and its trade, role and resource values, and lists those bills' numbers. The org's
 * hour-expense setting decides which dimensions must be filled; an unchecked dimension is matched
 * against a fixed unset value instead. With effect control on, expired bills are rejected
 * outright, and only bills in effect now or with both dates empty count as clashes.
 */
package kd.macc.eca.opplugin.price;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.eca.common.enums.HourExpenseEnum;
import kd.macc.eca.common.helper.SysParamHelper;

/**
 * 功能描述 操作校验插件 设置生效 重复校验
 */
public class WorkHoursRateEffectValidate extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The filter list and tip text are shared by all bills and reset at the start of each
        // pass, because a continue can leave them half filled.
        ArrayList<QFilter> qFilters = new ArrayList<>();
        // One timestamp serves the whole batch, so every bill is judged against the same moment.
        Date nowDate = new Date();
        StringBuilder tips = new StringBuilder();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            Long orgId = data.getLong("org.id");
            Long costaccountId = data.getLong("costaccount.id");
            Long costcenterId = data.getLong("costcenter.id");
            Boolean enableEffectByOrg = SysParamHelper.getEnableEffectByOrg(orgId, "eca_workhoursrate");
            QFilter orgIdQf = new QFilter("org", "=", orgId);
            // Excludes the bill itself so that a saved bill does not clash with its own row.
            QFilter idQf = new QFilter("id", "!=", data.getPkValue());
            qFilters.clear();
            tips.setLength(0);
            qFilters.add(orgIdQf);
            qFilters.add(idQf);
            qFilters.add(new QFilter("costaccount", "=", costaccountId));
            qFilters.add(new QFilter("costcenter", "=", costcenterId));
            Map<String, Boolean> hourExpenseInfo = SysParamHelper.getHourExpense(orgId);
            Boolean exist = hourExpenseInfo.get(HourExpenseEnum.TRADE.getValue());
            // A key missing from the setting map counts as unchecked, the same as false.
            if (exist != null && exist) {
                DynamicObject trade = data.getDynamicObject("trade");
                if (trade == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("成本参数“工时费用维度”中勾选了行业,请填写行业。", "WorkHoursRateEffectValidate_0", "macc-eca", new Object[0]));
                    // An empty required dimension ends this bill's checks, skipping the remaining
                    // dimensions and the duplicate query, so each bill gets at most one dimension
                    // error.
                    continue;
                }
                qFilters.add(new QFilter("trade", "=", trade.getPkValue()));
            } else {
                // With the dimension unchecked, only bills whose trade equals 0L match, so bills
                // that carry a trade are not counted.
                qFilters.add(new QFilter("trade", "=", 0L));
            }
            exist = hourExpenseInfo.get(HourExpenseEnum.ROLE.getValue());
            if (exist != null && exist) {
                DynamicObject role = data.getDynamicObject("role");
                if (role == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("成本参数“工时费用维度”中勾选了角色,请填写角色。", "WorkHoursRateEffectValidate_1", "macc-eca", new Object[0]));
                    continue;
                }
                qFilters.add(new QFilter("role", "=", role.getPkValue()));
            } else {
                qFilters.add(new QFilter("role", "=", " "));
            }
            exist = hourExpenseInfo.get(HourExpenseEnum.RESOURCE.getValue());
            if (exist != null && exist) {
                DynamicObject resource = data.getDynamicObject("resource");
                if (resource == null) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("成本参数“工时费用维度”中勾选了资源,请填写资源。", "WorkHoursRateEffectValidate_2", "macc-eca", new Object[0]));
                    continue;
                }
                qFilters.add(new QFilter("resource", "=", resource.getPkValue()));
            } else {
                qFilters.add(new QFilter("resource", "=", 0L));
            }
            if (Boolean.TRUE.equals(enableEffectByOrg)) {
                Date effectDate = data.getDate("effectdate");
                Date expDate = data.getDate("expdate");
                // A bill that expires now or earlier fails here; a bill without an effect date
                // passes this check whatever its expiry.
                if (effectDate != null && (expDate != null && expDate.compareTo(nowDate) <= 0)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”的数据已失效无法进行操作。", "WorkHoursRateEffectValidate_3", "macc-eca",
                            new Object[0]), data.getString("billno")));
                    continue;
                }
                QFilter dateQFilter = new QFilter("effectdate", "<=", nowDate).and(new QFilter("expdate", ">=", nowDate));
                QFilter nullDateQFilter = new QFilter("effectdate", "is null", null).and(new QFilter("expdate", "is null", null));
                // Example: at day 15, a bill running from day 10 to day 20 clashes, one from day 1
                // to day 9 does not, and one with both dates empty does.
                qFilters.add(dateQFilter.or(nullDateQFilter));
            }
            // The query has no status condition, so matching bills in any status count.
            DataSet exists = QueryServiceHelper.queryDataSet("", "eca_workhoursrate", "billno", qFilters.toArray(new QFilter[0]), null);
            while (exists.hasNext()) {
                Row next = exists.next();
                String billno = next.getString("billno");
                tips.append(billno).append('，');
            }
            exists.close();
            int length = tips.length();
            // Each number is followed by a full-width comma, so any match leaves at least two
            // characters; the last comma is cut, turning "B1，B2，" into "B1，B2".
            if (length > 1) {
                tips.setLength(length - 1);
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织、成本中心、成本账簿、行业、角色、资源都相同的单据“%s”的数据已经生效，请检查数据。",
                        "WorkHoursRateEffectValidate_5", "macc-eca", new Object[0]), tips.toString()));
            }
        }
    }
}
