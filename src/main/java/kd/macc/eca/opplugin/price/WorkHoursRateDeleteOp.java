/*
 * Adds a delete validator to work-hours rate bills that loads billno, both dates and org, and
 * rejects deleting any bill whose org has effect control on and whose expiry date is set.
 */
package kd.macc.eca.opplugin.price;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.eca.common.helper.SysParamHelper;

/**
* 功能描述 工时费用分配率 删除操作插件
*/
public class WorkHoursRateDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The validator reads org.id and expdate, so these keys are loaded along with billno and
        // effectdate.
        fieldKeys.add("billno");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject checkData = dataEntity.getDataEntity();
                    Date date = checkData.getDate("expdate");
                    // Both conditions must hold: with control off, or with no expiry date yet, the
                    // bill passes and may be deleted.
                    if (SysParamHelper.getEnableEffectByOrg(checkData.getLong("org.id"), "eca_workhoursrate") && date != null) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("单据已打开有效期控制，不能删除。", "WorkHoursRateDeleteOp_0", "macc-eca", new Object[0]));
                    }
                }
            }
        });
    }
}
