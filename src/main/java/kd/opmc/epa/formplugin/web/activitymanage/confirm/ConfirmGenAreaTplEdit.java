/*
 * Sets up the evaluation-detail form for one indicator in the normal indicator area. After data
 * binding it reads the indicator id and config id from the form's custom parameters and loads the
 * indicator, its evaluation records and the config. It then sets the window title and passes the
 * records and the indicator to the base class's init methods before applying custom styling. The
 * title shows the indicator name, followed by its score or weight rounded to the configured
 * precision. The base set of hidden columns is extended with the weight, score and quality-result
 * columns.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

public class ConfirmGenAreaTplEdit extends ConfirmAreaTplBaseEdit {


    private static final ActEvalObjDetailApplicationService EVAL_OBJ_SERVICE
            = ActEvalObjDetailApplicationService.getInstance();

    protected static final AssessActivityApplicationService ACTIVITY_SERVICE
            = AssessActivityApplicationService.getInstance();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long indicatorId = (Long)this.getView().getFormShowParameter().getCustomParam("indicatorId");
        // The indicator and its records are both queried with the same id and area, so the title
        // and the record list describe the same indicator.
        DynamicObject indicatorDy = EVAL_OBJ_SERVICE.queryIndicatorById(indicatorId, AreaRegEnum.NORM_INDCTR_AREA);
        DynamicObject[] evalRecords = EVAL_OBJ_SERVICE.queryEvalRecordByIndicator(indicatorId,
                AreaRegEnum.NORM_INDCTR_AREA);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        // The config must be loaded before the init calls below, because each of them takes it as
        // an argument.
        DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
        this.setLableAp(indicatorDy);
        this.initEvalRecordInfo(evalRecords,conf);
        this.initIndicatorInfo(indicatorDy,conf);
        customStyle();
    }

    @Override
    protected void setLableAp(DynamicObject indicatorDy) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String scaleType = (String) formShowParameter.getCustomParam("scaletype");
        // The precision arrives as a string parameter, so a missing or non-numeric value makes
        // parseInt throw.
        Integer numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        String scoreOrWeight = "";
        String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");
        // With SUM and an indicator score of 12.3 at precision 2, the suffix becomes "（12.30）".
        // Any other calculation way leaves the suffix empty.
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            scoreOrWeight = "（" + indicatorDy.getBigDecimal("indctrscore")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString() + "）";
        }else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            scoreOrWeight = "（" + indicatorDy.getBigDecimal("weight")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString() + "%）";
            // The weight is still formatted first and then dropped, so the title shows only the
            // name when the weight display setting hides it.
            if (isWeightNotDisplay()){
                scoreOrWeight = "";
            }
        }
        String forTitle = ResManager.loadKDString("评估详情-{0}{1}", "ConfirmGenAreaTplEdit_0",
                "opmc-epa-formplugin", new Object[]{indicatorDy.getString("indctrname"),scoreOrWeight});
        this.getView().setFormTitle(new LocaleString(forTitle));
    }

    protected boolean isWeightNotDisplay(){
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        // True only when the "weight" entry equals "not_display"; a missing entry counts as
        // displayed.
        return "not_display".equals(scoreShowMap.get("weight"));
    }

    @Override
    protected Set<String> setHiddenColFieldSet() {
        // The set returned by the base class is changed in place and then returned with the three
        // extra columns.
        Set<String> result = super.setHiddenColFieldSet();
        result.add("weight");
        result.add("indctrscore");
        result.add("qualityres");
        return result;
    }

}
