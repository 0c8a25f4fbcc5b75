/*
 * Shows a normal-score area of an evaluation result and overrides two hooks of
 * EvalResultAreaBaseEdit that give the evaluation dialog's view number and caption. After binding,
 * it loads the area configuration by "confid" and writes the area total into the name label,
 * either as a score or as a weight percentage. It then formats the sum label, sets the editor
 * property "sc" of the number columns, and shows only the configured columns under their custom
 * headers. Last, it fills the per-row text column for evaluated results. Rounding always follows
 * the "numaccuracy" and "scaletype" parameters, and "scorecalcway" picks between score and weight
 * both here and in the dialog caption.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.ClientViewProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;

/**
 * This class is used to 区域：普通得分项 表单
 */
public class EvalResultGenAreaEdit extends EvalResultAreaBaseEdit {

    /**
     * Columns of the "entryentity" grid whose editor property "sc" is set to the parsed accuracy
     * after binding.
     */
    private static final String[] NUMBER_FIELDS = {AssessScoreAbbrEnum.SOI.getCode(),"weight","indctrscore"};

    /**
     * Columns hidden by default and shown only when the area configuration lists them; kept as a
     * Set so each configured key is checked with one lookup.
     */
    private static final Set<String> CONFIG_FIELDS = Arrays.stream(new String[]{"indctrname","weight","indctrscore","qualityres"}).collect(Collectors.toSet());

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取上游界面传递参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 获取区域信息
        Long confId = (Long) formShowParameter.getCustomParam("confid");


