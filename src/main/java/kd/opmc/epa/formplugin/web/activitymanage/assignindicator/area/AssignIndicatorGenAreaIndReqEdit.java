/*
 * Edit form for one evaluation-item requirement of a general area in indicator assignment.
 * afterCreateNewData fills the area instance id and the sequence number from the show parameters.
 * It shows the score field only when evaluation is allowed. On save, beforeDoOperation asks the
 * application service to validate the indicator type for the instance. validateScore then checks
 * the score against the parent view's area score and its running total, and finally against the
 * scoring system's maximum, which is held in the parent page cache.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;

/**
 * @ClassName: AssignIndicatorGenAreaIndReqEdit
 * @Description 指标派发的 通用区域的 评估 项管理
 */
public class AssignIndicatorGenAreaIndReqEdit extends HRDataBaseEdit {
    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 区域实例id
        Long instanceId = (Long) parameter.getCustomParam("instanceid");
        // 赋值给 区域实例id属性
        this.getModel().setValue("instanceid", instanceId);
        // 当前第多少条评估项
        Integer indReqSize = null == parameter.getCustomParam("indReqSize") ? 0 : (Integer) parameter.getCustomParam("indReqSize");
        // 赋值给 评估项序号
        this.getModel().setValue("entryseq", indReqSize);
        // 是否可以开启评估
        Boolean isAllowEval = (Boolean) parameter.getCustomParam("isAllowEval");
        // 是否开启评估
        this.getView().setVisible(isAllowEval, "score");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (!HRStringUtils.equals("save", operateKey)) {
            return;
        }
        // 获取指标类型
        DynamicObject indicatorType = this.getModel().getDataEntity().getDynamicObject("indicatortype");
        // 获取区域实例id
        Long instanceId = (Long) this.getModel().getValue("instanceid");
        // A non-empty message cancels the save, but validateScore still runs afterwards and may
        // add a second notification.
        String validateMsg = APP_SERVICE.validateAssessTableIndicatorReq(instanceId, indicatorType);
        if (!HRStringUtils.isEmpty(validateMsg)) {
            this.getView().showErrorNotification(validateMsg);
            args.setCancel(true);
        }
        // 校验 分值
        validateScore(args);
    }

    /**
     * 校验分值
     */
    private void validateScore(BeforeDoOperationEventArgs args) {
        // 分制满分 值
        String maxScoreOfSystemStr = this.getView().getParentView().getPageCache().get("maxScoreOfSystem");
        BigDecimal areaScore = null;
        // maxScoreOfSystem must already be cached in the parent page as a numeric string, since it
        // is parsed before either score check.
        BigDecimal maxScoreOfSystem = new BigDecimal(maxScoreOfSystemStr);
        DynamicObjectCollection indicatorEntry = new DynamicObjectCollection();
        // 测试环境校验
        if (!HRStringUtils.isEmpty((String) this.getView().getFormShowParameter().getCustomParam("isUnitTest"))) {
            // When isUnitTest is set, the area score is fixed at 50 and the entry list stays
            // empty, so no parent model values are read.
            areaScore = new BigDecimal("50");
        } else {
            // 区域满分
            areaScore = (BigDecimal) this.getView().getParentView().getModel().getValue("areascore");
            // 区域 指标派发项
            indicatorEntry = this.getView().getParentView().getModel().getEntryEntity("indreqentity");
        }
        // 当前id
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // 计算累计总分值
        BigDecimal currentSum = indicatorEntry.stream().filter(Objects::nonNull).filter(indicator -> !indicator.getPkValue().equals(pkValue))
                .map(indicator -> indicator.getBigDecimal("score")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 当前新增指标分值
        BigDecimal indicatorScore = (BigDecimal) this.getModel().getValue("score");
        // 累计分制总分 大于 区域指标分值
        if (currentSum.add(indicatorScore).compareTo(areaScore) > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("设置的指标类型分值不能超过区域分值", "AssignIndicatorGenAreaIndReqEdit_0", "opmc-epa-formplugin"));
        } else {
            // The system maximum is checked only when the area limit passes, so at most one score
            // error is shown. For example, a total of 45 against a maximum of 100 passes.
            validateMaxScoreSystem(args, maxScoreOfSystem, currentSum, indicatorScore);
        }

    }

    /**
     * Compares the same total (other rows plus this item) against the scoring system's maximum and
     * cancels the save when the total is larger.
     */
    private void validateMaxScoreSystem(BeforeDoOperationEventArgs args, BigDecimal maxScoreOfSystem, BigDecimal currentSum, BigDecimal indicatorScore) {
        // 累计分制总分 大于 分制最高基准分
        if (currentSum.add(indicatorScore).compareTo(maxScoreOfSystem) > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("设置的指标类型分值不能超过分制最高基准分{0}", "AssignIndicatorGenAreaIndReqEdit_1", "opmc-epa-formplugin", maxScoreOfSystem));
        }
    }


}
