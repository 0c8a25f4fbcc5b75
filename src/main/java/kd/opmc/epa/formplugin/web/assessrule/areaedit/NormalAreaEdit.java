/*
 * Drives a tiled area panel whose controls are drawn from a normal config. loadCustomControlMetas
 * queries the config by "confid" and passes it to DrawAreaUtils.drawArea. afterCreateNewData fills
 * the score, weight and description fields and applies display metadata, and afterBindData chooses
 * score or weight controls from the parent form's calculation way. Editing or viewing opens
 * epa_normalconf with parameters taken from this panel and from the parent's model; a non-null
 * config id returned by that form is reported to the parent as an "editarea" result through the
 * inherited setReturnData.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * description:平铺区域编辑界面
 */
public class NormalAreaEdit extends MiddleAreaParentEdit {

    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService.getInstance();

    /**
     * This model field receives the config's "weight" value, because the config and the model use
     * different keys.
     */
    private static final String WEIGHT_FIELD = "weightfield";

    private static final String AREA_SCORE = "areascore";

    private static final String SCORE_LAB = "scorelab";

    private static final String WEIGHT_LAB = "weightlab";


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // Here the show parameter is taken from the event source, not from getView().
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = ASSESS_RULE_APP_SERVICE.queryNormalConfigByPk(confId);
        DrawAreaUtils.drawArea(args, conf);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 视图中将操作按钮隐藏，显示小图标按钮
        if (OperationStatus.VIEW == formShowParameter.getStatus()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaopap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"areaviewap"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaviewap"});
        }
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = ASSESS_RULE_APP_SERVICE.queryNormalConfigByPk(confId);
        DynamicObject model = this.getModel().getDataEntity();
        // The three display fields are copied from the config each time new data is created; edits
        // made to the panel's model are not written back in this class.
        model.set(AREA_SCORE, conf.get(AREA_SCORE));
        model.set(WEIGHT_FIELD, conf.get("weight"));
        model.set("description", conf.get("description"));
        // The same kind of item map from getPcScItemMap is applied to the score, raw weight and
        // weight-field controls, and it is rebuilt for each call.
        this.getView().updateControlMetadata(AREA_SCORE, DrawAreaUtils.getPcScItemMap(formShowParameter));
        this.getView().updateControlMetadata("weight", DrawAreaUtils.getPcScItemMap(formShowParameter));
        this.getView().updateControlMetadata(WEIGHT_FIELD, DrawAreaUtils.getPcScItemMap(formShowParameter));

        ScoreCalcWayEnum scoreCalcWayEnum = ScoreCalcWayEnum.getScoreCalcWay((String) formShowParameter.getCustomParam("scorecalcway"));
        // 仅当分区域计算为算术相加时显示区域分数，否则隐藏
        Boolean isShowAreaScore = ScoreCalcWayEnum.SUM == scoreCalcWayEnum;
        this.getView().setVisible(isShowAreaScore, new String[]{AREA_SCORE});


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Visibility here is decided from the parent model's scorecalcway, whereas
        // afterCreateNewData uses the "scorecalcway" custom parameter; both set areascore's
        // visibility, so the two sources must agree. Without a parent view, nothing is changed
        // here.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String scoreCalcWay = parentView.getModel().getDataEntity().getString("scorecalcway");
            // WEIGHT shows the weight label and field and hides the score ones; any other way,
            // including null, shows score instead.
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{SCORE_LAB, AREA_SCORE});
                this.getView().setVisible(Boolean.TRUE, new String[]{WEIGHT_LAB, WEIGHT_FIELD});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{SCORE_LAB, AREA_SCORE});
                this.getView().setVisible(Boolean.FALSE, new String[]{WEIGHT_LAB, WEIGHT_FIELD});
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if ("editarea".equals(key) || "view".equals(key)) {
            BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_normalconf",
                    "view".equals(key) ? (Long) formShowParameter.getCustomParam("confid") : this.getConfId(formShowParameter),
                    new CloseCallBack(this, "epa_normalconf"));
            // This needs a parent view, unlike afterBindData, which checks for one; the
            // calculation way and score system come from the parent's current model.
            DynamicObject assessFormDynObj = this.getView().getParentView().getModel().getDataEntity();
            String scoreCalcWay = assessFormDynObj.getString("scorecalcway");
            confShowParam.setCustomParam("scorecalcway", scoreCalcWay);
            // The consistency flag and score system id are passed only for WEIGHT; other ways
            // leave those parameters unset.
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                String consistentWithArea = assessFormDynObj.getString("consistentwitharea");
                confShowParam.setCustomParam("consistentwitharea", consistentWithArea);
                confShowParam.setCustomParam("scoresystem", assessFormDynObj.getLong("scoresystem.id"));
            }
            // These four values are relayed unchanged from this panel's own show parameters.
            confShowParam.setCustomParam("evalway", formShowParameter.getCustomParam("evalway"));
            confShowParam.setCustomParam("numaccuracy", formShowParameter.getCustomParam("numaccuracy"));
            confShowParam.setCustomParam("limitmaxratio", formShowParameter.getCustomParam("limitmaxratio"));
            confShowParam.setCustomParam("evasumlimit", formShowParameter.getCustomParam("evasumlimit"));
            // 增加最大值参数
            BigDecimal maxScore = assessFormDynObj.getBigDecimal("scoresystem.maxscore");
            confShowParam.setCustomParam("maxScore", maxScore);

            // Edit and view build the same parameters and differ in status. View opens the
            // original config; edit goes through getConfId, which copies it unless "confedit".
            if ("view".equals(key)) {
                confShowParam.setStatus(OperationStatus.VIEW);
            }
            this.getView().showForm(confShowParam);
        }
    }

    /**
     * The rule is the same as in the other panels: "confedit" reuses confid, and any other
     * conftype makes a new normal-config copy each time edit is run.
     */
    private Long getConfId(FormShowParameter formShowParameter) {
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        if ("confedit".equals(formShowParameter.getCustomParam("conftype"))) {
            return confId;
        }
        // 需要复制获取一份新的配置
        return ASSESS_RULE_APP_SERVICE.copyNormalConfigByPk(confId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        if (null != returnData) {
            // The child form returns a config id, cast to Long, which the parent receives as
            // confid together with opcode "editarea" and this panel's index.
            if ("epa_normalconf".equals(actionId)) {
                this.setReturnData("editarea", (Long) returnData);
            }
        }
    }


}
