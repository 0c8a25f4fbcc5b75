/*
 * Shows the evaluation detail of one plus/minus-area indicator. afterBindData reads "indicatorId"
 * and "confid" from the form's custom parameters and queries the indicator, its evaluation records
 * and the plus/minus configuration. It then runs the base class steps: title, record cards,
 * indicator panel, and finally the customStyle hook. It also adds the plus/minus limit fields to
 * the hidden-field set.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

/**
 * Description <br>
 * <p>
 * 加减分指标项明细评估
 * </p>
 *
 */
public class ConfirmAddSubAreaTplEdit extends ConfirmAreaTplBaseEdit {

    /**
     * Shared singleton that loads indicators and their evaluation records for a given area.
     */
    private static final ActEvalObjDetailApplicationService EVAL_OBJ_SERVICE =
        ActEvalObjDetailApplicationService.getInstance();

    protected static final AssessActivityApplicationService ACTIVITY_SERVICE =
            AssessActivityApplicationService.getInstance();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long indicatorId = (Long)this.getView().getFormShowParameter().getCustomParam("indicatorId");
        // Both queries use PLUS_MINUS_AREA, so the indicator and its records come from the same
        // area.
        DynamicObject indicatorDy = EVAL_OBJ_SERVICE.queryIndicatorById(indicatorId, AreaRegEnum.PLUS_MINUS_AREA);
        DynamicObject[] evalRecords = EVAL_OBJ_SERVICE.queryEvalRecordByIndicator(indicatorId,
            AreaRegEnum.PLUS_MINUS_AREA);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confId);
        this.setLableAp(indicatorDy);
        // Record cards are filled before the indicator panel, and both use the same configuration
        // to decide which fields appear.
        this.initEvalRecordInfo(evalRecords, conf);
        this.initIndicatorInfo(indicatorDy, conf);

        this.customStyle();

    }

    @Override
    protected Set<String> setHiddenColFieldSet() {
        // Starts from the base hidden set, so fields hidden by the base class stay hidden here.
        Set<String> result = super.setHiddenColFieldSet();

        result.add("addscoremax");
        result.add("subscoremin");
        return result;
    }

}
