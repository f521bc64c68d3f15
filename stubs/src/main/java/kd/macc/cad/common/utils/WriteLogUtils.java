// Stand-in for the cost accounting module's operation log helper: writes one entry to the log service.
package kd.macc.cad.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class WriteLogUtils {
    /** The org of the entry is the model's "org" when it has one, else the context's org; the app is the entity's prefix. */
    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDesc, String entity, IDataModel model) {
        Long orgId = null;
        Object org = model == null ? null : model.getValue("org");
        if (org instanceof DynamicObject) {
            orgId = ((DynamicObject) org).getLong("id");
        }
        String appNum = entity != null && entity.indexOf('_') > 0 ? entity.substring(0, entity.indexOf('_')) : null;
        write(logService, ctx, opName, opDesc, entity, appNum, orgId);
    }

    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDesc, String entity, String appNum) {
        write(logService, ctx, opName, opDesc, entity, appNum, null);
    }

    private static void write(ILogService logService, RequestContext ctx, String opName, String opDesc, String entity, String appNum, Long orgId) {
        AppLogInfo info = new AppLogInfo();
        info.setUserID(ctx == null ? null : ctx.getCurrUserId());
        info.setOrgID(orgId != null ? orgId : (ctx == null ? null : ctx.getOrgId()));
        info.setBizAppID(appNum);
        info.setBizObjID(entity);
        info.setOpName(opName);
        info.setOpDescription(opDesc);
        logService.addLog(info);
    }
}
