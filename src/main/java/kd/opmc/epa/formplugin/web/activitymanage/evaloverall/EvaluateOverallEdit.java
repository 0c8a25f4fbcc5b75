/*
 * Drives a batch overall-evaluation page: an entry grid lists, one row per evaluation object, the
 * current user's tasks in one batch task, with score (ose), level (ole) and comment (eval) columns
 * beside per-node result columns. Opening runs preOpenForm's task check, loadCustomControlMetas
 * draws the dynamic columns, and afterBindData fills labels, grid and toolbar through
 * initEvalOverlEntry, assembleData and addEntryRowAndSetInitData. Cell edits pass through
 * propertyChanged, which clamps the score, may derive the level, moves a waiting task to
 * processing and saves that row at once. Toolbar actions re-query task statuses before acting and
 * reload the grid afterwards; batch evaluation and rejection collect input in modal forms and
 * finish in closedCallBack. State is shared through the batchTaskId and isShowLevel custom params
 * and page-cache keys for score ranges, the grade-compute flag, sumperflevel and cacheKey.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;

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

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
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
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.extpoint.IEvaluateOverallPreOpenService;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.extpoint.impl.EvaluateOverallPreOpenService;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.utils.EvaluteOverallDrawEntryUtil;
import kd.opmc.epa.formplugin.web.utils.LevelStatUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * Form plugin that also listens to pager clicks and entry-grid binding so row styles can be
 * re-applied whenever the grid redraws.
 */
public class EvaluateOverallEdit extends HRDataBaseEdit implements PagerClickListener, EntryGridBindDataListener {

    /**
     * Key of the toolbar whose item clicks are routed to itemClick in registerListener.
     */
    private static final String TOOLBAR = "toolbarap";
    /**
     * Toolbar item keys dispatched in itemClick; REFRESH and DETAIL are operation keys handled in
     * afterDoOperation instead.
     */
    private static final String SUBMIT = "submit";
    private static final String REJECT = "reject";
    private static final String SAVE = "save";
    private static final String BATCHEVAL = "batcheval";
    private static final String VIEWWF = "viewwf";
    private static final String REFRESH = "refresh";
    private static final String CLOSE = "close";
    /**
     * Keys of the three labels that initActivityInfo fills with the activity name, period and
     * scheme name.
     */
    private static final String ACAP = "acap";
    private static final String PERIODAP = "periodap";
    private static final String SCHEMEAP = "schemeap";
    /**
     * Action ids given to the close callbacks of the batch reject and batch evaluation forms and
     * matched again in closedCallBack.
     */
    private static final String EPA_EVALOVERALL_REJECT = "epa_evaloverall_reject";
    private static final String EPA_EVALOVERALL_EVAL = "epa_evaloverall_eval";
    private static final String DETAIL = "detail";
    /**
     * Callback id matched in closedCallBack, where it does nothing.
     */
    private static final String SUBMIT_TASK_CLOSE_BACK = "submit_task_close_back";
    /**
     * Keys of the failure map built by the batch actions and read back by showBatchForm; only
     * submitTask puts FAIL_MUSTINPUT_KEY.
     */
    private static final String FAIL_PROCESSED_KEY = "processed";
    private static final String FAIL_RETURNED_KEY = "returned";
    private static final String FAIL_EXPIRED_KEY = "expired";
    private static final String FAIL_MUSTINPUT_KEY = "mustinput";
    private static final Log LOG = LogFactory.getLog(EvaluateOverallEdit.class);
    /**
     * Application-service singleton used for task, record and configuration queries and for
     * saving, processing, submitting and rolling back tasks.
     */
    private static final ActEvalObjOverallApplicationService APP_SERVICE =
            ActEvalObjOverallApplicationService.getInstance();

    /**
     * Workflow service used by getTaskList to read the batch task details.
     */
    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE =
            FlowRuSecondDomainService.getInstance();

    /**
     * Detail application service held as a constant; the methods here call APP_SERVICE and
     * FLOW_RU_SECOND_DOMAIN_SERVICE.
     */
    private static final ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    /**
     * 打开表单前校验任务是否有效，无效时取消打开并给出提示。
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The platform's own checks run first; the task check below can still cancel the open.
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();

        /*
         * 详情表单校验，可通过扩展插件替换
         */
        IEvaluateOverallPreOpenService iService = new EvaluateOverallPreOpenService();
        // Wraps the default check in a plugin proxy so an extension registered under this point
        // name can replace verifyPreOpenForm; callReplaceIfPresent returns one Boolean per
        // implementation run.
        HRPluginProxy<IEvaluateOverallPreOpenService> hrPluginProxy = HRPlugInProxyFactory
                .create(iService, IEvaluateOverallPreOpenService.class,
                        "kd.opmc.epa.formplugin.web.activitymanage.evaloverall.extpoint"
                                + ".IEvaluateOverallPreOpenService#verifyPreOpenForm",
                        null);

        List<Boolean> result = hrPluginProxy
                .callReplaceIfPresent(service -> service.verifyPreOpenForm(parameter));

        /*
         * 全部返回 true 才视为校验通过
         */
        boolean verifyResult = false;
        // A null or empty result list leaves verifyResult false, so the built-in check below runs;
        // one false among several results also sends it there.
        if (CollectionUtils.isNotEmpty(result)) {
            verifyResult = result.stream().allMatch(obj -> obj);
        }

        // Built-in check: the form opens when the user still holds at least one live task in the
        // batch that passes checkTaskInfo.
        if (!verifyResult) {
            // Reads the batch tasks in waiting, processing, processed or returned status whose
            // handler is the current user.
            List<Map<String, Object>> taskList = getTaskList(parameter);
            // Access is granted here; the open is stopped only through setCancel below.
            parameter.setHasRight(true);
            // With no live tasks, the batch's expired tasks decide which message is shown: message
            // _0 when there are none at all, message _1 when expired tasks exist.
            if (ObjectUtils.isEmpty(taskList)) {
                List<Map<String, Object>> expiredTaskList = getExpiredTaskList(parameter);
                if (ObjectUtils.isEmpty(expiredTaskList)) {
                    e.setCancelMessage(ResManager.loadKDString("\u8be5\u4efb\u52a1\u5df2\u5931\u6548\u6216\u4e0d\u5c5e\u4e8e\u5f53\u524d\u5904\u7406\u4eba\u3002",
                            "EvaluateOverallEdit_0", "opmc-epa-formplugin", new Object[0]));
                } else {
                    e.setCancelMessage(ResManager.loadKDString("\u8be5\u4efb\u52a1\u5df2\u5931\u6548\u3002", "EvaluateOverallEdit_1",
                            "opmc-epa-formplugin", new Object[0]));
                }

                e.setCancel(true);
                return;
            }

            // Task ids come from the "taskId" entry of each map and are cast to Long.
            List<Long> taskIdList = taskList.stream().map(task -> (Long) task.get("taskId"))
                    .collect(Collectors.toList());

            List<Boolean> validateAllList = new ArrayList<>(10);
            // Each live task is checked separately and only the Boolean part of the returned pair
            // is kept; the message part is not used.
            for (Long tid : taskIdList) {
                Pair<Boolean, String> checkResult = APP_SERVICE.checkTaskInfo(tid);
                validateAllList.add(checkResult.getKey());
            }

            // Cancels only when no task passes; for example results [false, true, false] still let
            // the form open.
            if (!validateAllList.contains(true)) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("\u8be5\u4efb\u52a1\u5df2\u5931\u6548\u3002", "EvaluateOverallEdit_1",
                        "opmc-epa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 注册监听事件
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // Hooks toolbar clicks and grid data binding so itemClick and entryGridBindData receive
        // their events.
        super.registerListener(e);
        addItemClickListeners(TOOLBAR);
        EntryGrid grid = this.getControl("entryentity");
        grid.addDataBindListener(this);
    }

    /**
     * Cell styles and lock states are per rendered row, so they are rebuilt after moving to
     * another page of the grid.
     */
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        // 翻页后重新设置单元格颜色和可编辑性
        initCellFontColorAndEditable();
    }

