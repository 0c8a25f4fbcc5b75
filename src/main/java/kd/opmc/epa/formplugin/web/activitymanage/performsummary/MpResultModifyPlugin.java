/*
 * Lets a user adjust the summary score and level of the evaluation objects a parent view passes
 * in, and saves the changes back to those objects. At creation the activity's summary settings
 * (precision, rounding type, score bounds, level configuration, score-to-level mapping) go into
 * the page cache, which every later step reads as shared state. The same step builds the level
 * combo items and an id/sequence lookup, then fills one entry row per evaluation object. Editing a
 * score rounds it, checks its range and may map it to a level. Confirm validates every row before
 * the operation, then saves, logs and returns a count to the parent view after it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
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
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/**
 * 管理绩效等级结果修改操作插件
 */
public class MpResultModifyPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener, ItemClickListener {

    /**
     * Singleton domain services shared by all instances of this plugin; they hold no per-form
     * state here, since that lives in the page cache.
     */
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService.getInstance();
    private static final PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = PerfSumResultDomainService.getInstance();
    /**
     * Entry grid with one row per evaluation object; its columns are the field keys declared
     * below.
     */
    private static final String ASSESS_OBJECT_ENTRY_ENTITY = "assessobjectentryentity";
    // 等级必填字段
    static final String LEVEL_MUST = "levelMust";
    // 管理绩效分字段标识
    static final String SCORE_FIELD = "scorefield";
    // 管理绩效等级字段标识
    static final String LEVEL_FIELD = "levelfield";
    /**
     * Operation key of the confirm action; it is matched both before the operation (validation)
     * and after it (save).
     */
    static final String COMFIRM_BTN = "comfirm";
    //管理绩效等级数据来源
    static final String MP_SOP_GEN_WAY = "mpsopgenway";
    // 是否分数映射等级
    static final String IS_MAPPING = "isMappinng";
    // 汇总绩效等级配置id
    static final String SUM_PERF_LEVEL_ID = "sumPerfLevelId";
    // 评分体系id
    static final String SCORE_SYSTEM_ID = "scoreSystemId";
    // 小数精度（小数位）
    static final String NUM_ACCURACY = "numaccuracy";
    // 小数精度（取整类型）
    static final String SCALE_TYPE = "scaletype";
    // 管理绩效分上限
    static final String MAX_SCORE = "maxscore";
    // 管理绩效分下限
    static final String MIN_SCORE = "minscore";
    /**
     * Column keys filled in order by builderEntryData; the dotted keys are paths read from the
     * loaded evaluation objects.
     */
    static final String EVALOBJ =  "evalobj";
    static final String PERSON =  "person";
    static final String PERFFILE_ID =  "perffile.id";
    static final String PERSON_ID =  "person.id";


