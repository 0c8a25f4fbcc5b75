/*
 * Runs a list page of the evaluation objects that have finished evaluation in one assessment
 * activity, whose id comes from the "activity" custom parameter. setFilter limits rows to the
 * evaluated object ids and notes in the page cache whether the evaluated node is the last one.
 * beforeCreateListDataProvider swaps in a data provider that turns level sequence numbers into
 * level names and rescales the final score. For each page, beforePackageData loads process records
 * and flow info into two instance maps, which packageData then reads cell by cell. Toolbar
 * operations open modal forms, and their close callbacks refresh the list and the evaluated count.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.common.utils.OpmcDateUtils;

/**
 * @description: 已评估
 */
public class EvaluateEvaluatedList extends EvalObjBaseList {
    /**
     * Service singletons shared by all instances of this plugin and fetched once when the class
     * loads.
     */
    private static final ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = ProcessExecuteApplicationService.getInstance();
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY = ExecuteSchemeEntityService.getInstance();
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();
    private static final ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = ObjsetScoreRecordDomainService.getInstance();
    private static final ActEvalObjAdjApplicationService ACT_EVAL_OBJ_ADJ_APPLICATION_SERVICE = ActEvalObjAdjApplicationService.getInstance();

    /**
     * Flow info text keyed by evaluation object id for the page being packaged. beforePackageData
     * replaces it and setRuFlowInfoValue reads it, so when loading is skipped the cells read
     * whatever the map held before, which is empty at first.
     */
    private Map<Long, String> OBJ_FLOWINFO_MAP = new HashMap<Long, String>(16);

    /**
     * Process records keyed by evaluation object id for the page being packaged. beforePackageData
     * replaces it and setActRecordFormatValue reads it.
     */
    private Map<Long, List<DynamicObject>> ACT_RECORD_MAP = new HashMap<>(16);

    private static final String EPA_NOTPARTICIPATEEVAL = "epa_notparticipateeval";
    /**
     * closedCallBack compares the close action id against these names. The modify forms register
     * the literal "modifyEvalResultCloseBackByModel" instead.
     */
    private static final String UPT_EVAL_RESULT_CLOSE_BACK_BYMODEL = "uptEvalResultCloseBackByModel";
    private static final String INPUT_EVAL_RESULT_CLOSE_BACK_BYMODEL = "inputEvalResultCloseBackByModel";

    /**
     * 只显示当前活动已评估的对象
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        // The activity id is cast straight to Long, so the list page must be opened with a Long
        // "activity" parameter.
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        Tuple<Boolean, Boolean> booleanBooleanTuple =
                PROCESS_EXECUTE_APPLICATION_SERVICE.queryIsLastNodeNActEnd(activityId, AssessNodeStatusEnum.EVALUATED);
        // Only a true item1 writes "1" to the page cache; a false result leaves any earlier value
        // in place. dealPartEvalBackResultData later reads this flag to decide how each object is
        // checked.
        if (booleanBooleanTuple.item1) {
            getView().getPageCache().put("lastNodeFlag", "1");
        }

        // Rows are limited to the ids the adjustment service reports as evaluated for this
        // activity, with the most recently modified shown first.
        List<Long> objIds = ACT_EVAL_OBJ_ADJ_APPLICATION_SERVICE.queryEvaluatedObjIdByActivityId(activityId);
        QFilter filter = new QFilter("id", "in", objIds);
        filterEvent.getQFilters().add(filter);
        filterEvent.setOrderBy("modifytime desc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Entering evaluation results is allowed only while the activity status equals EXECUTING.
        // Otherwise an error is shown and the operation is cancelled.
        if ("donothing_inputevalresult".equals(operateKey)) {
            Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
            DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
            String activityStatus = activityDynObj.getString("activitystatus");
            if (!ActivityStatusEnum.EXECUTING.getValue().equals(activityStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("考核活动状态不为“执行中”，该功能不可用。",
                        "EvaluateEvaluatedList_0", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("resetevaled".equals(operateKey)) {
            Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
            // Casting to int unboxes the parameter, so a missing "nodeindex" throws
            // NullPointerException here.
            int nodeIndex = (int) getView().getFormShowParameter().getCustomParam("nodeindex");
            // The activity id and node index are passed to the operation as string option
            // variables, for example activity 1001 and node index 2 become "1001" and "2".
            op.getOption().setVariableValue("activity", activityId.toString());
            op.getOption().setVariableValue("nodeindex", String.valueOf(nodeIndex));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Each operation key opens a form or refreshes; keys not listed fall to default and do
        // nothing beyond the parent's handling.
        switch (operateKey) {
            case "refresh":
                ActManageUtils.refreshEvaluateCount(this.getView());
                break;
            case "donothing_updateevalresult":
                this.showUptEvalResultPage();
                break;
            case "donothing_inputevalresult":
                this.showInputEvalResultPage();
                break;
            case "donothing_modifyevalresult":
                this.showModifyEvalResultPage();
                break;
            case "resetevaled":
                // Invoking "refresh" passes back through this switch under the "refresh" key, so a
                // reset also updates the evaluated count.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 修改评估结果
     */
    private void showModifyEvalResultPage() {
        // The selected primary keys are turned to Long through their string form, for example a
        // key 1001 becomes "1001" and then 1001L. A key that is not numeric throws
        // NumberFormatException.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter showParameter = new FormShowParameter();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> evalObjectIdList =
                Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
        showParameter.setFormId("epa_modifyeval");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("evalObjectIds", evalObjectIdList);
        // On close, closedCallBack matches this action id and only refreshes the list and the
        // count; no return data is needed.
        showParameter.setCloseCallBack(new CloseCallBack(this, "modifyEvalResultCloseBackByModel"));
        this.getView().showForm(showParameter);
    }

