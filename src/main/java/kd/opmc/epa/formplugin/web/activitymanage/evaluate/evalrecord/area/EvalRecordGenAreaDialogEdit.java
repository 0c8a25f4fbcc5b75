/*
 * After binding, fills a detail dialog for one general-indicator-area indicator. It loads the
 * indicator and its evaluation records for AreaRegEnum.NORM_INDCTR_AREA by the indicatorId
 * parameter, loads the normal-area config by confid, and passes that config to both
 * EvalResultViewUtils initializers.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;

/**
 * 常规指标区评估详情单据插件
 *
 */
public class EvalRecordGenAreaDialogEdit extends HRDataBaseEdit {

    private static final ActEvalObjDetailApplicationService EVAL_OBJ_SERVICE =
            ActEvalObjDetailApplicationService.getInstance();
    protected static final AssessActivityApplicationService ACTIVITY_SERVICE = AssessActivityApplicationService
            .getInstance();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long indicatorId = (Long) this.getView().getFormShowParameter().getCustomParam("indicatorId");

        DynamicObject indicatorDy = EVAL_OBJ_SERVICE.queryIndicatorById(indicatorId, AreaRegEnum.NORM_INDCTR_AREA);
        DynamicObject[] evalRecords = EVAL_OBJ_SERVICE.queryEvalRecordByIndicator(indicatorId,
                AreaRegEnum.NORM_INDCTR_AREA);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confid = (Long) formShowParameter.getCustomParam("confid");
        // Uses the normal-area config lookup rather than the plus/minus one, and the same conf
        // object drives both the record and the indicator sections below.
        DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confid);

        EvalResultViewUtils.initEvalRecordInfo(evalRecords, conf, this.getView());

        EvalResultViewUtils.initIndicatorInfo(indicatorDy, conf, this.getView());
    }

}
