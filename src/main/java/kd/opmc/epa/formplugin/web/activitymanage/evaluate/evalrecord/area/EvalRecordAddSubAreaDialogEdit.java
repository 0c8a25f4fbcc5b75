/*
 * After binding, fills a detail dialog for one plus/minus-area indicator. It loads the indicator
 * and its evaluation records for AreaRegEnum.PLUS_MINUS_AREA by the indicatorId parameter, loads
 * the plus/minus config by confid, and hands these to EvalResultViewUtils to populate the view.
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
 * 加分区评估详情单据插件
 *
 */
public class EvalRecordAddSubAreaDialogEdit extends HRDataBaseEdit {

    private static final ActEvalObjDetailApplicationService EVAL_OBJ_SERVICE =
            ActEvalObjDetailApplicationService.getInstance();
    protected static final AssessActivityApplicationService ACTIVITY_SERVICE = AssessActivityApplicationService
            .getInstance();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // indicatorId and confid are cast to Long. EvalResultAreaBaseEdit sets both when it opens
        // a detail form.
        Long indicatorId = (Long) this.getView().getFormShowParameter().getCustomParam("indicatorId");

        DynamicObject indicatorDy = EVAL_OBJ_SERVICE.queryIndicatorById(indicatorId, AreaRegEnum.PLUS_MINUS_AREA);
        DynamicObject[] evalRecords = EVAL_OBJ_SERVICE.queryEvalRecordByIndicator(indicatorId,
                AreaRegEnum.PLUS_MINUS_AREA);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confid = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confid);
        // Record info is built with null in place of the config, so conf feeds only the indicator
        // section; the general-area dialog passes conf to both.
        EvalResultViewUtils.initEvalRecordInfo(evalRecords, null, this.getView());

        EvalResultViewUtils.initIndicatorInfo(indicatorDy, conf, this.getView());
    }

}