    /**
     * 实体属性值绑定时
     *
     * @param e 实体属性值绑定事件
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Re-applies status colors and locks each time the grid binds data, because newly bound
        // rows carry no styles.
        EntryGridBindDataListener.super.entryGridBindData(e);
        initCellFontColorAndEditable();
    }

    /**
     * 加载自定义控件参数事件
     *
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is the show parameter, so the same custom params later read by
        // propertyChanged are written here.
        FormShowParameter parameter = (FormShowParameter) e.getSource();
        List<Map<String, Object>> taskList = getTaskList(parameter);
        // Dynamic columns are drawn only when the user has live tasks; otherwise the entry keeps
        // its designed columns.
        if (!taskList.isEmpty()) {
            // The first task alone decides the person-info and summary-area configuration used for
            // every row.
            Long taskId = ((Long) taskList.get(0).get("taskId"));
            List<Map<String, Object>> personInfoFields = APP_SERVICE.queryOverallPersonInfoFields(taskId);
            // Node columns are derived from the whole task list, while the summary configuration
            // comes from the first task.
            List<Map<String, Object>> evalObjNodeFields = APP_SERVICE.queryEvalObjNodes(taskList);

            List<Map<String, Object>> sumConfFields = APP_SERVICE.querySumConf(taskId);

            // isShowLevel becomes true when the summary configuration contains an entry with id
            // "ole"; it is stored in custom params for propertyChanged to read.
            boolean isShowLevel = false;
            for (Map<String, Object> sumConfField : sumConfFields) {
                if ("ole".equals(sumConfField.get("id"))) {
                    isShowLevel = true;
                    break;
                }
            }
            parameter.getCustomParams().put("isShowLevel", isShowLevel);

            // Merges the node fields and the summary fields into one column list, then adds it
            // with the person-info fields to the entry's metadata.
            List<Map<String, Object>> entryFields = EvaluteOverallDrawEntryUtil.assembleToListFields(evalObjNodeFields,
                    sumConfFields);

            EvaluteOverallDrawEntryUtil.drawDynamicEntry(e, personInfoFields, entryFields);
        }

    }

    /**
     * 属性值改变时处理评分、等级，并保存当前行
     *
     * @param e 属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reads the current row before branching, since both the score logic and the auto-save
        // below work on it.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        getTaskList(parameter);
        // Only the first change in the change set is used; the row is taken from the entry's
        // current row index, not from the change data.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
        int currentRow = getModel().getEntryCurrentRowIndex("entryentity");

        DynamicObject rowObj = entries.get(currentRow);

        // A score edit validates the range and may derive the level; clearing the score skips
        // calOle, but the row is still saved below.
        if (HRStringUtils.equals("ose", name)) {
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
            Long taskId = rowObj.getLong("flowrutask.id");
            if (!HRObjectUtils.isEmpty(newValue)) {
                Long actEvalObjId = rowObj.getLong("actevalobj.id");
                calOle(taskId, actEvalObjId, newValue, oldValue, currentRow);
            }

        } else if (HRStringUtils.equals("ole", name)) {
            // Level statistics are refreshed only when the level column is configured and the
            // page-cache value under sumperflevel is not zero; the old and new level let
            // LevelStatUtils move one count between levels.
            boolean isShowLevel = ((Boolean) this.getView().getFormShowParameter().getCustomParam("isShowLevel"));
            if (isShowLevel) {
                Long sumperflevel = Long.valueOf(this.getPageCache().get("sumperflevel"));
                if (sumperflevel != 0L) {
                    String newValue = (String) changeData.getNewValue();
                    String oldValue = (String) changeData.getOldValue();
                    LevelStatUtils.refreshLevelStat(this.getView(), newValue, oldValue);
                }
            }

        }

        // Any edit on a waiting row marks its task as processing before the row is saved.
        changeTaskStatus(rowObj, currentRow);
        // 每次属性修改都保存当前行的总分区记录
        int currentIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection dynamicObjects =
                getModel().getDataEntity(Boolean.TRUE.booleanValue()).getDynamicObjectCollection("entryentity");
        // Wraps the single edited row in its own collection so saveSumRecord persists only that
        // row on every property change.
        DynamicObjectCollection dyObjs = new DynamicObjectCollection();
        dyObjs.add(dynamicObjects.get(currentIndex));
        APP_SERVICE.saveSumRecord(dyObjs);
    }

    /**
     * Moves a waiting task to processing on the server and mirrors the new code in the row's
     * taskstatus cell, so later checks and colors see it; rows in other statuses or with an empty
     * status are left alone.
     */
    private void changeTaskStatus(DynamicObject rowObj, int currentRow) {
        if (rowObj != null) {
            Object taskstatus = rowObj.get("taskstatus");
            if (!HRObjectUtils.isEmpty(taskstatus)
                    && HRStringUtils.equals(taskstatus.toString(), FlowRuTaskStatusEnum.WAITING.getCode())) {
                Long taskId = rowObj.getLong("flowrutask.id");
                APP_SERVICE.processTask(Collections.singletonList(taskId));
                this.getModel().setValue("taskstatus", FlowRuTaskStatusEnum.PROCESSING.getCode(), currentRow);
            }
        }
    }