    /**
     * 录入评估结果
     */
    private void showInputEvalResultPage() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // Here nodeindex is read as Integer, so a missing value is passed on as null instead of
        // failing.
        Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_enterevalresult");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("nodeindex", nodeIndex);
        // closedCallBack returns without any refresh for this action id.
        showParameter.setCloseCallBack(new CloseCallBack(this, INPUT_EVAL_RESULT_CLOSE_BACK_BYMODEL));
        this.getView().showForm(showParameter);
    }

    /**
     * 修正评估结果
     */
    private void showUptEvalResultPage() {
        // 修改评估结果
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // It builds the same modal form and close callback as showModifyEvalResultPage, so closing
        // it takes the refresh branch of closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> evalObjectIdList =
                Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
        showParameter.setFormId("epa_modifyeval");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("evalObjectIds", evalObjectIdList);
        showParameter.setCloseCallBack(new CloseCallBack(this, "modifyEvalResultCloseBackByModel"));
        this.getView().showForm(showParameter);
    }

    /**
     * 加载当前页评估对象的流程记录和流程信息，用于起始考核时间、结束考核时间、流程信息列
     **/
    @Override
    public void beforePackageData(final BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // 获取当前是否全选状态
        boolean selectedAllRows = ((ListModel) dataEvent.getSource()).isSelectedAllRows();

        // On an empty page or with all rows selected, the two maps keep what they held from the
        // previous load.
        if (pageData.isEmpty() || selectedAllRows) {
            return;
        }
        List<Long> actObjIds =
                pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
        // 查询评估对象当前流程记录信息
        ACT_RECORD_MAP = EVALUATION_OBJECT_APPLICATION_SERVICE.queryActRecordByActObjIds(actObjIds);
        OBJ_FLOWINFO_MAP = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getObjFlowInfo(actObjIds);
    }

    /**
     * 流程信息列、起始考核时间、结束考核时间
     **/
    @Override
    public void packageData(final PackageDataEvent evt) {
        Object source = evt.getSource();
        // Only dynamic text columns are filled here; any other source keeps its default
        // formatting.
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            switch (columnDesc.getKey()) {
                // 结束考核时间
                case "assessendtime":
                    // Both time columns come from the same process record: the end time column
                    // uses "endtime" and the start time column uses "createtime".
                    setActRecordFormatValue("endtime", evt);
                    break;
                // 开始考核
                case "assessstarttime":
                    setActRecordFormatValue("createtime", evt);
                    break;
                case "ruflowinfo":
                    setRuFlowInfoValue(evt);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 流程实例记录
     */
    private void setActRecordFormatValue(String key, PackageDataEvent dataEvent) {
        DynamicObject actEvalObj = dataEvent.getRowData();
        // The first record whose node is the evaluating node and whose status is evaluated is
        // used, and the chosen date field is formatted in the user's time format. If several
        // records match, list order decides which one wins.
        List<DynamicObject> actRecords = ACT_RECORD_MAP.get(actEvalObj.getLong("id"));
        // With no records the cell keeps its default value.
        if (CollectionUtils.isEmpty(actRecords)) {
            return;
        }
        //只显示评估节点的记录时间
        actRecords.stream()
                .filter(actRecord -> actRecord.getLong("assessnode") == AssessNodeStatusEnum.EVALUATING.getNodeId())
                .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodestatus"),
                        AssessNodeStatusEnum.EVALUATED.getStatus()))
                .findFirst()
                .ifPresent(
                        record -> dataEvent.setFormatValue(OpmcDateUtils.formatTimeUser(record.getDate(key)))
                );
    }

    /**
     * 流程信息
     */
    private void setRuFlowInfoValue(PackageDataEvent dataEvent) {
        DynamicObject actEvalObj = dataEvent.getRowData();
        if (actEvalObj != null) {
            Long objId = actEvalObj.getLong("id");
            // An id of 0 is treated as no object and the cell is skipped.
            if (objId != null && objId != 0) {
                String ruFlowInfo = OBJ_FLOWINFO_MAP.get(objId);
                // An empty or missing flow info leaves the cell unchanged.
                if (!HRStringUtils.isEmpty(ruFlowInfo)) {
                    dataEvent.setFormatValue(ruFlowInfo);
                }
            }
        }
    }


    /**
     * 获取当前考核表等级列表，根据等级设置，将等级名称替换显示
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The chain runs from the activity to its assessment form, then to the form's level
        // scheme, accuracy and rounding type, which the data provider captures for every page it
        // loads.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        //从考核活动查询，获取当前考核表的ID
        DynamicObject atcivityDy = ACTIVITY_ENTITY_SERVICE.queryAssessFormByActivity(activityId);
        Long assessFormId = atcivityDy.getLong("assessform_id");
        //从考核表查询考核表等级的ID，和考核值精度，小数保留尾数规则
        DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(assessFormId);
        DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
        String numAccuracy = assessForm.getString("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        // With a level scheme, the provider also rewrites "lop" from sequence number to level
        // name; without one, only the score is rescaled.
        if (sumperflevel != null) {
            Long sumPerfLevelId = (Long) sumperflevel.getPkValue();
            //根据考核表等级的ID，查询当前等级的等级列表
            DynamicObject sumPerfLevel = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryPerfLevelById(sumPerfLevelId);
            DynamicObjectCollection levelEntry = sumPerfLevel.getDynamicObjectCollection("entryentity");
            //Map<等级顺序，等级名称>
            Map<String, String> levelMap = new HashMap<>(16);
            for (DynamicObject dy : levelEntry) {
                int seq = dy.getInt("seq");
                levelMap.put(String.valueOf(seq), dy.getString("levelname"));
            }
            //替换列表默认取数
            args.setListDataProvider(
                    new ListDataProvider() {
                        @Override
                        public DynamicObjectCollection getData(int start, int limit) {
                            // The page is loaded by the default provider and its rows are changed
                            // in place before they are returned.
                            DynamicObjectCollection rows = super.getData(start, limit);
                            if (rows.isEmpty()) {
                                return rows;
                            }
                            for (DynamicObject row : rows) {
                                String lop = row.getString("lop");
                                // For example, a "lop" of "3" and an entry with seq 3 named A show
                                // A. A "lop" with no matching entry, or a null one, becomes null.
                                row.set("lop", levelMap.get(lop));
                                //获得行中最终得分，并且按照配置的小数保留位和尾数规则处理
                                BigDecimal sop = row.getBigDecimal("sop");
                                // sop is rescaled to the form's decimal places with the form's
                                // rounding type. For example, an accuracy of "2" turns 85.456 into
                                // 85.45 or 85.46, depending on the mode. A null sop stays null. A
                                // non-numeric accuracy throws here.
                                if (sop != null) {
                                    sop = sop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                                }
                                row.set("sop", sop);
                            }
                            return rows;
                        }
                    }
            );
        } else {
            //替换列表默认取数
            args.setListDataProvider(
                    new ListDataProvider() {
                        @Override
                        public DynamicObjectCollection getData(int start, int limit) {
                            // Without a level scheme the stored "lop" is left as it is and only
                            // "sop" is processed.
                            DynamicObjectCollection rows = super.getData(start, limit);
                            if (rows.isEmpty()) {
                                return rows;
                            }
                            for (DynamicObject row : rows) {
                                //获得行中最终得分，并且按照配置的小数保留位和尾数规则处理
                                BigDecimal sop = row.getBigDecimal("sop");
                                if (sop != null) {
                                    // The same rescaling as with a level scheme: accuracy "1"
                                    // gives 85.46 one decimal place, rounded by the mode
                                    // ScalaTypeEnum maps the scale type to.
                                    sop = sop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                                }
                                row.set("sop", sop);
                            }
                            return rows;
                        }
                    }
            );
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The modify forms need no return data, so this branch runs before the return data check.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "modifyEvalResultCloseBackByModel")) {
            this.getView().invokeOperation("refresh");
            ActManageUtils.refreshEvaluateCount(this.getView());
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        // Return data that is null or not a Map, such as when a form is closed without returning
        // anything, ends handling here.
        Map<String, Object> returnMap = this.getReturnMap(returnData);
        if (returnMap == null) {
            return;
        }
        if (StringUtils.equals(closedCallBackEvent.getActionId(), UPT_EVAL_RESULT_CLOSE_BACK_BYMODEL)) {
            uptEvalResultBack(returnMap);
            return;
        }
        // The input form's close is taken in but triggers nothing.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), INPUT_EVAL_RESULT_CLOSE_BACK_BYMODEL)) {
            return;
        }
    }

    private void uptEvalResultBack(Map<String, Object> returnMap) {
        // The selected objects are reloaded with their score fields; with nothing selected the
        // method returns without a message or refresh.
        DynamicObject[] evaluationObjects = getEvalObjsWithScore();
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return;
        }
        // 失败提示信息
        List<String> failMessage = new ArrayList<>(16);
        // The returned count is the number of objects skipped; failMessage gets one line for each
        // of them.
        int notSuitCount = dealPartEvalBackResultData(evaluationObjects, returnMap, failMessage);

        if (notSuitCount == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("修改成功", "EvaluateEvaluatedList_1", "opmc-epa-formplugin", new Object[0]));
        } else {
            // For example, 5 selected with 2 skipped shows a title of 5 in total, 3 succeeded and
            // 2 failed, with the reasons one per line beneath it.
            final String title = MessageFormat.format(ResManager.loadKDString("共{0}条数据，成功{1}条，失败{2}条",
                    "EvaluateEvaluatedList_2", "opmc-epa-business", new Object[0]), evaluationObjects.length, evaluationObjects.length - notSuitCount, notSuitCount);
            final Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
            this.getView().showMessage(String.valueOf(message.item1), String.valueOf(message.item2), MessageTypes.Default);
        }
        // The list and the evaluated count refresh whether or not any object failed.
        this.getView().invokeOperation("refresh");
        ActManageUtils.refreshEvaluateCount(this.getView());
    }

    /**
     * 处理修改评估结果返回的数据，返回失败条数
     */
    private int dealPartEvalBackResultData(DynamicObject[] evaluationObjects, Map<String, Object> returnMap,
                                           List<String> failMessage) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // 考核活动数据
        DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);
        // 获取考核表上的得分等级、评分制
        Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activityDy);
        // 拼提示使用
        int allSize = evaluationObjects.length;
        // 成功条数
        int successSize = allSize;
        // The returned map is expected to hold a BigDecimal score, a String level and an
        // OrmLocaleValue reason; other types throw ClassCastException.
        BigDecimal score = (BigDecimal) returnMap.get("score");
        String level = (String) returnMap.get("level");
        OrmLocaleValue reason = (OrmLocaleValue) returnMap.get("reason");
        // One timestamp is shared by every object updated in this call.
        Date date = new Date();
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        // 上一个节点且活动结束
        String lastNodeFlag = this.getView().getPageCache().get("lastNodeFlag");
        for (int index = 0; index < evaluationObjects.length; index++) {
            // An object counts as completed at the last node only when the cached flag is "1" and
            // its assessstaus equals the evaluated status. Such an object is skipped if archived
            // and otherwise updated without further checks. Any other object must be on the
            // evaluation process node with evaluated node status and in-progress assess status.
            DynamicObject evalObj = evaluationObjects[index];
            // 上一个节点且活动结束状态
            boolean evalCompletedLastNode = HRStringUtils.isNotEmpty(lastNodeFlag) && HRStringUtils.equals(lastNodeFlag, "1")
                    && HRStringUtils.equals(evalObj.getString("assessstaus"), AssessNodeStatusEnum.EVALUATED.getStatus());
            // 评估结果归档不可修改
            if (evalCompletedLastNode &&
                    HRStringUtils.equals(evalObj.getString("ressyncstatus"), ResSyncStatusEnum.ARCHIVED.getCode())) {
                // The message is built from the person's name and number, for example "name
                // (number) : ...", and the object is left unchanged.
                failMessage.add(MessageFormat.format(ResManager.loadKDString("{0} ({1}) : 结果已归档，不可修改",
                        "EvaluateEvaluatedList_3", "opmc-epa-business", new Object[0]), evalObj.getString("person.name"), evalObj.getString("person.number")));
                successSize--;
                continue;
            }
            // 都不是上一个节点且活动结束状态
            if (!evalCompletedLastNode &&
                    (evalObj.getLong("assessnode.id") != NodeTabMapEnum.EVAL_PROCESS.getNodeId() || !HRStringUtils
                            .equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.EVALUATED.getStatus()) ||
                            !HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.HAVE_IN_HAND.getStatus()))) {
                // An object that fails the node or status check gets the same name and number
                // message and is left unchanged.
                failMessage.add(MessageFormat.format(ResManager.loadKDString("{0} ({1}) : 评估对象已不在评估完成",
                        "EvaluateEvaluatedList_4", "opmc-epa-business", new Object[0]), evalObj.getString("person.name"), evalObj.getString("person.number")));
                successSize--;
                continue;
            }

            // 赋值 msoac mloac sop lop
            evalObj.set(AssessScoreAbbrEnum.MSOAC.getCode(), score);
            // The same score and level are written to the manual, process and final fields. The
            // source fields record that the process score came from the manual one and the final
            // score from the process one.
            evalObj.set(AssessScoreAbbrEnum.MLOAC.getCode(), level);
            evalObj.set(AssessScoreAbbrEnum.SOP.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.LOP.getCode(), level);
            evalObj.set("sopsource", AssessScoreAbbrEnum.MSOAC.getCode());

            evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
            evalObj.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());

            // The form's score system and level scheme are stored so the final score can be read
            // against them.
            evalObj.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
            evalObj.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));

            // The performance file version is copied from the source version id of the linked
            // performance file.
            evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));
            long userId = UserServiceHelper.getCurrentUserId();
            evalObj.set("modifier", userId);
            evalObj.set("modifytime", date);
            // Only updated objects go into dyColl, so score records are written just for them.
            dyColl.add(evalObj);
        }

        // 计分记录
        OBJSET_SCORERECORD_ENTITY_SERVICE.saveEntityByEval(dyColl, score, level, reason, AssessNodeStatusEnum.EVALUATED.getNodeId());
        // 评估对象保存
        ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evaluationObjects);
        // For example, 5 objects with 2 skipped leave successSize at 3, so 2 is returned.
        return allSize - successSize;
    }

    /**
     * 得到选择行的对象
     */
    private DynamicObject[] getEvalObjsWithScore() {
        // Selected keys are parsed to Long, and the objects are queried again so the update works
        // on current status and score fields, not on the list rows.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Long[] evalObjectIdList =
                Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        // 评估对象集合
        return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(Arrays.asList(evalObjectIdList));
    }

    /**
     * Null or non-Map return data gives null, which closedCallBack treats as nothing to do. A Map
     * is cast without checking its key or value types.
     */
    private Map<String, Object> getReturnMap(Object returnData) {
        if (returnData == null) {
            return null;
        }
        if (returnData instanceof Map) {
            return (Map<String, Object>) returnData;
        }
        return null;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        String fieldName = event.getFieldName();

        // Clicks on person name or performance file name links cancel the default link handling
        // and open the evaluation detail view; other links keep the default.
        switch (fieldName) {
            case "person_name":
            case "person.name":
            case "perffile_name":
                args.setCancel(true);
                showEvalDetailForm();
                break;

            default:
                break;
        }
    }

    /**
     * 显示评估详情表单
     */
    private void showEvalDetailForm() {
        Object pkId = getFocusRowPkId();
        // Objects that did not take part in the evaluation process get a tip instead of a detail
        // page.
        boolean isShow = PROCESS_EXECUTE_APPLICATION_SERVICE.checkEvalFinishType(pkId, true);
        if (!isShow) {
            getView().showTipNotification(ResManager.loadKDString("评估对象未参与评估流程，无评估详情记录", "EvaluateEvaluatedList_5", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        //评估过程
        baseShowParameter.setFormId("epa_actevalobj_evalres");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        // The page id joins the list's page id and the row key, so each object opens in its own
        // tab; for example page "abc" and key 1001 give "abc1001".
        baseShowParameter.setPageId(getView().getPageId() + getFocusRowPkId().toString());
        getView().showForm(baseShowParameter);
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // Custom sums are turned off on the event before the parent handler runs and receives it.
        args.setEnableCustomSum(false);
        super.setEnableCustomSum(args);
    }
}