    @Override
    public void afterBindData(EventObject e) {
        // Reads the precision that afterCreateNewData cached; it is absent when no activity
        // parameter was passed, so it falls back to 2.
        String numAccuracy = this.getView().getPageCache().get(NUM_ACCURACY);
        if (HRStringUtils.isEmpty(numAccuracy)) {
            numAccuracy = "2";
        }
        Integer numAccuracyInt = Integer.parseInt(numAccuracy);    ////评分精度（小数位） 默认两位小数
        ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Pushes the precision, and the precision plus 13, to the score column editor on the
        // client; with the default 2 these are 2 and 15.
        clientViewProxy.invokeControlMethod(ASSESS_OBJECT_ENTRY_ENTITY, "setColEditorProp", new Object[]{SCORE_FIELD, "sc", numAccuracyInt});
        clientViewProxy.invokeControlMethod(ASSESS_OBJECT_ENTRY_ENTITY, "setColEditorProp", new Object[]{SCORE_FIELD, "pc", numAccuracyInt + 13});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // Only the confirm operation is validated; any other key passes through unchanged.
        switch (source.getOperateKey()) {
            case COMFIRM_BTN:
                //校验需要保存的数据
                checkAssessObjectForSave(args);
                break;
            default:
                break;
        }

    }
    /**
     * Cancelling the arguments stops the confirm operation, so the save in afterDoOperation is
     * reached only when every check here passes.
     */
    private void checkAssessObjectForSave(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection assessObject = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
        //检查需要保存的数据
        if (CollectionUtils.isEmpty(assessObject)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要保存的数据，请添加数据", "MpResultModifyPlugin_0", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        }
        //检查操作权限
        boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
        if (!actPerm) {
            args.setCancel(true);
            return;
        }
        //检查管理绩效分
        if (!checkScore(assessObject)) {
            args.setCancel(true);
        }
    }

    //检查管理绩效分
    private boolean checkScore(DynamicObjectCollection assessObjectColl) {
        IPageCache pageCache = this.getView().getPageCache();

        BigDecimal maxscoreBig = PerformSummaryConstants.MAX_SCORE_BIG;
        List<String> objMsgList = new ArrayList<>(10);
        String levalMust = pageCache.get(LEVEL_MUST);
        for (DynamicObject objEntry : assessObjectColl) {
            BigDecimal score = objEntry.getBigDecimal(SCORE_FIELD);

            // A missing score skips the range and level checks for that row, so each row yields at
            // most one score message.
            if (null == score) {
                String objMsg = ResManager.loadKDString("请填写 {0} {1}的汇总得分",  "MpResultModifyPlugin_1",  "opmc-epa-formplugin", new Object[]{objEntry.getString("perffile.name"), objEntry.getString("perffile.billno")});
                objMsgList.add(objMsg);
                continue;
            } else if (!PERF_SUM_RESULT_DOMAIN_SERVICE.validMpSop(score)) {
                String objMsg = ResManager.loadKDString("{0} {1}的汇总得分已超出分数范围：[{2},{3}]",  "MpResultModifyPlugin_2",  "opmc-epa-formplugin", new Object[]{objEntry.getString("perffile.name"), objEntry.getString("perffile.billno"),
                        PerformSummaryConstants.MIN_SCORE_BIG.toPlainString(), PerformSummaryConstants.MAX_SCORE_BIG.toPlainString()});
                objMsgList.add(objMsg);
                continue;
            }
            String level = objEntry.getString(LEVEL_FIELD);
            // The level is required only when setScoreAndLevelStyle cached "1", that is, when a
            // summary level configuration exists.
            if (HRStringUtils.equals(levalMust, "1") && HRStringUtils.isEmpty(level)) {
                String objMsg = ResManager.loadKDString("请填写 {0} {1} 的汇总等级", "MpResultModifyPlugin_3", "opmc-epa-formplugin", new Object[]{objEntry.getString("perffile.name"), objEntry.getString("perffile.billno")});
                objMsgList.add(objMsg);
            }
        }
        // Returns false when any row failed, which makes the caller cancel the operation.
        if (objMsgList.size() > 0) {
            String checkMsg = String.join("\r\n", objMsgList);
            this.getView().showErrorNotification(checkMsg);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        switch (source.getOperateKey()) {
            case COMFIRM_BTN:
                // The count returned by the save is handed to the parent view as this form's
                // result.
                int successCount = saveAssessObjUptData(args);
                this.getView().returnDataToParent(successCount);
                break;
            default:
                break;
        }

    }

    /**
     * 保存调整后的数据
     */
    private int  saveAssessObjUptData(AfterDoOperationEventArgs args) {
        // Reports the outcome in three ways: full success notifies the parent, a single failed row
        // shows its reason on the parent, and several rows with any failure show a summary message
        // here.
        DynamicObjectCollection assessObjectColl = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);

        List<String> failMessageList = dealPartEvalBackResultData(assessObjectColl, args);

        int totalCount = assessObjectColl.size();
        int failCount = failMessageList.size();
        if (failCount < 1) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功", "MpResultModifyPlugin_4", "opmc-epa-formplugin", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
        } else if (totalCount == 1) {
            this.getView().getParentView().showErrorNotification(failMessageList.get(0));
            this.getView().sendFormAction(this.getView().getParentView());
        } else {
            // Example: 5 rows with 2 failures gives a title of 5 in total, 3 succeeded and 2
            // failed, followed by the reasons, one per line.
            String title = ResManager.loadKDString("共{0}条单据，成功{1}条，失败{2}条，失败原因：", "MpResultModifyPlugin_5", "opmc-epa-formplugin", new Object[]{totalCount, totalCount - failCount, failCount});
            this.getView().showMessage(title, String.join("\n", failMessageList), MessageTypes.Default);
        }
        IPageCache pageCache = this.getView().getPageCache();
        // When any object had left the pending list, the parent gets 1 rather than the success
        // count, as a signal to refresh its list.
        if ("1".equals(pageCache.get("isRefreshList"))) {
            return 1;
        }
        return totalCount - failCount;
    }

    
    private List<String> dealPartEvalBackResultData(DynamicObjectCollection assessObjectColl, AfterDoOperationEventArgs args) {
        // Loads the current evaluation objects for all rows in one query and indexes them by id;
        // each row's evalobj.id must be unique, because Collectors.toMap throws on a duplicate
        // key.
        List<Long> essessObjIdList = assessObjectColl.stream().map(assessObj -> assessObj.getLong("evalobj.id")).collect(Collectors.toList());
        DynamicObject[] evaObjs = PERF_SUM_RESULT_DOMAIN_SERVICE.queryEvalObjWithMpResultById(essessObjIdList);
        Map<Long, DynamicObject> evalObjDyMap = Arrays.stream(evaObjs).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

        int allSize = assessObjectColl.size();
        Date date = new Date();
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        // Maps each evaluation object id to the row's entered reason, which the modify log uses
        // for the saved objects.
        Map<Long, Object> reasonMap = assessObjectColl.stream().collect(Collectors.toMap(assCollKey -> assCollKey.getLong("evalobj.id"), assCollVal -> assCollVal.get("reason")));
        long userId = UserServiceHelper.getCurrentUserId();
        List<String> failMessage = new ArrayList<>(10);
        Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        IPageCache pageCache = this.getView().getPageCache();
        // Reset before the loop so a flag left over from an earlier confirm does not survive into
        // this one.
        pageCache.put("isRefreshList", "0");
        for (int index = 0; index < allSize; index++) {
            DynamicObject entryDy = assessObjectColl.get(index);
            DynamicObject evalObj = evalObjDyMap.get(entryDy.getLong("evalobj.id"));
            // 校验是否已在待调整列表
            if (PERF_SUM_RESULT_DOMAIN_SERVICE.checkEvaObjNotInToBeMP(nodeIndex, evalObj)) {
                failMessage.add(ResManager.loadKDString("{0} {1}: 评估对象已不在结果汇总-待汇总列表，操作失败", "MpResultModifyPlugin_6", "opmc-epa-business",
                        new Object[]{evalObj.getString("perffile.name"), evalObj.getString("perffile.billno")}));
                pageCache.put("isRefreshList", "1");
                continue;
            }
            BigDecimal score = entryDy.getBigDecimal(SCORE_FIELD);
            String levelId = entryDy.getString(LEVEL_FIELD);
            // The level column holds a level entry id, but the evaluation object stores the
            // entry's sequence, so the id is translated through the lookup that setLevel2PageCache
            // built.
            String level = getLevel2PageCache(levelId, Boolean.TRUE);
            evalObj.set(AssessScoreAbbrEnum.MPSOP.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.MPLOP.getCode(), level);
            // Marks the score and level as coming from manual result modification, and records the
            // current user and one shared timestamp.
            evalObj.set(MP_SOP_GEN_WAY, MpSopGenWayEnum.RESULT_MODIFY.getCode());// 设置管绩分与管绩等级来源
            evalObj.set("modifier", userId);
            evalObj.set("modifytime", date);
            dyColl.add(evalObj);
        }
        // The log is written before the save, and both are skipped when every row failed.
        if (dyColl.size() > 0) {
            //结果调整日志记录
            PERF_SUM_RESULT_DOMAIN_SERVICE.addMpResultModifyLog(dyColl, reasonMap, MpSopGenWayEnum.RESULT_MODIFY);
            //保存评估对象数据
            EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObjectColl(dyColl);
        }
        return failMessage;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IPageCache pageCache = this.getView().getPageCache();
        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is handled, which covers a single-cell edit.
        ChangeData changeData = e.getChangeSet()[0];
        //绩效分等级的取值，是通过维度绩效等级的配置来确定
        if (SCORE_FIELD.equals(propertyName)) {
            BigDecimal score = (BigDecimal) changeData.getNewValue();
            if (null == score) {
                return;
            }
            // Rounds before range checking, so the bound check and the level mapping both see the
            // value that will be stored.
            score = getMpSopByScale(score);
            boolean validateFlage = valiateScoreByScoreRange(score, changeData);
            if (!validateFlage) {
                return;
            }
            String isMappinng = pageCache.get(IS_MAPPING);
            // 是否开启分数映射等级
            if ("1".equals(isMappinng)) {
                // Mapping uses the level configuration and score system ids cached at creation;
                // the level is set before the rounded score is written back to the row.
                String levelPk = PERF_SUM_RESULT_DOMAIN_SERVICE.calcLevelByScore(Long.parseLong(pageCache.get(SUM_PERF_LEVEL_ID)), Long.parseLong(pageCache.get(SCORE_SYSTEM_ID)), score);
                this.getView().getModel().setValue(LEVEL_FIELD, levelPk, changeData.getRowIndex());
            }
            // Writes the rounded value back into the row; rounding an already rounded value gives
            // the same number.
            this.getView().getModel().setValue(SCORE_FIELD, score, changeData.getRowIndex());
        }
    }