        DynamicObject conf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
        // 区域名称
        Label areaNameLab = this.getControl("lblareaname");
        String areaName = conf.getString("areacustname");
        String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");
        // "numaccuracy" arrives as a String and is parsed here, so a missing or non-numeric value
        // throws before anything is drawn; ScalaTypeEnum.get(scaleType).getType() supplies the
        // rounding mode used in every setScale below.
        Integer numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        String scaleType = (String) formShowParameter.getCustomParam("scaletype");
        String scoreOrWeight = "";
        // Example: with SUM, areascore 85.456 and accuracy 2, the label reads "Name（85.46）" (the
        // last digit depends on the scale type) and the weight column is hidden. With WEIGHT and
        // areaweight 30, it reads "Name（30.00%）" and the score column is hidden. Any other calc
        // way leaves "Name（）" and hides neither column here.
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            scoreOrWeight = getModel().getDataEntity().getBigDecimal("areascore")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString();
            getView().setVisible(Boolean.FALSE, "weight");
        } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            scoreOrWeight = getModel().getDataEntity().getBigDecimal("areaweight")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString() + '%';
            getView().setVisible(Boolean.FALSE, "indctrscore");
        }
        areaNameLab.setText(areaName + '（' + scoreOrWeight + '）');
        Label sozLab = this.getControl("sozlab");
        sozLab.setText(getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOZ.getCode()).setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString());
        setAreaTips(conf);

        // The proxy calls client-side grid methods directly; each number column gets the same
        // accuracy value for its "sc" editor property.
        ClientViewProxy clientViewProxy = (ClientViewProxy) getView().getService(IClientViewProxy.class);
        for (String numberField : NUMBER_FIELDS) {
            clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{numberField, "sc", numAccuracy});
        }

        // 配置项字段默认隐藏，按区域配置显示
        getView().setVisible(false, CONFIG_FIELDS.toArray(new String[0]));
        DynamicObjectCollection fieldEntity = conf.getDynamicObjectCollection("entryentity");
        // Only listed keys that are also in CONFIG_FIELDS are switched back on with the configured
        // header; other keys are ignored, and a repeated key just repeats the same calls.
        for (DynamicObject fieldInfo : fieldEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            // 配置字段标题
            if (CONFIG_FIELDS.contains(fieldKey)) {
                getView().setVisible(Boolean.TRUE, fieldKey);
                clientViewProxy.invokeControlMethod("entryentity", "setColProp",
                        new Object[]{fieldKey, "header", fieldInfo.get("fieldcustname")});
            }
        }

        // When the area allows evaluation, each row's "ies" value is written into "iestext" by row
        // index as a rounded plain string, e.g. 3.5 with accuracy 2 becomes "3.50". Otherwise the
        // text column is hidden and left unfilled.
        if (conf.getBoolean("isalloweval")) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                getModel().setValue("iestext", entryEntity.get(i).getBigDecimal("ies")
                        .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString(),i);
            }
        }else{
            getView().setVisible(Boolean.FALSE,"iestext");
        }
    }

    /**
     * 设置指标分数字段悬浮。
     */
    private void setSoiFieldTips() {
        //获取指标分录
        DynamicObjectCollection indEntity = getModel().getEntryEntity("entryentity");
        StringBuilder content = new StringBuilder();
        for (DynamicObject indicatorDy : indEntity) {
            content.append(indicatorDy.getString("indctrname")).append("：[0-").append(indicatorDy.getBigDecimal("indctrscore").stripTrailingZeros().toPlainString()).append(']').append("\r\n");
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        // 添加悬浮样式
        Tips tips = new Tips();
        tips.setTitle(new LocaleString(ResManager.loadKDString("分数限制", "EvalResultGenAreaEdit_0", "opmc-epa-formplugin")));
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setContent(new LocaleString(content.toString()));
        tips.setIconClassName("kdfont kdfont-gengduo2");
        tips.setPlace("right");
        entryGrid.setColumnProperty("soi","tips",tips);
    }


    @Override
    protected String getEvalDialogViewNumber() {
        // Boolean.TRUE.equals means a missing parameter, or one that is not a Boolean (such as the
        // string "true"), falls back to the record dialog view.
        Object isFromConfirm = this.getView().getFormShowParameter().getCustomParam("isFromConfirm");
        if (Boolean.TRUE.equals(isFromConfirm)) {
            return "epa_confirm_genareatpl";
        }
        return "epa_genarearecord_dv";
    }

    @Override
    protected String formatEvalDialogCaption(DynamicObject indicatorDy) {
        // Applies the same score-or-weight choice as the area label, but per indicator. Example:
        // indicator "Quality" with weight 20, accuracy 1 and WEIGHT gives {0} = Quality and {1} =
        // 20.0%. Any calc way other than SUM or WEIGHT leaves {1} empty.
        String scoreCalcWay = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
        int numAccuracy = Integer.parseInt((String) this.getView().getFormShowParameter().getCustomParam("numaccuracy"));
        String scaleType = (String) this.getView().getFormShowParameter().getCustomParam("scaletype");
        String scoreOrWeight = "";
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            scoreOrWeight = indicatorDy.getBigDecimal("indctrscore")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString();
        } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            scoreOrWeight = indicatorDy.getBigDecimal("weight")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString() + '%';
        }
        return ResManager.loadKDString("评估详情-{0}（{1}）", "EvalResultGenAreaEdit_1", "opmc-epa-formplugin",
                indicatorDy.getString("indctrname"), scoreOrWeight);
    }

    private void setAreaTips(DynamicObject conf) {
        String areaName = conf.getString("areacustname");
        String description = conf.getString("description");

        // The description gets its label and a trailing line break only when it is non-empty.
        if (!HRStringUtils.isEmpty(description)) {
            description = ResManager.loadKDString("描述：{0}{1}", "EvalResultGenAreaEdit_2", "opmc-epa-formplugin", description, "\r\n");
        }

        // 获取评估表的得分计算方式
        String scoreCalcWayOfTable = (String) this.getView().getFormShowParameter().getCustomParam("scorecalcway");
        // 父表分制与当前区域对应的分制是否一致
        Boolean consistentWithArea = (Boolean) this.getView().getFormShowParameter().getCustomParam("consistentwitharea");
        // 区域分制提示开启场景：根据区域算法是权重时 且与父表法定算法不一致时
        boolean isShowAreaScoreSystem = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayOfTable) == ScoreCalcWayEnum.WEIGHT && !consistentWithArea;
        if (isShowAreaScoreSystem) {
            // The score-system line is put in front of the description, so the tips read: score
            // system, description, evaluation allowed, part of total.
            description = ResManager.loadKDString("区域分制：{0}{1}{2}", "EvalResultGenAreaEdit_3", "opmc-epa-formplugin", conf.getString("scoresystem.name"), "\r\n", description);
        }

        StringBuilder content = new StringBuilder(description);
        // Both yes/no flags share the same two resource keys, so their translations stay in step.
        String allowText = conf.getBoolean("isalloweval") ? ResManager.loadKDString("是", "EvalResultGenAreaEdit_4", "opmc-epa-formplugin") : ResManager.loadKDString("否", "EvalResultGenAreaEdit_5", "opmc-epa-formplugin");
        String partInText = conf.getBoolean("ispartin") ? ResManager.loadKDString("是", "EvalResultGenAreaEdit_4", "opmc-epa-formplugin") : ResManager.loadKDString("否", "EvalResultGenAreaEdit_5", "opmc-epa-formplugin");
        String partInTextBuilder = ResManager.loadKDString("参与总分计算：{0}{1}", "EvalResultGenAreaEdit_7", "opmc-epa-formplugin",
                partInText, "\r\n");
        String allowTextBuilder = ResManager.loadKDString("支持评分/评级：{0}{1}", "EvalResultGenAreaEdit_6", "opmc-epa-formplugin",
                allowText, "\r\n");
        EvalResultViewUtils.showAreaInfoTips(this.getView(), areaName, content.append(allowTextBuilder)
                .append(partInTextBuilder).toString());
    }
}
