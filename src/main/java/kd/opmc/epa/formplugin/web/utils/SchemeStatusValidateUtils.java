/*
 * Blocks form operations when the assessment scheme behind the form is disabled. It is meant to
 * run from a before-operation handler. Paging operations are always let through, every other
 * operation loads the scheme by the "schemeId" custom parameter, and the operation is cancelled
 * with a tip when the status is disabled.
 */
package kd.opmc.epa.formplugin.web.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;

/**
 * 方案状态更改维护校验工具类
 *
 */
public class SchemeStatusValidateUtils {

    private static final String OP_LASTPAGE = "donothing_lastpage";
    private static final String OP_NEXTPAGE = "donothing_nextpage";

    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();

    public static void checkSchemeStatusValidate(BeforeDoOperationEventArgs args, IFormView view){
        FormOperate source = (FormOperate)args.getSource();
        // The last-page and next-page operations only move between pages, so they are never
        // blocked.
        if (HRStringUtils.equals(OP_NEXTPAGE, source.getOperateKey())
                || HRStringUtils.equals(OP_LASTPAGE, source.getOperateKey())) {

            return;
        }
        // The custom parameter must hold a Long; another type throws ClassCastException here.
        Long schemeId = (Long) view.getFormShowParameter().getCustomParam("schemeId");
        DynamicObject schemeDyn = ASSESS_SCHEME_APPLICATION_SERVICE.queryOneById(schemeId);
        // If the scheme is not found, the operation goes ahead.
        if (schemeDyn != null) {
            String schStatus = schemeDyn.getString("schstatus");
            // "20" 为禁用状态
            if (schStatus.equals("20")) {
                view.showTipNotification(ResManager.loadKDString("考核计划已禁用，不可维护。", "SchemeStatusValidateUtils_0", "opmc-epa-formplugin", new Object[0]));
                // Cancelling the event stops the operation after the tip is shown.
                args.setCancel(true);
            }
        }
    }

}
