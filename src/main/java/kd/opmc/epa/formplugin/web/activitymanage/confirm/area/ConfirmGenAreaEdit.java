/*
 * Edits the result of a regular scoring area. The area label gets the area score or weight
 * appended, depending on the score calculation way, and the matching weight or indctrscore column
 * is hidden. The tip also names the area's scoring system when the calculation way is weight and
 * consistentwitharea is false. Grid handling rounds the IES, weight and indctrscore values and
 * lets the configuration show up to four columns.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;

/**
 * 常规区域编辑
 */
public class ConfirmGenAreaEdit extends ConfirmAreaBaseEdit {

    private static final String[] NUMBER_FIELDS = new String[] {
            AssessScoreAbbrEnum.IES.getCode(), "weight", "indctrscore"};

    /**
     * Columns that are hidden by default and shown only when the area configuration lists them.
     */
    private static final Set<String> CONFIG_FIELDS = Arrays.stream(new String[] {
            "indctrname", "weight", "indctrscore", "qualityres"
    }).collect(Collectors.toSet());

    @Override
    protected DynamicObject getAreaConfig(Long confId) {
        return ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
    }

    @Override
    protected String setCustomAreaName(DynamicObject conf) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String areaName = conf.getString("areacustname");
        String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");
        // The label uses the same numaccuracy and scaletype as the grid, so its number matches the
        // rounded values.
        Integer numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        String scaleType = (String) formShowParameter.getCustomParam("scaletype");
        String scoreOrWeight = "";
        // Example: with sum calculation, areascore 30 and numaccuracy 1, the name is followed by
        // (30.0) in full-width brackets. With weight calculation, areaweight 40 gives (40.0%).
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            scoreOrWeight = "（" + this.getModel().getDataEntity().getBigDecimal("areascore")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType())
                    .toPlainString() + "）";
            this.getView().setVisible(Boolean.FALSE, "weight");
        } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            scoreOrWeight = "（" + this.getModel().getDataEntity().getBigDecimal("areaweight")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType())
                    .toPlainString() + "%" + "）";
            this.getView().setVisible(Boolean.FALSE, "indctrscore");
            // The weight suffix is dropped when the score display settings mark weight as
            // not_display. The indctrscore column is still hidden.
            if (this.isWeightNotDisplay()) {
                scoreOrWeight = "";
            }
        }
        // Any other calculation way leaves the name without a suffix and hides neither column
        // here.
        return areaName + scoreOrWeight;
    }

    protected boolean isWeightNotDisplay() {
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        return "not_display".equals(scoreShowMap.get("weight"));
    }

    @Override
    protected String setAreaTipContent(DynamicObject conf) {
        String content = super.setAreaTipContent(conf);
        String scoreCalcWayOfTable = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
        Boolean consistentWithArea = (Boolean) this.getView().getFormShowParameter().getCustomParam("consistentwitharea");
        // consistentwitharea is unboxed, so it must be present when the calculation way is weight.
        // For other ways the && short-circuits before reading it.
        boolean isShowAreaScoreSystem = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayOfTable) == ScoreCalcWayEnum.WEIGHT
                && !consistentWithArea;
        if (isShowAreaScoreSystem) {
            // The scoring system line comes first, then a line break, then the description text
            // from the base class.
            if (!HRStringUtils.isEmpty(content)) {
                content = ResManager.loadKDString("区域分制：{0}{1}{2}", "ConfirmGenAreaEdit_0",
                        "opmc-epa-formplugin", conf.getString("scoresystem.name"), "\r\n", content);
            } else {
                content = ResManager.loadKDString("区域分制：{0}", "ConfirmGenAreaEdit_1",
                        "opmc-epa-formplugin", conf.getString("scoresystem.name"));
            }
        }
        return content;
    }

    @Override
    protected void customHandle(DynamicObject conf) {
        super.customHandle(conf);
        this.entryEntityCommonHandle(conf, NUMBER_FIELDS, CONFIG_FIELDS);
    }

    @Override
    protected String getEvalDialogViewNumber() {
        return "epa_confirm_genareatpl";
    }

}
