/*
 * Edit plugin for an indicator type requirement of an assessment area, opened from a parent form
 * that holds the area's requirement entries. On new data it copies the instance id and row
 * sequence from custom parameters and shows the score field only when evaluation is allowed. On
 * save it validates the indicator type through the activity service, then checks the score against
 * the area score and the system maximum taken from the parent. After binding, a service-built tip
 * is attached to the scoretype field.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;

public class GenAreaIndReqEdit extends HRDataBaseEdit {

    private final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = getView().getFormShowParameter();
        // instanceid and indReqSize are cast to Long and Integer, so the opener must pass those
        // types; indReqSize becomes the entry sequence.
        Long instanceId = (Long)parameter.getCustomParam("instanceid");
        this.getModel().setValue("instanceid", instanceId);

        Integer indReqSize = (Integer)parameter.getCustomParam("indReqSize");
        this.getModel().setValue("entryseq", indReqSize);

        //按传入参数控制分值字段是否可见
        Boolean isAllowEval = (Boolean)parameter.getCustomParam("isAllowEval");
        this.getView().setVisible(isAllowEval, "score");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Only save is validated; every other operation passes unchecked.
        if(!HRStringUtils.equals("save", operateKey)) {
            return;
        }
        DynamicObject indicatorType = this.getModel().getDataEntity().getDynamicObject("indicatortype");
        Long instanceId = (Long)this.getModel().getValue("instanceid");
        String validateMsg = service.validateAssessTableIndicatorReq(instanceId, indicatorType);
        if(!HRStringUtils.isEmpty(validateMsg)) {
            this.getView().showErrorNotification(validateMsg);
            args.setCancel(true);
        }
        // Score validation runs even when the type check has already cancelled, so both errors can
        // show at once.
        validateScore(args);
    }

    private void validateScore(BeforeDoOperationEventArgs args) {
        // The maximum comes from the parent's page cache as a string; new BigDecimal fails if it
        // is missing or not numeric.
        String maxScoreOfSystemStr = this.getView().getParentView().getPageCache().get("maxScoreOfSystem");
        BigDecimal maxScoreOfSystem = new BigDecimal(maxScoreOfSystemStr);
        //考核区域绑定的分值
        BigDecimal areaScore = (BigDecimal)this.getView().getParentView().getModel().getValue("areascore");
        //指标类型的分值集合
        DynamicObjectCollection indicatorEntry = this.getView().getParentView().getModel().getEntryEntity("indreqentity");
        //获取当前行信息id
        Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
        // 传入的值为空、或当前行为传入的行，则过滤
        BigDecimal currentSum = indicatorEntry.stream().filter(Objects::nonNull).filter(indicator -> !indicator.getPkValue().equals(pkValue))
            .map(indicator -> indicator.getBigDecimal("score")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal indicatorScore = (BigDecimal)this.getModel().getValue("score");

        // The area limit is checked first, and the system maximum only when it passes, so at most
        // one score error appears; with an area score of 100, the total of 70 passes here and goes
        // on to the maximum check.
        if(currentSum.add(indicatorScore).compareTo(areaScore) > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("设置的指标类型分值不能超过区域分值", "GenAreaIndReqEdit_0", "opmc-epa-formplugin", new Object[0]));
        }
        else {
            validateMaxScoreSystem(args, maxScoreOfSystem, currentSum, indicatorScore);
        }
    }

    private void validateMaxScoreSystem(BeforeDoOperationEventArgs args, BigDecimal maxScoreOfSystem,
            BigDecimal currentSum, BigDecimal indicatorScore) {
        if(currentSum.add(indicatorScore).compareTo(maxScoreOfSystem) > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("设置的指标类型分值不能超过分制最高基准分{0}", "GenAreaIndReqEdit_1", "opmc-epa-formplugin", new Object[]{maxScoreOfSystem}));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTips();
    }

    private void initTips() {
        setTips("scoretype");
    }

    private void setTips(String key) {
        DynamicObject dy = this.getModel().getDataEntity();
        // The service builds the tip text from the form id, the field key and the current data; a
        // blank result leaves the field without a tip.
        String tipContent = service.getTips("epa_genareaindreq", key, dy);
        if(StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            this.getView().updateControlMetadata(key, props);
        }
    }
}
