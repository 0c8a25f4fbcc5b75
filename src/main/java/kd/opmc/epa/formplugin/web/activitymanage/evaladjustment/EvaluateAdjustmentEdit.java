package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.utils.EvalAdjDrawEntryUtil;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.SumAreaEvaluationIsNeedCheckServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.SumAreaEvaluationUpdateOseServiceImpl;
import kd.opmc.epa.formplugin.web.utils.LevelStatUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

/**
 * @description 评估调整编辑界面插件
 */
public class EvaluateAdjustmentEdit extends HRDataBaseEdit implements EntryGridBindDataListener {
    /**
     * Toolbar whose item clicks reach itemClick; registerListener attaches the listener to this
     * key.
     */
    private static final String TOOLBAR = "toolbarap";

    private static final String SUBMIT = "submit";

    private static final String REJECT = "reject";

    private static final String SAVE = "save";

    private static final String BATCHADJ = "batchadj";

    private static final String VIEWWF = "viewwf";

    private static final String REFRESH = "refresh";

    private static final String CLOSE = "close";

    private static final String JUMP_RECORD = "jumprecord";

    private static final String ACAP = "acap";

    private static final String PERIODAP = "periodap";

    private static final String SCHEMEAP = "schemeap";

    /**
     * Action id of the close callback that rejectTask sets on the batch-reject dialog;
     * closedCallBack uses it to run the rollback after re-checking task status.
     */
    private static final String EPA_EVALADJ_REJECT = "epa_evaladj_reject";

    /**
     * Action id handled in closedCallBack: the returned map carries "ose", "ole" and "eval"
     * values, which are written to every selected row still waiting or processing.
     */
    private static final String EPA_EVALADJ_EVAL = "epa_evaladj_eval";

    private static final String DETAIL = "detail";

    /**
     * Name of the application cache that checkOpenLock writes and beforeClosed clears, holding the
     * locked task ids and the page id that owns them.
     */
    private static final String APP_ID = "epa";

    /**
     * Close callback id that closedCallBack accepts and ignores.
     */
    private static final String SUBMIT_TASK_CLOSE_BACK = "submit_task_close_back";

    /**
     * Key in the failure map read by showBatchForm; it holds messages for rows whose task has
     * already been processed.
     */
    private static final String FAIL_PROCESSED_KEY = "processed";

    private static final String FAIL_RETURNED_KEY = "returned";

    private static final String FAIL_EXPIRED_KEY = "expired";

    /**
     * Failure-map key that only submitTask fills, which is why showBatchForm null-checks this list
     * but not the other three.
     */
    private static final String FAIL_MUSTINPUT_KEY = "mustinput";

    private static final Log LOG = LogFactory.getLog(EvaluateAdjustmentEdit.class);
    /**
     * Shared application service used for every task query, status lookup, save, submit and
     * rollback in this plugin.
     */
    private static final ActEvalObjAdjApplicationService APP_SERVICE = ActEvalObjAdjApplicationService.getInstance();

    /**
     * Workflow domain service; it is used only by getTaskList to load the batch task details.
     */
    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();