    /**
     * 监听工具栏按钮事件
     *
     * @param evt 点击事件对象
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Other item keys fall through to the default branch and are ignored.
        super.itemClick(evt);
        this.getView().getFormShowParameter();
        String key = evt.getItemKey();
        switch (key) {
            case SUBMIT:
                submitTask();
                break;
            case REJECT:
                rejectTask();
                break;
            case SAVE:
                saveSumAreaRecord();
                break;
            case BATCHEVAL:
                batchEval();
                break;
            case VIEWWF:
                viewWF();
                break;
            case CLOSE:
                // Closing runs beforeClosed, which clears this page's app-cache entries.
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 页面首次加载之前发生此事件
     *
     * @param e 事件对象
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Column freezing is set before the data binds so the grid renders with the fixed columns.
        freezeEntryCol();
    }

    /**
     * 页面首次加载之后发生此事件
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Stores "false" under this platform page-cache key before the entry is filled.
        getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // All initial loading depends on the live task list; with no tasks the labels, grid and
        // toolbar stay as designed.
        List<Map<String, Object>> taskList = getTaskList(parameter);
        if (!taskList.isEmpty()) {
            // The level-statistics panel is set up from the first task before initEvalOverlEntry,
            // whose assembleData passes the per-level counts to LevelStatUtils.initLevelStat.
            LevelStatUtils.initLevelStatFlex(this.getView(), (Long) taskList.get(0).get("taskId"));
            initActivityInfo(taskList);
            // TRUE marks the first load, which changes how an empty record list is treated in
            // initEvalOverlEntry.
            initEvalOverlEntry(taskList, Boolean.TRUE);
            initToolBar(taskList);
        }
    }

    /**
     * Fixes the name and number columns of the entry so they stay in place when the other columns
     * scroll; the null check skips it when the grid control is absent.
     */
    private void freezeEntryCol() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.setColumnProperty("name", "isFixed", true);
            entryGrid.setColumnProperty("number", "isFixed", true);
        }
    }

    /**
     * 页面关闭之前事件
     *
     * @param e beforeClosedEvent 事件对象
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Removes the app-cache entries tied to this page when its page cache holds a cacheKey.
        super.beforeClosed(e);
        String cacheKey = this.getPageCache().get("cacheKey");
        if (HRStringUtils.isNotEmpty(cacheKey)) {
            // Both the value under cacheKey and the one under cacheKey plus "pageId" live in the
            // "epa" app cache and are removed together with the page-cache entry.
            IHRAppCache cache = HRAppCache.get("epa");
            cache.remove(cacheKey);
            cache.remove(cacheKey + "pageId");
            this.getPageCache().remove(cacheKey);
        }
    }

    /**
     * 自定义控件事件响应
     *
     * @param e 自定义事件对象
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
    }

    /**
     * 返回事件监听
     *
     * @param event 返回事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Handles results returned by the batch evaluation and batch reject modals opened from
        // batchEval and rejectTask.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        switch (actionId) {
            // Nothing is done after the submit-task callback.
            case SUBMIT_TASK_CLOSE_BACK:
                break;
            case EPA_EVALOVERALL_EVAL:
                // Empty return data means the modal closed without a result, so the grid is left
                // untouched.
                if (!HRObjectUtils.isEmpty(returnData)) {
                    Map<String, Object> data = (Map<String, Object>) returnData;
                    // The modal returns one score, level and comment that are copied to every
                    // eligible selected row.
                    BigDecimal ose = (BigDecimal) data.get("ose");
                    String ole = (String) data.get("ole");
                    if (HRStringUtils.isEmpty(ole)) {
                        // A missing level is stored as an empty string so the saved record holds
                        // "" instead of null.
                        ole = "";
                    }
                    String eval = (String) data.get("eval");

                    EntryGrid grid = this.getControl("entryentity");
                    DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
                    // The selection is read when the modal closes, so it reflects the rows still
                    // selected at that moment.
                    int[] selectRows = grid.getSelectRows();
                    DynamicObjectCollection dyObjs = new DynamicObjectCollection();
                    List<String> processedList = new ArrayList<String>(10);
                    List<String> returnedList = new ArrayList<String>(10);
                    List<String> expiredList = new ArrayList<String>(10);

                    // Statuses come from the server in one query rather than from the grid cells,
                    // which may be stale after other users acted.
                    List<Long> selectedTaskIdList = new ArrayList<Long>(10);
                    for (int selectRow : selectRows) {
                        DynamicObject rowObj = entity.get(selectRow);
                        DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                        selectedTaskIdList.add(flowrutask.getLong("id"));
                    }
                    Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);

                    for (int row : selectRows) {
                        DynamicObject evalSumObj = entity.get(row);

                        String name = evalSumObj.getString("name");
                        String number = evalSumObj.getString("number");
                        Long tId = evalSumObj.getLong("flowrutask.id");
                        String taskStatusStr = taskStatusMap.get(tId);
                        FlowRuTaskStatusEnum taskStatus =
                                FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);

                        // Processed, returned and expired tasks are reported with their name and
                        // number and are left unchanged.
                        if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                            processedList.add(ResManager.loadKDString("{0} {1} \u5df2\u8bc4\u4f30\u4efb\u52a1\uff0c\u4e0d\u652f\u6301\u6279\u91cf\u8bc4\u4f30\u3002",
                                    "EvaluateOverallEdit_2", "opmc-epa-formplugin",
                                    new Object[]{name, number}));
                        } else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                            returnedList.add(ResManager.loadKDString("{0} {1} \u5df2\u9000\u56de\u4efb\u52a1\uff0c\u4e0d\u652f\u6301\u6279\u91cf\u8bc4\u4f30\u3002",
                                    "EvaluateOverallEdit_3", "opmc-epa-formplugin",
                                    new Object[]{name, number}));
                        } else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                            expiredList.add(ResManager.loadKDString("{0} {1} \u5df2\u5931\u6548\u4efb\u52a1\uff0c\u4e0d\u652f\u6301\u6279\u91cf\u8bc4\u4f30\u3002",
                                    "EvaluateOverallEdit_4", "opmc-epa-formplugin",
                                    new Object[]{name, number}));
                        } else {
                            // 仅待评估和评估中的任务写入批量评估结果
                            if (FlowRuTaskStatusEnum.WAITING.equals(taskStatus)
                                    || FlowRuTaskStatusEnum.PROCESSING.equals(taskStatus)) {
                                evalSumObj.set("ose", ose);
                                evalSumObj.set("ole", ole);
                                evalSumObj.set("eval", eval);
                                dyObjs.add(evalSumObj);
                            }

                        }
                    }
                    // When no row failed, all collected rows are saved and a success notice is
                    // shown.
                    if (returnedList.isEmpty() && processedList.isEmpty() && expiredList.isEmpty()) {
                        APP_SERVICE.saveSumRecord(dyObjs);
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "EvaluateOverallEdit_5", "opmc-epa-formplugin",
                                        new Object[0]));
                    } else {
                        Map<String, Object> failMap = new HashMap<String, Object>(16);
                        failMap.put(FAIL_PROCESSED_KEY, processedList);
                        failMap.put(FAIL_RETURNED_KEY, returnedList);
                        failMap.put(FAIL_EXPIRED_KEY, expiredList);
                        // Success count is the selection size minus the three failure lists; for
                        // example 5 selected rows with 1 processed and 1 expired give 3.
                        int success = selectRows.length - processedList.size() - returnedList.size()
                                - expiredList.size();
                        // The result dialog is shown before saving; saving is skipped when no row
                        // succeeded.
                        showBatchForm(selectRows.length, success, failMap,
                                ResManager.loadKDString("\u6279\u91cf\u8bc4\u4f30", "EvaluateOverallEdit_6",
                                        "opmc-epa-formplugin", new Object[0]));
                        if (success != 0) {
                            APP_SERVICE.saveSumRecord(dyObjs);
                        }
                    }
                    // Tasks of the rows just written are set to processing, then the grid is
                    // reloaded from the server so statuses and values match.
                    List<Long> taskIdList = dyObjs.stream().map(obj -> obj.getLong("flowrutask.id"))
                            .collect(Collectors.toList());
                    APP_SERVICE.processTask(taskIdList);
                    List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                    initEvalOverlEntry(entryTaskIdList, Boolean.FALSE);
                }
                break;
            case EPA_EVALOVERALL_REJECT:
                if (!HRObjectUtils.isEmpty(returnData)) {
                    Map<String, Object> data = (Map<String, Object>) returnData;
                    List<Long> taskIdList = new ArrayList<Long>(10);
                    // The reason typed in the reject modal is attached to every rollback request.
                    String reason = (String) data.get("reason");
                    EntryGrid grid = this.getControl("entryentity");
                    DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
                    int[] selectRows = grid.getSelectRows();
                    List<String> processedList = new ArrayList<String>(10); // 已评估
                    List<String> returnedList = new ArrayList<String>(10); // 已退回
                    List<String> expiredList = new ArrayList<String>(10); // 已失效

                    List<Long> selectedTaskIdList = new ArrayList<Long>(10);
                    for (int selectRow : selectRows) {
                        DynamicObject rowObj = entity.get(selectRow);
                        DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                        selectedTaskIdList.add(flowrutask.getLong("id"));
                    }
                    Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);
                    // Rows whose task is processed, returned or expired are reported; tasks in any
                    // other status are queued for rollback.
                    for (int row : selectRows) {
                        DynamicObject dynamicObject = entity.get(row);
                        Long tId = dynamicObject.getLong("flowrutask.id");
                        String taskStatusStr = taskStatusMap.get(tId);
                        String name = dynamicObject.getString("name");
                        String number = dynamicObject.getString("number");
                        FlowRuTaskStatusEnum taskStatus =
                                FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                        if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                            processedList.add(ResManager.loadKDString("{0}\uff08\u5de5\u53f7\uff1a {1}\uff09 \u5df2\u8bc4\u4f30\u4efb\u52a1\uff0c\u4e0d\u652f\u6301\u9000\u56de\u3002",
                                    "EvaluateOverallEdit_7", "opmc-epa-formplugin",
                                    new Object[]{name, number}));
                        } else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                            returnedList.add(
                                    ResManager.loadKDString("{0}\uff08\u5de5\u53f7\uff1a {1}\uff09 \u4efb\u52a1\u5df2\u88ab\u4ed6\u4eba\u64cd\u4f5c\u9000\u56de\u3002", "EvaluateOverallEdit_8",
                                            "opmc-epa-formplugin", new Object[]{name, number}));
                        } else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                            expiredList.add(
                                    ResManager.loadKDString("{0}\uff08\u5de5\u53f7\uff1a {1}\uff09 \u5df2\u5931\u6548\u4efb\u52a1\uff0c\u4e0d\u652f\u6301\u9000\u56de\u3002", "EvaluateOverallEdit_9",
                                            "opmc-epa-formplugin", new Object[]{name, number}));
                        } else {
                            taskIdList.add(dynamicObject.getLong("flowrutask.id"));
                        }
                    }
                    String successMsg = ResManager.loadKDString("\u9000\u56de\u6210\u529f\u3002", "EvaluateOverallEdit_10",
                            "opmc-epa-formplugin", new Object[0]);
                    // With no failures, all queued tasks are rolled back, the grid is reloaded and
                    // a success notice is shown.
                    if (returnedList.isEmpty() && processedList.isEmpty() && expiredList.isEmpty()) {
                        List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(taskIdList, reason);
                        APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
                        List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                        initEvalOverlEntry(entryTaskIdList, Boolean.FALSE);
                        this.getView().showSuccessNotification(successMsg);
                    } else {
                        Map<String, Object> failMap = new HashMap<String, Object>(16);
                        failMap.put(FAIL_PROCESSED_KEY, processedList);
                        failMap.put(FAIL_RETURNED_KEY, returnedList);
                        failMap.put(FAIL_EXPIRED_KEY, expiredList);
                        // Same counting as the batch evaluation; the rollback runs for the
                        // remaining tasks only when at least one is left.
                        int success = selectRows.length - processedList.size() - returnedList.size()
                                - expiredList.size();
                        showBatchForm(selectRows.length, success, failMap,
                                ResManager.loadKDString("\u6279\u91cf\u9000\u56de", "EvaluateOverallEdit_11",
                                        "opmc-epa-formplugin", new Object[0]));
                        if (success != 0) {
                            List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(taskIdList, reason);
                            APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
                        }
                        // The grid is reloaded in both branches so rolled-back tasks show their
                        // new status.
                        List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                        initEvalOverlEntry(entryTaskIdList, Boolean.FALSE);
                    }
                }
                break;
            default:
                break;

        }
    }

    /**
     * Builds one rollback request per task id, in the order of taskIdList, with the task's process
     * and node ids read from the queried task objects.
     */
    private List<RollbackParamBo> assembleRollbackParam(List<Long> taskIdList, String reason) {
        // 构建RollbackParamBo数组
        List<RollbackParamBo> rollbackParamBoList = new ArrayList<>(10);
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
        Map<Long, DynamicObject> taskMap =
                Arrays.stream(taskObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
        for (int i = 0; i < taskIdList.size(); i++) {
            Long taskId = taskIdList.get(i);
            // Each id in taskIdList is expected among the queried tasks, since its process and
            // node ids are read without a null check.
            DynamicObject taskObj = taskMap.get(taskId);
            RollbackParamBo rollbackParamBo = new RollbackParamBo();
            rollbackParamBo.setRuProcId(taskObj.getLong("flowruproc.id"));
            rollbackParamBo.setRuNodeId(taskObj.getLong("flowrunode.id"));
            // Every request uses rollback type code "2", no task merging and the same reason.
            rollbackParamBo.setRollbackType("2");
            rollbackParamBo.setMergeTask(false);
            rollbackParamBo.setRuTaskId(taskId);
            rollbackParamBo.setReason(reason);
            rollbackParamBoList.add(rollbackParamBo);
        }

        return rollbackParamBoList;
    }

    // 校验所选任务状态后打开批量评估页面
    private void batchEval() {
        // Nothing happens beyond the tip when no row is selected.
        Boolean checkFlag = checkValidate();
        if (checkFlag) {
            EntryGrid grid = this.getControl("entryentity");
            DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
            int[] selectRows = grid.getSelectRows();
            List<Long> taskIdList = new ArrayList<Long>(10);
            List<Long> actEvalObjIdList = new ArrayList<Long>(10);
            // Task ids and object ids are collected in selection order as two parallel lists
            // passed to the batch form.
            for (int selectRow : selectRows) {
                DynamicObject rowObj = entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long taskId = flowrutask.getLong("id");
                taskIdList.add(taskId);

                DynamicObject actevalobj = rowObj.getDynamicObject("actevalobj");
                Long actEvalObjId = actevalobj.getLong("id");
                actEvalObjIdList.add(actEvalObjId);
            }
            Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
            Boolean invalidFlag = Boolean.FALSE;

            for (int selectRow : selectRows) {
                DynamicObject rowObj = entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long tId = flowrutask.getLong("id");

                String taskStatusStr = taskStatusMap.get(tId);
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                // A single processed, returned or expired row blocks the whole batch evaluation,
                // unlike submitTask, which reports failures row by row.
                if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus) || FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)
                        || FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("\u4ec5\u201c\u5f85\u8bc4\u4f30\u201d\u53ca\u201c\u8bc4\u4f30\u4e2d\u201d\u7684\u4efb\u52a1\u652f\u6301\u6279\u91cf\u8bc4\u4f30\u64cd\u4f5c\u3002", "EvaluateOverallEdit_12",
                                    "opmc-epa-formplugin", new Object[0]));
                    invalidFlag = Boolean.TRUE;
                    break;
                }
            }
            // After a refusal the grid is reloaded so the rows show the statuses that caused it.
            if (invalidFlag) {
                List<Map<String, Object>> taskList = getTaskList(getView().getFormShowParameter());
                initEvalOverlEntry(taskList, Boolean.FALSE);
                return;
            }

            // Opens the batch-evaluation modal with the JSON id lists; its result comes back in
            // closedCallBack under EPA_EVALOVERALL_EVAL.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_batcheval");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("taskIdList", JSON.toJSONString(taskIdList));
            showParameter.setCustomParam("actEvalObjIdList", JSON.toJSONString(actEvalObjIdList));
            showParameter.setCloseCallBack(new CloseCallBack(this, EPA_EVALOVERALL_EVAL));
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("580px");
            styleCss.setHeight("354px");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 校验所选任务状态后打开批量退回页面
     */
    private void rejectTask() {
        // Same selection and status gate as batchEval, but only task ids are passed to the reject
        // form.
        Boolean checkFlag = checkValidate();
        if (checkFlag) {
            EntryGrid grid = this.getControl("entryentity");
            DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
            int[] selectRows = grid.getSelectRows();
            List<Long> taskIdList = new ArrayList<Long>(10);
            for (int selectRow : selectRows) {
                DynamicObject rowObj = entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long taskId = flowrutask.getLong("id");
                taskIdList.add(taskId);
            }
            Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
            Boolean invalidFlag = Boolean.FALSE;
            for (int selectRow : selectRows) {
                DynamicObject rowObj = entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long tId = flowrutask.getLong("id");

                String taskStatusStr = taskStatusMap.get(tId);
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                // 已评估、已退回和已失效任务不可退回
                if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus) || FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)
                        || FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                    getView().showErrorNotification(ResManager.loadKDString("\u5f85\u8bc4\u4f30\u6216\u8005\u8bc4\u4f30\u4e2d\u4efb\u52a1\u624d\u53ef\u9000\u56de\u3002",
                            "EvaluateOverallEdit_13", "opmc-epa-formplugin", new Object[0]));
                    invalidFlag = Boolean.TRUE;
                    break;
                }

            }
            if (invalidFlag) {
                List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                initEvalOverlEntry(entryTaskIdList, Boolean.FALSE);
                return;
            }

            // The reject modal returns a reason that closedCallBack turns into rollback requests
            // under EPA_EVALOVERALL_REJECT.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_batchreject");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("taskIdList", JSON.toJSONString(taskIdList));
            showParameter.setCloseCallBack(new CloseCallBack(this, EPA_EVALOVERALL_REJECT));
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 保存所选行的总分区记录，仅待评估或评估中的任务可保存。
     */
    private void saveSumAreaRecord() {
        // There is no checkValidate call here; an empty selection ends at the tip in the else
        // branch below.
        EntryGrid grid = this.getControl("entryentity");
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
        int[] selectRows = grid.getSelectRows();
        // 获得任务列表
        List<Map<String, Object>> taskList = getTaskList(getView().getFormShowParameter());
        // Statuses are queried for every live task in the batch, which covers any selected row.
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId"))
                .collect(Collectors.toList());
        // 获得任务状态
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
        // 待执行的 SumRecord 数据集合
        DynamicObjectCollection dyObjs = new DynamicObjectCollection();
        Boolean invalidFlag = Boolean.FALSE;

        // 校验：所选任务都须为待评估或评估中
        for (int selectRow : selectRows) {
            DynamicObject rowObj = entity.get(selectRow);
            DynamicObject taskObj = rowObj.getDynamicObject("flowrutask");
            Long tId = taskObj.getLong("id");
            String taskStatusStr = taskStatusMap.get(tId);
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);

            // A status missing from the map counts as invalid too, so a selected task no longer
            // among the user's live tasks blocks the save.
            if (taskStatus == null || FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)
                    || FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)
                    || FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                getView().showErrorNotification(ResManager.loadKDString("\u5f85\u8bc4\u4f30\u6216\u8005\u8bc4\u4f30\u4e2d\u4efb\u52a1\u624d\u53ef\u4fdd\u5b58\u3002",
                        "EvaluateOverallEdit_14", "opmc-epa-formplugin", new Object[0]));
                invalidFlag = Boolean.TRUE;
                // Stops at the first invalid row; rows collected before it are not saved because
                // saving requires invalidFlag to stay false.
                break;
            } else {
                dyObjs.add(rowObj);
            }
        }

        if (!invalidFlag) {
            if (dyObjs.size() > 0) {
                APP_SERVICE.saveSumRecord(dyObjs);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\uff01", "EvaluateOverallEdit_15", "opmc-epa-formplugin",
                                new Object[0]));
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "EvaluateOverallEdit_16", "opmc-epa-formplugin",
                                new Object[0]));
            }
        }

        // The grid is reloaded whatever the outcome, so refused rows show their current status.
        initEvalOverlEntry(taskList, Boolean.FALSE);
    }

    /**
     * Returns false and shows a tip when no row is selected; otherwise true.
     */
    private Boolean checkValidate() {
        Boolean checkFlag = true;
        EntryGrid grid = this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        // 判断是否选择具体的行。
        if (selectRows.length == 0) {
            checkFlag = false;
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "EvaluateOverallEdit_16",
                    "opmc-epa-formplugin", new Object[0]));
        }
        return checkFlag;
    }

    /**
     * 提交任务
     */
    private void submitTask() {
        // 校验
        Boolean checkFlag = checkValidate();

        if (checkFlag) {

            DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");

            // 通过任务获取方案的配置信息
            Long firstTaskId = entity.get(0).getLong("flowrutask.id");

            Map<String, Boolean> mustInputMap = APP_SERVICE.querySumMustInputMap(firstTaskId);
            Map<String, String> sumCustNameMap = APP_SERVICE.querySumCustNameMap(firstTaskId);

            // Each flag says whether its summary field must be filled; ole and eval flags are
            // null-checked where used below.
            Boolean oseMustInput = mustInputMap.get("ose");
            Boolean oleMustInput = mustInputMap.get("ole");
            Boolean evalMustInput = mustInputMap.get("eval");

            EntryGrid grid = this.getControl("entryentity");

            int[] selectRows = grid.getSelectRows();
            // Statuses are fetched from the server for the selected tasks only.
            List<Long> selectedTaskIdList = new ArrayList<Long>(10);
            for (int selectRow : selectRows) {
                DynamicObject rowObj = entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                selectedTaskIdList.add(flowrutask.getLong("id"));
            }
            Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);

            DynamicObjectCollection dyObjs = new DynamicObjectCollection();
            List<Long> taskIdList = new ArrayList<Long>(10);

            Map<String, Object> failMap = new HashMap<String, Object>(16);
            // 已评估任务
            List<String> processedList = new ArrayList<String>(10);
            // 已退回任务
            List<String> returnedList = new ArrayList<String>(10);
            // 已失效任务
            List<String> expiredList = new ArrayList<String>(10);
            // 不满足必填项
            List<String> mustInputInvalidList = new ArrayList<String>(10);

            // Rows are sorted into three status failures, must-input failures, and rows that pass
            // and will be saved and submitted.
            for (int selectRow : selectRows) {
                DynamicObject rowObj = entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long tId = flowrutask.getLong("id");
                String taskStatusStr = taskStatusMap.get(tId);
                String name = rowObj.getString("name");
                String number = rowObj.getString("number");
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                    processedList.add(ResManager.loadKDString("{0}\uff08\u5de5\u53f7\uff1a {1}\uff09 \u5df2\u8bc4\u4f30\u4efb\u52a1\uff0c\u4e0d\u652f\u6301\u63d0\u4ea4\u3002",
                            "EvaluateOverallEdit_17", "opmc-epa-formplugin", new Object[]{name, number}));
                } else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                    returnedList.add(ResManager.loadKDString("{0}\uff08\u5de5\u53f7\uff1a {1}\uff09 \u5df2\u9000\u56de\u4efb\u52a1\uff0c\u4e0d\u652f\u6301\u63d0\u4ea4\u3002",
                            "EvaluateOverallEdit_18", "opmc-epa-formplugin", new Object[]{name, number}));
                } else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                    expiredList.add(ResManager.loadKDString("{0}\uff08\u5de5\u53f7\uff1a {1}\uff09 \u5df2\u5931\u6548\u4efb\u52a1\uff0c\u4e0d\u652f\u6301\u9000\u56de\u3002",
                            "EvaluateOverallEdit_19", "opmc-epa-formplugin", new Object[]{name, number}));
                } else {
                    // 校验一下必填项
                    List<String> mustInputErrorList = new ArrayList<String>(10);
                    BigDecimal ose = rowObj.getBigDecimal("ose");
                    String oseFiledName = sumCustNameMap.get("ose");
                    if (HRObjectUtils.isEmpty(ose) && oseMustInput && !HRStringUtils.isEmpty(oseFiledName)) {
                        mustInputErrorList.add(oseFiledName);
                    }

                    String ole = rowObj.getString("ole");
                    String oleFieldName = sumCustNameMap.get("ole");
                    if (HRObjectUtils.isEmpty(ole) && oleMustInput != null && oleMustInput
                            && !HRStringUtils.isEmpty(oleFieldName)) {
                        mustInputErrorList.add(oleFieldName);
                    }

                    String eval = rowObj.getString("eval");
                    String evalFieldName = sumCustNameMap.get("eval");
                    if (HRObjectUtils.isEmpty(eval) && evalMustInput != null && evalMustInput
                            && !HRStringUtils.isEmpty(evalFieldName)) {
                        mustInputErrorList.add(evalFieldName);
                    }

                    // The missing count picks a message with matching placeholders; for example
                    // empty ose and eval give a list of 2 and message _21 with both names, while a
                    // count of 0 lets the row pass.
                    if (mustInputErrorList.size() == 1) {
                        mustInputInvalidList.add(
                                ResManager.loadKDString("{0} {1} {2}\u5b57\u6bb5\u4e3a\u5fc5\u586b\u9879\u3002", "EvaluateOverallEdit_20",
                                        "opmc-epa-formplugin",
                                        new Object[]{name, number, mustInputErrorList.get(0)}));
                    } else if (mustInputErrorList.size() == 2) {
                        mustInputInvalidList.add(
                                ResManager.loadKDString("{0} {1} {2}\u3001{3}\u5b57\u6bb5\u4e3a\u5fc5\u586b\u9879\u3002", "EvaluateOverallEdit_21",
                                        "opmc-epa-formplugin", new Object[]{name, number, mustInputErrorList.get(0),
                                                mustInputErrorList.get(1)}));
                    } else if (mustInputErrorList.size() == 3) {
                        mustInputInvalidList.add(
                                ResManager.loadKDString("{0} {1} {2}\u3001{3}\u3001{4}\u5b57\u6bb5\u4e3a\u5fc5\u586b\u9879\u3002", "EvaluateOverallEdit_22",
                                        "opmc-epa-formplugin", new Object[]{name, number, mustInputErrorList.get(0),
                                                mustInputErrorList.get(1), mustInputErrorList.get(2)}));
                    } else {
                        // 收集必填项校验通过的数据。
                        dyObjs.add(rowObj);
                        Long taskId = flowrutask.getLong("id");
                        taskIdList.add(taskId);
                    }
                }
            }
            // Any status failure aborts the whole submit before anything is saved, whereas
            // must-input failures only drop their own rows.
            if (!processedList.isEmpty() || !returnedList.isEmpty() || !expiredList.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("\u5f85\u8bc4\u4f30\u6216\u8005\u8bc4\u4f30\u4e2d\u4efb\u52a1\u624d\u53ef\u63d0\u4ea4\u3002",
                        "EvaluateOverallEdit_23", "opmc-epa-formplugin", new Object[0]));
                List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                initEvalOverlEntry(entryTaskIdList, Boolean.FALSE);
                return;
            }
            // Passing rows are saved first, then their tasks are submitted; with no passing rows
            // the submit call is skipped.
            APP_SERVICE.saveSumRecord(dyObjs);
            if (!taskIdList.isEmpty()) {
                APP_SERVICE.submitTask(taskIdList);
            }
            failMap.put(FAIL_PROCESSED_KEY, processedList);
            failMap.put(FAIL_RETURNED_KEY, returnedList);
            failMap.put(FAIL_EXPIRED_KEY, expiredList);
            failMap.put(FAIL_MUSTINPUT_KEY, mustInputInvalidList);

            // Full success shows a notice; otherwise the dialog receives the selection size and
            // the passed count, e.g. 4 selected with 1 missing field gives total 4, success 3.
            if (selectRows.length == taskIdList.size()) {
                getView().showSuccessNotification(ResManager.loadKDString("\u63d0\u4ea4\u6210\u529f\u3002", "EvaluateOverallEdit_24",
                        "opmc-epa-formplugin", new Object[0]));
            } else {
                this.showBatchForm(selectRows.length, taskIdList.size(), failMap,
                        ResManager.loadKDString("\u6279\u91cf\u63d0\u4ea4", "EvaluateOverallEdit_25", "opmc-epa-formplugin",
                                new Object[0]));
            }

            // The grid is reloaded so submitted tasks show their new status.
            List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
            initEvalOverlEntry(entryTaskIdList, Boolean.FALSE);
        }
    }

    /**
     * 统一弹批量操作结果
     */
    private void showBatchForm(int total, int success, Map<String, Object> failMap, String caption) {
        // The must-input list is present only when submitTask built the map; the evaluation and
        // reject callbacks leave it null, which the check below allows for.
        List<String> processedList = (List<String>) failMap.get(FAIL_PROCESSED_KEY);
        List<String> expiredList = (List<String>) failMap.get(FAIL_EXPIRED_KEY);
        List<String> returnedList = (List<String>) failMap.get(FAIL_RETURNED_KEY);
        List<String> mustInputInvalidList = (List<String>) failMap.get(FAIL_MUSTINPUT_KEY);
        // Failure messages are merged in the order processed, expired, returned; must-input
        // messages are appended later.
        List<String> failList = Stream.of(processedList, expiredList, returnedList).flatMap(Collection::stream)
                .collect(Collectors.toList());

        // When every selected row failed for the same reason, a single error replaces the dialog;
        // checks run in the order returned, processed, must-input, expired.
        if (total == returnedList.size()) {
            getView().showErrorNotification(
                    ResManager.loadKDString("\u4efb\u52a1\u5df2\u9000\u56de\u3002", "EvaluateOverallEdit_26", "opmc-epa-formplugin",
                            new Object[0]));
            return;
        }

        if (total == processedList.size()) {
            getView().showErrorNotification(
                    ResManager.loadKDString("\u4efb\u52a1\u5df2\u8bc4\u4f30\u3002", "EvaluateOverallEdit_27", "opmc-epa-formplugin",
                            new Object[0]));
            return;
        }

        if (mustInputInvalidList != null && !mustInputInvalidList.isEmpty()) {
            if (total == mustInputInvalidList.size()) {
                getView().showErrorNotification(
                        ResManager.loadKDString("\u672a\u586b\u5199\u5fc5\u586b\u9879\u3002", "EvaluateOverallEdit_28", "opmc-epa-formplugin",
                                new Object[0]));
                return;
            } else {
                // Must-input failures that do not cover the whole selection join the dialog's
                // failure list after the status failures.
                failList.addAll(mustInputInvalidList);
            }
        }

        if (total == expiredList.size()) {
            getView().showErrorNotification(
                    ResManager.loadKDString("\u4efb\u52a1\u5df2\u5931\u6548\u3002", "EvaluateOverallEdit_29", "opmc-epa-formplugin",
                            new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        // The result modal receives total and success counts plus the failure messages as a JSON
        // array.
        formShowParameter.setCustomParam("total", total);
        formShowParameter.setCustomParam("success", success);
        formShowParameter.setCustomParam("fail", JSON.toJSONString(failList));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("epa_evaloverall_batchmsg");
        formShowParameter.setCaption(caption);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("460px");
        styleCss.setHeight("294px");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // 给到打开表单参数并打开
        this.getView().showForm(formShowParameter);
    }

    /**
     * 查看流程
     */
    private void viewWF() {
        // Statuses are queried for every live task, so the selected row's status is read from the
        // server.
        List<Map<String, Object>> taskList = getTaskList(this.getView().getFormShowParameter());
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId"))
                .collect(Collectors.toList());
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);

        EntryGrid grid = this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        // Exactly one row must be selected; zero and several rows get separate tips.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "EvaluateOverallEdit_16",
                    "opmc-epa-formplugin", new Object[0]));
        } else if (selectRows.length > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u53ea\u80fd\u9009\u62e9\u4e00\u6761\u6570\u636e\u3002", "EvaluateOverallEdit_30", "opmc-epa-formplugin",
                            new Object[0]));
        } else {
            DynamicObjectCollection entries =
                    getModel().getDataEntity(Boolean.TRUE.booleanValue()).getDynamicObjectCollection("entryentity");
            Long taskId = entries.get(selectRows[0]).getLong("flowrutask.id");
            String taskStatusStr = taskStatusMap.get(taskId);
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
            // An expired task, or one missing from the status map, is refused and the grid is
            // reloaded.
            if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus) || taskStatus == null) {
                getView().showErrorNotification(
                        ResManager.loadKDString("\u4efb\u52a1\u5df2\u5931\u6548\u3002", "EvaluateOverallEdit_29", "opmc-epa-formplugin",
                                new Object[0]));
                initEvalOverlEntry(taskList, Boolean.FALSE);
                return;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            // Looks up the task's process instance and passes its id along with the task id to the
            // workflow view modal.
            DynamicObject evalflowinsObj = APP_SERVICE.queryFlowRuProcByTaskId(taskId);
            formShowParameter.setCustomParam("evalflowinsId", evalflowinsObj.getLong("id"));
            formShowParameter.setCustomParam("taskId", taskId);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("epa_workflow_proc");
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("600");
            styleCss.setHeight("600");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

            // 给到打开表单参数并打开
            this.getView().showForm(formShowParameter);

        }
    }

    /**
     * 根据批量任务ID，获取任务信息
     *
     * @param parameter
     * @return
     */
    private List<Map<String, Object>> getTaskList(FormShowParameter parameter) {
        // batchTaskId arrives as a String custom param and is parsed to a Long; when it is absent
        // an empty list is returned, which callers treat as "no tasks".
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
        if (batchTaskIdObj != null) {
            Long batchTaskId = Long.parseLong((String) (batchTaskIdObj));
            // 按任务状态和当前处理人过滤
            QFilter taskStatusFilter =
                    new QFilter("taskstatus", "in",
                            Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                                    FlowRuTaskStatusEnum.PROCESSING.getCode(),
                                    FlowRuTaskStatusEnum.PROCESSED.getCode(),
                                    FlowRuTaskStatusEnum.RETURNED.getCode()));
            taskStatusFilter.and("handler", "=", RequestContext.get().getCurrUserId());
            return FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
        } else {
            return new ArrayList<Map<String, Object>>(10);
        }
    }

    // 查询批量任务下已失效的任务
    private List<Map<String, Object>> getExpiredTaskList(FormShowParameter parameter) {
        // Unlike getTaskList, this query has no handler filter, so any expired task in the batch
        // counts; preOpenForm uses it to choose its message.
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
        if (batchTaskIdObj != null) {
            Long batchTaskId = Long.parseLong((String) (batchTaskIdObj));
            QFilter taskStatusFilter = new QFilter("taskstatus", "in",
                    Collections.singletonList(FlowRuTaskStatusEnum.EXPIRED.getCode()));
            return APP_SERVICE.getBatchTaskList(batchTaskId, taskStatusFilter);
        } else {
            return new ArrayList<Map<String, Object>>(10);
        }
    }

    /**
     * All three labels come from the activity of the first task; the activity and its scheme's
     * assess scope are read without null checks.
     */
    private void initActivityInfo(List<Map<String, Object>> taskList) {
        Long taskId = (Long) taskList.get(0).get("taskId");
        // 评估活动
        DynamicObject activityObj = APP_SERVICE.queryActivityByTaskId(taskId);
        String activityName = activityObj.getString("name");
        Label acap = this.getView().getControl(ACAP);
        acap.setText(activityName);
        // 评估期间
        String activityPeriod = activityObj.getString("period");
        Label periodap = this.getView().getControl(PERIODAP);
        periodap.setText(activityPeriod);
        // 评估方案
        DynamicObject assessscopeObj = activityObj.getDynamicObject("executescheme.assessscope");
        Label schemeap = this.getView().getControl(SCHEMEAP);
        schemeap.setText(assessscopeObj.getString("name"));
    }

    /**
     * 操作之前
     *
     * @param args 前置操作参数对象
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * 操作之后
     *
     * @param eventArgs 后置操作参数对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        // Statuses are loaded for all live tasks before the operation key is known, even for
        // operations that ignore them.
        super.afterDoOperation(eventArgs);
        List<Map<String, Object>> taskList = getTaskList(this.getView().getFormShowParameter());
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId"))
                .collect(Collectors.toList());
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);

        String key = eventArgs.getOperateKey();
        switch (key) {
            case DETAIL:
                // The detail operation targets the entry's current row, the one whose button was
                // clicked.
                int selectedRow = getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject dyObj = getModel().getEntryRowEntity("entryentity", selectedRow);
                Long actEvalObjId = dyObj.getLong("actevalobj.id");
                Long taskId = dyObj.getLong("flowrutask.id");
                String taskStatusStr = taskStatusMap.get(taskId);
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                // Expired or unknown tasks are refused and the grid is reloaded, as in viewWF.
                if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus) || taskStatus == null) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("\u4efb\u52a1\u5df2\u5931\u6548\u3002", "EvaluateOverallEdit_29", "opmc-epa-formplugin",
                                    new Object[0]));
                    initEvalOverlEntry(taskList, Boolean.FALSE);
                    return;
                }

                FormShowParameter formShowParameter = new FormShowParameter();
                // 设置打开的表单标识
                formShowParameter.setFormId("epa_evalmulti_detail");
                // 设置打开的表单状态为查看状态
                formShowParameter.setStatus(OperationStatus.VIEW);
                // 设置打开的表单是否有权限
                formShowParameter.setHasRight(true);
                // 设置打开的表单类型为模态窗口
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 设置打开的表单的自定义参数
                formShowParameter.setCustomParam("taskId", taskId);
                // The batch task id is forwarded so the detail form can resolve the same batch.
                formShowParameter.setCustomParam("actevalobj", actEvalObjId);
                formShowParameter.setCustomParam("batchTaskId",
                        getView().getFormShowParameter().getCustomParam("batchTaskId"));
                // 设置打开的表单（页面）标题
                formShowParameter.setCaption(
                        ResManager.loadKDString("\u4ed6\u4eba\u8bc4\u4f30\u8be6\u60c5", "EvaluateOverallEdit_31", "opmc-epa-formplugin",
                                new Object[0]));
                // 给到打开表单参数并打开
                getView().showForm(formShowParameter);
                break;
            // 刷新总分区
            case REFRESH:
                // Refresh rebuilds the whole grid from the server.
                initEvalOverlEntry(taskList, Boolean.FALSE);
                break;
            default:
                break;
        }

    }

    /**
     * 初始化总分区，isInit 标识首次加载
     */
    private void initEvalOverlEntry(List<Map<String, Object>> taskList, Boolean isInit) {
        // 加载总分区
        if (taskList == null || taskList.size() == 0) {
            // With no live tasks the entry is emptied and redrawn instead of loaded.
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
        } else {
            // 根据任务中的评估对象ID查询评估对象及其绩效档案
            List<Long> actEvalObjIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("actEvaObjId"))
                    .collect(Collectors.toList());
            // Objects are indexed by id so each task can be paired with its object and its
            // performance file.
            DynamicObject[] actEvalObjs = APP_SERVICE.queryEvalObjById(actEvalObjIdList);
            Map<Long, DynamicObject> actEvalObjMap = Arrays.asList(actEvalObjs).stream()
                    .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
            List<Long> perffilesIdList =
                    Arrays.asList(actEvalObjs).stream().map(actEvalObj -> actEvalObj.getLong("perffile.id"))
                            .collect(Collectors.toList());
            DynamicObject[] perffiles = APP_SERVICE.queryPerffileById(perffilesIdList);
            Map<Long, DynamicObject> perffilesMap = Arrays.asList(perffiles).stream()
                    .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
            List<Long> taskIdList =
                    taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId")).collect(Collectors.toList());

            // Maps task id to its evaluation object; every task's object must be among those
            // queried, since Collectors.toMap rejects null values and duplicate task ids.
            Map<Long, DynamicObject> taskActEvalObjMap = taskList.stream().collect(
                    Collectors.toMap(x -> (Long) x.get("taskId"), y -> actEvalObjMap.get(y.get("actEvaObjId"))));
            // 查询任务已有的总分区记录
            DynamicObject[] actEvalObjSumRecord = APP_SERVICE.queryEvalObjSumRecordByTaskId(taskIdList);

            // Node results are looked up in assembleData by each task's process id to fill the
            // node1..nodeN columns.
            Map<Long, List<BigDecimal>> ndrMap = APP_SERVICE.queryObjNodeResRecordByTaskIdList(taskIdList);

            List<LinkedHashMap<String, Object>> recordList =
                    assembleData(taskIdList, taskActEvalObjMap, perffilesMap, actEvalObjSumRecord, ndrMap);

            // Rows are ordered by the task-status code as a string, then by number as a string, so
            // the order follows the codes' text rather than enum order; both values must be
            // non-null.
            recordList = recordList.stream()
                    .sorted(Comparator.comparing((LinkedHashMap<String, Object> obj) -> obj.get("taskstatus").toString())
                            .thenComparing(obj -> obj.get("number").toString()))
                    .collect(Collectors.toList());
            // On a refresh that yields no rows the entry is cleared; otherwise the rows replace
            // the grid and styles are applied.
            if (!isInit && recordList.isEmpty()) { // 非首次加载且无数据时清空分录
                AbstractFormDataModel model = (AbstractFormDataModel) getModel();
                model.deleteEntryData("entryentity");
                this.getView().updateView("entryentity");
            } else {
                addEntryRowAndSetInitData(recordList);
                initCellFontColorAndEditable();
            }
        }
    }

    private List<LinkedHashMap<String, Object>> assembleData(List<Long> taskIdList,
                                                             Map<Long, DynamicObject> taskActEvalObjMap,
                                                             Map<Long, DynamicObject> perffilesMap,
                                                             DynamicObject[] actEvalObjSumRecord,
                                                             Map<Long, List<BigDecimal>> ndrMap) {
        // Task objects are loaded once and turned into four lookups by task id; duplicate ids keep
        // the last value.
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
        Map<Long, Boolean> isRollBackedMap = Arrays.asList(taskObjs).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getBoolean("isrollbacked"), (v1, v2) -> v2));
        Map<Long, String> taskStatusMap = Arrays.asList(taskObjs).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus"), (v1, v2) -> v2));
        Map<Long, Long> taskProcMap = Arrays.asList(taskObjs).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("flowruproc.id"), (v1, v2) -> v2));
        Map<Long, Long> taskNodeMap = Arrays.asList(taskObjs).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("flowrunode.id"), (v1, v2) -> v2));
        // Ids of tasks that already have a summary record decide which of the two passes below
        // builds each row.
        List<Long> sumAreaTaskIdList = Arrays.asList(actEvalObjSumRecord).stream()
                .map(record1 -> record1.getLong("flowrutask.id")).collect(Collectors.toList());
        List<LinkedHashMap<String, Object>> recordList = new ArrayList<LinkedHashMap<String, Object>>(10);

        // 层级分布统计
        Map<String, Integer> levelStatMap = new HashMap<>(8);

        // First pass: tasks with no saved summary record get rows with default values plus
        // carried-over level and comment.
        for (int i = 0; i < taskIdList.size(); i++) {
            Long taskId = taskIdList.get(i);
            Long flowruprocId = taskProcMap.get(taskId);
            // 尚无总分区记录的任务
            if (!sumAreaTaskIdList.contains(taskId)) {
                LinkedHashMap<String, Object> record = new LinkedHashMap<String, Object>(16);
                DynamicObject actEvalObj = taskActEvalObjMap.get(taskId);
                // Person name and number come from person.name and person.number here, whereas the
                // second pass reads perffile.name and perffile.billno.
                record.put("actevalobj", actEvalObj.getLong("id"));
                record.put("perffile", actEvalObj.getLong("perffile.id"));
                record.put("flowrutask", taskId);
                record.put("name", actEvalObj.getString("person.name"));
                record.put("number", actEvalObj.getString("person.number"));
                record.put("adminorg", actEvalObj.getString("perffile.adminOrg.name"));
                record.put("position", actEvalObj.getString("perffile.position.name"));
                record.put("job", actEvalObj.getString("perffile.job.name"));
                record.put("adminorgbd", actEvalObj.getLong("perffile.adminOrg.id"));
                record.put("positionbd", actEvalObj.getLong("perffile.position.id"));
                record.put("jobbd", actEvalObj.getLong("perffile.job.id"));

                DynamicObject perffile = perffilesMap.get(actEvalObj.getLong("perffile.id"));
                record.put("adminorgst", perffile.getString("adminOrg.sortcode"));
                record.put("positionindex", perffile.getString("position.index"));
                record.put("person", perffile.getLong("depemp.person.id"));

                // Node results fill keys node1, node2 and so on in list order; for example [80,
                // 90] gives node1=80 and node2=90, and a missing list adds no node keys.
                List<BigDecimal> ndrList = ndrMap.get(flowruprocId);
                if (!HRObjectUtils.isEmpty(ndrList)) {
                    for (int j = 0; j < ndrList.size(); j++) {
                        BigDecimal sont = ndrList.get(j);
                        String nodeKey = "node" + (j + 1);
                        record.put(nodeKey, sont);
                    }
                }
                // sumareains 0 marks a row with no saved record; ose starts null and ole and eval
                // start empty.
                record.put("sumareains", 0L);
                BigDecimal initOse = null;
                record.put("ose", initOse);
                record.put("ole", "");
                record.put("eval", "");
                // The level is carried over from the record of the previous role's last task,
                // unless no such task exists (null or 0), it has no record, or its level equals
                // the "$$NOTNEEDCARRY$$" marker.
                Long preOleTaskId = APP_SERVICE.queryPreRoleLastTaskOfNextGrade(taskId);

                if (preOleTaskId != null && preOleTaskId != 0) {
                    DynamicObject sumAreaEvalRecord = APP_SERVICE.querySumAreaEvalRecord(preOleTaskId);

                    if (sumAreaEvalRecord != null) {
                        if (!HRStringUtils.equals("$$NOTNEEDCARRY$$", sumAreaEvalRecord.getString("ole"))) {
                            record.put("ole", sumAreaEvalRecord.getString("ole"));
                        }
                    }
                }

                // The comment is carried over under the same rules, through a separate lookup of
                // the previous task.
                Long preEvalTaskId = APP_SERVICE.queryPreRoleLastTaskOfNextEval(taskId);

                if (preEvalTaskId != null && preEvalTaskId != 0) {
                    DynamicObject sumAreaEvalRecord = APP_SERVICE.querySumAreaEvalRecord(preEvalTaskId);
                    if (sumAreaEvalRecord != null) {
                        if (!HRStringUtils.equals("$$NOTNEEDCARRY$$", sumAreaEvalRecord.getString("eval"))) {
                            record.put("eval", sumAreaEvalRecord.getString("eval"));
                        }
                    }
                }

                record.put("taskstatus", taskStatusMap.get(taskId));

                // 开始进行层级分布统计
                String oleStr = (String) record.get("ole");
                Integer levelStat = levelStatMap.get(oleStr);
                if (levelStat == null) {
                    levelStat = 0;
                }
                levelStatMap.put(oleStr, ++levelStat);

                recordList.add(record);
            }
        }
        // Second pass: tasks with a saved summary record start from the saved score, level and
        // comment.
        for (int i = 0; i < actEvalObjSumRecord.length; i++) {
            // 已有总分区记录的任务
            LinkedHashMap<String, Object> record = new LinkedHashMap<String, Object>(16);
            DynamicObject sumRecordObj = actEvalObjSumRecord[i];
            Long taskId = sumRecordObj.getLong("flowrutask.id");
            Long flowruprocId = taskProcMap.get(taskId);
            Long actEvalObjId = sumRecordObj.getLong("actevalobj");
            // The object is looked up by the record's task id, so each record's task must be in
            // taskIdList.
            DynamicObject actEvalObj = taskActEvalObjMap.get(taskId);
            record.put("actevalobj", actEvalObjId);
            record.put("perffile", actEvalObj.get("perffile.id"));
            record.put("flowrutask", taskId);
            record.put("name", actEvalObj.getString("perffile.name"));
            record.put("number", actEvalObj.getString("perffile.billno"));
            record.put("adminorg", actEvalObj.getString("perffile.adminOrg.name"));
            record.put("position", actEvalObj.getString("perffile.position.name"));
            record.put("job", actEvalObj.getString("perffile.job.name"));
            record.put("adminorgbd", actEvalObj.getLong("perffile.adminOrg.id"));
            record.put("positionbd", actEvalObj.getLong("perffile.position.id"));
            record.put("jobbd", actEvalObj.getLong("perffile.job.id"));

            DynamicObject perffile = perffilesMap.get(actEvalObj.getLong("perffile.id"));
            record.put("adminorgst", perffile.getString("adminOrg.sortcode"));
            record.put("positionindex", perffile.getString("position.index"));
            record.put("person", perffile.getLong("depemp.person.id"));

            List<BigDecimal> ndrList = ndrMap.get(flowruprocId);
            if (!HRObjectUtils.isEmpty(ndrList)) {
                for (int j = 0; j < ndrList.size(); j++) {
                    BigDecimal sont = ndrList.get(j);
                    String nodeKey = "node" + (j + 1);
                    record.put(nodeKey, sont);
                }
            }

            // The saved record's id is carried in sumareains, unlike the 0 used for new rows.
            record.put("sumareains", sumRecordObj.getLong("id"));
            record.put("ose", sumRecordObj.getBigDecimal("ose"));
            record.put("ole", sumRecordObj.get("ole"));
            record.put("eval", sumRecordObj.getString("eval"));
            record.put("taskstatus", taskStatusMap.get(taskId));

            // The rollback flag is unboxed directly, so each task with a record must also be among
            // the queried task objects.
            boolean isrollbacked = isRollBackedMap.get(taskId);
            String taskStatus = taskStatusMap.get(taskId);
            // 待评估且未被退回的任务，带出上一角色的等级和评语
            if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                sumRecordObj.getDate("modifytime");
                Long preOleTaskId = APP_SERVICE.queryPreRoleLastTaskOfNextGrade(taskId);
                if (preOleTaskId != null && preOleTaskId != 0) {
                    DynamicObject sumAreaEvalRecord = APP_SERVICE.querySumAreaEvalRecord(preOleTaskId);
                    if (!isrollbacked) {
                        if (sumAreaEvalRecord != null) {
                            if (!HRStringUtils.equals("$$NOTNEEDCARRY$$", sumAreaEvalRecord.getString("ole"))) {
                                record.put("ole", sumAreaEvalRecord.getString("ole"));
                            }
                        }
                    }

                }
                Long preEvalTaskId = APP_SERVICE.queryPreRoleLastTaskOfNextEval(taskId);
                if (preEvalTaskId != null && preEvalTaskId != 0) {
                    DynamicObject sumAreaEvalRecord = APP_SERVICE.querySumAreaEvalRecord(preEvalTaskId);
                    if (!isrollbacked) {
                        if (sumAreaEvalRecord != null) {
                            if (!HRStringUtils.equals("$$NOTNEEDCARRY$$", sumAreaEvalRecord.getString("eval"))) {
                                record.put("eval", sumAreaEvalRecord.getString("eval"));
                            }
                        }
                    }
                }
            }

            recordList.add(record);

            // 开始进行层级分布统计
            String oleStr = (String) record.get("ole");
            Integer levelStat = levelStatMap.get(oleStr);
            if (levelStat == null) {
                levelStat = 0;
            }
            levelStatMap.put(oleStr, ++levelStat);

        }

        // The "total" key holds the row count from both passes and is sent with the level counts
        // to the statistics panel.
        levelStatMap.put("total", recordList.size());
        LevelStatUtils.initLevelStat(this.getView(), null, levelStatMap);

        return recordList;
    }

    /**
     * 将list中的数据封装成值插入表格中
     */
    private void addEntryRowAndSetInitData(List<LinkedHashMap<String, Object>> recordList) {
        // Columns are taken from the first record's keys; both passes of assembleData insert keys
        // in the same order, and LinkedHashMap keeps a key's first position when ole or eval is
        // overwritten, so values() lines up with these columns.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (Map.Entry<String, Object> record : recordList.get(0).entrySet()) {
            vs.addField(record.getKey(), new Object[0]);
        }
        for (LinkedHashMap<String, Object> recordMap : recordList) {
            vs.addRow(recordMap.values().toArray());
        }
        // Existing rows are replaced only when at least one row was added.
        int count = vs.getCount();
        if (count > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Old rows are deleted, the new rows are created in one batch between beginInit and
            // endInit, and the entry is then redrawn.
            model.deleteEntryData("entryentity");
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    private void initToolBar(List<Map<String, Object>> taskList) {
        Long taskId = (Long) taskList.get(0).get("taskId");
        // The cross-evaluation flag of the first task applies to the whole page; it must be
        // present, since it is unboxed without a null check.
        boolean isCrossOver = (boolean) taskList.get(0).get("iscrossevaluate");
        if (isCrossOver) {
            // 跨级评估
            this.getView().setVisible(Boolean.FALSE, new String[]{REJECT, "ose", "ole", "eval"});
        } else {
            // Otherwise only the first node and role check applies, and that check also uses the
            // first task.
            Boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);
            if (firstNodeAndRole) {
                // 如果任务所在的节点是评估流程的第一个节点时，隐藏“退回”按钮
                this.getView().setVisible(Boolean.FALSE, new String[]{REJECT});
            }
        }
    }

    /**
     * 初始化所有字段的字体颜色 可用不可用
     */
    private void initCellFontColorAndEditable() {
        // Colors the status cell of each row and locks the edit columns of finished rows; statuses
        // with no match, such as an unknown code, get no style.
        EntryGrid grid = this.getControl("entryentity");
        List<CellStyle> cellStyles = new ArrayList<CellStyle>(10);
        DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject rowObj = entity.get(i);
            FlowRuTaskStatusEnum taskStatus =
                    FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(rowObj.getString("taskstatus"));
            // Waiting and processing rows keep their edit columns enabled and only get a status
            // color.
            if (FlowRuTaskStatusEnum.WAITING.equals(taskStatus) || FlowRuTaskStatusEnum.PROCESSING.equals(taskStatus)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("taskstatus");
                cellStyle.setRow(i);
                cellStyle.setForeColor("#FF5F1F");
                cellStyles.add(cellStyle);
            }

            // Processed rows get another color and their score, level and comment cells are
            // disabled for that row.
            if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("taskstatus");
                cellStyle.setRow(i);
                cellStyle.setForeColor("#1BA854");
                cellStyles.add(cellStyle);
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"ose", "ole", "eval"});
            }

            // Returned rows get a third color and are locked the same way.
            if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("taskstatus");
                cellStyle.setRow(i);
                cellStyle.setForeColor("#FB2323");
                cellStyles.add(cellStyle);
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"ose", "ole", "eval"});
            }
        }
        // All styles are sent in one call after the loop, replacing the grid's cell styles.
        grid.setCellStyle(cellStyles);
    }

    // 校验评分范围，并在开启等级计算时根据评分计算等级
    private void calOle(Long taskId, Long actEvalObjId, BigDecimal newValue, BigDecimal oldValue, int currentRow) {
        // 获取考核表ID
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);

        Long assessFormId = assessForm.getLong("id");

        String minScoreStr = this.getPageCache().get(assessFormId + "_min");
        String maxScoreStr = this.getPageCache().get(assessFormId + "_max");

        BigDecimal maxScore, minScore;

        // Only the max key is tested; both bounds are written together, so one missing value means
        // neither is cached yet.
        if (HRStringUtils.isEmpty(maxScoreStr)) {
            // The range is queried by this row's evaluation object, and then reused for later rows
            // sharing the same assessment form.
            Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
            maxScore = scoreRangeMap.get("maxscore");
            minScore = scoreRangeMap.get("minscore");
            this.getPageCache().put(assessFormId + "_max", String.valueOf(maxScore));
            this.getPageCache().put(assessFormId + "_min", String.valueOf(minScore));
        } else {
            minScore = new BigDecimal(minScoreStr);
            maxScore = new BigDecimal(maxScoreStr);
        }

        BigDecimal ose = newValue;

        // Out-of-range scores are clamped and the method returns without deriving a level; e.g.
        // range 0~100 and input 120 shows tip _32 and sets the cell to 100.
        if (newValue.compareTo(minScore) < 0) {
            // 小于最小值 设为最小值，提示
            getView().showTipNotification(ResManager.loadKDString("\u8bc4\u5206\u5df2\u8d85\u51fa\u53ef\u8bc4\u5206\u8303\u56f4\uff0c\u8303\u56f4\uff1a{0}~{1}\uff0c\u53d6{2}\u3002",
                    "EvaluateOverallEdit_32", "opmc-epa-formplugin", new Object[]{minScore, maxScore, minScore}));
            getModel().setValue("ose", minScore, currentRow);
            return;
        } else if (newValue.compareTo(maxScore) > 0) {
            // 大于最大值 设为最大值，提示
            getView().showTipNotification(ResManager.loadKDString("\u8bc4\u5206\u5df2\u8d85\u51fa\u53ef\u8bc4\u5206\u8303\u56f4\uff0c\u8303\u56f4\uff1a{0}~{1}\uff0c\u53d6{2}\u3002",
                    "EvaluateOverallEdit_32", "opmc-epa-formplugin", new Object[]{minScore, maxScore, maxScore}));
            getModel().setValue("ose", maxScore, currentRow);
            return;
        }

        // The grade-compute flag is cached under one page-wide key, so the node-role configuration
        // of the first task scored decides it for the rest of the page.
        String isgradecomputeStr = this.getPageCache().get("isgradecompute");

        if (HRStringUtils.isEmpty(isgradecomputeStr)) { // 缓存没有
            NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
            Boolean isgradecompute = roleConfig.getIsgradecompute();
            // When grade computation is on, the level is derived from the assessment form and the
            // score and written to the row, which fires the ole branch of propertyChanged.
            if (isgradecompute) {
                this.getPageCache().put("isgradecompute", "true");

                String ole = APP_SERVICE.calculateLevel(assessFormId, ose);
                if (HRStringUtils.isNotEmpty(ole)) {
                    getModel().setValue("ole", ole, currentRow);
                }
            } else {
                this.getPageCache().put("isgradecompute", "false");
            }

        } else {
            // With the cached flag, the same calculation runs without reading the node-role
            // configuration again.
            if (HRStringUtils.equals(isgradecomputeStr, "true")) {
                String ole = APP_SERVICE.calculateLevel(assessFormId, ose);
                if (ole != null) {
                    getModel().setValue("ole", ole, currentRow);
                }
            }
        }
    }
}
