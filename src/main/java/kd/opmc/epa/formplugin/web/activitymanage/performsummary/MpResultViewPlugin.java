/*
 * Fills a read-only view of one evaluation object's assessment result before binding.
 * beforeBindData loads the object named by the actObjId parameter. It picks the object's
 * mprealrule, or else the activity's mprule, and reloads that rule. Then, in order, it fills the
 * header, rebuilds the result rows and sets the operation tip. The header shows the photo, file,
 * employee, group, summary score and formula. The result rows come from the object's per-period
 * results. setDataScale rounds the header score and every row score to the activity's configured
 * accuracy.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.common.enums.activitymanage.ErDealRuleEnum;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;

/**
 * 查看考核结果
 */
public class MpResultViewPlugin extends HRDataBaseEdit {

    private final static ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    private final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The custom parameter must hold a Long; any other type fails the cast.
        Long objId = (Long) this.getView().getFormShowParameter().getCustomParam("actObjId");
        DynamicObject actEvalObj = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByPkValue(objId);
        // A real rule on the object takes precedence over the activity's rule.
        DynamicObject mprule = actEvalObj.getDynamicObject("mprealrule") != null? actEvalObj.getDynamicObject("mprealrule") : actEvalObj.getDynamicObject("activity").getDynamicObject("mprule");
        // With no rule, no control or entry is filled, so the form keeps its defaults.
        if(mprule == null){
            return;
        }
        // Later steps read mpformula, entryentity, mpmode and erdealrule from this reloaded rule,
        // not from the reference.
        DynamicObject rule = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryMpRuleByPkValue(mprule.getPkValue());
        //个人信息
        this.setPersonInfo(actEvalObj, rule);
        //考核结果
        this.addEntryData(actEvalObj, rule);
        //操作提示
        this.setTips(rule);
    }

    /**
     * 个人信息
     * @param actEvalObj 活动对象实体
     * @param rule 考核规则
     */
    private void setPersonInfo(DynamicObject actEvalObj, DynamicObject rule) {
        Image headSculpture = this.getView().getControl("headsculpture");
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(actEvalObj.getString("person.headsculpture")));
        Long perffile = actEvalObj.getLong("perffile.id");
        Long employee = actEvalObj.getLong("employee.id");
        this.getModel().setValue("perffile",perffile);
        this.getModel().setValue("employee",employee);
        String group = actEvalObj.getString("assgroup.name");
        Label assessgroup = (Label) this.getControl("assessgroup");
        assessgroup.setText(group);
        BigDecimal mpsop = actEvalObj.getBigDecimal("mpsop");
        mpsop = setDataScale(actEvalObj, mpsop);
        String mplop = actEvalObj.getString("mplop");
        // 有汇总等级时显示 汇总得分/映射后的等级，否则只显示汇总得分
        String score;
        // With a level, the label reads score/mapped level, for example 85.50/B+; the mapping is
        // resolved from the activity's workflow and assessment form ids.
        if(StringUtils.isNotBlank(mplop)) {
            long flowId = actEvalObj.getLong("activity.perfworkflow.id");
            long assessFormId = actEvalObj.getLong("activity.assessform.id");
            String mplopStr = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.mplopMapping(flowId, assessFormId, mplop);
            score = mpsop + "/" + mplopStr;
        }else{
            score = String.valueOf(mpsop);
        }
        Label scoreLabel = (Label) this.getControl("score");
        scoreLabel.setText(score);
        //年度考核结果 = 考核规则-考核结果计算方式
        String mpformula = rule.getString("mpformula");
        Label yearresultLabel = (Label) this.getControl("yearresult");
        yearresultLabel.setText(mpformula);
    }

    /**
     * 考核结果
     * @param actEvalObj 活动实体
     * @param rule 办法
     */
    private void addEntryData(DynamicObject actEvalObj, DynamicObject rule) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Batch edits sit between beginInit and endInit; existing rows are deleted first so
        // reloads do not add duplicates, and updateView refreshes the grid afterwards.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        this.dealWithSetter(setter, actEvalObj, rule);
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    private void dealWithSetter(TableValueSetter setter, DynamicObject actEvalObj, DynamicObject rule) {
        // The field order here must match the argument order in addRow below.
        setter.addField("period");
        setter.addField("adminorg");
        setter.addField("position");
        setter.addField("job");
        setter.addField("result");
        setter.addField("proportion");
        setter.addField("number");
        DynamicObject mprule = actEvalObj.getDynamicObject("mprule");
        DynamicObject[] mpResults = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryMpResultByObjId(actEvalObj.getLong("id"));
        //考核项目和考核时间维度，作为考核权重map的key，方便查询权重
        DynamicObjectCollection cols = rule.getDynamicObjectCollection("entryentity");
        // The key joins the calc item id and time tag, for example 1001 + "H1" → "1001H1"; on a
        // duplicate key the first weight is kept.
        Map<String, BigDecimal> timeTagMap = cols.stream().collect(Collectors.toMap(dy ->  dy.getLong("calcitem.id") + dy.getString("timetag"), dy -> dy.getBigDecimal("weight"), (k1, k2) -> k1));
        //考核办法-考核方法，年内平均单项考核,结果的定义,不需要权重列
        String mpmode = rule.getString("mpmode");
        for(DynamicObject dy : mpResults){
            DynamicObject perffile = dy.getDynamicObject("perffile");
            String adminorg = perffile.getString("affiliateadminorg.name");
            String position = perffile.getString("position.name");
            String job = perffile.getString("job.name");
            BigDecimal sop = dy.getBigDecimal("sop");
            sop = setDataScale(actEvalObj, sop);
            //等级需转映射
            String lop = dy.getString("lop");
            String mappingResult = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getMappingResultByMplop(dy.getLong("perfleve.id"), lop);
            // A result with a level reads score|mapped level, for example 80.00|A; without a level
            // only the score is shown.
            String result = StringUtils.isEmpty(lop) ? String.valueOf(sop) : sop + "|" + mappingResult;
            //权重 = 考核办法-考核项目-权重
            BigDecimal proportion = null;
            // The weight column stays empty in average-weight mode.
            if(!MpModeEnum.AVG_WEIGHT.getCode().equals(mpmode)) {
                //非平均加权时取权重
                Object pkValue = dy.getPkValue();
                String timetag = dy.getString("timetag");
                // The key is the result's pk value plus its time tag, or 0 plus the tag when the
                // object has no mprule, for example "0H1"; a key not in the map leaves the weight
                // null.
                String key = mprule == null ? 0 + timetag : pkValue + timetag;
                if (timeTagMap.get(key) != null) {
                    // Rounds half up to two places: 0.125 → 0.13, 0.333 → 0.33.
                    proportion = timeTagMap.get(key).setScale(2, BigDecimal.ROUND_HALF_UP);
                }
            }
            setter.addRow(
                    dy.getString("period"),
                    adminorg, position, job,
                    result,
                    proportion,
                    dy.getString("number")
            );
        }

    }

    /**
     * 操作提示
     * @param rule 考核规则
     */
    private void setTips(DynamicObject rule) {
        String erdealrule = rule.getString("erdealrule");
        ErDealRuleEnum ruleEnum = ErDealRuleEnum.getRuleByCode(erdealrule);
        // The code is written into the model before the data entity is read, so the entity passed
        // to getTips already carries it.
        this.getModel().setValue("erdealrule", ruleEnum.getCode());
        String field = ruleEnum.getField();
        DynamicObject dy = this.getModel().getDataEntity();
        String tipContent = service.getTips("epa_mpruleset", field, dy);
        // A blank tip leaves the tip control's metadata unchanged.
        if(StringUtils.isNotBlank(tipContent)){
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            this.getView().updateControlMetadata("tip", props);
        }
    }


    /**
     * 处理活动分数的精度
     * @param actEvalObj 活动对象实体
     * @param value 分数
     * @return 按活动精度处理后的分数
     */
    private BigDecimal setDataScale(DynamicObject actEvalObj, BigDecimal value) {
        long activityId =actEvalObj.getLong("activity.id");
        // Settings are fetched on each call: once for the header and once per result row.
        PerfSumResultSetBo bo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getScale(activityId);
        String numAccuracy = bo.getNumAccuracy();
        String scaleType = bo.getScaleType();
        // Rounding happens only when both accuracy and scale type are set, using the rounding mode
        // ScalaTypeEnum gives for that type; for example, accuracy 2 with a half-up type turns
        // 85.456 into 85.46. Otherwise the value is returned unchanged.
        if(StringUtils.isNotBlank(numAccuracy) && StringUtils.isNotBlank(scaleType)) {
            value = value.setScale(Integer.parseInt(bo.getNumAccuracy()), ScalaTypeEnum.get(bo.getScaleType()).getType());
        }
        return value;
    }
}