    /**
     * Cancels opening in two stages. If getTaskList finds no live task, the message depends on
     * whether the batch has expired tasks. If live tasks exist but checkTaskInfo rejects all of
     * them, the form is also cancelled. Example: three tasks with check results false, false, true
     * open normally, because one passing task is enough.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        FormShowParameter parameter = e.getFormShowParameter();

        List<Map<String, Object>> taskList = getTaskList(parameter);

        // With no live task for this user, the expired-task query picks the wording: expired tasks
        // exist means "task expired", none means "expired or not yours". The expired query is not
        // restricted to the current handler.
        if (ObjectUtils.isEmpty(taskList)){
            List<Map<String, Object>> expiredTaskList = getExpiredTaskList(parameter);
            if (ObjectUtils.isEmpty(expiredTaskList)) {
                e.setCancelMessage(ResManager.loadKDString("该任务已失效，或不属于当前处理人。", "EvaluateAdjustmentEdit_0", "opmc-epa-formplugin", new Object[0]));
            }
            else {
                e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "EvaluateAdjustmentEdit_1", "opmc-epa-formplugin", new Object[0]));
            }
            e.setCancel(true);
            return;
        }

        // Each task map holds its id under "taskId" as a Long; the same key is read throughout the
        // class.
        List<Long> taskIdList = taskList.stream().map(task -> (Long) task.get("taskId")).collect(Collectors.toList());
        List<Boolean> validateAllList = new ArrayList<>(10);
        for (Long tid : taskIdList) {
            Pair<Boolean, String> checkResult = APP_SERVICE.checkTaskInfo(tid);
            validateAllList.add(checkResult.getKey());
        }

        // Only the Boolean half of each check result counts; the string half is ignored, so the
        // cancel text is always the generic expired message.
        if (!validateAllList.contains(Boolean.TRUE)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "EvaluateAdjustmentEdit_1", "opmc-epa-formplugin", new Object[0]));
        }
    }
    
    /**
     * Besides toolbar clicks, the grid's bind-data listener is registered so that
     * entryGridBindData can apply cell styles again each time the grid binds.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBAR);
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        grid.addDataBindListener(this);
    }

    /**
     * Runs before the form's controls are built, so the dynamic columns are added to the metadata
     * here rather than after binding.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        FormShowParameter parameter = (FormShowParameter) e.getSource();

        List<Map<String, Object>> taskList = getTaskList(parameter);

        if (!taskList.isEmpty()) {
            // Columns are decided from the first task alone, so every row of the grid shares one
            // column layout.
            Long taskId = (Long) taskList.get(0).get("taskId");
            List<Map<String, Object>> personInfoFields = APP_SERVICE.queryAdjPersonInfoFields(taskId);
            List<Map<String, Object>> sumAdjFields = APP_SERVICE.querySumAdjConf(taskId);
            boolean isShowLevel = false;
            // The level statistics are shown only when the summary adjustment configuration has a
            // field whose id is "atcl"; the loop stops at the first match.
            for (Map<String, Object> sumConfField : sumAdjFields) {
                if ("atcl".equals(sumConfField.get("id"))) {
                    isShowLevel = true;
                    break;
                }
            }
            // Kept in the custom parameters so propertyChanged can read it later; it is put only
            // when the task list is non-empty.
            parameter.getCustomParams().put("isShowLevel", isShowLevel);

            // 动态绘制表格字段
            EvalAdjDrawEntryUtil.drawDynamicEntry(e, personInfoFields, sumAdjFields);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Calls the listener's default first, then restyles every row, because a fresh bind would
        // otherwise drop the cell colors and locked cells set earlier.
        EntryGridBindDataListener.super.entryGridBindData(e);

        initCellFontColorAndEditable();
    }

    /**
     * Handles every cell edit: it runs the field-specific logic for "atv", "ins" or "atcl", then
     * marks the row's task as processing if it was waiting, saves that single row and restyles the
     * grid. An over-long "ins" returns early, so that row is neither saved nor restyled.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

        FormShowParameter parameter = this.getView().getFormShowParameter();
        getTaskList(parameter);

        // Only the first change in the change set is read; the new and old values below come from
        // it.
        ChangeData changeData = e.getChangeSet()[0];

        // 调整分变化
        if (HRStringUtils.equals("atv", name)) {
            // A new "atv" drives the recalculation of the row's "atcs" and "atcl"; the old value
            // is passed along but the calculation uses the new one.
            BigDecimal atvNewValue = (BigDecimal) changeData.getNewValue();
            BigDecimal atvOldValue = (BigDecimal) changeData.getOldValue();
            calAtcsAndAtcl(atvNewValue, atvOldValue);
        }

        //调整说明变化
        if (HRStringUtils.equals("ins", name)) {
            // The "ins" value is a localized collection, one entry per language; every entry is
            // checked, and the loop stops at the first one longer than 1000 characters.
            LocaleDynamicObjectCollection inscols = (LocaleDynamicObjectCollection)changeData.getNewValue();
            DynamicObjectType newDt = inscols.getDynamicObjectType();
            Boolean invalidFlag = Boolean.FALSE;
            for (int i = 0; i < inscols.size(); i++) {
                DynamicObject newObj = inscols.get(i);
                String newVal = (String) newDt.getProperty(e.getProperty().getName()).getValue(newObj);
                if (newVal.length() > 1000) {
                    invalidFlag = Boolean.TRUE;
                    break;
                }
            }

            // On an over-long entry the field is reset to an empty LocaleString and the user is
            // warned; the return skips the save of the current row below.
            if (invalidFlag) {
                this.getView().getModel().setValue("ins", new LocaleString(""));
                this.getView().showTipNotification(ResManager.loadKDString("字段“调整说明”输入长度超出限定范围[0,2000]。", "EvaluateAdjustmentEdit_2", "opmc-epa-formplugin", new Object[0]));
                return ;
            }
        }

        // 总等级变化，重新获取等级统计
        if (HRStringUtils.equals("atcl", name)) {
            // The flag set in loadCustomControlMetas decides whether level statistics exist on
            // this form at all.
            boolean isShowLevel = (boolean) getView().getFormShowParameter().getCustomParam("isShowLevel");
            if (isShowLevel) {
                // The page-cache value "sumperflevel" is parsed as a Long; a value of 0 skips the
                // refresh of the level counts.
                Long sumperflevel = Long.valueOf(getPageCache().get("sumperflevel"));
                if (sumperflevel != 0L) {
                    String newValue = (String) changeData.getNewValue();
                    String oldValue = (String) changeData.getOldValue();
                    // The old and new "atcl" values let the statistics move one count from the old
                    // level to the new one.
                    LevelStatUtils.refreshLevelStat(getView(), newValue, oldValue);
                }
            }
        }

        // The current row index selects both the row whose task status may change and the single
        // row that is saved.
        int currentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        // Must run before the save, so the saved row already carries the processing status written
        // into the model.
        changeTaskStatus(dynamicObjects, currentIndex);

        // 默认保存当前行
        DynamicObjectCollection dyObjs = new DynamicObjectCollection();
        // Only the edited row is saved. For example, an edit on row 3 sends a collection holding
        // just that row to saveEvalAdjRecord.
        dyObjs.add(dynamicObjects.get(currentIndex));
        APP_SERVICE.saveEvalAdjRecord(dyObjs);

        initCellFontColorAndEditable();
    }

    /**
     * The first edit of a waiting task calls processTask for its flow task id and writes the
     * processing code into that row's "taskstatus" cell. Later edits then see processing and skip
     * the service call. Any other status, or an empty one, leaves the row unchanged.
     */
    private void changeTaskStatus(DynamicObjectCollection dynamicObjects, int currentIndex) {
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            DynamicObject rowObj = dynamicObjects.get(currentIndex);
            if (rowObj != null) {
                Object taskstatus = rowObj.get("taskstatus");
                if (!HRObjectUtils.isEmpty(taskstatus) && HRStringUtils.equals(taskstatus.toString(), FlowRuTaskStatusEnum.WAITING.getCode())) {
                    Long taskId = rowObj.getLong("flowrutask.id");
                    APP_SERVICE.processTask(Collections.singletonList(taskId));
                    this.getModel().setValue("taskstatus", FlowRuTaskStatusEnum.PROCESSING.getCode(), currentIndex);
                }
            }

        }
    }

    /**
     * Freezes the name and number columns before data binds, so they stay visible while the
     * dynamic columns scroll.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        this.freezeEntryCol();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Sets the platform page-cache flag "BOS.setRowDataByNumberAutoAddRow" to "false", which
        // turns off automatic row adding when row data is set by number.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");

        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Map<String, Object>> taskList = getTaskList(parameter);

        // With tasks present, the first task's id sets up the level-stat panel, then the header
        // labels are filled and the grid is loaded with isInit true; with no tasks, nothing is
        // loaded.
        if (!taskList.isEmpty()) {
            LevelStatUtils.initLevelStatFlex(getView(), (Long) taskList.get(0).get("taskId"));
            initActivityInfo(taskList);

            initEvalOverlEntry(taskList, true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String key = evt.getItemKey();
        // Dispatches toolbar keys; submit, reject, save and view-workflow each check the selection
        // themselves, and refresh reloads the grid from a fresh task query.
        switch (key) {
            // 提交
            case SUBMIT :
                this.submitTask();
                break;
            // 退回
            case REJECT :
                this.rejectTask();
                break;
            // 保存
            case SAVE :
                this.saveEvalAdjRecord();
                break;
            // 查看流程图
            case VIEWWF :
                this.viewWF();
                break;
            case REFRESH :
                List<Map<String, Object>> taskList = getTaskList(parameter);
                initEvalOverlEntry(taskList, false);
                break;
                // 关闭
            case CLOSE:
                getView().close();
                break;
            // 批量调整
            case BATCHADJ:

                break;
            default :
                break;
        }
    }


    /**
     * For the "jumprecord" operation, exactly one selected row is required; with none or several,
     * a tip is shown and the operation is cancelled. With one row, the evaluation record of that
     * row's evaluation object is opened, and the operation is not cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (JUMP_RECORD.equals(operateKey)) {
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            int[] selectRows = grid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvaluateAdjustmentEdit_3", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }
            else if (selectRows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EvaluateAdjustmentEdit_4", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }
            else {
                // Selected-row indices index into the grid's entry data, so selectRows[0] picks
                // the matching data entity.
                DynamicObject[] dataEntitys = grid.getEntryData().getDataEntitys();
                int index = selectRows[0];
                long actObjId = dataEntitys[index].getLong("actevalobj.id");
                showEvalRecord(actObjId);
            }
        }
    }

    /**
     * Opens the evaluation-result form read-only in a new main tab. Its page id joins this view's
     * page id with the object id, so the same object always yields the same page id.
     */
    private void showEvalRecord(long actObjId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_actevalobj_evalres");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(actObjId);
        baseShowParameter.setPageId(this.getView().getPageId() + actObjId);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Task statuses for the whole batch are queried before the switch, even for operations that do
     * not use them. "detail" opens a modal with other evaluators' details for the current row, and
     * "refresh" reloads the grid.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);

        List<Map<String, Object>> taskList = getTaskList(this.getView().getFormShowParameter());
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId")).collect(Collectors.toList());
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);

        String key = eventArgs.getOperateKey();
        switch (key) {
            // 点击他人评估详情
            case DETAIL:
                int selectedRow = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject dyObj = getModel().getEntryRowEntity("entryentity", selectedRow);
                Long actEvalObjId = dyObj.getLong("actevalobj.id");
                Long taskId = dyObj.getLong("flowrutask.id");

                String taskStatusStr = taskStatusMap.get(taskId);
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                // An expired task, or a status code that maps to no enum value, stops the detail
                // view and reloads the grid so the row shows its current state.
                if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus) || null == taskStatus) {
                    this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvaluateAdjustmentEdit_5", "opmc-epa-formplugin", new Object[0]));
                    initEvalOverlEntry(taskList, false);
                    return;
                }
                // The detail form gets the task id, the row's evaluation object id and this form's
                // batch task id, and opens read-only with rights granted.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("epa_evalmulti_adjdetail");
                formShowParameter.setStatus(OperationStatus.VIEW);
                formShowParameter.setHasRight(true);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("taskId", taskId);
                // 当前选中数据行的评估对象id
                formShowParameter.setCustomParam("actevalobj", actEvalObjId);
                // 评估批次任务id
                formShowParameter.setCustomParam("batchTaskId", this.getView().getFormShowParameter().getCustomParam("batchTaskId"));
                formShowParameter.setCaption(ResManager.loadKDString("他人评估详情", "EvaluateAdjustmentEdit_6", "opmc-epa-formplugin", new Object[0]));

                getView().showForm(formShowParameter);
                break;
            case REFRESH:
                initEvalOverlEntry(taskList, false);
                break;
            default :
                break;
        }
    }

    /**
     * Releases the tab lock that checkOpenLock recorded: the locked task-id list, the owning page
     * id (cache key plus "pageId") and this page's own copy of the key. Nothing happens when no
     * key was stored.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String cacheKey = getPageCache().get("cacheKey");
        if (HRStringUtils.isNotEmpty(cacheKey)) {
            IHRAppCache cache = HRAppCache.get(APP_ID);
            cache.remove(cacheKey);
            cache.remove(cacheKey + "pageId");
            getPageCache().remove(cacheKey);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        switch (actionId) {
            // Reject dialog result: the map carries the reason. Statuses of the currently selected
            // rows are read again, because tasks may have changed while the dialog was open.
            // Processed, returned and expired rows become messages; every other row, including one
            // with an unknown status, is added to the rollback list.
            case EPA_EVALADJ_REJECT:
                if (!HRObjectUtils.isEmpty(returnData)) {
                    Map<String, Object> data = (Map<String, Object>) returnData;
                    List<Long> taskIdList = new ArrayList<>(10);
                    String reason = (String) data.get("reason");

                    EntryGrid grid = (EntryGrid) this.getControl("entryentity");
                    DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");

                    int[] selectRows = grid.getSelectRows();

                    List<String> processedList = new ArrayList<>(10);
                    List<String> returnedList = new ArrayList<>(10);
                    List<String> expiredList = new ArrayList<>(10);

                    List<Long> selectedTaskIdList = new ArrayList<>(10);
                    for (int selectRow : selectRows) {
                        // The selection is read from the grid at close time, not from the task ids
                        // passed to the dialog.
                        DynamicObject rowObj = entity.get(selectRow);
                        DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                        selectedTaskIdList.add(flowrutask.getLong("id"));
                    }

                    Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);
                    for (int row : selectRows) {
                        DynamicObject dynamicObject = entity.get(row);

                        Long tId = dynamicObject.getLong("flowrutask.id");
                        String taskStatusStr = taskStatusMap.get(tId);
                        String name = dynamicObject.getString("name");
                        String number = dynamicObject.getString("number");
                        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);

                        if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                            // 已提交跳过
                            processedList.add(ResManager.loadKDString("{0}（工号：{1}）任务已完成评估，无法退回。", "EvaluateAdjustmentEdit_12", "opmc-epa-formplugin", name, number));
                        }
                        else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                            // 已退回跳过
                            returnedList.add(ResManager.loadKDString("{0}（工号：{1}）任务已被其他用户退回，请重新操作。", "EvaluateAdjustmentEdit_13", "opmc-epa-formplugin", name, number));
                        }
                        else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                            // 已失效跳过
                            expiredList.add(ResManager.loadKDString("{0}（工号：{1}）任务已失效，不支持退回操作。", "EvaluateAdjustmentEdit_14", "opmc-epa-formplugin", name, number));
                        }
                        else
                            taskIdList.add(dynamicObject.getLong("flowrutask.id"));
                    }

                    // With no failures, every collected task is rolled back, the grid is reloaded
                    // and success is shown.
                    if (returnedList.isEmpty() && processedList.isEmpty() && expiredList.isEmpty()) {
                        List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(taskIdList, reason);
                        APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);

                        List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                        initEvalOverlEntry(entryTaskIdList, false);

                        this.getView().showSuccessNotification(ResManager.loadKDString("退回成功。", "EvaluateAdjustmentEdit_15", "opmc-epa-formplugin", new Object[0]));
                    }
                    else {
                        // With some failures, the summary dialog opens before any rollback.
                        // Example: 5 selected, 1 processed and 1 expired give success 3, so those
                        // 3 tasks are rolled back. When success is 0 there is no rollback call.
                        Map<String, Object> failMap = new HashMap<>(16);
                        failMap.put(FAIL_PROCESSED_KEY, processedList);
                        failMap.put(FAIL_RETURNED_KEY, returnedList);
                        failMap.put(FAIL_EXPIRED_KEY, expiredList);
                        int success = selectRows.length - processedList.size() - returnedList.size() - expiredList.size();
                        showBatchForm(selectRows.length, success, failMap, ResManager.loadKDString("批量退回", "EvaluateAdjustmentEdit_16", "opmc-epa-formplugin", new Object[0]));
                        if (success != 0) {
                            List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(taskIdList, reason);
                            APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
                        }

                        List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                        initEvalOverlEntry(entryTaskIdList, false);
                    }
                }
                break;
            // Batch-evaluation result: "ose", "eval" and "ole" come from the returned map, and an
            // empty "ole" is replaced by an empty string before it is written.
            case EPA_EVALADJ_EVAL:
                if (!HRObjectUtils.isEmpty(returnData)) {
                    Map<String, Object> data = (Map<String, Object>) returnData;
                    BigDecimal ose = (BigDecimal) data.get("ose");
                    String ole = (String) data.get("ole");
                    if (HRStringUtils.isEmpty(ole))
                        ole = "";

                    String eval = (String) data.get("eval");
                    EntryGrid grid = (EntryGrid) this.getControl("entryentity");
                    DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");

                    int[] selectRows = grid.getSelectRows();

                    DynamicObjectCollection dyObjs = new DynamicObjectCollection();

                    List<String> processedList = new ArrayList<>(10);
                    List<String> returnedList = new ArrayList<>(10);
                    List<String> expiredList = new ArrayList<>(10);

                    List<Long> selectedTaskIdList = new ArrayList<>(10);
                    for (int selectRow : selectRows) {
                        DynamicObject rowObj = entity.get(selectRow);
                        DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                        selectedTaskIdList.add(flowrutask.getLong("id"));
                    }

                    Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);

                    // Waiting or processing rows get the three values both in the model, so the
                    // grid shows them, and on the entry object that is saved. Rows with an unknown
                    // status are neither listed as failures nor updated.
                    for (int row : selectRows) {
                        DynamicObject evalSumObj = entity.get(row);

                        String name = evalSumObj.getString("name");
                        String number = evalSumObj.getString("number");

                        Long tId = evalSumObj.getLong("flowrutask.id");
                        String taskStatusStr = taskStatusMap.get(tId);
                        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                        if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                            // 已提交跳过，不支持重复评估
                            processedList.add(ResManager.loadKDString("{0}（工号：{1}）任务已完成评估，不支持重复评估。", "EvaluateAdjustmentEdit_7", "opmc-epa-formplugin", name, number));
                        }
                        else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                            // 已退回跳过
                            returnedList.add(ResManager.loadKDString("{0}（工号：{1}）任务已退回，不支持批量评估。", "EvaluateAdjustmentEdit_8", "opmc-epa-formplugin", name, number));
                        }
                        else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                            // 已失效跳过
                            expiredList.add(ResManager.loadKDString("{0}（工号：{1}）任务已失效，不支持评估操作。", "EvaluateAdjustmentEdit_9", "opmc-epa-formplugin", name, number));
                        }
                        else if (FlowRuTaskStatusEnum.WAITING.equals(taskStatus) || FlowRuTaskStatusEnum.PROCESSING.equals(taskStatus)) {
                            // 给单据的综合意见，说明，绩效等级赋值
                            this.getModel().setValue("ose", ose, row);
                            this.getModel().setValue("ole", ole, row);
                            this.getModel().setValue("eval", eval, row);

                            evalSumObj.set("ose", ose);
                            evalSumObj.set("ole", ole);
                            evalSumObj.set("eval", eval);
                            dyObjs.add(evalSumObj);
                        }
                    }

                    // With no listed failures, the collected rows are saved and success is shown;
                    // the grid is not reloaded on this path.
                    if (returnedList.isEmpty() && processedList.isEmpty() && expiredList.isEmpty()) {
                        // 保存数据
                        APP_SERVICE.saveEvalAdjRecord(dyObjs);

                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EvaluateAdjustmentEdit_10", "opmc-epa-formplugin", new Object[0]));
                    }
                    else {
                        Map<String, Object> failMap = new HashMap<>(16);
                        failMap.put(FAIL_PROCESSED_KEY, processedList);
                        failMap.put(FAIL_RETURNED_KEY, returnedList);
                        failMap.put(FAIL_EXPIRED_KEY, expiredList);
                        // Success counts the selected rows minus the listed failures. Example: 4
                        // selected and 1 returned gives success 3; the 3 updated rows are saved
                        // and the grid is then reloaded.
                        int success = selectRows.length - processedList.size() - returnedList.size() - expiredList.size();
                        showBatchForm(selectRows.length, success, failMap, ResManager.loadKDString("批量评估", "EvaluateAdjustmentEdit_11", "opmc-epa-formplugin", new Object[0]));
                        if (success != 0)
                            APP_SERVICE.saveEvalAdjRecord(dyObjs);

                        List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                        initEvalOverlEntry(entryTaskIdList, false);
                    }
                }

                break;
            case SUBMIT_TASK_CLOSE_BACK:
                break;
            default :
                break;
        }
    }

    /**
     * Builds one rollback parameter per task id, in input order, after a single query for all
     * tasks. Each one carries the task's run process id and run node id, the rollback type code
     * "2", merge-task false and the shared reason. The query result is turned into a map with
     * toMap and no merge function, so duplicate task ids there would throw IllegalStateException.
     */
    private List<RollbackParamBo> assembleRollbackParam(List<Long> taskIdList, String reason) {
        List<RollbackParamBo> rollbackParamBoList = new ArrayList<>(10);
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
        for (int i = 0; i < taskIdList.size(); i++) {
            Long taskId = taskIdList.get(i);
            DynamicObject taskObj = taskMap.get(taskId);
            RollbackParamBo rollbackParamBo = new RollbackParamBo();
            rollbackParamBo.setRuProcId(taskObj.getLong("flowruproc.id"));
            rollbackParamBo.setRuNodeId(taskObj.getLong("flowrunode.id"));
            rollbackParamBo.setRollbackType("2");
            rollbackParamBo.setMergeTask(false);
            rollbackParamBo.setRuTaskId(taskId);
            rollbackParamBo.setReason(reason);
            rollbackParamBoList.add(rollbackParamBo);
        }

        return rollbackParamBoList;
    }

    /**
     * 冻结编辑表格列
     */
    private void freezeEntryCol() {
        // The control lookup is null-checked so the freeze is skipped when the grid control is
        // absent.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.setColumnProperty("name", "isFixed", true);
            entryGrid.setColumnProperty("number", "isFixed", true);
        }
    }

    /**
     * 打开加锁的单据
     * @param maps 任务信息列表
     */
    private boolean checkOpenLock(List<Map<String, Object>> maps){
        // Builds a lock key by joining the first task's activity, flowrunode, flowrurole and
        // handler with String.valueOf, so a missing value becomes the text "null". The application
        // cache keeps the locked task-id list under the key and the owning page id under key plus
        // "pageId". If the owner page is gone, the stale list is dropped; if there is no owner,
        // this page claims ownership. Overlapping task ids then show a notice, remove the list,
        // close this view and return false. Otherwise the key is kept for beforeClosed.
        if ((maps != null) && (maps.size() > 0)) {
            List<Long> taskIds = maps.stream().map(value -> (Long) value.get("taskId")).collect(Collectors.toList());
            Map<String, Object> map = maps.get(0);
            String activity = String.valueOf(map.get("activity"));
            String flowRuNode = String.valueOf(map.get("flowrunode"));
            String flowRuRole = String.valueOf(map.get("flowrurole"));
            String handler = String.valueOf(map.get("handler"));
            String cacheKey = activity + flowRuNode + flowRuRole + handler;
            IHRAppCache cache = HRAppCache.get(APP_ID);
            // Page id of the tab that currently holds the lock for this key.
            String pageId = (String) cache.get(cacheKey + "pageId", String.class); // 加锁页签的pageId
            if (pageId != null) {
                IFormView view = this.getView().getView(pageId);
                if (view == null) {
                    cache.remove(cacheKey); // 加锁页签已关闭
                }
            } else {
                cache.remove(cacheKey);
                cache.put(cacheKey + "pageId", this.getView().getPageId());
            }
            // A missing list means no lock: this page's task ids and page id are stored as the new
            // lock.
            List lockTaskIds = (List) cache.get(cacheKey, List.class);
            if (lockTaskIds == null) {
                cache.put(cacheKey, taskIds);
                cache.put(cacheKey + "pageId", this.getView().getPageId());
            } else {
                // Any one shared task id is enough to treat the batch as already open elsewhere.
                if (lockTaskIds.stream().anyMatch(taskIds::contains)) {
                    // The notice goes to the parent view when there is one, because this view is
                    // about to close.
                    IFormView view = this.getView().getParentView() != null ?  this.getView().getParentView() : this.getView();
                    view.showTipNotification(ResManager.loadKDString("已在其他页签打开", "EvaluateAdjustmentEdit_17", "opmc-epa-formplugin", new Object[0]));
                    this.getView().sendFormAction(view);
                    cache.remove(cacheKey);
                    this.getView().close();
                    return false;
                }
            }
            this.getPageCache().put("cacheKey", cacheKey);
        }
        return true;
    }

    /**
     * Saves the selected rows after checking their tasks' current status. Statuses come from one
     * query over the whole batch. The first processed, returned or expired row stops the loop with
     * an error, and nothing is saved. An empty selection shows a tip. The grid is reloaded in
     * every case, including after an error.
     */
    private void saveEvalAdjRecord() {

        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");

        int[] selectRows = grid.getSelectRows();

        List<Map<String, Object>> taskList = getTaskList(this.getView().getFormShowParameter());
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId")).collect(Collectors.toList());
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);

        DynamicObjectCollection dyObjs = new DynamicObjectCollection();
        Boolean invalidFlag = Boolean.FALSE;
        for (int selectRow : selectRows) {
            DynamicObject rowObj = entity.get(selectRow);
            DynamicObject taskObj = rowObj.getDynamicObject("flowrutask");
            Long tId = taskObj.getLong("id");
            String taskStatusStr = taskStatusMap.get(tId);
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);

            // Only waiting or processing rows may be saved; a row with an unknown status passes
            // this check and is saved.
            if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus) ||
                    FlowRuTaskStatusEnum.RETURNED.equals(taskStatus) || FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅“待评估”及“评估中”的任务支持保存操作。", "EvaluateAdjustmentEdit_18", "opmc-epa-formplugin", new Object[0]));
                invalidFlag = Boolean.TRUE;
                break;
            }

            dyObjs.add(rowObj);
        }

        if (!invalidFlag) {
            if (dyObjs.size() > 0) {
                APP_SERVICE.saveEvalAdjRecord(dyObjs);

                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！", "EvaluateAdjustmentEdit_19", "opmc-epa-formplugin", new Object[0]));
            }
            else
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvaluateAdjustmentEdit_3", "opmc-epa-formplugin", new Object[0]));

        }

        initEvalOverlEntry(taskList, false);
    }

    /**
     * Opens the workflow diagram for exactly one selected row. The status query for the batch runs
     * before the selection check, and an expired or unknown task shows an error and reloads the
     * grid instead.
     */
    private void viewWF() {
        List<Map<String, Object>> taskList = getTaskList(this.getView().getFormShowParameter());
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId")).collect(Collectors.toList());
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);

        EntryGrid grid = (EntryGrid)this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvaluateAdjustmentEdit_3", "opmc-epa-formplugin", new Object[0]));
        }
        else if (selectRows.length > 1)
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EvaluateAdjustmentEdit_4", "opmc-epa-formplugin", new Object[0]));
        else {
            DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            Long taskId = entries.get(selectRows[0]).getLong("flowrutask.id");
            String taskStatusStr = taskStatusMap.get(taskId);
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
            if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus) || null == taskStatus) {
                this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvaluateAdjustmentEdit_5", "opmc-epa-formplugin", new Object[0]));
                initEvalOverlEntry(taskList, false);
                return;
            }

            FormShowParameter formShowParameter = new FormShowParameter();
            // The flow instance id comes from the run process found for the task; together with
            // the task id it is passed to a 600 by 600 modal.
            DynamicObject evalflowinsObj = APP_SERVICE.queryFlowRuProcByTaskId(taskId);
            formShowParameter.setCustomParam("evalflowinsId", evalflowinsObj.getLong("id"));
            formShowParameter.setCustomParam("taskId", taskId);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("epa_workflow_proc");

            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("600");
            styleCss.setHeight("600");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            getView().showForm(formShowParameter);
        }

    }

    /**
     * Checks only that at least one row is selected; multiple rows are allowed, unlike viewWF and
     * jumprecord.
     */
    private Boolean checkValidate() {
        boolean checkFlag = true;
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            checkFlag = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvaluateAdjustmentEdit_3", "opmc-epa-formplugin", new Object[0]));
        }
        return checkFlag;
    }

    // 提交
    private void submitTask() {
        // Submits the selected rows. Statuses are read again, and processed, returned and expired
        // rows abort the whole submit with a single error and a reload, before anything is saved.
        // Rows missing a required "atv", "atcl" or "ins" become messages. The remaining rows are
        // saved, submitted and written back to the evaluation objects, and the outcome is shown as
        // a success or a batch summary.
        boolean checkFlag = this.checkValidate();

        if (checkFlag) {
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");

            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            int[] selectRows = grid.getSelectRows();

            // 选中行的任务id
            List<Long> selectedTaskIdList = new ArrayList<>(10);
            for (int selectRow : selectRows) {
                DynamicObject rowObj = entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                selectedTaskIdList.add(flowrutask.getLong("id"));
            }

            // 取表格必输项
            Long firstTaskId = entity.get(0).getLong("flowrutask.id");
            Map<String, Boolean> mustInputMap = APP_SERVICE.querySumMustInputMap(firstTaskId);
            Boolean atvMustInput = mustInputMap.get("atv");
            Boolean atclMustInput = mustInputMap.get("atcl");
            Boolean insMustInput = mustInputMap.get("ins");

            Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);
            DynamicObjectCollection dyObjs = new DynamicObjectCollection();
            List<Long> taskIdList = new ArrayList<>(10);

            Map<String, Object> failMap = new HashMap<>(16);

            List<String> processedList = new ArrayList<>(10);
            List<String> returnedList = new ArrayList<>(10);
            List<String> expiredList = new ArrayList<>(10);
            List<String> mustInputInvalidList = new ArrayList<>(10);

            for (int selectRow : selectRows) {
                DynamicObject rowObj = entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long tId = flowrutask.getLong("id");
                String taskStatusStr = taskStatusMap.get(tId);
                String name = rowObj.getString("name");
                String number = rowObj.getString("number");
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);

                if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                    // 已提交跳过，不支持重复提交
                    processedList.add(ResManager.loadKDString("{0}（工号：{1}）任务已完成评估，不支持重复提交。", "EvaluateAdjustmentEdit_20", "opmc-epa-formplugin", name, number));
                }
                else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                    returnedList.add(ResManager.loadKDString("{0}（工号：{1}）任务已退回，不支持提交操作。", "EvaluateAdjustmentEdit_21", "opmc-epa-formplugin", name, number));
                }
                else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                    expiredList.add(ResManager.loadKDString("{0}（工号：{1}）任务已失效，不支持提交操作。", "EvaluateAdjustmentEdit_22", "opmc-epa-formplugin", name, number));
                }
                else {
                    // 校验是否录入了配置中的必输项
                    List<String> mustInputErrorList = new ArrayList<>(10);
                    BigDecimal atv = rowObj.getBigDecimal("atv");
                    // A field counts as missing only when its value is empty and the configuration
                    // marks it required.
                    if (HRObjectUtils.isEmpty(atv) && atvMustInput)
                        mustInputErrorList.add(ResManager.loadKDString("调整分", "EvaluateAdjustmentEdit_23", "opmc-epa-formplugin", new Object[0]));

                    String atcl = rowObj.getString("atcl");
                    if (HRObjectUtils.isEmpty(atcl) && atclMustInput)
                        mustInputErrorList.add(ResManager.loadKDString("总等级", "EvaluateAdjustmentEdit_24", "opmc-epa-formplugin", new Object[0]));

                    String ins = rowObj.getString("ins");
                    if (HRObjectUtils.isEmpty(ins) && insMustInput)
                        mustInputErrorList.add(ResManager.loadKDString("调整说明", "EvaluateAdjustmentEdit_25", "opmc-epa-formplugin", new Object[0]));

                    // Templates take the name as {0}, the number as {1} and then the missing field
                    // labels. Example: a row missing "atcl" and "ins" uses the two-label template
                    // with those two labels in that order.
                    if (mustInputErrorList.size() == 1) {
                        mustInputInvalidList.add(ResManager.loadKDString("请填写{0}、{1} 、{2}。", "EvaluateAdjustmentEdit_26", "opmc-epa-formplugin", name, number, mustInputErrorList.get(0)));
                    }
                    else if (mustInputErrorList.size() == 2) {
                        mustInputInvalidList.add( ResManager.loadKDString("请填写{0}、{1}、{2}、{3}。", "EvaluateAdjustmentEdit_27", "opmc-epa-formplugin", name, number, mustInputErrorList.get(0), mustInputErrorList.get(1)));
                    }
                    else if (mustInputErrorList.size() == 3) {
                        mustInputInvalidList.add(ResManager.loadKDString("请填写{0}、{1}、{2}、{3}、{4}。", "EvaluateAdjustmentEdit_28", "opmc-epa-formplugin", new Object[]{name, number, mustInputErrorList.get(0),
                                mustInputErrorList.get(1), mustInputErrorList.get(2)}));
                    }
                    else {
                        dyObjs.add(rowObj);
                        Long taskId = flowrutask.getLong("id");
                        taskIdList.add(taskId);
                    }
                }
            }

            // Returning here means that, when the code below runs, the processed, returned and
            // expired lists are all empty, so the summary can only list missing-input rows.
            if (!processedList.isEmpty() || !returnedList.isEmpty() || !expiredList.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("仅“待评估”及“评估中”的任务支持提交操作。", "EvaluateAdjustmentEdit_29", "opmc-epa-formplugin", new Object[0]));

                List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                initEvalOverlEntry(entryTaskIdList, false);

                return;
            }

            // 保存数据
            APP_SERVICE.saveEvalAdjRecord(dyObjs);

            // 提交任务
            if (!taskIdList.isEmpty()) {
                // 平台提交
                APP_SERVICE.submitTask(taskIdList);
                // 更新评估结果表中的值
                APP_SERVICE.updateActEvalObjInfo(taskIdList);
            }

            failMap.put(FAIL_PROCESSED_KEY, processedList);
            failMap.put(FAIL_RETURNED_KEY, returnedList);
            failMap.put(FAIL_EXPIRED_KEY, expiredList);
            failMap.put(FAIL_MUSTINPUT_KEY, mustInputInvalidList);

            // Success means every selected row was submitted. Example: 4 selected with 1 missing
            // "atcl" submits 3 and shows the summary with total 4 and success 3.
            if (selectRows.length == taskIdList.size()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "EvaluateAdjustmentEdit_30", "opmc-epa-formplugin", new Object[0]));
            }
            else {
                showBatchForm(selectRows.length, taskIdList.size(), failMap, ResManager.loadKDString("批量提交", "EvaluateAdjustmentEdit_31", "opmc-epa-formplugin", new Object[0]));
            }

            List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
            initEvalOverlEntry(entryTaskIdList, false);
        }
    }

    // 退回
    private void rejectTask() {
        // Opens the batch-reject dialog only when every selected row is waiting or processing. The
        // first row in any other state shows an error and reloads the grid. The rollback itself
        // runs later in closedCallBack under the EPA_EVALADJ_REJECT action id.
        boolean checkFlag = this.checkValidate();

        if (checkFlag) {
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");

            int[] selectRows = grid.getSelectRows();
            // 选中行的任务id
            List<Long> taskIdList = new ArrayList<>(10);
            for (int selectRow : selectRows) {
                DynamicObject rowObj = entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long tId = flowrutask.getLong("id");
                taskIdList.add(tId);
            }

            Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);

            Boolean invalidFlag = Boolean.FALSE;

            for (int selectRow : selectRows) {
                DynamicObject rowObj = entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long tId = flowrutask.getLong("id");
                String taskStatusStr = taskStatusMap.get(tId);
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);

                if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus) ||
                        FlowRuTaskStatusEnum.RETURNED.equals(taskStatus) || FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("仅“待评估”及“评估中”的任务支持退回操作。", "EvaluateAdjustmentEdit_32", "opmc-epa-formplugin", new Object[0]));
                    invalidFlag = Boolean.TRUE;
                    break;
                }
            }

            if (invalidFlag) {
                List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                initEvalOverlEntry(entryTaskIdList, false);
            }
            else {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_batchreject");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // Task ids go to the dialog as a JSON array string.
                showParameter.setCustomParam("taskIdList", JSON.toJSONString(taskIdList));

                showParameter.setCloseCallBack(new CloseCallBack(this, EPA_EVALADJ_REJECT));
                showParameter.setHasRight(true);

                this.getView().showForm(showParameter);
            }

        }
    }


    /**
     * Shows the outcome of a batch action. A single error replaces the dialog when all rows failed
     * for one reason, checked in this order: returned, processed, missing input, expired.
     * Otherwise a 460 by 294 modal receives the total, the success count and a JSON list of
     * processed, returned and missing-input messages. Expired messages never enter that list.
     * Example: total 5 with 2 processed and 1 missing input lists 3 messages.
     */
    private void showBatchForm(int total, int success, Map<String, Object> failMap, String caption) {
        List<String> processedList = (List<String>) failMap.get(FAIL_PROCESSED_KEY);
        List<String> expiredList = (List<String>) failMap.get(FAIL_EXPIRED_KEY);
        List<String> returnedList = (List<String>) failMap.get(FAIL_RETURNED_KEY);
        List<String> mustInputInvalidList = (List<String>) failMap.get(FAIL_MUSTINPUT_KEY);
        List<String> failList = Stream.concat(processedList.stream(), returnedList.stream()).collect(Collectors.toList());
        if (total == returnedList.size()) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已退回。", "EvaluateAdjustmentEdit_33", "opmc-epa-formplugin", new Object[0]));
            return ;
        }

        if (total == processedList.size()) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已评估。", "EvaluateAdjustmentEdit_34", "opmc-epa-formplugin", new Object[0]));
            return ;
        }

        // The missing-input list is null when the caller is the reject or batch-evaluation
        // callback, since only submitTask puts it in the map.
        if (mustInputInvalidList != null && !mustInputInvalidList.isEmpty()) {
            if (total == mustInputInvalidList.size()) {
                this.getView().showErrorNotification(ResManager.loadKDString("未填写必填项。", "EvaluateAdjustmentEdit_35", "opmc-epa-formplugin", new Object[0]));
                return ;
            }
            else
                failList.addAll(mustInputInvalidList);
        }

        if (total == expiredList.size()) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvaluateAdjustmentEdit_5", "opmc-epa-formplugin", new Object[0]));
            return ;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        // 总数量
        formShowParameter.setCustomParam("total", total);
        // 成功数量
        formShowParameter.setCustomParam("success", success);
        // 失败列表
        formShowParameter.setCustomParam("fail", JSON.toJSONString(failList));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("epa_evaloverall_batchmsg");
        formShowParameter.setCaption(caption);

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("460px");
        styleCss.setHeight("294px");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

        this.getView().showForm(formShowParameter);
    }

    /**
     * @description 初始化评估活动相关信息
     */
    private void initActivityInfo(List<Map<String, Object>> taskList) {
        // Fills the three header labels from the activity of the first task: its name, its period
        // and the name of the assess scope of its execution scheme.
        Long taskId = (Long)taskList.get(0).get("taskId");

        DynamicObject activityObj = APP_SERVICE.queryActivityByTaskId(taskId);
        String activityName = activityObj.getString("name");
        Label acap = (Label) this.getView().getControl(ACAP);
        acap.setText(activityName);

        String activityPeriod = activityObj.getString("period");
        Label periodap = (Label) this.getView().getControl(PERIODAP);
        periodap.setText(activityPeriod);

        DynamicObject assessscopeObj = activityObj.getDynamicObject("executescheme.assessscope");
        Label schemeap = (Label) this.getView().getControl(SCHEMEAP);
        schemeap.setText(assessscopeObj.getString("name"));
    }

    /**
     * @description 初始化评估工作台分录数据，如果查不到需要评估的，清空分录
     * @param taskList 区域评估任务列表信息
     */
    private void initEvalOverlEntry(List<Map<String, Object>> taskList, Boolean isInit) {
        // Reloads the grid for the given tasks. An empty task list clears the entry and refreshes
        // it. Otherwise evaluation objects, performance files and stored adjustment records are
        // loaded, assembleData builds one row map per task, rows are sorted, written in one batch
        // and restyled.
        if (taskList == null || taskList.size() == 0) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            return ;
        }

        // 取得区域评估对象信息
        List<Long> actEvalObjIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("actEvaObjId")).collect(Collectors.toList());
        DynamicObject[] actEvalObjs = APP_SERVICE.queryEvalObjById(actEvalObjIdList);
        // toMap has no merge function here, so the queried evaluation objects must have unique
        // ids.
        Map<Long, DynamicObject> actEvalObjMap = Arrays.asList(actEvalObjs).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));

        // 取得人员信息档案
        List<Long> perffilesIdList = Arrays.asList(actEvalObjs).stream()
                .map(actEvalObj -> actEvalObj.getLong("perffile.id")).collect(Collectors.toList());
        DynamicObject[] perffiles = APP_SERVICE.queryPerffileById(perffilesIdList);
        Map<Long, DynamicObject> perffilesMap = Arrays.asList(perffiles).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));


        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId")).collect(Collectors.toList());
        // Links each task id to its evaluation object; assembleData reads every per-row value
        // through this map.
        Map<Long, DynamicObject> taskActEvalObjMap = taskList.stream().collect(Collectors.toMap(x -> (Long)x.get("taskId"),
                y -> actEvalObjMap.get((Long) y.get("actEvaObjId"))));

        // 评估人向区域提交的评估调整记录
        DynamicObject[] actEvalObjAdjRecord = APP_SERVICE.queryEvalObjAdjRecordByTaskId(taskIdList);

        // 组装列表行数据
        List<LinkedHashMap<String, Object>> recordList = this.assembleData(taskIdList, taskActEvalObjMap, perffilesMap, actEvalObjAdjRecord);
        // An empty assembly clears the grid the same way as an empty task list.
        if (recordList.isEmpty()) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            return ;
        }

        // 按照任务状态升序和人员工号升序排序
        recordList = recordList.stream().sorted(Comparator.comparing((Object obj) -> ((LinkedHashMap)obj).get("taskstatus").toString())
                .thenComparing(obj -> ((LinkedHashMap)obj).get("number").toString())).collect(Collectors.toList());

        if (!isInit && recordList.isEmpty()) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            return;
        }

        // Rows are written before styling, because initCellFontColorAndEditable reads the model
        // rows by index.
        addEntryRowAndSetInitData(recordList);

        initCellFontColorAndEditable();
    }

    /**
     * Builds one LinkedHashMap per task, in task order. Key insertion order is the column order:
     * addEntryRowAndSetInitData takes its field list from the first map's keys and each row's
     * values in order, so every branch puts its keys in the same sequence. While building, it
     * counts rows per "atcl" level and passes the counts, plus "total", to the level statistics.
     */
    private List<LinkedHashMap<String, Object>> assembleData(List<Long> taskIdList, Map<Long, DynamicObject> taskActEvalObjMap,
                                                             Map<Long, DynamicObject> perffilesMap, DynamicObject[] actEvalObjAdjRecord) {
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
        // Status per task id; if the query returns an id twice, the later status wins.
        Map<Long, String> taskStatusMap = Arrays.asList(taskObjs).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus"), (v1, v2) -> v2));

        List<Long> actEvalAdjTaskIdList = Arrays.asList(actEvalObjAdjRecord).stream()
                .map(record -> record.getLong("flowrutask.id"))
                .collect(Collectors.toList());

        // 组装数据
        List<LinkedHashMap<String, Object>> recordList = new ArrayList<>(10);
        Collection<DynamicObject> actEvalObjs = taskActEvalObjMap.values();

        // 取得本次被评估人员的已评估记录
        List<Long> actEvalObjIds = actEvalObjs.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        DynamicObject[] evalSumRecord = APP_SERVICE.querySumRecordByActEvalObjIds(actEvalObjIds);
        Map<Long, DynamicObject> evalSumMap = Arrays.stream(evalSumRecord).collect(Collectors.toMap(x -> x.getLong("flowrutask.id"), Function.identity(), (v1, v2) -> v2));
        Map<String, Integer> levelStatMap = new HashMap<>(8);
        if (taskIdList != null && !taskIdList.isEmpty()) {
            // The score range is read once, for the first task's evaluation object, and then
            // applied to all rows.
            DynamicObject actEvalObject = taskActEvalObjMap.get(taskIdList.get(0));
            Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObject.getLong("id"));
            BigDecimal maxScore = scoreRangeMap.get("maxscore");
            BigDecimal minScore = scoreRangeMap.get("minscore");
            for (int i = 0; i < taskIdList.size(); i++) {
                Long taskId = taskIdList.get(i);

                LinkedHashMap<String, Object> record = new LinkedHashMap<>(16);
                DynamicObject actEvalObj = taskActEvalObjMap.get(taskId);
                String taskStatus = taskStatusMap.get(taskId);

                record.put("actevalobj", actEvalObj.getLong("id"));
                record.put("perffile", actEvalObj.getLong("perffile.id"));
                record.put("flowrutask", taskId);
                record.put("name", actEvalObj.getString("perffile.name"));
                record.put("number", actEvalObj.getString("perffile.billno"));
                record.put("adminorg", actEvalObj.getString("perffile.adminOrg.name"));
                record.put("position", actEvalObj.getString("perffile.position.name"));
                record.put("job", actEvalObj.getString("perffile.job.name"));
                record.put("adminorgbd", actEvalObj.getLong("perffile.adminOrg.id"));
                record.put("positionbd", actEvalObj.getLong("perffile.position.id"));
                record.put("jobbd", actEvalObj.getLong("perffile.job.id"));
                // 排序使用字段
                DynamicObject perffile = perffilesMap.get(actEvalObj.getLong("perffile.id"));
                record.put("adminorgst", perffile.getString("adminOrg.sortcode"));
                record.put("positionindex", perffile.getString("position.index"));
                record.put("person", perffile.getLong("depemp.person.id"));

                // 判断该记录是否已有调整记录，如果有则取调整记录中的值
                if (!actEvalAdjTaskIdList.contains(taskId)) {
                    record.put("adjrecord", 0L);
                    record.put("batcs", actEvalObj.getBigDecimal("atcs"));
                    record.put("atv", BigDecimal.ZERO);
                    record.put("atcs", actEvalObj.getBigDecimal("atcs"));
                    // 获取前序岗位任务已被提交到的记录
                    DynamicObject lastSubmitSumRecord = APP_SERVICE.querySumAreaEvalRecordOfPreRoleLastTask(taskId);

                    if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                        if (lastSubmitSumRecord != null) {
                            record.put("ins", lastSubmitSumRecord.getString("eval"));
                        }
                        else
                            record.put("ins", "");
                    }
                    else {
                        record.put("ins", "");
                    }

                    record.put("batcl", actEvalObj.getString("atcl"));
                    record.put("atcl", actEvalObj.getString("atcl"));
                }
                else {
                    // 取得该任务的评估调整记录
                    DynamicObject adjRecObj = Arrays.asList(actEvalObjAdjRecord).stream()
                            .filter(obj -> taskId.equals(obj.getLong("flowrutask.id")))
                            .findFirst().orElse(null);
                    // With a stored record, a waiting task is recomputed from the object's current
                    // score: "batcs" is that score and "atcs" is "batcs" plus the stored "atv",
                    // clamped to the range. Example: 80 plus 25 with range 0 to 100 gives 100.
                    // Tasks in other states keep the stored "batcs", "atv" and "atcs".
                    if (!HRObjectUtils.isEmpty(adjRecObj)) {
                        record.put("adjrecord", adjRecObj.getLong("id"));
                        BigDecimal atv = adjRecObj.getBigDecimal("atv");
                        BigDecimal atcs = adjRecObj.getBigDecimal("atcs");
                        // 待评估任务以评估对象当前得分为调整前得分
                        if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                            BigDecimal batcs = actEvalObj.getBigDecimal("atcs");
                            record.put("batcs", batcs);
                            record.put("atv", atv);
                            atcs = batcs.add(atv);

                            // 按评估对象的最小和最大评分限制总评分
                            if (maxScore != null && minScore != null) {
                                atcs = atcs.compareTo(minScore) < 0 ? minScore : atcs;
                                atcs = atcs.compareTo(maxScore) > 0 ? maxScore : atcs;
                                record.put("atcs", atcs);
                            } else {
                                record.put("atcs", atcs);
                            }
                        }
                        else {
                            record.put("batcs", adjRecObj.getBigDecimal("batcs"));
                            record.put("atv", atv);
                            record.put("atcs", atcs);
                        }


                        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
                        boolean isrollbacked = taskObj.getBoolean("isrollbacked");
                        // "ins" is chosen by the preceding role's last task. With none (null or
                        // 0), the record's own text is used. For a waiting task that is not rolled
                        // back and whose preceding record exists, that record's "eval" is used. In
                        // every other case the record's own text is used.
                        Long preEvalTaskId = APP_SERVICE.queryPreRoleLastTaskOfNextEval(taskId);
                        // 无前序岗位评估任务时取调整记录中的说明
                        if (preEvalTaskId == null || preEvalTaskId == 0L) {
                            record.put("ins", adjRecObj.getString("ins"));
                        } else {
                            DynamicObject lastSubmitSumRecord = APP_SERVICE.querySumAreaEvalRecord(preEvalTaskId);
                            if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                                if (lastSubmitSumRecord != null) {
                                    if (isrollbacked) {
                                        record.put("ins", adjRecObj.getString("ins"));
                                    } else {
                                        record.put("ins", lastSubmitSumRecord.getString("eval"));
                                    }
                                } else {
                                    record.put("ins", adjRecObj.getString("ins"));
                                }
                            } else {
                                record.put("ins", adjRecObj.getString("ins"));
                            }
                        }

                        // 待评估任务加载原评价等级
                        if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                            String batcl = actEvalObj.getString("atcl");
                            record.put("batcl", batcl);
                            record.put("atcl", batcl);
                        }
                        else {
                            record.put("batcl", adjRecObj.getString("batcl"));
                            record.put("atcl", adjRecObj.getString("atcl"));
                        }
                    }
                }

                // Counts rows per level. Example: levels "A", "A", "B" give {"A":2, "B":1}, then
                // "total" 3. A row without a level is counted under the null key, which HashMap
                // allows.
                String oleStr = (String) record.get("atcl");
                Integer levelStat = levelStatMap.get(oleStr);
                if (levelStat == null)
                    levelStat = 0;
                levelStat += 1;
                levelStatMap.put(oleStr, levelStat);

                // "taskstatus" is put last, so it is always the final column of every row.
                record.put("taskstatus", taskStatus);
                recordList.add(record);
            }
        }
        levelStatMap.put("total", recordList.size());
        LevelStatUtils.initLevelStat(getView(), null, levelStatMap);
        return recordList;
    }

    /**
     * Expects a non-empty list, since it reads the first record for the field names; both callers
     * return before this point when the list is empty. Each row's values are added in key order,
     * then the old rows are deleted and the new ones created in one batch between beginInit and
     * endInit, so they are loaded as initial data rather than as edits, and the grid view is
     * refreshed.
     */
    private void addEntryRowAndSetInitData(List<LinkedHashMap<String, Object>> recordList) {
        TableValueSetter vs = new TableValueSetter();
        for (Map.Entry<String ,Object> record : recordList.get(0).entrySet()) {
            vs.addField(record.getKey());
        }

        for (LinkedHashMap<String, Object> recordMap : recordList) {
            vs.addRow(recordMap.values().toArray());
        }

        int count = vs.getCount();
        if (count > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.deleteEntryData("entryentity");
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }
    /**
     * Sets toolbar visibility from the first task. A cross evaluation hides the reject button and
     * the "ose", "ole" and "eval" fields. Otherwise reject is hidden when the task is at the first
     * node and role, or when the preceding role is on another node.
     */
    private void initToolBar(List<Map<String, Object>> taskList) {
        Long taskId = (Long) taskList.get(0).get("taskId");
        boolean isCrossOver = (boolean)taskList.get(0).get("iscrossevaluate");
        if (isCrossOver) {
            this.getView().setVisible(false, REJECT, "ose", "ole", "eval");
        }
        else {
            // 如果为第一个角色第一个节点，则隐藏退回按钮
            Boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);
            if (firstNodeAndRole) {
                this.getView().setVisible(false, REJECT);
            }
            else {
                // 前序角色跨节点时隐藏退回按钮
                Boolean crossNodeOfPreRule = APP_SERVICE.isCrossNodeOfPreRole(taskId);
                if (crossNodeOfPreRule)
                    this.getView().setVisible(false, REJECT);
            }
        }
    }

    /**
     * Collects filter values kept in the page cache into a new show parameter. The organization,
     * position and person entries are JSON arrays parsed into Long lists; for example "[1,2]"
     * becomes [1L, 2L]. The status value is passed as raw text, and empty entries are left out.
     */
    private FormShowParameter getFilterCustomParam() {
        IPageCache pageCache = this.getPageCache();
        FormShowParameter showParameter = new FormShowParameter();

        String adminOrgIdStr = pageCache.get("adminorgId");
        if(!StringUtils.isEmpty(adminOrgIdStr)){
            List<Long> orgIds = JSONObject.parseArray(adminOrgIdStr, Long.class);
            showParameter.setCustomParam("adminorgId", orgIds);
        }

        String positionIdStr = pageCache.get("positionId");
        if(!StringUtils.isEmpty(positionIdStr)){
            List<Long> positionIds = JSONObject.parseArray(positionIdStr, Long.class);
            showParameter.setCustomParam("positionId", positionIds);
        }

        String personIdStr = pageCache.get("personId");
        if(!StringUtils.isEmpty(personIdStr)){
            List<Long> Ids = JSONObject.parseArray(personIdStr, Long.class);
            showParameter.setCustomParam("personId",Ids);
        }
        String taskStatusValue = pageCache.get("taskstatusValue");
        if(!StringUtils.isEmpty(taskStatusValue)){
            showParameter.setCustomParam("taskstatusValue",taskStatusValue);
        }

        return showParameter;
    }

    /**
     * Sends the custom control a map with the show flag and the current time in milliseconds, so
     * each payload differs even when the flag repeats.
     */
    private void showCustomCtrlView(String ctrlap, String isShow) {
        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = (CustomControl)this.getView().getControl(ctrlap);
        map.put("show", isShow);
        map.put("timestamp", System.currentTimeMillis());
        customcontrol.setData(map);
    }

    /**
     * 动态设置表格字体颜色
     */
    private void initCellFontColorAndEditable() {
        // Rebuilds the whole cell-style list on each call and applies it in one setCellStyle call.
        // The "atcs" cell gets one of three colors by comparing "batcs" with "atcs": higher, lower
        // or equal. "taskstatus" is colored for waiting or processing, processed and returned
        // rows, and expired rows get no status color. Processed and returned rows also lock "atv",
        // "ins" and "atcl".
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        List<CellStyle> cellStyles = new ArrayList<>(10);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");

        for (int i = 0; i < entity.size(); i++) {
            DynamicObject rowObj = entity.get(i);

            BigDecimal batcs = rowObj.getBigDecimal("batcs");
            BigDecimal atcs = rowObj.getBigDecimal("atcs");
            if (batcs.compareTo(atcs) < 0) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("atcs");
                cellStyle.setRow(i);
                cellStyle.setForeColor("#19994D");
                cellStyles.add(cellStyle);
            } else if (batcs.compareTo(atcs) > 0) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("atcs");
                cellStyle.setRow(i);
                cellStyle.setForeColor("#D80C1E");
                cellStyles.add(cellStyle);
            } else {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("atcs");
                cellStyle.setRow(i);
                cellStyle.setForeColor("#333333");
                cellStyles.add(cellStyle);
            }

            // The status comes from the row's own "taskstatus" cell, so the processing code
            // written by changeTaskStatus takes effect without a reload.
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(rowObj.getString("taskstatus"));

            if (FlowRuTaskStatusEnum.WAITING.equals(taskStatus) || FlowRuTaskStatusEnum.PROCESSING.equals(taskStatus)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("taskstatus");
                cellStyle.setRow(i);
                cellStyle.setForeColor("#FF5F1F");
                cellStyles.add(cellStyle);
            }

            if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("taskstatus");
                cellStyle.setRow(i);
                cellStyle.setForeColor("#1BA854");
                cellStyles.add(cellStyle);

                // 已评估行不可编辑
                this.getView().setEnable(false, i, new String[] {"atv", "ins", "atcl"});
            }

            if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("taskstatus");
                cellStyle.setRow(i);
                cellStyle.setForeColor("#FB2323");
                cellStyles.add(cellStyle);

                // 已退回行不可编辑
                this.getView().setEnable(false, i, new String[] {"atv", "ins", "atcl"});
            }
        }

        grid.setCellStyle(cellStyles);
    }

    /**
     * Loads the task details for the batch in the "batchTaskId" custom parameter, limited to
     * waiting, processing, processed and returned tasks whose handler is the current user. The
     * parameter must be a numeric string. Without it, an empty list is returned, and callers treat
     * that as having no tasks. Each call runs a new query, so every handler sees current data.
     */
    private List<Map<String, Object>> getTaskList(FormShowParameter parameter) {
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");

        if (batchTaskIdObj != null) {
            Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
            QFilter taskStatusFilter = new QFilter("taskstatus", "in",
                    Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                            FlowRuTaskStatusEnum.PROCESSING.getCode(),
                            FlowRuTaskStatusEnum.PROCESSED.getCode(),
                            FlowRuTaskStatusEnum.RETURNED.getCode()));
            taskStatusFilter.and("handler", "=", RequestContext.get().getCurrUserId());
            return FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
        }

        return new ArrayList<>(10);
    }

    /**
     * Splits comma-separated status codes and drops empty pieces; for example "x,,y" gives [x, y],
     * and empty input gives an empty list.
     */
    private List<String> getTaskStatusList(String taskStatus) {
        List<String> taskStatusList = new ArrayList<>(10);
        if (!HRStringUtils.isEmpty(taskStatus))
            taskStatusList = Arrays.asList(taskStatus.split(",")).stream()
                    .filter(taskStatusStr -> !taskStatusStr.isEmpty())
                    .collect(Collectors.toList());

        return taskStatusList;
    }

    /**
     * Collects the "fbasedataid.id" of each entry of a multi-select base-data collection; an empty
     * collection gives an empty list.
     */
    private List<Long> getBaseDataList(DynamicObjectCollection basedatas) {
        List<Long> idList = new ArrayList<>(10);
        if (!basedatas.isEmpty())
            idList = basedatas.stream().map(bd -> bd.getLong("fbasedataid.id")).collect(Collectors.toList());

        return idList;
    }

    /**
     * 根据实评调整计算新的评估得分和等级
     * @param atvNewValue
     * @param atvOldValue
     */
    private void calAtcsAndAtcl(BigDecimal atvNewValue, BigDecimal atvOldValue) {
        // Recalculates the current row after an "atv" edit. A null value stops here. A value
        // inside the node's inclusive limits sets "atcs" to "batcs" plus "atv", clamped to the
        // score range unless an extension disables the check, lets an extension replace the total,
        // then derives "atcl" from it. A value outside the limits shows the limits and resets
        // "atv" to zero. Example: "batcs" 85 with limits -10 to 10 and "atv" 8 gives 93, while
        // "atv" 12 is reset.
        DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");

        int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowObj = entries.get(currentRow);
        Long taskId = rowObj.getLong("flowrutask.id");
        Long actEvalObjId = rowObj.getLong("actevalobj.id");
        BigDecimal batcsValue = rowObj.getBigDecimal("batcs");
        BigDecimal atcs = rowObj.getBigDecimal("atcs");
        if (HRObjectUtils.isEmpty(atvNewValue))
            return ;

        // 判断调整值的范围是否在能够评分的范围内
        DynamicObject defnodeObj = APP_SERVICE.queryAdjustScoreByTaskId(taskId);
        BigDecimal adjusetscorelowerlimit = defnodeObj.getBigDecimal("adjusetscorelowerlimit");
        BigDecimal adjustscoreuplimit = defnodeObj.getBigDecimal("adjustscoreuplimit");


        if (atvNewValue.compareTo(adjusetscorelowerlimit) >= 0 && atvNewValue.compareTo(adjustscoreuplimit) <= 0) {
            BigDecimal totalScoreVal = batcsValue.add(atvNewValue);

            // 获取评估表
            DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
            Long assessFormId = assessForm.getLong("id");
            // 获取缓存中的min和max
            String minScoreStr = this.getPageCache().get(assessFormId + "_min");
            String maxScoreStr = this.getPageCache().get(assessFormId + "_max");

            BigDecimal maxScore, minScore;
            // Only the max entry decides whether to query; a range with a missing bound is never
            // cached, so it is queried again on every edit.
            if (HRStringUtils.isEmpty(maxScoreStr)) {
                Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
                maxScore = scoreRangeMap.get("maxscore");
                minScore = scoreRangeMap.get("minscore");
                if (maxScore != null && minScore != null) {
                    this.getPageCache().put(assessFormId + "_max", String.valueOf(maxScore));
                    this.getPageCache().put(assessFormId + "_min", String.valueOf(minScore));
                }
            } else {
                minScore = new BigDecimal(minScoreStr);
                maxScore = new BigDecimal(maxScoreStr);
            }

            //处理计算后的总评分不能超过min和max
            Boolean isNeedCheckOse = true;
            // 扩展插件控制是否校验总评分范围
            ISumAreaEvaluationIsNeedCheckOseService iCheckService = new SumAreaEvaluationIsNeedCheckServiceImpl();
            HRPluginProxy<ISumAreaEvaluationIsNeedCheckOseService> hrCheckPluginProxy = HRPlugInProxyFactory.create(iCheckService, ISumAreaEvaluationIsNeedCheckOseService.class,
                    "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService#isNeedCheckOse",
                    null);

            List<Boolean> result = hrCheckPluginProxy.callReplaceIfPresent(service -> service.isNeedCheckOse(this.getView()));
            // When extensions respond, only the first answer decides whether the range is checked;
            // with no answer the check stays on.
            if (result != null && result.size() > 0) {
                // 取第一个结果
                isNeedCheckOse = result.get(0);
            }
            if (isNeedCheckOse && maxScore != null && minScore != null) {
                // 总分不能低于最小值
                if (totalScoreVal.compareTo(minScore) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围，范围：{0}~{1}，取{2}。", "EvaluateAdjustmentEdit_37", "opmc-epa-formplugin", new Object[]{minScore, maxScore, minScore}));
                    // 重新赋值实评分
                    this.getModel().setValue("atcs", minScore, currentRow);
                    totalScoreVal = minScore;
                }
                if (totalScoreVal.compareTo(maxScore) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围，范围：{0}~{1}，取{2}。", "EvaluateAdjustmentEdit_37", "opmc-epa-formplugin", new Object[]{minScore, maxScore, maxScore}));
                    // 重新赋值实评分
                    this.getModel().setValue("atcs", maxScore, currentRow);
                    totalScoreVal = maxScore;
                }
            }
            atcs = totalScoreVal;

            // 扩展插件
            ISumAreaEvaluationUpdateOseService iService = new SumAreaEvaluationUpdateOseServiceImpl();
            HRPluginProxy<ISumAreaEvaluationUpdateOseService> hrPluginProxy = HRPlugInProxyFactory.create(iService, ISumAreaEvaluationUpdateOseService.class,
                    "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService#updateOse",
                    null);
            BigDecimal finalTotalScoreVal = totalScoreVal;
            // The extension receives the clamped total; its first returned value, if any, replaces
            // the score written to "atcs".
            List<BigDecimal> ret = hrPluginProxy.callReplaceIfPresent(service -> service.updateOse(this.getView(), finalTotalScoreVal));
            if (ret != null && ret.size() > 0) {
                atcs = ret.get(0);
            }

            this.getModel().setValue("atcs", atcs, currentRow);

            // 根据得分和总等级获取评估等级
            String actl = APP_SERVICE.calculateLevel(assessFormId, atcs);
            if (actl != null) {
                this.getModel().setValue("atcl", actl, currentRow);
            }
        }
        else {
            // 调整值已超出可评分范围
            this.getView().showTipNotification(ResManager.loadKDString("调整值已超出可评分范围[{0}~{1}]", "EvaluateAdjustmentEdit_36", "opmc-epa-formplugin", new Object[]{adjusetscorelowerlimit, adjustscoreuplimit}));
            this.getModel().setValue("atv", BigDecimal.ZERO, currentRow);
        }
    }

    /**
     * 多人评估中获取失效的任务信息列表
     * @param parameter
     * @return
     */
    private List<Map<String, Object>> getExpiredTaskList(FormShowParameter parameter) {
        // Returns the expired tasks of the batch through the application service, filtered by
        // status only, not by handler; preOpenForm uses it solely to choose its cancel message.
        // Without "batchTaskId" the list is empty.
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");

        if (batchTaskIdObj != null) {
            Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
            QFilter taskStatusFilter = new QFilter("taskstatus", "in", Collections.singletonList(FlowRuTaskStatusEnum.EXPIRED.getCode()));
            return APP_SERVICE.getBatchTaskList(batchTaskId, taskStatusFilter);
        }

        return new ArrayList<>(10);
    }
}
