/*
 * Lets a user change the performance evaluation score and level of a batch of evaluation objects
 * in one activity. When new data is created, the activity's assessment form is read. The allowed
 * score range, rounding settings, level flags and level lookup keys are stored in the page cache,
 * and the entry grid is filled from the evaluation objects whose ids arrive as a custom parameter.
 * Score edits are rounded, range-checked and optionally mapped to a level. The "comfirm" operation
 * is validated before it runs; afterwards each still-eligible object is updated and saved. The
 * page cache is the only state shared between these events, so afterCreateNewData must fill it
 * first.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

import org.apache.commons.lang3.StringUtils;

public class EvalModifyEvalResultPlugIn extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener, ItemClickListener {
    /**
     * Held in static fields, so every open instance of this form shares these service objects; all
     * per-form state lives in the page cache instead.
     */
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY = ExecuteSchemeEntityService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService.getInstance();
    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();
    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService.getInstance();
    private static final ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = ProcessExecuteApplicationService.getInstance();
    private static final ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = ObjsetScoreRecordDomainService.getInstance();

    /**
     * 定义评估结果修改分录标识
     */
    private static final String ASSESS_OBJECT_ENTRY_ENTITY = "assessobjectentryentity";

    /**
     * The key is matched against the exact literal "comfirm"; any other operation passes through
     * without checks. Setting cancel on the args is how this plugin blocks the confirm.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        switch (source.getOperateKey()) {
            case "comfirm":
                checkAssessObjectForSave(args);
                break;
            default:
                break;
        }
    }

    /**
     * Runs three checks in order: the grid has rows, the activity permission check passes, and
     * every row's score and level pass checkScore. Each failing check cancels the operation.
     */
    private void checkAssessObjectForSave(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection assessObject = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(assessObject)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要保存的数据，请添加数据",
                    "EvalModifyEvalResultPlugIn_0",
                    "opmc-epa-formplugin"));
            args.setCancel(true);
        }
        // A failed permission check returns at once, so no score messages are added on top of it.
        boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
        if (!actPerm) {
            args.setCancel(true);
            return;
        }

        if (!checkScore(assessObject)) {
            args.setCancel(true);
            return;
        }
    }

    /**
     * Checks all rows and collects every problem before reporting. A missing cached bound counts
     * as 0. Example with min "0" and max "100": an empty score gives the fill-in message, 105
     * gives the out-of-range message, and 80 passes the range test. With a level required, 80 with
     * an empty level gives the level message. A row gets at most one message, because the level is
     * only checked for in-range scores.
     */
    private boolean checkScore(DynamicObjectCollection assessObjectColl) {
        IPageCache pageCache = this.getView().getPageCache();
        String maxscore = pageCache.get("maxscore");
        BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? new BigDecimal(0) : new BigDecimal(maxscore);
        String minscore = pageCache.get("minscore");
        BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? new BigDecimal(0) : new BigDecimal(minscore);
        List<String> objMsgList = new ArrayList<>();
        // "1" is written by setScoreAndLevelStyle when the level column is shown and mandatory,
        // "0" when it is hidden.
        String levalMust = pageCache.get("levelMust");
        for (DynamicObject objEntry : assessObjectColl) {
            BigDecimal score = objEntry.getBigDecimal("scorefield");
            if (null == score) {
                String objMsg = ResManager.loadKDString("请填写 {0}（{1}）的绩效评估得分", "EvalModifyEvalResultPlugIn_1", "opmc-epa-formplugin",
                        objEntry.getString("perffile.name"), objEntry.getString("perffile.billno"), minscoreBig.stripTrailingZeros().toPlainString(), maxscoreBig.stripTrailingZeros().toPlainString());
                objMsgList.add(objMsg);
            } else if (score.compareTo(minscoreBig) < 0 || score.compareTo(maxscoreBig) > 0) {
                String objMsg = ResManager.loadKDString("{0}（{1}）的“绩效评估得分”已超出可评分范围，范围：{2}~{3}。", "EvalModifyEvalResultPlugIn_2", "opmc-epa-formplugin",
                        objEntry.getString("perffile.name"), objEntry.getString("perffile.billno"), minscoreBig.stripTrailingZeros().toPlainString(), maxscoreBig.stripTrailingZeros().toPlainString());
                objMsgList.add(objMsg);
            } else {
                // A missing level is reported only when the global isValidateLevel parameter is on
                // and the cached levelMust flag is "1"; either one off lets an empty level
                // through.
                boolean isValidateLevel = EvalObjUtils.requireLevelAndScoreParam("isValidateLevel");
                String level = objEntry.getString("levelfield");
                if (isValidateLevel && HRStringUtils.equals(levalMust, "1") && HRStringUtils.isEmpty(level)) {
                    String objMsg = ResManager.loadKDString("请填写 {0}（{1}）的绩效评估等级", "EvalModifyEvalResultPlugIn_3", "opmc-epa-formplugin",
                            objEntry.getString("perffile.name"), objEntry.getString("perffile.billno"));
                    objMsgList.add(objMsg);
                }
            }
        }
        // All messages go out in a single error notification, one per line joined with CRLF, and
        // returning false makes the caller cancel.
        if (objMsgList.size() > 0) {
            String checkMsg = String.join("\r\n", objMsgList);
            this.getView().showErrorNotification(checkMsg);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Dispatches the confirm operation to the save path. The save reads the grid as it stands
     * after the operation, not a copy taken during validation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        switch (source.getOperateKey()) {
            case "comfirm":
                saveAssessObjUptData(args);
                break;
            default:
                break;

        }
    }

    /**
     * Success and failure are both shown in the parent view, not this form. Example: 5 rows with 2
     * rejected gives a title reading total 5, succeeded 3, failed 2, with one line per rejected
     * object as the body.
     */
    private void saveAssessObjUptData(AfterDoOperationEventArgs args) {

        DynamicObjectCollection assessObjectColl = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
        List<String> failMessage = new ArrayList<>(16);
        int notSuitCount = dealPartEvalBackResultData(assessObjectColl, args, failMessage);
        if (notSuitCount == 0) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("修改成功",
                    "EvalModifyEvalResultPlugIn_4",
                    "opmc-epa-formplugin"));
        } else {
            String title = MessageFormat.format(
                    ResManager.loadKDString("共{0}条数据，成功{1}条，失败{2}条",
                            "EvalModifyEvalResultPlugIn_5",
                            "opmc-epa-business"),
                    assessObjectColl.size(),
                    assessObjectColl.size() - notSuitCount, notSuitCount);
            Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
            this.getView().getParentView().showMessage(message.item1, message.item2, MessageTypes.Default);
        }

    }

    /**
     * Returns the number of rows that were not applied and appends one message per rejected row to
     * failMessage. Accepted rows get new manual and formal score and level values and are saved in
     * one batch at the end.
     */
    private int dealPartEvalBackResultData(DynamicObjectCollection assessObjectColl,
                                           AfterDoOperationEventArgs args,
                                           List<String> failMessage) {
        // The activity id comes from the form's custom parameters as a Long and drives both the
        // form-level score settings and the last-node check below.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);
        Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activityDy);

        List<Long> essessObjIdList = assessObjectColl.stream().map(assessObj -> assessObj.getLong("evalobj.id")).collect(Collectors.toList());
        // Only the listed properties are loaded. Every property read below (person, status and
        // node fields) and every property set below must be in this list, so a new field written
        // in the loop has to be added here too.
        Map<Long, DynamicObject> evalObjDyMap = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithIdList("id,activity.id,perforg.id,assessyear,assessperiod,evalfinishtype,sop,lop,msoac,mloac,sopsource,fsop,flop,fsopsource,assessstaus,ressyncstatus,person.name,person.number,assessnode.id,nodestatus,modifier,modifytime,perffile.sourcevid,perffilev,fsopscoresystem,floplevel", essessObjIdList);

        int allSize = assessObjectColl.size();
        // Starts at the full count and is decremented once per rejected row, so allSize -
        // successSize at the end is the rejected count.
        int successSize = allSize;
        // One timestamp is taken before the loop, so every saved object gets the same modify time.
        Date date = new Date();
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        // 是否最后一个节点及活动是否结束
        Tuple<Boolean, Boolean> booleanBooleanTuple = PROCESS_EXECUTE_APPLICATION_SERVICE.queryIsLastNodeNActEnd(activityId, AssessNodeStatusEnum.EVALUATED);
        // Only the last-node flag is taken from the tuple.
        boolean lastNodeFlag = booleanBooleanTuple.item1;
        // 批量收集备注
        Map<Long, Object> reasonMap = assessObjectColl.stream().collect(Collectors.toMap(assCollKey -> assCollKey.getLong("evalobj.id"), assCollVal -> assCollVal.get("reason")));
        for (int index = 0; index < allSize; index++) {
            DynamicObject entryDy = assessObjectColl.get(index);
            DynamicObject evalObj = evalObjDyMap.get(entryDy.getLong("evalobj.id"));
            // True only when the evaluated node is the activity's last node and this object's
            // assessment status equals the EVALUATED status.
            boolean evalCompletedLastNode = lastNodeFlag && HRStringUtils.equals(evalObj.getString("assessstaus"), AssessNodeStatusEnum.EVALUATED.getStatus());
            // An object that completed the last node is rejected only if its result has been
            // archived; otherwise it skips the node checks of the next branch and is updated.
            if (evalCompletedLastNode && HRStringUtils.equals(evalObj.getString("ressyncstatus"), ResSyncStatusEnum.ARCHIVED.getCode())) {
                failMessage.add(MessageFormat.format(
                        ResManager.loadKDString("{0} ({1}) : 结果已归档，不可修改",
                                "EvalModifyEvalResultPlugIn_6",
                                "opmc-epa-business"),
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number")));
                successSize--;
            } else if (!evalCompletedLastNode && (evalObj.getLong("assessnode.id") != NodeTabMapEnum.EVAL_PROCESS.getNodeId()
                    || !HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.EVALUATED.getStatus())
                    || !HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.HAVE_IN_HAND.getStatus()))) {
                failMessage.add(MessageFormat.format(
                        ResManager.loadKDString("{0} ({1}) : 评估对象已不在评估完成",
                                "EvalModifyEvalResultPlugIn_7",
                                "opmc-epa-business"),
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number")));
                successSize--;
            } else {
                BigDecimal score = entryDy.getBigDecimal("scorefield");
                String levelId = entryDy.getString("levelfield");
                // The grid holds the level entry's primary key, but the stored level is its
                // sequence number. The "levelID" cache key converts it, and an id with no cached
                // entry yields no level to write.
                String level = getLevel2PageCache(levelId, Boolean.TRUE);
                //手工绩效评估得分
                evalObj.set(AssessScoreAbbrEnum.MSOAC.getCode(), score);
                //手工绩效评估等级
                evalObj.set(AssessScoreAbbrEnum.MLOAC.getCode(), level);
                //绩效评估得分为手动
                evalObj.set(AssessScoreAbbrEnum.SOP.getCode(), score);
                //绩效评估等级为手动
                evalObj.set(AssessScoreAbbrEnum.LOP.getCode(), level);
                //绩效评估得分来源为手动
                evalObj.set("sopsource", AssessScoreAbbrEnum.MSOAC.getCode());
                // 正式绩效评估得分
                evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
                // 正式绩效评估等级
                evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
                // 正式绩效评估得分来源
                evalObj.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());
                // 正式得分体系
                evalObj.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
                // 正式等级
                evalObj.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
                // 考核档案版本
                evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));
                // Same user id on every iteration; modifier and modifytime record who changed the
                // object and when.
                long userId = UserServiceHelper.getCurrentUserId();
                evalObj.set("modifier", userId);
                evalObj.set("modifytime", date);
                // Only accepted objects go into the batch, so rejected rows are neither recorded
                // nor saved.
                dyColl.add(evalObj);
            }

        }
        // Score records are written before the objects themselves. The record call receives the
        // reasons for all rows but only the accepted objects. Both calls run even when every row
        // was rejected and the batch is empty.
        OBJSET_SCORERECORD_ENTITY_SERVICE.saveEntityByEval(dyColl, reasonMap, AssessNodeStatusEnum.EVALUATED.getNodeId());
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObjectColl(dyColl);
        return allSize - successSize;
    }


    /**
     * Reacts only to scorefield and only to the first entry of the change set. The score is
     * rounded to the form's precision, range-checked, optionally mapped to a level, then written
     * back to the same row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IPageCache pageCache = this.getView().getPageCache();
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if ("scorefield".equals(propertyName)) {
            BigDecimal score = (BigDecimal) changeData.getNewValue();
            // A cleared score is left as is, without rounding, range check or level mapping.
            if (null == score) {
                return;
            }
            String numaccuracy = pageCache.get("numaccuracy");
            String scaletype = pageCache.get("scaletype");
            // The numbers are BigDecimal rounding constants: scaletype "10" uses 0 (ROUND_UP),
            // "20" uses 1 (ROUND_DOWN), anything else 4 (ROUND_HALF_UP). Example with numaccuracy
            // 1: 85.21 becomes 85.3, 85.2 and 85.2 respectively. With no cached precision the
            // score is not rounded.
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(numaccuracy)) {
                score = score.setScale(Integer.parseInt(numaccuracy), kd.bos.dataentity.utils.StringUtils.equals(scaletype, "10") ? 0 : kd.bos.dataentity.utils.StringUtils.equals(scaletype, "20") ? 1 : 4);
            }
            // An out-of-range score stops here, so neither the level mapping nor the rounded
            // write-back happen for it.
            boolean validateFlage = valiateScoreByScoreRange(score, changeData);
            if (!validateFlage) {
                return;
            }

            String levalMust = pageCache.get("levelMust");
            String isMappinng = pageCache.get("isMappinng");

            boolean isConvertLevelByScore = EvalObjUtils.requireLevelAndScoreParam("isConvertLevelByScore");
            // The level is filled automatically only when all three hold: the assessment form maps
            // scores to levels ("1"), the global isConvertLevelByScore parameter is on, and the
            // level column is required ("1").
            if ("1".equals(isMappinng) && isConvertLevelByScore && HRStringUtils.equals(levalMust, "1")) {
                String levelPk = ASSESS_FORM_DOMAIN_SERVICE.requireLevelPk(Long.parseLong(pageCache.get("assessFormId")), score);
                this.getView().getModel().setValue("levelfield", levelPk, changeData.getRowIndex());
            }
            // The level is set before the score; both writes target the row index of the
            // triggering change.
            this.getView().getModel().setValue("scorefield", score, changeData.getRowIndex());
        }

    }

    /**
     * Uses the same bounds as checkScore, inclusive at both ends and 0 for a missing bound.
     * Example with 0 and 100: -1 and 100.5 fail, 0 and 100 pass.
     */
    private boolean valiateScoreByScoreRange(BigDecimal score, ChangeData changeData) {
        IPageCache pageCache = this.getView().getPageCache();
        String maxscore = pageCache.get("maxscore");
        BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? new BigDecimal(0) : new BigDecimal(maxscore);
        String minscore = pageCache.get("minscore");
        BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? new BigDecimal(0) : new BigDecimal(minscore);
        if (score.compareTo(minscoreBig) < 0 || score.compareTo(maxscoreBig) > 0) {
            this.getView().showErrorNotification(String.format("%s%s~%s。", ResManager.loadKDString("“绩效评估得分”已超出可评分范围，范围：",
                    "EvalModifyEvalResultPlugIn_8",
                    "opmc-epa-formplugin"), minscoreBig.stripTrailingZeros().toPlainString(), maxscoreBig.stripTrailingZeros().toPlainString()));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * No action on F7 selection; the body is empty, so this handler changes nothing.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

    }

    /**
     * No filter is applied before F7 selection; the body is empty.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    /**
     * Without an activity parameter nothing is cached or loaded, and later checks treat both
     * bounds as 0. A missing activity or assessment form sets the 0..0 default range and stops
     * before the grid is built.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long activityId = (Long) parameter.getCustomParam("activity");
        if (Objects.isNull(activityId)) {
            return;
        }
        DynamicObject atcivityDy = ACTIVITY_ENTITY_SERVICE.queryAssessFormByActivity(activityId);
        if (Objects.isNull(atcivityDy)) {
            setDefualtScoreRange();
            return;
        }

        // A zero form id on the activity means none is set there, so the form is taken from the
        // activity's execute scheme instead.
        long assessFormId = atcivityDy.getLong("assessform.id");
        if (assessFormId == 0) {
            DynamicObject executeSchemeDy = EXECUTE_SCHEME_ENTITY.queryOne(atcivityDy.get("executescheme_id"));
            assessFormId = executeSchemeDy.getLong("assessform_id");
        }
        DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(assessFormId);
        if (Objects.isNull(assessForm)) {
            setDefualtScoreRange();
            return;
        }

        // The order matters: the mapping flag, precision, rounding type, range and level keys must
        // be cached before builderEntryData reads numaccuracy, scaletype and the levelseq keys.
        isScoreMappingLeval(assessFormId);
        setScoreRange2PageCache(assessForm);
        setScoreAndLevelStyle(assessForm);
        builderEntryData();

    }

    /**
     * Builds one grid row per evaluation object listed in the "evalObjectIds" custom parameter,
     * using stored scores and levels. Rows are added in one batch between beginInit and endInit,
     * then the entry is refreshed in the view.
     */
    private void builderEntryData() {

        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Long> evalObjectIds = (List<Long>) parameter.getCustomParams().get("evalObjectIds");
        DynamicObject[] evalObjDyArr = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(evalObjectIds);
        // An empty id list returns without adding any rows.
        if (CollectionUtils.isEmpty(evalObjectIds)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("evalobj");
        setter.addField("perffile");
        setter.addField("group");
        setter.addField("person");
        setter.addField("empposorgrel");
        setter.addField("employee");
        setter.addField("scorefield");
        setter.addField("levelfield");

        IPageCache pageCache = this.getView().getPageCache();
        String numaccuracy = pageCache.get("numaccuracy");
        String scaletype = pageCache.get("scaletype");
        // When the global isInitLevel parameter is off, rows start with a blank level even if a
        // level is stored.
        boolean isInitLevel = EvalObjUtils.requireLevelAndScoreParam("isInitLevel");
        for (DynamicObject evalObj : evalObjDyArr) {
            // The stored level is a sequence number; the "levelseq" key turns it back into the
            // level entry's primary key, which is the combo item value. This reverses the
            // conversion done on save.
            String level = getLevel2PageCache(evalObj.getString(AssessScoreAbbrEnum.LOP.getCode()), Boolean.FALSE);
            if (!isInitLevel) {
                level = "";
            }
            BigDecimal score = evalObj.getBigDecimal(AssessScoreAbbrEnum.SOP.getCode());
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(numaccuracy)) {
                // Rounded the same way as in propertyChanged, so loaded scores show the form's
                // precision.
                score = score.setScale(Integer.parseInt(numaccuracy), kd.bos.dataentity.utils.StringUtils.equals(scaletype, "10") ? 0 : kd.bos.dataentity.utils.StringUtils.equals(scaletype, "20") ? 1 : 4);
            }
            // Values must follow the addField order above: evaluation object, file, group, person,
            // position relation, employee, score, level.
            setter.addRow(new Object[]{evalObj.getLong("id"), evalObj.getLong("perffile.id"), evalObj.getLong("assgroup.id"),
                    evalObj.getLong("person.id"), evalObj.getLong("empposrel.id"), evalObj.getLong("employee.id"),
                    score, level
            });
        }
        model.batchCreateNewEntryRow(ASSESS_OBJECT_ENTRY_ENTITY, setter);
        model.endInit();
        this.getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
    }

    /**
     * Makes the score mandatory, and sets whether the level column is mandatory and shown. The
     * column stays visible and required, with its options loaded, only when the form has a summary
     * performance level and the global isVisibleLevel parameter is on. Otherwise it is hidden,
     * made optional and levelMust is cached as "0". That flag later drives checkScore and
     * propertyChanged.
     */
    private void setScoreAndLevelStyle(DynamicObject assessForm) {
        DecimalEdit decimalEdit = (DecimalEdit) this.getControl("scorefield");
        decimalEdit.setMustInput(true);

        IPageCache pageCache = this.getView().getPageCache();
        FieldEdit combofield = (FieldEdit) this.getControl("levelfield");
        combofield.setMustInput(true);
        pageCache.put("levelMust", "1");
        DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");

        boolean isVisibleLevel = EvalObjUtils.requireLevelAndScoreParam("isVisibleLevel");
        if (!Objects.isNull(sumperflevel) && isVisibleLevel) {
            DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumperflevel.getPkValue());
            genaratePerfLevelSelect(sumPerfLevel);
            return;
        }
        this.getView().setVisible(Boolean.FALSE, "levelfield");
        combofield.setMustInput(false);
        pageCache.put("levelMust", "0");

    }

    /**
     * Each level entry becomes a combo item whose id and value are the entry's primary key and
     * whose caption is its level name, and the pk-to-seq pair is cached for it. With no entries
     * the combo keeps its items and no level keys are cached, so level lookups find nothing.
     */
    private void genaratePerfLevelSelect(DynamicObject sumPerfLevel) {

        DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return;
        }

        List<ComboItem> combos = new ArrayList<>(10);
        for (DynamicObject entry : entryentity) {
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(entry.getPkValue()));
            item.setCaption(new LocaleString(entry.getString("levelname")));
            item.setValue(String.valueOf(entry.getPkValue()));
            combos.add(item);
            setLevel2PageCache(entry);
        }

        ComboEdit comboEdit = (ComboEdit) this.getControl("levelfield");
        comboEdit.setComboItems(combos);
    }

    /**
     * Caches a two-way mapping between a level entry's key and its sequence. Example: an entry
     * with pk 1001 and seq 2 stores "levelID1001" -> "2" and "levelseq2" -> "1001".
     */
    private void setLevel2PageCache(DynamicObject entry) {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put(MessageFormat.format("{0}{1}", "levelID", String.valueOf(entry.getPkValue())), entry.getString("seq"));
        pageCache.put(MessageFormat.format("{0}{1}", "levelseq", entry.getString("seq")), String.valueOf(entry.getPkValue()));
    }

    /**
     * With type true the argument is a level entry key and the result is its sequence. With false
     * the argument is a sequence and the result is the entry key. Keys never cached give no value.
     */
    private String getLevel2PageCache(String level, boolean type) {
        IPageCache pageCache = this.getView().getPageCache();
        return pageCache.get(MessageFormat.format("{0}{1}", type ? "levelID" : "levelseq", level));
    }

    /**
     * Caches the form's score-to-level mapping as "1" or "0" for propertyChanged.
     */
    private void isScoreMappingLeval(Long assessFormId) {
        IPageCache pageCache = this.getView().getPageCache();
        boolean isMappinng = ASSESS_FORM_DOMAIN_SERVICE.isScoreMappingLeval(assessFormId);
        pageCache.put("isMappinng", isMappinng ? "1" : "0");
    }

    /**
     * Precision and rounding type are cached unconditionally; the range depends on the form's
     * limit setting. An empty setting or SUM_LIMIT uses the score system's bounds,
     * APPOINT_SUM_LIMIT uses the form's own limit fields, and NOT_LIMIT uses the score system's
     * bounds widened by a plus-minus area configuration when one is present.
     */
    private void setScoreRange2PageCache(DynamicObject assessForm) {
        IPageCache pageCache = this.getView().getPageCache();
        String numaccuracy = assessForm.getString("numaccuracy");
        pageCache.put("numaccuracy", numaccuracy);
        String scaletype = assessForm.getString("scaletype");
        pageCache.put("scaletype", scaletype);
        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        String evaSumLimit = assessForm.getString("evasumlimit");
        String limitmaxscore = assessForm.getString("limitmaxscore");
        String limitminscore = assessForm.getString("limitminscore");
        pageCache.put("evaSumLimit", evaSumLimit);
        // propertyChanged parses this when score-to-level mapping is on.
        pageCache.put("assessFormId", assessForm.getPkValue().toString());
        // With neither a limit setting nor a score system the default 0..0 range is cached and the
        // method returns, skipping the extension point and the range labels.
        if (HRStringUtils.isEmpty(evaSumLimit) && Objects.isNull(scoresystem)) {
            setDefualtScoreRange();
            return;
        }

        if (HRStringUtils.isEmpty(evaSumLimit) || HRStringUtils.equals(evaSumLimit, EvaSumLimit.SUM_LIMIT.getValue())) {
            pageCache.put("maxscore", scoresystem.getString("maxscore"));
            pageCache.put("minscore", scoresystem.getString("minscore"));
        } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.APPOINT_SUM_LIMIT.getValue())) {
            pageCache.put("maxscore", limitmaxscore);
            pageCache.put("minscore", limitminscore);
        } else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.NOT_LIMIT.getValue())) {
            DynamicObjectCollection areaEntry = assessForm.getDynamicObjectCollection("areaconfentry");
            // Keeps area entries whose area type is the plus-minus area, and only the first match
            // is used.
            List<DynamicObject> plusMinusList = areaEntry.stream()
                    .filter(entry -> AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(entry.getDynamicObject("areareg").getPkValue())
                    ).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(plusMinusList)) {
                Long areaConf = plusMinusList.get(0).getLong("areaconf");
                DynamicObject plusMinusConfigDy = ASSESS_RULE_APP_SERVICE.queryPlusMinusConfigByPk(areaConf);
                // Both limits are added as stored. Example: bounds 0..100 with pluslimit 10 and
                // minuslimit -5 give a range of -5 to 110.
                BigDecimal maxScore = scoresystem.getBigDecimal("maxscore").add(plusMinusConfigDy.getBigDecimal("pluslimit"));
                BigDecimal minScore = scoresystem.getBigDecimal("minscore").add(plusMinusConfigDy.getBigDecimal("minuslimit"));
                pageCache.put("maxscore", maxScore.toString());
                pageCache.put("minscore", minScore.toString());
            } else {
                pageCache.put("maxscore", scoresystem.getString("maxscore"));
                pageCache.put("minscore", scoresystem.getString("minscore"));
            }
        } else {
            setDefualtScoreRange();
        }
        // The labels are filled after ExtPointSetScope, so they show the cached range as it stands
        // after that call.
        ObjEvaluationUtils.ExtPointSetScope(assessForm, this.getView());
        initScoreRange();
    }

    /**
     * Shows the cached bounds on the minlab and maxlab labels, with 0 where a bound is not cached.
     */
    private void initScoreRange() {
        IPageCache pageCache = this.getView().getPageCache();
        BigDecimal minscore = pageCache.get("minscore") == null ? new BigDecimal(0) : new BigDecimal(pageCache.get("minscore"));
        BigDecimal maxscore = pageCache.get("maxscore") == null ? new BigDecimal(0) : new BigDecimal(pageCache.get("maxscore"));
        Label totalnumlap = (Label) this.getControl("minlab");
        totalnumlap.setText(setNull2Zero(minscore));
        Label sucessnumlab = (Label) this.getControl("maxlab");
        sucessnumlab.setText(setNull2Zero(maxscore));
    }

    /**
     * Formats without trailing zeros or exponent: 80.500 becomes 80.5 and 1E+2 becomes 100.
     */
    private String setNull2Zero(BigDecimal num) {
        return num.stripTrailingZeros().toPlainString();
    }

    /**
     * With both bounds at 0, only a score of exactly 0 passes checkScore and
     * valiateScoreByScoreRange.
     */
    private void setDefualtScoreRange() {
        this.getView().getPageCache().put("maxscore", "0");
        this.getView().getPageCache().put("minscore", "0");
    }
}