    // 根据最大最小分数限制控制
    private boolean valiateScoreByScoreRange(BigDecimal score, ChangeData changeData) {
        // Uses the same range check as checkScore, so a value accepted while editing also passes
        // at confirm.
        if (PERF_SUM_RESULT_DOMAIN_SERVICE.validMpSop(score)) {
            return Boolean.TRUE;
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("汇总得分已超出分数范围：[{0},{1}]",  "MpResultModifyPlugin_7",  "opmc-epa-formplugin", new Object[]{PerformSummaryConstants.MIN_SCORE_BIG.toPlainString(),
                    PerformSummaryConstants.MAX_SCORE_BIG.toPlainString()}));
            return Boolean.FALSE;
        }

    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }


    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long activityId = (Long) parameter.getCustomParam("activity");
        if (Objects.isNull(activityId)) {
            return;
        }
        // Loads the activity's summary settings without the flag passed as false, and caches them
        // as strings for later events in this form.
        PerfSumResultSetBo perfSumResultSetBo = PERF_SUM_RESULT_DOMAIN_SERVICE.getPerfSumDataDealSetByActivityId(activityId, false);
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put(NUM_ACCURACY, perfSumResultSetBo.getNumAccuracy());
        pageCache.put(SCALE_TYPE, perfSumResultSetBo.getScaleType());
        pageCache.put(MAX_SCORE, perfSumResultSetBo.getMaxScore());
        pageCache.put(MIN_SCORE, perfSumResultSetBo.getMinScore());
        // Must follow the cache writes above, because it reads both bounds from the page cache.
        initScoreRange();
        Long perfLevelId = perfSumResultSetBo.getPerfLevelId();
        Long scoreSystemId = perfSumResultSetBo.getScoreSystemId();
        // 设置分数等级编辑模式
        setScoreAndLevelStyle(perfLevelId);
        // 判断是否需要根据分数映射等级
        isScoreMappingLeval(scoreSystemId, perfLevelId);
        builderEntryData();
    }

    private void builderEntryData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Ids come from the custom parameter evalObjectIds set by the opening view.
        List<Long> evalObjectIds = (List<Long>) parameter.getCustomParams().get("evalObjectIds");
        DynamicObject[] evalObjDyArr = PERF_SUM_RESULT_DOMAIN_SERVICE.queryEvalObjWithMpResultById(evalObjectIds);
        if (CollectionUtils.isEmpty(evalObjectIds)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // TableValueSetter matches values to fields by position, so each row array must follow the
        // order of the addField calls.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField(EVALOBJ, new Object[0]);
        setter.addField("perffile", new Object[0]);
        setter.addField(PERSON, new Object[0]);
        setter.addField(SCORE_FIELD, new Object[0]);
        setter.addField(LEVEL_FIELD, new Object[0]);
        for (DynamicObject evalObj : evalObjDyArr) {
            // The stored level is a sequence and is turned back into the level entry id the combo
            // uses; a sequence with no cached entry gives null.
            String level = getLevel2PageCache(evalObj.getString(AssessScoreAbbrEnum.MPLOP.getCode()), Boolean.FALSE);
            String mpsopgenway = evalObj.getString(MP_SOP_GEN_WAY);
            BigDecimal mpsopBig = null;
            // A score is shown only when the object records where its score came from; otherwise
            // the score cell starts empty.
            if (!HRStringUtils.isEmpty(mpsopgenway)) {
                mpsopBig = evalObj.getBigDecimal(AssessScoreAbbrEnum.MPSOP.getCode());
                mpsopBig = getMpSopByScale(mpsopBig);
            }
            setter.addRow(new Object[]{evalObj.getLong("id"), evalObj.getLong(PERFFILE_ID),
                    evalObj.getLong(PERSON_ID),
                    mpsopBig,
                    level});
        }
        // Rows are created in one batch between beginInit and endInit, then updateView refreshes
        // the grid on the client.
        model.batchCreateNewEntryRow(ASSESS_OBJECT_ENTRY_ENTITY, setter);
        model.endInit();
        this.getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);

    }

    /**
     * 设置分数、等级字段的必录与可见性
     */
    private void setScoreAndLevelStyle(Long sumperflevelId) {
        DecimalEdit decimalEdit = (DecimalEdit) this.getControl(SCORE_FIELD);
        decimalEdit.setMustInput(true);

        IPageCache pageCache = this.getView().getPageCache();

        FieldEdit combofield = (FieldEdit) this.getControl(LEVEL_FIELD);
        combofield.setMustInput(true);
        pageCache.put(LEVEL_MUST, "1");
        // A non-null, non-zero level configuration id makes the level required and fills its
        // options; otherwise the level column is hidden and optional, and LEVEL_MUST becomes "0".
        if (sumperflevelId != null && sumperflevelId != 0) {
            DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumperflevelId);
            genaratePerfLevelSelect(sumPerfLevel);
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{LEVEL_FIELD});
            combofield.setMustInput(false);
            pageCache.put(LEVEL_MUST, "0");
        }
    }

    // 生成等级下拉菜单选项
    private void genaratePerfLevelSelect(DynamicObject sumPerfLevel) {
        // An empty level configuration leaves the combo without options and the lookup without
        // entries.
        DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return;
        }
        List<ComboItem> combos = new ArrayList<>(10);
        for (DynamicObject entry : entryentity) {
            ComboItem item = new ComboItem();
            // The entry primary key is both the option id and its value, so the level column holds
            // that key as a string.
            item.setId(String.valueOf(entry.getPkValue()));
            item.setCaption(new LocaleString(entry.getString("levelname")));
            item.setValue(String.valueOf(entry.getPkValue()));
            combos.add(item);
            setLevel2PageCache(entry);
        }

        ComboEdit comboEdit = (ComboEdit) this.getControl(LEVEL_FIELD);
        comboEdit.setComboItems(combos);
    }


    /**
     * 存等级数据pagcache
     */
    private void setLevel2PageCache(DynamicObject entry) {
        IPageCache pageCache = this.getView().getPageCache();
        // Writes the lookup both ways; for an entry with key 1001 and sequence 3 it stores
        // levelID1001 -> 3 and levelseq3 -> 1001.
        pageCache.put(MessageFormat.format("{0}{1}", "levelID", String.valueOf(entry.getPkValue())), entry.getString("seq"));
        pageCache.put(MessageFormat.format("{0}{1}", "levelseq", entry.getString("seq")), String.valueOf(entry.getPkValue()));

    }


    /**
     * 从pageCache获取等级数据（type为true时按等级id取序号，否则按序号取等级id）
     */
    private String getLevel2PageCache(String levelId, boolean type) {
        IPageCache pageCache = this.getView().getPageCache();
        // With type true, 1001 gives "3"; with type false, "3" gives "1001"; a key with no cached
        // entry returns null.
        return pageCache.get(MessageFormat.format("{0}{1}", type ? "levelID" : "levelseq", levelId));
    }


    /**
     * 是否根据分数映射等级
     */
    private void isScoreMappingLeval(Long scoreSystemId, Long sumPerfLevelId) {
        IPageCache pageCache = this.getView().getPageCache();
        // The domain service decides whether scores map to levels; the result is cached as "1" or
        // "0" with both ids for propertyChanged.
        boolean isMappinng = PERF_SUM_RESULT_DOMAIN_SERVICE.isScoreMappingLeval(scoreSystemId, sumPerfLevelId);
        pageCache.put(SCORE_SYSTEM_ID, String.valueOf(scoreSystemId));
        pageCache.put(SUM_PERF_LEVEL_ID, String.valueOf(sumPerfLevelId));
        pageCache.put(IS_MAPPING, isMappinng ? "1" : "0");
    }

    /**
     * 初始化最大最小分分数
     */
    private void initScoreRange() {
        IPageCache pageCache = this.getView().getPageCache();
        // Both bounds must already be cached by afterCreateNewData, since new BigDecimal needs a
        // numeric string.
        BigDecimal minscore = new BigDecimal(pageCache.get(MIN_SCORE));
        BigDecimal maxscore = new BigDecimal(pageCache.get(MAX_SCORE));
        Label totalnumlap = (Label) this.getControl("minlab");
        totalnumlap.setText(setNull2Zero(minscore));
        Label sucessnumlab = (Label) this.getControl("maxlab");
        sucessnumlab.setText(setNull2Zero(maxscore));
    }
    private String setNull2Zero(BigDecimal num) {
        // Strips trailing zeros without switching to exponent notation: 100.00 becomes "100"
        // rather than "1E+2", and 0.50 becomes "0.5".
        return num.stripTrailingZeros().toPlainString();

    }

    /**
     * 设置分数默认值为0
     */
    private void setDefualtScoreRange() {
        // Zeroes both cached score bounds; initScoreRange would then show 0 for each.
        this.getView().getPageCache().put(MAX_SCORE, "0");
        this.getView().getPageCache().put(MIN_SCORE, "0");
    }

    /**
     * 按小数精度与取整类型处理分数
     */
    private BigDecimal getMpSopByScale(BigDecimal score) {
        if (score == null) {
            return null;
        }
        IPageCache pageCache = this.getView().getPageCache();
        String numaccuracy = pageCache.get(NUM_ACCURACY);
        String scaletype = pageCache.get(SCALE_TYPE);
        if (StringUtils.isNotEmpty(numaccuracy)) {
            // Rounding type "10" rounds away from zero, "20" truncates, and anything else rounds
            // half up; with precision 2, 3.451 becomes 3.46, 3.45 and 3.45 respectively.
            score = score.setScale(Integer.parseInt(numaccuracy), StringUtils.equals(scaletype, "10") ? BigDecimal.ROUND_UP : StringUtils.equals(scaletype, "20") ? BigDecimal.ROUND_DOWN : BigDecimal.ROUND_HALF_UP);
        }
        return score;
    }


}
