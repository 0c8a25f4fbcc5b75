/*
 * Drives a two-pane page for working through a batch of evaluation tasks: a card list of evaluated
 * people on the left and, for the selected task, embedded detail, flow-history and indicator pages
 * on the right. The batch comes from the batchTaskId show parameter. initPersonListCardEntry turns
 * it into row maps, filters and sorts them through the embedded filter and sort pages, rewrites
 * the entry and then selects one task. The page cache holds the shared state: the selected task
 * id, the sub-page ids, the two show flags, the current row order and the subPageOp marker.
 * afterCreateNewData must fill the show flags before any row is built.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.evaloverall.ProcPermAnonymityEnum;
import kd.opmc.epa.common.enums.evaloverall.SortFieldEnum;
import kd.opmc.epa.common.enums.evaloverall.SortOrderEnum;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;

public class EvalOverallMultiDetailEdit extends HRDynamicFormBasePlugin implements RowClickEventListener {
    /**
     * Used in two ways: as a page-cache key holding "1" or "0" for whether overall scores may be
     * shown, and as the entry field name that carries the per-row flag. IS_SHOW_OLE is used the
     * same way for levels.
     */
    private static final String IS_SHOW_OSE = "isshowose";
    private static final String IS_SHOW_OLE = "isshowole";
    private static final String SORTAP = "sortap";
    /**
     * Cache key under which initSort stores the page id of the embedded sort form. getDataBySort
     * looks the sort view up by it, so initSort must have run before any list rebuild that is not
     * the initial one.
     */
    private static final String PAGECACHE_SORT_ID = "pagecache_sort_id";
    private static final String FILTERAP = "filterap";
    /**
     * Cache key for the page id of the embedded filter form, written by initFilters.
     * getDataByFilter, emptyEntryData and entryRowClick read it.
     */
    private static final String PAGECACHE_FILTER_ID = "pagecache_filter_id";
    private static final String HAVE_FILTER_AP = "havefilterap";
    private static final String FILTER_RESET = "filter_reset";
    private static final String FILTER_CANCEL = "filter_cancel";
    private static final String FILTER_CONFIRM = "filter_confirm";
    private static final String NODATA = "nodata";
    private static final String SORT_RESET = "sort_reset";
    private static final String SORT_CANCEL = "sort_cancel";
    private static final String SORT_CONFIRM = "sort_confirm";
    private static final String CLOSE_LEFT = "closeleft";
    private static final String SHOW_LEFT = "showleft";
    private static final String CLOSE_LEFT_VECTOR = "closeleftvector";
    private static final String SHOW_LEFT_VECTOR = "showleftvector";
    private static final String TASK_STATUS_AP = "taskstatusap";
    private static final String OSEAP = "oseap";
    private static final String OLEAP = "oleap";
    private static final String SIDERAP = "siderap";
    /**
     * Equal to Integer.MAX_VALUE. It is passed as the maxRoleCount parameter of the flow-node
     * history page opened by showProcInfo.
     */
    private static final int MAX_ROLE_COUNT = 2147483647;
    /**
     * Container keys for the three embedded right-hand areas: the overall detail form opened by
     * showEvalInfo, the indicator panel built by showIndInfo and the flow-node history form opened
     * by showProcInfo.
     */
    private static final String DETAIL_TARGET_KEY = "personal";
    private static final String IND_TARGET_KEY = "indap";
    private static final String EVAL_TARGET_KEY = "evalap";
    /**
     * Replaces the role name and handler name of a flow record when assembleSumEvalData decides
     * that the record must be anonymous.
     */
    private static final String ANONYMOUS_STR = "***";

    private static final String PREV = "prev";
    private static final String NEXT = "next";

    /**
     * Page-cache key for the task id of the row shown on the right, stored as a decimal string by
     * selectRow and selectRowWithoutQuery. click, setPrevAndNextEnable and entryRowClick parse it,
     * so a row must have been selected before they run.
     */
    private static final String SELECTED_TASK_ID = "selectedTaskId";


    /**
     * Single shared service instance through which every query in this plugin goes.
     */
    private static final ActEvalObjOverallApplicationService APP_SERVICE = ActEvalObjOverallApplicationService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Row clicks on the card entry reach entryRowClick. prev and next are registered both as
        // item-click and as click targets, and click handles them together with the side-panel
        // toggles.
        CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
        cardEntry.addRowClickListener(this);
        this.addItemClickListeners(new String[]{PREV, NEXT});
        this.addClickListeners(new String[]{CLOSE_LEFT, SHOW_LEFT, CLOSE_LEFT_VECTOR, SHOW_LEFT_VECTOR, TASK_STATUS_AP, OSEAP, OLEAP, PREV, NEXT});

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long taskId = (Long) parameter.getCustomParam("taskId");
        // Reads the display permission of the task passed in as taskId and turns the
        // fielddisplayitem flag of its ose and ole sub-maps into "1" or "0" in the page cache. A
        // null or empty sub-map counts as "0". Row building later compares these strings with "1",
        // so they must be set before initPersonListCardEntry runs.
        Map<String, Object> permissionMap = APP_SERVICE.querySumPermMap(taskId);
        IPageCache pageCache = this.getView().getPageCache();
        @SuppressWarnings("unchecked")
        Map<String, Boolean> oseMap = (Map<String, Boolean>) permissionMap.get("ose");
        if (oseMap != null && !oseMap.isEmpty()) {
            Boolean oseDisplayItem = oseMap.get("fielddisplayitem");
            if (oseDisplayItem) {
                pageCache.put(IS_SHOW_OSE, "1");
            } else {
                pageCache.put(IS_SHOW_OSE, "0");
            }
        } else {
            pageCache.put(IS_SHOW_OSE, "0");
        }

        @SuppressWarnings("unchecked")
        Map<String, Boolean> oleMap = (Map<String, Boolean>) permissionMap.get("ole");
        if (oleMap != null && !oleMap.isEmpty()) {
            Boolean oleDisplayItem = oleMap.get("fielddisplayitem");
            if (oleDisplayItem) {
                pageCache.put(IS_SHOW_OLE, "1");
            } else {
                pageCache.put(IS_SHOW_OLE, "0");
            }
        } else {
            pageCache.put(IS_SHOW_OLE, "0");

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The expand button and the active-filter marker start hidden; click and getDataByFilter
        // reveal them later.
        this.getView().setVisible(false, new String[]{SHOW_LEFT});
        this.getView().setVisible(false, new String[]{HAVE_FILTER_AP});
        //新窗口打开返回时
        String subPageOp = this.getView().getPageCache().get("subPageOp");
        // When subPageOp is set, nothing is rebuilt, so the existing sub-pages, list and selection
        // stay. Otherwise the filter and sort pages are opened first, which caches their page ids
        // before the list is built.
        if (HRStringUtils.isEmpty(subPageOp)) {
            this.initFilters();
            this.initSort();
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Long taskId = (Long) parameter.getCustomParam("taskId");
            // isInit true orders the rows by task status and then employee number, and skips the
            // filter and sort pages.
            this.initPersonListCardEntry(taskId, true);
        }

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventKey = e.getKey();
        String isShow = e.getEventArgs();
        // An argument of "false" opens the named panel and closes the other one, so filter and
        // sort are never open together. Any other argument closes the named panel.
        if (HRStringUtils.equals(eventKey, FILTERAP)) {
            if (HRStringUtils.equals(isShow, "false")) {
                this.showCustomCtrl(FILTERAP, "true");
                //隐藏排序
                this.showCustomCtrl(SORTAP, "false");
            } else {
                this.showCustomCtrl(FILTERAP, "false");
            }
        }
        if (HRStringUtils.equals(eventKey, SORTAP)) {
            if (HRStringUtils.equals(isShow, "false")) {
                this.showCustomCtrl(SORTAP, "true");
                //隐藏筛选
                this.showCustomCtrl(FILTERAP, "false");
            } else {
                this.showCustomCtrl(SORTAP, "false");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = this.getView().getParentView();
        // Before this page closes, the parent runs its refresh operation with ishasright set.
        // sendFormAction forwards the parent view's actions so that the refresh goes out with this
        // close.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        parentView.invokeOperation("refresh", option);
        getView().sendFormAction(parentView);
    }

    /**
     * Every click first reloads the selected task. An expired task only raises a notification, and
     * the switch below still runs. parseLong requires that a row was selected earlier, because
     * only selectRow and selectRowWithoutQuery write that cache entry.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        //获取选中行的任务
        Long selectedTaskId = Long.parseLong(this.getPageCache().get(SELECTED_TASK_ID));
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
        String taskStatus = taskObj.getString("taskstatus");
        if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvalOverallMultiDetailEdit_0", "opmc-epa-formplugin", new Object[0]));
        }
        DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Position of the selected task in the current entry. It is empty when the list no longer
        // holds the task, and prev and next then do nothing.
        Optional<Integer> rowIndexList = entrys.stream()
                .filter(obj -> selectedTaskId.equals(obj.getLong("flowrutask")))
                .map(entrys::indexOf).findFirst();
        switch (key) {
            // The text button and its vector icon do the same thing. Exactly one of closeleft and
            // showleft stays visible, and the side panel follows closeleft.
            case CLOSE_LEFT:
            case CLOSE_LEFT_VECTOR:
                //隐藏左侧
                this.getView().setVisible(false, new String[]{SIDERAP, CLOSE_LEFT});
                this.getView().setVisible(true, new String[]{SHOW_LEFT});
                break;
            case SHOW_LEFT:
            case SHOW_LEFT_VECTOR:
                //显示左侧
                this.getView().setVisible(true, new String[]{SIDERAP, CLOSE_LEFT});
                this.getView().setVisible(false, new String[]{SHOW_LEFT});
                break;
            case PREV:
                if (rowIndexList.isPresent()) {
                    int rowIndex = rowIndexList.get();
                    // Prev moves to the row above. The whole list is rebuilt with the current
                    // filter and sort, and that task is selected. Example: a selection on row 2
                    // picks row 1's task; on row 0, prevRowIndex is -1 and nothing happens.
                    int prevRowIndex = rowIndex - 1;
                    if (prevRowIndex >= 0) {
                        DynamicObject prevObj = entrys.get(prevRowIndex);
                        Long prevTaskId = prevObj.getLong("flowrutask");
                        this.initPersonListCardEntry(prevTaskId, false);
                        this.setPrevAndNextEnable();
                    }
                }
                break;
            case NEXT:
                if (rowIndexList.isPresent()) {
                    int rowIndex = rowIndexList.get();
                    // Next mirrors prev. With 5 rows and the selection on row 4, nextRowIndex 5
                    // equals the size, so nothing changes.
                    int nextRowIndex = rowIndex + 1;
                    if (nextRowIndex < entrys.size()) {
                        DynamicObject prevObj = entrys.get(nextRowIndex);
                        Long nextTaskId = prevObj.getLong("flowrutask");
                        this.initPersonListCardEntry(nextTaskId, false);
                        this.setPrevAndNextEnable();
                    }
                }
                break;

        }
    }

    /**
     * Switches the right-hand detail to the clicked row. Fresh statuses of every listed task
     * decide the path. A status filter may force a rebuild, and the previously selected row is
     * refreshed in place. Expired tasks are removed from the entry. The clicked task, or the first
     * remaining row if it has expired, is then rendered through selectRowWithoutQuery.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        IPageCache pageCache = getPageCache();
        int selectRow = evt.getRow();
        DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity");
        DynamicObject entryObj = entryColl.get(selectRow);
        //点击的数据的任务
        Long selectedTaskId = entryObj.getLong("flowrutask");
        // Statuses come from the service rather than from the entry values, so the checks below
        // see tasks that changed since the list was built.
        List<Long> taskIdList = entryColl.stream().map(obj -> obj.getLong("flowrutask")).collect(Collectors.toList());
        DynamicObject[] taskObjList = APP_SERVICE.queryTaskById(taskIdList);
        // Keyed by task id. When two results share an id, the later one wins.
        Map<Long, String> taskStatusMap = Arrays.stream(taskObjList).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus"), (v1, v2) -> v2));
        String taskStatus = taskStatusMap.get(selectedTaskId);
        String preSelectedTaskIdStr = this.getPageCache().get(SELECTED_TASK_ID);
        //获取筛选中的任务状态
        String filterPage = pageCache.get(PAGECACHE_FILTER_ID);
        // The status filter is read from the live filter page, not from the cache. With no filter
        // page, or no status chosen, the list stays empty and the status checks are skipped.
        List<String> taskStatusList = new ArrayList<>(10);
        if (filterPage != null) {
            IFormView filterView = this.getView().getView(filterPage);
            if (filterView != null) {
                DynamicObject dataEntity = filterView.getModel().getDataEntity();
                taskStatusList = this.getTaskStatusList(dataEntity.getString("taskstatus"));
            }
        }
        // Applies only when a row was selected before this click.
        if (!HRStringUtils.isEmpty(preSelectedTaskIdStr)) {
            Long preSelectedTaskId = Long.parseLong(preSelectedTaskIdStr);
            //筛选了任务状态时，点击的任务或上一条任务不在筛选状态内则刷新列表
            String preTaskStatus = taskStatusMap.get(preSelectedTaskId);
            // With a status filter active, a clicked task whose fresh status falls outside it
            // makes the list rebuild and select its first row. If only the previously selected
            // task fell outside, the list is rebuilt with the clicked task selected. Both paths
            // return, because initPersonListCardEntry also selects and renders.
            if (!taskStatusList.isEmpty()) {
                if (!taskStatusList.contains(taskStatus)) {
                    this.initPersonListCardEntry(null, false);
                    return;
                } else if (!taskStatusList.contains(preTaskStatus)) {
                    //上一行本身已经处理完了，直接刷新的过程
                    this.initPersonListCardEntry(selectedTaskId, false);
                    return;
                }
            }
            //上一条任务未失效时刷新其行数据
            if (!FlowRuTaskStatusEnum.EXPIRED.getCode().equals(preTaskStatus)) {
                // updateRow rewrites the scores and status of the previously selected row in
                // place. The list then matches the stored records for that row without a rebuild.
                updateRow(preSelectedTaskId);
            }


        }
        //处理已失效任务
        if (taskObjList != null && taskObjList.length > 0) {
            // Expired tasks are dropped from the list. Example: 4 rows of which rows 1 and 3 have
            // expired gives expiredRows {1, 3}. Both rows are deleted and the clicked row is kept
            // if it is still valid. If every row has expired, the page closes instead.
            List<DynamicObject> expiredTaskList = Arrays.stream(taskObjList)
                    .filter(obj -> FlowRuTaskStatusEnum.EXPIRED.getCode().equals(obj.getString("taskstatus")))
                    .collect(Collectors.toList());

            //没有已失效的任务直接切换
            if (expiredTaskList.isEmpty()) {
                // selectRowWithoutQuery reuses the entry rows already present and only reads this
                // task's own records again.
                selectRowWithoutQuery(selectedTaskId);
            } else {
                //全部任务失效的情况，就直接关闭页面并提示
                if (entryColl.size() == expiredTaskList.size()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvalOverallMultiDetailEdit_0", "opmc-epa-formplugin", new Object[0]));
                    this.getView().close();
                    return;
                }
                List<Long> expiredTaskIdList = expiredTaskList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
                // expiredRows is sized by the number of expired tasks returned by the service. It
                // is filled in ascending row order while the entry is scanned.
                int[] expiredRows = new int[expiredTaskIdList.size()];
                //过滤最新版数据中已失效的任务entity并删除
                int index = 0;
                for (int i = 0; i < entryColl.size(); i++) {
                    Long taskId = entryColl.get(i).getLong("flowrutask");
                    if (expiredTaskIdList.contains(taskId)) {
                        expiredRows[index++] = i;
                    }
                }
                getModel().deleteEntryRows("entryentity", expiredRows);

                // If the clicked task has itself expired, the first row left after the deletion is
                // selected and a notice is shown.
                if (expiredTaskIdList.contains(selectedTaskId)) {
                    //点击的行已失效，直接切换第一行
                    selectedTaskId = entryColl.get(0).getLong("flowrutask");
                    selectRowWithoutQuery(selectedTaskId);
                    this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvalOverallMultiDetailEdit_0", "opmc-epa-formplugin", new Object[0]));
                } else {
                    //点击的行未失效，直接切换
                    selectRowWithoutQuery(selectedTaskId);
                }
            }

        }
    }


    /**
     * Refreshes one existing row from stored data without changing the selection. It reloads the
     * task status, the assessment form's precision, rounding type and level scale, and the summary
     * evaluation record. It then writes score, level caption, level value, their show flags,
     * isshowtaskstatus and taskstatus into the row of that task. With a null id, the first row's
     * task is used.
     */
    private void updateRow(Long selectedTaskId) {
        IDataModel model = getModel();
        //更新上一条任务的数据
        DynamicObject taskObj = APP_SERVICE.queryTaskInfoById(selectedTaskId);
        String taskStatus = taskObj.getString("taskstatus");
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(selectedTaskId);
        int numaccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        DynamicObject sumperfLevel = assessForm.getDynamicObject("sumperflevel");
        Map<String, String> perfLevelMap = new HashMap<>(16);
        // Maps each level value to its caption text, so the row shows the caption while olevalue
        // keeps the raw value. Duplicate values keep the later caption. Without a level scale on
        // the form the map stays empty, and ole becomes null for any stored level.
        if (sumperfLevel != null) {
            Long sumperfLevelId = sumperfLevel.getLong("id");
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperfLevelId);
            perfLevelMap = perfLevelItems.stream()
                    .collect(Collectors.toMap(ComboItem::getValue, y -> y.getCaption().toString(), (v1, v2) -> v2));
        }
        DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity");
        int selectedRow = 0;
        DynamicObject selectedRowObj = entryColl.get(0);
        if (selectedTaskId != null) {
            Long finalSelectedTaskId = selectedTaskId;
            selectedRowObj = entryColl.stream().filter(obj -> finalSelectedTaskId.equals(obj.getLong("flowrutask"))).findFirst().orElse(null);
            if (selectedRowObj != null) {
                selectedRow = entryColl.indexOf(selectedRowObj);
            }
        } else {
            //正常点击都有值，是需要刷新整行的，只有跳转的时候没有值
            selectedTaskId = selectedRowObj.getLong("flowrutask");
        }
        DynamicObject sumAreaRecord = APP_SERVICE.querySumAreaEvalRecord(selectedTaskId);
        if (sumAreaRecord != null) {
            IPageCache pageCache = this.getView().getPageCache();
            String isShowOse = pageCache.get(IS_SHOW_OSE);
            String isShowOle = pageCache.get(IS_SHOW_OLE);
            BigDecimal ose = sumAreaRecord.getBigDecimal("ose");
            String ole = sumAreaRecord.getString("ole");
            // The score is rounded to the form's precision using the form's rounding type.
            // Example: numaccuracy 2 turns 87.456 into a two-decimal value, 87.46 under half-up
            // rounding.
            model.setValue("ose", ose == null ? null : ose.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()), selectedRow);
            // A score flag of "1" needs both a stored score and the page-level permission "1". The
            // level flag below follows the same rule for a non-empty level.
            model.setValue(IS_SHOW_OSE, !HRObjectUtils.isEmpty(ose) && HRStringUtils.equals(isShowOse, "1") ? "1" : "0", selectedRow);
            model.setValue("ole", HRStringUtils.isNotEmpty(ole) ? perfLevelMap.get(ole) : "", selectedRow);
            model.setValue("olevalue", HRStringUtils.isNotEmpty(ole) ? ole : "", selectedRow);
            model.setValue(IS_SHOW_OLE, HRStringUtils.isNotEmpty(ole) && HRStringUtils.equals(isShowOle, "1") ? "1" : "0", selectedRow);
            // The task status is shown instead of results when there is neither a score nor a
            // level, or when the task is returned or waiting. Otherwise the results are shown.
            if (ose == null && HRStringUtils.isEmpty(ole)) {
                model.setValue("isshowtaskstatus", "1", selectedRow);
            } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                model.setValue("isshowtaskstatus", "1", selectedRow);
            } else {
                model.setValue("isshowtaskstatus", "0", selectedRow);
            }
            model.setValue("taskstatus", taskStatus, selectedRow);
            //如果没有记录
        } else {
            // Without a summary record, the score and level cells keep their previous values. Only
            // the status and its flag change.
            if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                model.setValue("isshowtaskstatus", "1", selectedRow);
            } else {
                model.setValue("isshowtaskstatus", "0", selectedRow);
            }
            model.setValue("taskstatus", taskStatus, selectedRow);
        }
        // updateView pushes the changed row values to the client.
        this.getView().updateView("entryentity");

    }

    /**
     * 选中指定任务所在行，刷新该行数据并展示详情
     */
    private void selectRowWithoutQuery(Long selectedTaskId) {
        // Unlike updateRow, this also moves the selection mark, caches the task and renders the
        // right-hand pages.
        IDataModel model = getModel();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfoById(selectedTaskId);
        String taskStatus = taskObj.getString("taskstatus");
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(selectedTaskId);
        int numaccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        DynamicObject sumperfLevel = assessForm.getDynamicObject("sumperflevel");
        Map<String, String> perfLevelMap = new HashMap<>(16);
        if (sumperfLevel != null) {
            Long sumperfLevelId = sumperfLevel.getLong("id");
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperfLevelId);
            perfLevelMap = perfLevelItems.stream()
                    .collect(Collectors.toMap(ComboItem::getValue, y -> y.getCaption().toString(), (v1, v2) -> v2));
        }
        DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity");
        //清空所有选中行
        for (int i = 0; i < entryColl.size(); i++) {
            // Every row is unmarked first, so afterwards exactly one row carries selected "1".
            model.setValue("selected", "0", i);
        }
        int selectedRow = 0;
        DynamicObject selectedRowObj = entryColl.get(0);
        if (selectedTaskId != null) {
            Long finalSelectedTaskId = selectedTaskId;
            selectedRowObj = entryColl.stream().filter(obj -> finalSelectedTaskId.equals(obj.getLong("flowrutask"))).findFirst().orElse(null);
            if (selectedRowObj != null) {
                selectedRow = entryColl.indexOf(selectedRowObj);
            }
        } else {
            //正常点击都有值，是需要刷新整行的，只有跳转的时候没有值
            selectedTaskId = selectedRowObj.getLong("flowrutask");
        }

        // The mark is set even when the task was not found; in that case selectedRow keeps its
        // starting value 0.
        model.setValue("selected", "1", selectedRow);
        DynamicObject sumAreaRecord = APP_SERVICE.querySumAreaEvalRecord(selectedTaskId);
        if (sumAreaRecord != null) {
            IPageCache pageCache = this.getView().getPageCache();
            String isShowOse = pageCache.get(IS_SHOW_OSE);
            String isShowOle = pageCache.get(IS_SHOW_OLE);
            BigDecimal ose = sumAreaRecord.getBigDecimal("ose");
            String ole = sumAreaRecord.getString("ole");
            model.setValue("ose", ose == null ? null : ose.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()), selectedRow);
            model.setValue(IS_SHOW_OSE, !HRObjectUtils.isEmpty(ose) && HRStringUtils.equals(isShowOse, "1") ? "1" : "0", selectedRow);
            model.setValue("ole", HRStringUtils.isNotEmpty(ole) ? perfLevelMap.get(ole) : "", selectedRow);
            model.setValue("olevalue", HRStringUtils.isNotEmpty(ole) ? ole : "", selectedRow);
            model.setValue(IS_SHOW_OLE, HRStringUtils.isNotEmpty(ole) && HRStringUtils.equals(isShowOle, "1") ? "1" : "0", selectedRow);
            if (ose == null && HRStringUtils.isEmpty(ole)) {
                model.setValue("isshowtaskstatus", "1", selectedRow);
            } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                model.setValue("isshowtaskstatus", "1", selectedRow);
            } else {
                model.setValue("isshowtaskstatus", "0", selectedRow);
            }
            model.setValue("taskstatus", taskStatus, selectedRow);
            //如果没有记录
        } else {
            if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                model.setValue("isshowtaskstatus", "1", selectedRow);
            } else {
                model.setValue("isshowtaskstatus", "0", selectedRow);
            }
            model.setValue("taskstatus", taskStatus, selectedRow);
        }
        this.getView().updateView("entryentity");
        //渲染数据
        if (selectedRowObj != null) {
            // actevalobj.id on the entry row supplies the evaluated object for the detail pages.
            Long actEvalObjId = selectedRowObj.getLong("actevalobj.id");
            //方便判断是否返回
            this.getView().getPageCache().remove("subPageOp");
            this.showPersonalView(actEvalObjId, selectedTaskId);
        }
        // The selection is cached before setPrevAndNextEnable, which reads it back.
        this.getPageCache().put(SELECTED_TASK_ID, selectedTaskId.toString());
        this.setPrevAndNextEnable();

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        this.getView().getFormShowParameter();
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        IPageCache pageCache = this.getPageCache();
        switch (operateKey) {
            case FILTER_RESET:
                // filter_reset hides the active-filter marker and blanks the cached selection
                // keys. This handler does not rebuild the list.
                this.getView().setVisible(false, HAVE_FILTER_AP);
                pageCache.put("selected_adminorgId", null);
                pageCache.put("selected_positionId", null);
                pageCache.put("selected_personId", null);
                pageCache.put("selected_taskstatus", null);
                break;
            case FILTER_CANCEL:
                this.showCustomCtrl(FILTERAP, "false");
                break;
            case FILTER_CONFIRM:
                // Confirming a filter or a sort drops subPageOp. The rebuilt list is then not
                // forced back into the cached order, and the detail is rendered again. A null task
                // selects the first row of the new list.
                getView().getPageCache().remove("subPageOp");
                this.initPersonListCardEntry(null, false);
                break;
            case SORT_RESET:
                pageCache.put("sortfield", null);
                pageCache.put("sortorder", null);
                break;
            case SORT_CANCEL:
                this.showCustomCtrl(SORTAP, "false");
                break;
            case SORT_CONFIRM:
                getView().getPageCache().remove("subPageOp");
                this.initPersonListCardEntry(null, false);
                break;
            case "refresh_entry":
                this.initPersonListCardEntry(null, false);
                // refresh_entry only rebuilds the list here. The operation is cancelled so that it
                // does not run itself.
                args.setCancel(true);
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String key = eventArgs.getOperateKey();
        FormOperate source = (FormOperate) eventArgs.getSource();
        if (HRStringUtils.equals(key, "refresh")) {
            // After a refresh operation, the list is rebuilt and the task named in the flowrutask
            // option variable is selected. The option must carry a numeric id, because parseLong
            // throws on the empty default.
            String selectedTaskIdStr = source.getOption().getVariableValue("flowrutask", "");
            Long selectedTaskId = Long.parseLong(selectedTaskIdStr);
            this.initPersonListCardEntry(selectedTaskId, false);
        }
    }

    /**
     * Enables prev and next according to the selected row's position. Example: with 3 rows, row 0
     * disables prev only, row 2 disables next only and row 1 enables both. A single row disables
     * both. If the cached task is not in the entry, both buttons keep their state.
     */
    private void setPrevAndNextEnable() {
        Long selectedTaskId = Long.parseLong(this.getPageCache().get(SELECTED_TASK_ID));
        DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Optional<Integer> rowIndexList = entrys.stream()
                .filter(obj -> selectedTaskId.equals(obj.getLong("flowrutask")))
                .map(entrys::indexOf).findFirst();
        if (rowIndexList.isPresent()) {
            int rowIndex = rowIndexList.get();
            if (entrys.size() > 1) {
                if (rowIndex == 0) {
                    this.getView().setEnable(false, new String[]{PREV});
                    this.getView().setEnable(true, new String[]{NEXT});
                } else if (rowIndex == entrys.size() - 1) {
                    this.getView().setEnable(true, new String[]{PREV});
                    this.getView().setEnable(false, new String[]{NEXT});
                } else {
                    this.getView().setEnable(true, new String[]{PREV});
                    this.getView().setEnable(true, new String[]{NEXT});
                }
            } else {
                this.getView().setEnable(false, new String[]{PREV});
                this.getView().setEnable(false, new String[]{NEXT});
            }
        }
    }

    /**
     * 人员名单卡片形态
     */
    private void initPersonListCardEntry(Long selectedTaskId, Boolean isInit) {
        // Rebuilds the whole left list, then selects one task. selectedTaskId may be null; the
        // first row is used when it is null, unknown or filtered out. The first row is also used
        // when the given task has expired, and the parent page then shows a notice. isInit true
        // applies the default order instead of the filter and sort pages.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Map<String, Object>> taskList = this.getTaskList(parameter);
        if (!taskList.isEmpty()) {
            // Each batch entry pairs a taskId with an actEvaObjId. Tasks, evaluated objects and
            // performance files are each fetched in one query and keyed by id. toMap without a
            // merge function requires unique ids in each result.
            List<Long> taskIdList = taskList.stream().map(obj -> (Long) obj.get("taskId")).collect(Collectors.toList());
            DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
            Map<Long, String> taskStatusMap = Arrays.asList(taskObjs).stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus")));
            List<Long> actEvaObjIdList = taskList.stream().map(obj -> (Long) obj.get("actEvaObjId")).collect(Collectors.toList());
            DynamicObject[] actEvalObjs = APP_SERVICE.queryEvalObjById(actEvaObjIdList);
            Map<Long, DynamicObject> actEvalObjMap = Arrays.asList(actEvalObjs).stream().collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
            Map<Long, DynamicObject> taskActEvalObjMap =
                    taskList.stream().collect(Collectors.toMap(x -> (Long) x.get("taskId"), y -> actEvalObjMap.get((Long) y.get("actEvaObjId"))));
            List<Long> perffilesIdList = Arrays.asList(actEvalObjs).stream().map(actEvalObj -> actEvalObj.getLong("perffile.id")).collect(Collectors.toList());
            DynamicObject[] perffiles = APP_SERVICE.queryPerffileById(perffilesIdList);
            Map<Long, DynamicObject> perffilesMap = Arrays.asList(perffiles).stream().collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
            //处理人员名单的分录数据，行数据+任务状态
            List<LinkedHashMap<String, Object>> recordList = this.assembleEntryData(taskIdList, taskActEvalObjMap, taskStatusMap, perffilesMap);
            IPageCache pageCache = this.getPageCache();
            // The organisations, positions and persons of the whole unfiltered batch are cached as
            // JSON arrays. getFilterCustomParam hands them to the filter page as custom
            // parameters.
            List<Long> filterAdminOrgIdList = recordList.stream().map(record -> (Long) record.get("adminorg")).collect(Collectors.toList());
            pageCache.put("adminorgId", SerializationUtils.toJsonString(filterAdminOrgIdList));
            List<Long> filterPositionIdList = recordList.stream().map(record -> (Long) record.get("position")).collect(Collectors.toList());
            pageCache.put("positionId", SerializationUtils.toJsonString(filterPositionIdList));
            List<Long> filterPersonIdList = recordList.stream().map(record -> (Long) record.get("person")).collect(Collectors.toList());
            pageCache.put("personId", SerializationUtils.toJsonString(filterPersonIdList));
            // subPageOp is read before sorting, and below it decides whether the previous order
            // replaces the new one.
            String subPageOp = this.getView().getPageCache().get("subPageOp");
            //初始化时按任务状态、工号排序
            if (isInit) {
                // Initial order: task status code first, then employee number, both compared as
                // strings. Later rebuilds filter first and sort only a non-empty result.
                recordList = recordList.stream().sorted(Comparator.comparing((Object obj) -> ((LinkedHashMap) obj).get("taskstatus").toString())
                        .thenComparing(obj -> ((LinkedHashMap) obj).get("num").toString())).collect(Collectors.toList());
            } else {
                recordList = this.getDataByFilter(recordList);
                if (!recordList.isEmpty()) {
                    recordList = this.getDataBySort(recordList);
                }
            }

            //上级展示页弹窗返回时排序和上级一致
            if (!HRStringUtils.isEmpty(subPageOp)) {
                // When subPageOp is set, the previous order is restored. It is cached as Base64 of
                // the comma-joined task ids; for example, ids 11, 12 and 13 are stored as the
                // Base64 form of "11,12,13".
                String cacheTaskCode = this.getView().getPageCache().get("cacheTaskCode");
                if (HRStringUtils.isNotEmpty(cacheTaskCode)) {
                    byte[] taskIdsBytes = Base64.getDecoder().decode(cacheTaskCode.getBytes());
                    //得到处理后的orderTaskIds
                    String taskIdsCode = new String(taskIdsBytes);
                    List<String> taskIds = new ArrayList<>(Arrays.asList(taskIdsCode.split(",")));
                    // Rows whose task is not in the cached order are left out of the list.
                    recordList = sortAsOriginal(recordList, taskIds);
                }
            }
            // The final order is cached again, so the next pass with subPageOp set reproduces it.
            List<String> taskIds = recordList.stream().map(obj -> obj.get("flowrutask").toString()).collect(Collectors.toList());
            String taskIdsCode = taskIds.stream().collect(Collectors.joining(","));
            byte[] taskIdsBytes = Base64.getEncoder().encode(taskIdsCode.getBytes());
            //处理后的orderTaskIds，进行base64编码后缓存
            String cacheTaskCode = new String(taskIdsBytes);
            this.getView().getPageCache().put("cacheTaskCode", cacheTaskCode);
            // The entry is rewritten only for a non-empty list. An empty filter result leaves the
            // previous rows in place.
            if (!recordList.isEmpty()) {
                this.updateEntryData(recordList);
                //根据任务选中相应的行，没有选中则默认第一行
                DynamicObject taskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
                //防止操作任务的时候跳转时没有传selectId，以及传了参没有任务或任务不在筛选后的列表中
                if (HRObjectUtils.isEmpty(selectedTaskId) || taskObj == null || !taskIds.contains(selectedTaskId.toString())) {
                    // Falls back to the first record when no task was passed, when the task record
                    // is not found, or when the filtered list does not contain the task.
                    selectedTaskId = (Long) recordList.get(0).get("flowrutask");
                }
                //任务已失效则在父页面提示，并选择第一行
                if (taskObj != null) {
                    // An expired selection is reported on the parent page, not on this one, and
                    // the first row is selected instead.
                    String taskStatus = taskObj.getString("taskstatus");
                    if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                        IFormView parentView = this.getView().getParentView();
                        parentView.showErrorNotification(ResManager.loadKDString("任务已失效。", "EvalOverallMultiDetailEdit_0", "opmc-epa-formplugin", new Object[0]));
                        selectedTaskId = (Long) recordList.get(0).get("flowrutask");
                    }
                }
                // updateEntryData rebuilt every row with an empty selected mark, so selectRow only
                // has to set the new one.
                this.selectRow(selectedTaskId, recordList);
            }

        }
        //任务为空直接关闭页面
        else {
            // With no tasks in the batch, the parent view is refreshed and this page closes.
            IFormView parentView = this.getView().getParentView();
            parentView.updateView();
            getView().sendFormAction(parentView);
            this.getView().close();
        }

    }

    /**
     * 排序，按给定orderIds重排recordlist
     */
    private List<LinkedHashMap<String, Object>> sortAsOriginal(List<LinkedHashMap<String, Object>> recordList, List<String> taskIds) {
        // Walks the cached id order and picks the matching record for each id by comparing
        // flowrutask as a string, so the result follows taskIds exactly. Ids without a record are
        // skipped. Example: taskIds [13, 11] over records for 11, 12 and 13 yields 13, then 11.
        List<LinkedHashMap<String, Object>> newRecordList = new ArrayList<>();
        for (String taskId : taskIds) {
            LinkedHashMap<String, Object> record = recordList.stream().filter(obj -> HRStringUtils.equals(taskId, obj.get("flowrutask").toString()))
                    .findFirst().orElse(null);
            if (!HRObjectUtils.isEmpty(record)) {
                newRecordList.add(record);
            }
        }
        return newRecordList;
    }

    /**
     * Reads sortfield and sortorder from the embedded sort page, found through the cached page id.
     * It sorts only when a field is chosen. Without a field, the list comes back unchanged and the
     * sort panel is left as it is.
     */
    private List<LinkedHashMap<String, Object>> getDataBySort(List<LinkedHashMap<String, Object>> recordList) {
        IPageCache pageCache = this.getPageCache();
        String sortPage = pageCache.get(PAGECACHE_SORT_ID);
        IFormView sortView = this.getView().getView(sortPage);
        DynamicObject sortEntity = sortView.getModel().getDataEntity();
        String sortFieldStr = sortEntity.getString("sortfield");
        if (HRStringUtils.isNotEmpty(sortFieldStr)) {
            String sortField = SortFieldEnum.get(sortFieldStr).getField();
            String sortCode = sortEntity.getString("sortorder");
            //工号、员工按字符串排序，分数和等级使用BigDecimal比较大小来排序
            if (HRStringUtils.equals(sortField, "ose") || HRStringUtils.equals(sortField, "olevalue")) {
                //null值最小，需要特殊处理
                recordList = recordList.stream().sorted(Comparator.comparing((Object obj) -> {
                            // Score and level value are compared as BigDecimal, so level values
                            // must parse as numbers. An empty value becomes Integer.MIN_VALUE for
                            // descending and Integer.MAX_VALUE for ascending. After the reversal
                            // below, empty rows therefore end up last in both orders. Example: 80,
                            // empty, 75 ascending gives 75, 80, empty. Descending sorts to empty,
                            // 75, 80 and reverses to 80, 75, empty.
                            Object o = ((LinkedHashMap) obj).get(sortField);
                            if (HRObjectUtils.isEmpty(o)) {
                                o = SortOrderEnum.DESC.getCode().equals(sortCode) ? Integer.MIN_VALUE : Integer.MAX_VALUE;
                            }
                            return new BigDecimal(o.toString());
                        })
                        //次要排序，工号
                        .thenComparing(obj -> ((LinkedHashMap) obj).get("num").toString())).collect(Collectors.toList());
            } else {
                //默认（包括工号、员工）按字符串比较
                //null值最小，需要特殊处理
                recordList = recordList.stream().sorted(Comparator.comparing((Object obj) -> {
                            // Other fields are compared as strings. An empty value becomes the
                            // decimal text of Integer.MIN_VALUE or Integer.MAX_VALUE, so where it
                            // lands depends on string order against the other values, not on a
                            // fixed end.
                            Object o = ((LinkedHashMap) obj).get(sortField);
                            if (HRObjectUtils.isEmpty(o)) {
                                o = SortOrderEnum.DESC.getCode().equals(sortCode) ? Integer.MIN_VALUE : Integer.MAX_VALUE;
                            }
                            return o.toString();
                        })
                        //次要排序，工号
                        .thenComparing(obj -> ((LinkedHashMap) obj).get("num").toString())).collect(Collectors.toList());
            }
            // Descending order reverses the ascending result. Rows with the same sort value
            // therefore also come out with employee numbers in descending order.
            if (SortOrderEnum.DESC.getCode().equals(sortCode)) {
                //倒序
                Collections.reverse(recordList);
            }
            // Closes the sort panel once a sort has been applied.
            this.showCustomCtrlView(SORTAP, "false");
        }
        return recordList;
    }

    /**
     * 根据过滤条件 筛选数据
     */
    private List<LinkedHashMap<String, Object>> getDataByFilter(List<LinkedHashMap<String, Object>> recordList) {
        // Conditions come from the live filter page and are applied in turn: task status,
        // organisation, position, person. An empty condition is skipped. As soon as one leaves no
        // rows, the filter page is told through emptyEntryData and an empty list is returned, with
        // the filter panel still open. Example: status {A} keeps 3 of 5 rows; an organisation
        // matching none of those 3 then returns empty.
        IPageCache pageCache = this.getPageCache();
        //组织、岗位、人员筛选条件
        List<Long> filterAdminOrgIdList = recordList.stream().map(record -> (Long) record.get("adminorg")).collect(Collectors.toList());
        // The choice lists are cached again from the records before any condition is applied, so
        // they always cover the whole batch.
        pageCache.put("adminorgId", SerializationUtils.toJsonString(filterAdminOrgIdList));
        List<Long> filterPositionIdList = recordList.stream().map(record -> (Long) record.get("position")).collect(Collectors.toList());
        pageCache.put("positionId", SerializationUtils.toJsonString(filterPositionIdList));
        List<Long> filterPersonIdList = recordList.stream().map(record -> (Long) record.get("person")).collect(Collectors.toList());
        pageCache.put("personId", SerializationUtils.toJsonString(filterPersonIdList));
        // haveFilter records whether any condition was non-empty. At the end it decides whether
        // the active-filter marker shows.
        Boolean haveFilter = Boolean.FALSE;
        String filterPage = pageCache.get(PAGECACHE_FILTER_ID);
        IFormView filterView = this.getView().getView(filterPage);
        DynamicObject dataEntity = filterView.getModel().getDataEntity();
        //直接分词以","为分割符，这些值没有","所以可以直接这么干
        List<String> taskStatusList = this.getTaskStatusList(dataEntity.getString("taskstatus"));
        if (!taskStatusList.isEmpty()) {
            haveFilter = Boolean.TRUE;
            recordList = recordList.stream().filter(record -> taskStatusList.contains((String) record.get("taskstatus"))).collect(Collectors.toList());
            if (recordList.isEmpty()) {
                this.emptyEntryData();
                return recordList;
            }
        }
        // Organisation, position and person conditions are multi-select base data; getBaseDataList
        // turns each one into a list of ids.
        List<Long> adminOrgIdList = this.getBaseDataList(dataEntity.getDynamicObjectCollection("adminorg"));
        if (!adminOrgIdList.isEmpty()) {
            haveFilter = Boolean.TRUE;
            recordList = recordList.stream().filter(record -> adminOrgIdList.contains(((Long) record.get("adminorg")))).collect(Collectors.toList());
            if (recordList.isEmpty()) {
                this.emptyEntryData();
                return recordList;
            }
        }
        List<Long> positionIdList = this.getBaseDataList(dataEntity.getDynamicObjectCollection("position"));
        if (!positionIdList.isEmpty()) {
            haveFilter = Boolean.TRUE;
            recordList = recordList.stream().filter(record -> positionIdList.contains(((Long) record.get("position")))).collect(Collectors.toList());
            if (recordList.isEmpty()) {
                this.emptyEntryData();
                return recordList;
            }
        }
        List<Long> personIdList = this.getBaseDataList(dataEntity.getDynamicObjectCollection("person"));
        if (!personIdList.isEmpty()) {
            haveFilter = Boolean.TRUE;
            recordList = recordList.stream().filter(record -> personIdList.contains(((Long) record.get("person")))).collect(Collectors.toList());
            if (recordList.isEmpty()) {
                this.emptyEntryData();
                return recordList;
            }
        }
        // Reached only when every applied condition left rows. The panel closes, and the marker
        // shows only if some condition was set.
        this.showCustomCtrlView(FILTERAP, "false");
        this.getView().setVisible(haveFilter, new String[]{HAVE_FILTER_AP});
        return recordList;
    }


    /**
     * 通知筛选页面没有数据
     */
    private void emptyEntryData() {
        IPageCache pageCache = this.getPageCache();
        String filterPage = pageCache.get(PAGECACHE_FILTER_ID);
        IFormView filterView = this.getView().getView(filterPage);
        // The nodata operation runs on the filter page with ishasright set. sendFormAction
        // forwards that page's actions in the current response.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        filterView.invokeOperation(NODATA, option);
        getView().sendFormAction(filterView);
    }


    /**
     * Reads fbasedataid.id from each row of a multi-select base-data collection. An empty
     * collection gives an empty list.
     */
    private List<Long> getBaseDataList(DynamicObjectCollection basedatas) {
        List<Long> idList = new ArrayList<>(10);
        if (!basedatas.isEmpty()) {
            idList = basedatas.stream().map(bd -> bd.getLong("fbasedataid.id")).collect(Collectors.toList());
        }
        return idList;
    }

    /**
     * 设置自定义控件的显示状态
     */
    private void showCustomCtrlView(String ctrlap, String isShow) {
        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = (CustomControl) this.getView().getControl(ctrlap);
        map.put("show", isShow);
        // The timestamp makes each payload differ from the previous one, even when the same show
        // flag is sent twice.
        map.put("timestamp", System.currentTimeMillis());
        customcontrol.setData(map);
    }

    /**
     * 按逗号分割任务状态
     */
    private List<String> getTaskStatusList(String taskStatus) {
        List<String> taskStatusList = new ArrayList<>(10);
        if (!HRStringUtils.isEmpty(taskStatus)) {
            // Splits on commas and drops empty pieces. Example: ",A,B," gives [A, B]. Null or
            // empty input gives an empty list.
            taskStatusList = Arrays.asList(taskStatus.split(",")).stream()
                    .filter(taskStatusStr -> !taskStatusStr.isEmpty()).collect(Collectors.toList());
        }
        return taskStatusList;
    }

    /**
     * Marks the row of the given task in the newly built entry, renders the right-hand pages for
     * its evaluated object and caches the selection. The task must be in recordList;
     * initPersonListCardEntry makes sure of this by falling back to the first record.
     */
    private void selectRow(Long selectedTaskId, List<LinkedHashMap<String, Object>> recordList) {
        LinkedHashMap<String, Object> rowObj = recordList.stream().filter(obj -> selectedTaskId.equals(obj.get("flowrutask"))).findFirst().orElse(null);
        // Positions in recordList equal entry rows, because updateEntryData wrote the rows in that
        // order.
        int selectedRow = recordList.indexOf(rowObj);
        IDataModel model = getModel();
        model.setValue("selected", "1", selectedRow);
        this.getView().updateView("entryentity");
        //渲染数据
        if (rowObj != null) {
            Long actEvalObjId = (Long) rowObj.get("actevalobj");
            this.showPersonalView(actEvalObjId, selectedTaskId);
        }
        this.getPageCache().put(SELECTED_TASK_ID, selectedTaskId.toString());
        this.setPrevAndNextEnable();

    }

    /**
     * Renders the four right-hand parts only when subPageOp is empty, and always clears subPageOp
     * afterwards. A set subPageOp therefore suppresses exactly one render.
     */
    private void showPersonalView(Long actEvalObjId, Long selectedTaskId) {
        String subPageOp = this.getView().getPageCache().get("subPageOp");
        if (HRStringUtils.isEmpty(subPageOp)) {
            this.showEvalInfo(actEvalObjId, selectedTaskId);
            this.showProcInfo(actEvalObjId, selectedTaskId);
            this.showIndInfo(actEvalObjId, selectedTaskId);
            this.showActEvalObjInfo(actEvalObjId, selectedTaskId);
        }
        //调用完释放
        this.getView().getPageCache().remove("subPageOp");
    }

    /**
     * Opens the overall detail form in the personal container. The status starts as ADDNEW and
     * becomes EDIT when a summary record exists, with that record's id as the pk. It becomes VIEW
     * whenever the task status is set and is neither waiting nor processing. Example: a processed
     * task with a record opens in VIEW; a waiting task without one opens as ADDNEW.
     */
    private void showEvalInfo(Long actEvalObjId, Long selectedTaskId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        //传综合评估记录的id过去，而不是actvalobjid
        DynamicObject sumAreaEvalObj = APP_SERVICE.querySumAreaEvalRecord(selectedTaskId);
        DynamicObject flowrutaskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
        //考评人待处理、处理中显示编辑状态，其他显示查看状态
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
        OperationStatus status = OperationStatus.ADDNEW;
        if (!HRObjectUtils.isEmpty(sumAreaEvalObj)) {
            Long pkId = sumAreaEvalObj.getLong("id");
            baseShowParameter.setPkId(pkId);
            //可能是查看也可能是编辑
            status = OperationStatus.EDIT;
        }
        String taskstatus = flowrutaskObj.getString("taskstatus");
        if (HRStringUtils.isNotEmpty(taskstatus)) {
            FlowRuTaskStatusEnum taskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskstatus);
            if (!FlowRuTaskStatusEnum.WAITING.equals(taskStatusEnum) && !FlowRuTaskStatusEnum.PROCESSING.equals(taskStatusEnum)) {
                status = OperationStatus.VIEW;
            }
        }
        baseShowParameter.setStatus(status);
        //传综合评估记录id，任务，方便关闭时刷新当前行任务状态，被评估对象id，判断是否同一个人事字段是否隐藏
        baseShowParameter.setCustomParam("flowrutask", selectedTaskId);
        baseShowParameter.setCustomParam("actevalobj", actEvalObjId);
        baseShowParameter.setCustomParam("assessyear", actEvalObj.getString("assessyear"));
        baseShowParameter.setCustomParam("assessperiod", actEvalObj.getString("assessperiod"));
        baseShowParameter.setCustomParam("activity", actEvalObj.getLong("activity.id"));
        baseShowParameter.setCustomParam("perforg", actEvalObj.getLong("perforg.id"));
        // Node, role and process ids are taken from the task record, so the detail form works on
        // the same flow position as the selected row.
        baseShowParameter.setCustomParam("flowrunode", flowrutaskObj.getLong("flowrunode.id"));
        baseShowParameter.setCustomParam("flowrurole", flowrutaskObj.getLong("flowrurole.id"));
        baseShowParameter.setCustomParam("flowruproc", flowrutaskObj.getLong("flowruproc.id"));
        baseShowParameter.setFormId("epa_evaloverall_detail");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey(DETAIL_TARGET_KEY);
        baseShowParameter.setHasRight(true);
        //传本条的综合评估记录，绑定评估页数据
        this.getView().showForm(baseShowParameter);
    }


    /**
     * 展示考评流程多级考评记录
     */
    private void showProcInfo(Long actEvalObjId, Long taskId) {
        //综合评估记录
        DynamicObject[] actEvalObjSumRecord = APP_SERVICE.querySumRecordByActEvalObjId(actEvalObjId);
        //考评调整记录
        DynamicObject[] actEvalObjAdjRecord = APP_SERVICE.queryAdjRecordByActEvalObjId(actEvalObjId);
        //通用指标
        DynamicObject[] genAreaRecord = APP_SERVICE.queryGenRecordByActEvalObjId(actEvalObjId);
        //考评表单配置
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        // Precision and rounding type of the task's form also apply to the node scores below.
        int numAccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");

        //通过通用指标记录找到对应的任务，与综合评估记录的任务合并
        List<Long> genTaskIdList = Arrays.asList(genAreaRecord).stream().map(obj -> obj.getLong("flowrutask")).collect(Collectors.toList());
        DynamicObject[] ndrRecord = APP_SERVICE.queryNdrRecordByActEvalObjId(actEvalObjId);
        // Maps each flow node to its node-level score, rounded to the form's precision with
        // trailing zeros removed. For example, 85.50 at precision 2 gives "85.5" and 90.00 gives
        // "90". toMap has no merge function here, so each node may occur in only one record.
        Map<Long, String> ndrMap = Arrays.asList(ndrRecord).stream().
                collect(Collectors.toMap(x -> x.getLong("flowrunode"),
                        y -> y.getBigDecimal("sont").setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString()));

        // Tasks of summary records and of general-indicator records are merged without duplicates
        // and loaded in one query.
        List<Long> sumTaskIdList = Arrays.asList(actEvalObjSumRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        List<Long> mergedList = Stream.concat(sumTaskIdList.stream(), genTaskIdList.stream())
                .distinct().collect(Collectors.toList());
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(mergedList);
        //按流程节点汇总已处理的任务，用于比较节点索引
        Map<Long, DynamicObject> taskMap = Arrays.asList(taskObjs).stream().
                filter(obj -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus")))
                .collect(Collectors.toMap(x -> x.getLong("flowrunode.id"), Function.identity(), (v1, v2) -> v2));
        // The per-node history is built before the score masking below, which changes only ndrMap.
        LinkedHashMap<String, Object> nodeMap = this.assembleSumEvalData(taskId, taskObjs, actEvalObjAdjRecord, actEvalObjSumRecord, assessForm);
        //权限管控：当前节点之后的节点不显示权重

        Map<String, Object> permissionConfig = APP_SERVICE.queryPermissionConfig(taskId);
        // Node scores are set to null when the node's processed task lies after the current node
        // index. Example: with current index 2, a node at index 3 is nulled, while nodes at 1 and
        // 2 keep their scores. fastjson leaves null map entries out by default, so those nodes are
        // absent from the ndrMap parameter. Nodes without a processed task keep their score.
        int currentNodeIndex = (int) permissionConfig.get("flowrunodeIndex");
        for (Long flowrunodeKey : ndrMap.keySet()) {
            DynamicObject taskObj = taskMap.get(flowrunodeKey);
            if (!HRObjectUtils.isEmpty(taskObj)) {
                int nodeIndex = taskObj.getInt("flowrunode.index");
                if (currentNodeIndex < nodeIndex) {
                    ndrMap.put(flowrunodeKey, null);
                }
            }
        }
        //考评组件设置
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_actevalind_flownode");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(EVAL_TARGET_KEY);
        // Both maps reach the flow-node page as JSON strings.
        formShowParameter.setCustomParam("flowNodeMap", JSON.toJSONString(nodeMap));
        formShowParameter.setCustomParam("ndrMap", JSON.toJSONString(ndrMap));
        formShowParameter.setCustomParam("maxRoleCount", MAX_ROLE_COUNT);
        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds the flow history for each node as an insertion-ordered map. Each node key maps to a
     * list of entries holding role name, handler picture and name and, where permitted, score
     * (soe), level caption (ole) and comment (evaldesc). Adjustment records come first, under
     * "nodeId__SEPARATOR__nodeName__SEPARATOR__". Processed tasks that are not adjustment tasks
     * follow in descending node index, under the same key with the node weight appended; for
     * example, weight 30.00 adds "30".
     */
    private LinkedHashMap<String, Object> assembleSumEvalData(Long currTaskId, DynamicObject[] tasks, DynamicObject[] actEvalObjAdjRecord, DynamicObject[] actEvalObjSumRecord, DynamicObject assessForm) {
        LinkedHashMap<String, Object> evalRecordMap = new LinkedHashMap<>(16);
        Long sumperflevelId = assessForm.getLong("sumperflevel.id");
        //数字精度
        int numAccuracy = assessForm.getInt("numaccuracy");
        //数字精度舍入类型
        String scaleType = assessForm.getString("scaletype");
        List<Long> adjTaskIdList = Arrays.asList(actEvalObjAdjRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        List<Long> sumTaskIdList = Arrays.asList(actEvalObjSumRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
        List<Long> containCrossTaskIdList = Arrays.asList(tasks).stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // 合并adjTaskIdList和sumTaskIdList
        List<Long> taskIdList = Stream.of(adjTaskIdList, sumTaskIdList)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // Every task named by an adjustment record, a summary record or the passed task array is
        // loaded once, with duplicates removed by id.
        List<Long> mergedList = Stream.concat(taskIdList.stream(), containCrossTaskIdList.stream()).distinct().collect(Collectors.toList());
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(mergedList);
        //只保留已处理且不属于调整记录的任务，调整记录单独处理
        List<DynamicObject> processedTasks = Arrays.stream(taskObjs).
                filter(obj -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus")) && !adjTaskIdList.contains(obj.getLong("id"))).
                sorted(Comparator.comparingInt(x -> x.getInt("flowrunode.index"))).
                collect(Collectors.toList());
        //按节点索引倒序
        Collections.reverse(processedTasks);
        //任务信息
        Map<Long, DynamicObject> taskMap = Arrays.asList(taskObjs).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
        // Permission settings are fetched per node definition for all those tasks. The current
        // task's node definition selects permissionConfig, which is extended below and then read
        // by isBeforeRole and isShowFieldByPermission. When it is null, nodes keep their keys but
        // get no entries.
        Map<Long, Object> permCfgMap = APP_SERVICE.queryBatchProcessPermSettingScope(mergedList);
        DynamicObject currTaskInfo = APP_SERVICE.queryTaskInfo(currTaskId);
        Long currNodeDefId = currTaskInfo.getLong("flowrunode.flownodedef.id");
        Map<String, Object> permissionConfig = (Map<String, Object>) permCfgMap.get(currNodeDefId);
        //根据流程实例获取被评估对象对应的用户
        Long flowruprocId = currTaskInfo.getLong("flowruproc.id");
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjByFlowInsId(flowruprocId);
        Long personId = actEvalObj.getLong("person.id");
        // The evaluated person's user is found through the flow instance, and the first user
        // returned is taken. The starting value 0 is kept when there is none, so isBeforeRole
        // matches only an actual user.
        Map<Long, Long> userIdsByPersonIds = APP_SERVICE.getUserIdsByPersonIds(Collections.singletonList(personId));
        Long userId = 0L;
        if (userIdsByPersonIds != null) {
            Collection<Long> values = userIdsByPersonIds.values();
            if (values.size() > 0) {
                Object[] objects = values.toArray();
                userId = (Long) objects[0];
            }
        }
        // These values describe the current position in the flow, and the permission checks below
        // compare each record against them.
        if (permissionConfig != null) {
            permissionConfig.put("currActEvalUserId", userId);
            permissionConfig.put("evalflowinsId", flowruprocId);
            permissionConfig.put("flowrunodeId", currTaskInfo.getLong("flowrunode.id"));
            permissionConfig.put("flowrunodeIndex", currTaskInfo.getInt("flowrunode.index"));
            permissionConfig.put("flowruroleId", currTaskInfo.getLong("flowrurole.id"));
            permissionConfig.put("turnoversort", currTaskInfo.getInt("flowrurole.turnoversort"));
        }
        // The current user is compared with each record's handler for anonymity and for the
        // show_self scopes.
        Long currUserId = RequestContext.get().getCurrUserId();
        //考评调整记录处理
        for (DynamicObject evalRecord : actEvalObjAdjRecord) {
            Long taskId = evalRecord.getLong("flowrutask.id");
            DynamicObject taskInfo = taskMap.get(taskId);
            if (!HRObjectUtils.isEmpty(taskInfo)) {
                Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");

                String flowrunodeName = taskInfo.getString("flowrunode.name");
                int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
                Long modifierId = taskInfo.getLong("handler.id");
                Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
                taskInfo.getBigDecimal("flowrunode.nodeweight");
                String flowruroleName = taskInfo.getString("flowrurole.name");
                String flowrunodeId = taskInfo.getString("flowrunode.id");
                Long flowruroleId = taskInfo.getLong("flowrurole.id");
                int turnoversort = taskInfo.getInt("flowrurole.turnoversort");
                // anonymousCfg is the permission setting of the record's own node definition,
                // while permissionConfig belongs to the current node.
                Map<String, Object> anonymousCfg = (Map<String, Object>) permCfgMap.get(flowDefNodeId);
                String scoreContent = "";
                // histurnoversort and hisflowrurole are overwritten in the shared permissionConfig
                // for each record. The show_selfandpre check in IndicatorDetailUtils then sees the
                // role of the record being processed. They are written only when both configs
                // exist.
                if (anonymousCfg != null && permissionConfig != null) {
                    scoreContent = (String) anonymousCfg.get(ProcPermAnonymityEnum.ANONYMOUS.getCode());
                    //记录历史节点的角色信息
                    permissionConfig.put("histurnoversort", turnoversort);
                    permissionConfig.put("hisflowrurole", flowruroleId);
                }

                String modifierPicturefield = taskInfo.getString("handler.picturefield");
                String modifierName = taskInfo.getString("handler.name");
                // Masking needs all three conditions: the record's node is set to anonymous,
                // isBeforeRole holds, and the handler is not the current user. A user's own
                // records are therefore never masked.
                int currentNodeIndex = currTaskInfo.getInt("flowrunode.index");
                //设置了匿名、属于之前的角色且不是当前用户处理的，隐藏角色名、姓名和头像
                if (HRStringUtils.equals(scoreContent, ProcPermAnonymityEnum.ANONYMOUS.getCode())
                        && isBeforeRole(flowrunodeIndex, currentNodeIndex, permissionConfig, flowruroleId)
                        && !modifierId.equals(currUserId)
                ) {
                    flowruroleName = ANONYMOUS_STR;
                    modifierName = ANONYMOUS_STR;
                    //匿名的情况下头像为空
                    modifierPicturefield = "";
                }
                // Adjustment records store score, comment and level under atcs, ins and atcl;
                // summary records use ose, eval and ole.
                BigDecimal soe = evalRecord.getBigDecimal("atcs");
                String evaldesc = evalRecord.getString("ins");
                //定性等级需要根据配置翻译
                String ole = evalRecord.getString("atcl");
                String oleShowText = this.getOleShowText(sumperflevelId, ole);
                //以流程节点id和名称为key，处理记录列表为值
                List<Map<String, Object>> hisItemList = (List<Map<String, Object>>) evalRecordMap.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__");
                // Several adjustment records on the same node share one list. For example, two
                // adjustments on one node give one key with two entries.
                if (hisItemList == null) {
                    hisItemList = new ArrayList<>(10);
                }


                // Cross-node tasks and a null permission config add no entry, but the key is still
                // put below, so the node appears with an empty list.
                if (!iscrossnode && permissionConfig != null) {
                    Map<String, Object> flowrunodeMap = new HashMap<>(16);
                    flowrunodeMap.put("flowruroleName", flowruroleName);
                    flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                    flowrunodeMap.put("modifierName", modifierName);
                    //判断权限，是否显示
                    boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                    // Each field has its own scope in permissionConfig, under sum, level and
                    // comment. A score is added only when present, while the level caption and the
                    // comment are added even when null.
                    if (isShowSoe && soe != null) {
                        flowrunodeMap.put("soe", soe.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString());
                    }
                    boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                    if (isShowOle) {
                        flowrunodeMap.put("ole", oleShowText);
                    }
                    boolean isShowEvaldesc = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
                    if (isShowEvaldesc) {
                        flowrunodeMap.put("evaldesc", evaldesc);
                    }
                    hisItemList.add(flowrunodeMap);
                }
                evalRecordMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__", hisItemList);
            }
        }

        //综合评估记录正常处理
        for (DynamicObject task : processedTasks) {
            // Processed tasks arrive in descending node index, so later nodes enter the map before
            // earlier ones.
            Long taskId = task.getLong("id");
            DynamicObject taskInfo = taskMap.get(taskId);
            if (!HRObjectUtils.isEmpty(taskInfo)) {
                Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
                String flowrunodeName = taskInfo.getString("flowrunode.name");
                int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
                Long modifierId = taskInfo.getLong("handler.id");
                Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
                // The node weight is part of the key for summary entries. It must not be null,
                // since stripTrailingZeros is called on it.
                BigDecimal flowrunodeWeight = taskInfo.getBigDecimal("flowrunode.nodeweight");
                String flowruroleName = taskInfo.getString("flowrurole.name");
                Long flowrunodeId = taskInfo.getLong("flowrunode.id");
                Long flowruroleId = taskInfo.getLong("flowrurole.id");
                int turnoversort = taskInfo.getInt("flowrurole.turnoversort");
                Map<String, Object> anonymousCfg = (Map<String, Object>) permCfgMap.get(flowDefNodeId);
                String scoreContent = "";
                if (anonymousCfg != null && permissionConfig != null) {
                    scoreContent = (String) anonymousCfg.get(ProcPermAnonymityEnum.ANONYMOUS.getCode());
                    //记录历史节点的角色信息
                    permissionConfig.put("histurnoversort", turnoversort);
                    permissionConfig.put("hisflowrurole", flowruroleId);
                }

                String modifierPicturefield = taskInfo.getString("handler.picturefield");
                String modifierName = taskInfo.getString("handler.name");
                int currentNodeIndex = currTaskInfo.getInt("flowrunode.index");
                //设置了匿名、属于之前的角色且不是当前用户处理的，隐藏角色名、姓名和头像

                if (HRStringUtils.equals(scoreContent, ProcPermAnonymityEnum.ANONYMOUS.getCode())
                        && isBeforeRole(flowrunodeIndex, currentNodeIndex, permissionConfig, flowruroleId)
                        && !modifierId.equals(currUserId)
                ) {
                    flowruroleName = ANONYMOUS_STR;
                    modifierName = ANONYMOUS_STR;
                    //匿名的情况下头像为空
                    modifierPicturefield = "";
                }
                // hisItemList starts empty, so a cross node or a task without a summary record
                // still registers its key.
                List<Map<String, Object>> hisItemList = new ArrayList<>(10);
                if (!iscrossnode && permissionConfig != null) {
                    // The summary record of this task is looked up among the passed records. A
                    // processed task without one adds no entry.
                    DynamicObject evalRecord = Arrays.stream(actEvalObjSumRecord).filter(obj -> taskId.equals(obj.getLong("flowrutask.id")))
                            .findFirst().orElse(null);
                    if (evalRecord != null) {
                        BigDecimal soe = evalRecord.getBigDecimal("ose");
                        String evaldesc = evalRecord.getString("eval");
                        String ole = evalRecord.getString("ole");
                        String oleShowText = this.getOleShowText(sumperflevelId, ole);

                        //以流程节点id、名称和权重为key，处理记录列表为值
                        hisItemList = (List<Map<String, Object>>) evalRecordMap.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString());
                        // An existing list for the same node, name and weight is extended in
                        // place, which is why putIfAbsent below is enough. Two processed tasks on
                        // one node with weight 30 end up as two entries under one key.
                        if (hisItemList == null) {
                            hisItemList = new ArrayList<>(10);
                        }
                        Map<String, Object> flowrunodeMap = new HashMap<>(16);
                        flowrunodeMap.put("flowruroleName", flowruroleName);
                        flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
                        flowrunodeMap.put("modifierName", modifierName);
                        //判断权限，是否显示
                        boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
                        if (isShowSoe && soe != null) {
                            flowrunodeMap.put("soe", soe.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString());
                        }
                        boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
                        if (isShowOle) {
                            flowrunodeMap.put("ole", oleShowText);
                        }
                        boolean isShowEvaldesc = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
                        if (isShowEvaldesc) {
                            flowrunodeMap.put("evaldesc", evaldesc);
                        }
                        hisItemList.add(flowrunodeMap);
                    }
                }
                // putIfAbsent keeps the first list stored for a key, so a new empty list never
                // replaces one that has entries.
                evalRecordMap.putIfAbsent(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__" + flowrunodeWeight.stripTrailingZeros().toPlainString(), hisItemList);

            }
        }
        return evalRecordMap;
    }

    /**
     * Decides whether a record counts for masking. It returns true when the current user is the
     * evaluated person's user, or when the record's node index is above the current one. It also
     * returns true when both share a node index above 0 and the record's role has a turnoversort
     * not below the current role's in that runtime node. Example: same node, record role sort 2
     * and current sort 1 gives true; sort 1 against 2 gives false.
     */
    private boolean isBeforeRole(int flowrunodeIndex, int currentNodeIndex, Map<String, Object> permissionConfig, Long flowruroleId) {
        Long actEvalObjUserId = (Long) permissionConfig.get("currActEvalUserId");
        Long currUserId = RequestContext.get().getCurrUserId();
        if (HRStringUtils.equals(String.valueOf(currUserId), String.valueOf(actEvalObjUserId))) {
            return true;
        }
        if (flowrunodeIndex > currentNodeIndex) {
            return true;
        }
        // The runtime process is loaded through evalflowinsId each time a call reaches this
        // branch.
        if (flowrunodeIndex == currentNodeIndex && currentNodeIndex > 0) {
            Long evalflowinsId = (Long) permissionConfig.get("evalflowinsId");
            WorkflowRuProcBo flowRuProcBo = APP_SERVICE.getRuProcInstance(evalflowinsId);
            List<FlowRuNodeBo> flowRuNodeBoList = flowRuProcBo.getFlowRuNodeBoList();
            // Node indexes are used as 1-based positions: index 2 reads the second node of the
            // list.
            if (flowRuNodeBoList != null && flowRuNodeBoList.size() >= currentNodeIndex) {
                FlowRuNodeBo flowRuNodeBo = flowRuNodeBoList.get(currentNodeIndex - 1);
                if (flowRuNodeBo != null) {
                    List<FlowRuRoleBo> flowRuRoleBoList = flowRuNodeBo.getFlowRuRoleBoList();
                    Long currentFlowruroleId = (Long) permissionConfig.get("flowruroleId");
                    if (flowRuRoleBoList != null) {
                        // The starting values 0 and 1 make the check false when the record's role
                        // is not in the node. If the current role is not found, any record role
                        // with sort 1 or more passes.
                        int turnoversort = 0;
                        int currentTurnoversort = 1;
                        for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
                            Long pkValue = (Long) flowRuRoleBo.getFlowRuRole().getPkValue();
                            if (HRObjectUtils.equals(pkValue, flowruroleId)) {
                                turnoversort = (int) flowRuRoleBo.getFlowRuRole().get("turnoversort");
                            }
                            if (HRObjectUtils.equals(pkValue, currentFlowruroleId)) {
                                currentTurnoversort = (int) flowRuRoleBo.getFlowRuRole().get("turnoversort");
                            }
                        }
                        if (turnoversort >= currentTurnoversort) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 根据权限配置的可见范围判断字段是否显示
     */
    private static boolean isShowFieldByPermission(Map<String, Object> permissionConfig,
                                                   int flowrunodeIndex, long modifierId, String field) {
        // Scopes: show_self shows only the handler's own records, show_selfnode only records of
        // the current node, and show_pre the current and earlier nodes. show_all shows everything.
        // show_selfandpre shows own records and earlier nodes, and leaves same-node records to
        // IndicatorDetailUtils. An absent or unknown scope hides the field. Example: with current
        // index 3, a record at index 2 is hidden under show_selfnode and shown under show_pre.
        boolean isShow = false;
        String scope = (String) permissionConfig.get(field);
        if (scope != null) {
            int currentNodeIndex = (int) permissionConfig.get("flowrunodeIndex");
            // The current node index is the value that assembleSumEvalData put into
            // permissionConfig.
            long currUserId = RequestContext.get().getCurrUserId();
            switch (scope) {
                case "show_self":
                    isShow = modifierId == currUserId;
                    break;
                case "show_selfnode":
                    isShow = flowrunodeIndex == currentNodeIndex;
                    break;
                case "show_pre":
                    isShow = flowrunodeIndex <= currentNodeIndex;
                    break;
                case "show_all":
                    isShow = true;
                    break;
                case "show_selfandpre":
                    if (modifierId == currUserId) {
                        return true;
                    }
                    if (flowrunodeIndex < currentNodeIndex) {
                        isShow = true;
                        break;
                    } else if (flowrunodeIndex == currentNodeIndex) {
                        isShow = IndicatorDetailUtils.isShowBySelfAndPre(permissionConfig, modifierId, currUserId);
                        break;
                    } else {
                        isShow = false;
                        break;
                    }
            }
        }
        return isShow;
    }

    /**
     * 根据定性等级值获取显示文本
     */
    private String getOleShowText(Long sumperflevelId, String ole) {
        // The level items are queried again on every call. The first item whose value equals ole
        // supplies its locale caption. Null items are skipped, and no match or a null ole gives
        // null.
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperflevelId);
        if (perfLevelItems != null) {
            for (ComboItem perfLevelItem : perfLevelItems) {
                if (perfLevelItem == null) {
                    continue;
                }
                String perfLevelItemValue = perfLevelItem.getValue();
                if (ole != null && ole.equals(perfLevelItemValue)) {
                    LocaleString caption = perfLevelItem.getCaption();
                    if (caption != null) {
                        return caption.getLocaleValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 显示维度内容
     */
    private void showIndInfo(Long actEvalObjId, Long taskId) {
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);

        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaEntry");
        // Areas of the evaluated object, limited to the general-indicator and plus/minus areas and
        // keyed by area configuration id. Each configuration may appear only once, because toMap
        // has no merge function.
        Map<Long, DynamicObject> areaConfMap = areaEntry.stream().filter(obj -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(obj.getLong("areareg.id"))
                        || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(obj.getLong("areareg.id")))
                .collect(Collectors.toMap(x -> x.getLong("areaconf"), Function.identity()));
        Long activityId = actEvalObj.getLong("activity.id");
        DynamicObject activityObj = APP_SERVICE.queryExecuteSchemeByActivityID(activityId);
        Long assessFormId = activityObj.getLong("assessform.id");
        // Precision, rounding type and score calculation way come from the form of the activity's
        // execution scheme, and are passed on as strings.
        DynamicObject assessformObj = APP_SERVICE.queryAssessForm(assessFormId);
        //数字精度
        String numAccuracy = assessformObj.getString("numaccuracy");
        //数字精度舍入类型
        String scaleType = assessformObj.getString("scaletype");
        String scoreCalcWay = assessformObj.getString("scorecalcway");

        // The form's area list, filtered the same way and ordered by seq, sets the display order.
        List<DynamicObject> areaList = assessformObj.getDynamicObjectCollection("areaconfentry").stream()
                .filter(obj -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(obj.getLong("areareg.id"))
                        || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(obj.getLong("areareg.id")))
                .sorted(Comparator.comparing(obj -> obj.getInt("seq")))
                .collect(Collectors.toList());
        // A column flex container is built in code. After the loop it is installed under indap,
        // holding one child panel per shown area.
        FlexPanelAp indPanelAp = new HRFlexPanelAp.Builder(IND_TARGET_KEY)
                .setDirection("column").setAlignItems("stretch")
                .setJustifyContent("flex-start").setWrap(false)
                .setGrow(0).setShrink(0).build();
        //业务领域，展示完成态的展示页
        for (int i = 0; i < areaList.size(); i++) {
            DynamicObject areaConfObj = areaList.get(i);
            Long areaConfId = areaConfObj.getLong("areaconf");
            DynamicObject areaInsObj = areaConfMap.get(areaConfId);
            Long areaInsId = areaInsObj.getLong("areains");
            Long areaRegId = areaConfObj.getLong("areareg.id");
            // The area type picks the view form: epa_gen_areains for the general-indicator area,
            // epa_addsub_areains for the other.
            String formId =
                    AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId) ? "epa_gen_areains" : "epa_addsub_areains";
            //通用指标需参与且允许评估才显示，加减分只需参与
            Boolean isShow;
            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                DynamicObject areaConf = APP_SERVICE.queryGenAreaConf(areaConfId);
                Boolean ispartIn = areaConf.getBoolean("ispartin");
                Boolean isAllowEval = areaConf.getBoolean("isalloweval");
                isShow = ispartIn && isAllowEval;
            } else {
                DynamicObject areaConf = APP_SERVICE.queryAddSubAreaConf(areaConfId);
                isShow = areaConf.getBoolean("ispartin");
            }
            if (isShow) {
                // Panel keys use the position in the sorted list, so hidden areas leave gaps.
                // Showing areas 0 and 2 gives areaap0 and areaap2.
                String areaPanelKey = "areaap" + i;
                FlexPanelAp areaPanelAp = new HRFlexPanelAp.Builder(areaPanelKey).setShrink(0).setGrow(0)
                        .setBackColor("#ffffff").build();
                indPanelAp.getItems().add(areaPanelAp);
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setPkId(areaInsId);
                showParameter.setFormId(formId);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey(areaPanelKey);
                // The form id also serves as the close callback's action id. The area instance is
                // opened read-only as the pk.
                showParameter.setCloseCallBack(new CloseCallBack(this, formId));
                showParameter.setCustomParam("actevalobj", actEvalObjId);
                showParameter.setCustomParam("confid", areaConfId);
                showParameter.setCustomParam("taskId", taskId);
                showParameter.setCustomParam("numaccuracy", numAccuracy);
                showParameter.setCustomParam("scaletype", scaleType);
                showParameter.setCustomParam("scorecalcway", scoreCalcWay);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
            }
        }
        // updateControlMetadata replaces the content of the indap container with the built panel
        // and its area slots.
        this.getView().updateControlMetadata(indPanelAp.getKey(), indPanelAp.createControl());
    }

    /**
     * Turns each task into one row map for the card entry, in the order of taskIdList. Precision,
     * rounding and level scale come from the first task's form and apply to every row. Keys are
     * inserted in the same order for every record. updateEntryData depends on this, because it
     * takes field names from the first map and row values by position.
     */
    private List<LinkedHashMap<String, Object>> assembleEntryData(List<Long> taskIdList,
                                                                  Map<Long, DynamicObject> taskActEvalObjMap, Map<Long, String> taskStatusMap, Map<Long, DynamicObject> perffilesMap) {
        //数字精度
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskIdList.get(0));
        int numaccuracy = assessForm.getInt("numaccuracy");
        //数字精度舍入
        String scaleType = assessForm.getString("scaletype");
        DynamicObject sumperfLevel = assessForm.getDynamicObject("sumperflevel");
        Map<String, String> perfLevelMap = new HashMap<>(16);
        if (sumperfLevel != null) {
            Long sumperfLevelId = sumperfLevel.getLong("id");
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperfLevelId);
            perfLevelMap = perfLevelItems.stream()
                    .collect(Collectors.toMap(ComboItem::getValue, y -> y.getCaption().toString(), (v1, v2) -> v2));
        }
        // Summary records for all tasks are loaded in one query. Tasks without one get empty
        // results and show their status.
        DynamicObject[] actEvalObjSumRecord = APP_SERVICE.queryEvalObjSumRecordByTaskId(taskIdList);
        List<Long> sumAreaTaskIdList = Arrays.asList(actEvalObjSumRecord).stream().map(record1 -> record1.getLong("flowrutask.id")).collect(Collectors.toList());
        List<LinkedHashMap<String, Object>> recordList = new ArrayList<>(10);
        if (taskIdList != null && !taskIdList.isEmpty()) {
            IPageCache pageCache = this.getView().getPageCache();
            String isShowOse = pageCache.get(IS_SHOW_OSE);
            String isShowOle = pageCache.get(IS_SHOW_OLE);
            for (int i = 0; i < taskIdList.size(); i++) {
                Long taskId = taskIdList.get(i);
                DynamicObject actEvalObj = taskActEvalObjMap.get(taskId);
                LinkedHashMap<String, Object> record = new LinkedHashMap<>(16);
                record.put("actevalobj", actEvalObj.getLong("id"));
                record.put("flowrutask", taskId);
                //被评估人员id
                record.put("person", actEvalObj.getLong("person.id"));
                record.put("num", actEvalObj.getString("person.number"));
                record.put("adminorg", actEvalObj.getLong("affiliateadminorg.id"));
                record.put("position", actEvalObj.getLong("empposrel.position.id"));
                DynamicObject perffile = perffilesMap.get(actEvalObj.getLong("perffile.id"));
                record.put("adminorgst", perffile.getString("adminOrg.sortcode"));
                record.put("positionindex", perffile.getString("position.index"));
                record.put("selected", "");
                record.put("headsculpture", HRImageUrlUtil.getImageFullUrl(String.valueOf(actEvalObj.getString("person.headsculpture"))));
                String taskStatus = taskStatusMap.get(taskId);
                // With a summary record, score, level and flags follow the same rules as in
                // updateRow. Without one, the score is null, the level is empty, both flags are
                // "0" and the status is always shown.
                if (sumAreaTaskIdList.contains(taskId)) {
                    DynamicObject sumRecordObj = Arrays.stream(actEvalObjSumRecord)
                            .filter(obj -> taskId.equals(obj.getLong("flowrutask.id"))).findFirst().orElse(null);
                    BigDecimal ose = sumRecordObj.getBigDecimal("ose");
                    String ole = sumRecordObj.getString("ole");
                    record.put("ose", !HRObjectUtils.isEmpty(ose) ? ose.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()) : null);
                    record.put(IS_SHOW_OSE, !HRObjectUtils.isEmpty(ose) && HRStringUtils.equals(isShowOse, "1") ? "1" : "0");
                    record.put("ole", HRStringUtils.isNotEmpty(ole) ? perfLevelMap.get(ole) : "");
                    record.put("olevalue", HRStringUtils.isNotEmpty(ole) ? ole : "");
                    record.put(IS_SHOW_OLE, HRStringUtils.isNotEmpty(ole) && HRStringUtils.equals(isShowOle, "1") ? "1" : "0");
                    if (ose == null && HRStringUtils.isEmpty(ole)) {
                        record.put("isshowtaskstatus", "1");
                    } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                        record.put("isshowtaskstatus", "1");
                    } else {
                        record.put("isshowtaskstatus", "0");
                    }
                } else {
                    record.put("ose", null);
                    record.put(IS_SHOW_OSE, "0");
                    record.put("ole", "");
                    record.put("olevalue", "");
                    record.put(IS_SHOW_OLE, "0");
                    record.put("isshowtaskstatus", "1");
                }
                record.put("taskstatus", taskStatus);
                recordList.add(record);
            }
        }
        return recordList;
    }

    /**
     * 先清空，再批量创建行
     */
    private void updateEntryData(List<LinkedHashMap<String, Object>> recordList) {
        TableValueSetter vs = new TableValueSetter();
        // The field list comes from the first record's keys and each row from its values in order,
        // so all records must share one key order. The caller passes only non-empty lists.
        for (Map.Entry<String, Object> record : recordList.get(0).entrySet()) {
            vs.addField(record.getKey());
        }
        for (LinkedHashMap<String, Object> recordMap : recordList) {
            vs.addRow(recordMap.values().toArray());
        }
        int count = vs.getCount();
        if (count > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            // The old rows are deleted first. The new ones are created between beginInit and
            // endInit, and the view is refreshed once afterwards.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Fills the header labels and picture of the evaluated person from the evaluated object.
     */
    private void showActEvalObjInfo(Long actEvalObjId, Long selectedTaskId) {
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
        String personName = actEvalObj.getString("person.name");
        Label personAp = this.getControl("personname");
        personAp.setText(personName);
        String number = actEvalObj.getString("person.number");
        Label numberAp = this.getControl("personnum");
        numberAp.setText(number);
        String headsculpture = actEvalObj.getString("person.headsculpture");
        Image headimg = this.getControl("headimg");
        headimg.setUrl(HRImageUrlUtil.getImageFullUrl(headsculpture));

        String org = actEvalObj.getString("affiliateadminorg.name");
        Label orgAp = this.getControl("org");
        orgAp.setText(org);
        String pta = actEvalObj.getString("empposrel.position.name");
        Label ptaAp = this.getControl("pta");
        ptaAp.setText(pta);
        String activity = actEvalObj.getString("activity.name");
        Label activityAp = this.getControl("activity");
        activityAp.setText(activity);
        String period = actEvalObj.getString("activity.period");
        Label periodAp = this.getControl("period");
        periodAp.setText(period);
        String executescheme = actEvalObj.getString("activity.executescheme.name");
        Label executeschemeAp = this.getControl("executescheme");
        executeschemeAp.setText(executescheme);
        // The score system name is read from the selected task's form, not from the evaluated
        // object.
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(selectedTaskId);

        String scoresystem = assessForm.getString("scoresystem.name");
        Label scoresystemAp = this.getControl("scoresystem");
        scoresystemAp.setText(scoresystem);
    }

    /**
     * Opens the sort page inside the sort custom control. It passes the cached filter lists, an
     * elementId and the two show flags, and caches the page id for getDataBySort.
     */
    private void initSort() {
        FormShowParameter showParameter = this.getFilterCustomParam();
        showParameter.setFormId("epa_evaloverall_sort");
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(SORTAP);
        Map<String, String> customParams = new HashMap();
        // elementId joins the control key and this page id, for example sortap followed by the
        // page id.
        customParams.put("elementId", SORTAP + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        IPageCache pageCache = this.getView().getPageCache();
        String isShowOse = pageCache.get(IS_SHOW_OSE);
        String isShowOle = pageCache.get(IS_SHOW_OLE);
        showParameter.setCustomParam(IS_SHOW_OSE, isShowOse);
        showParameter.setCustomParam(IS_SHOW_OLE, isShowOle);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
        // The page id is cached after showForm, and getDataBySort later fetches the view by it.
        this.getView().getPageCache().put(PAGECACHE_SORT_ID, showParameter.getPageId());
    }


    /**
     * 加载筛选条件
     */
    private void initFilters() {
        // Works like initSort for the filter page, but without the show flags. Its page id is
        // cached for getDataByFilter, emptyEntryData and entryRowClick.
        FormShowParameter showParameter = this.getFilterCustomParam();
        showParameter.setFormId("epa_evaloverall_filter");
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FILTERAP);
        Map<String, String> customParams = new HashMap();
        customParams.put("elementId", FILTERAP + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
        this.getView().getPageCache().put(PAGECACHE_FILTER_ID, showParameter.getPageId());
    }

    /**
     * Creates a show parameter filled in from the cache. The JSON id lists written by
     * initPersonListCardEntry and getDataByFilter are parsed back to Long lists, and
     * taskstatusValue is passed as it is. Cache entries that are absent are not set. On the first
     * binding, initFilters runs before the list is built, so the id lists are present only if they
     * were cached earlier.
     */
    private FormShowParameter getFilterCustomParam() {
        IPageCache pageCache = this.getPageCache();
        FormShowParameter showParameter = new FormShowParameter();
        String adminOrgIdStr = pageCache.get("adminorgId");
        if (!StringUtils.isEmpty(adminOrgIdStr)) {
            List<Long> orgIds = JSONObject.parseArray(adminOrgIdStr, Long.class);
            showParameter.setCustomParam("adminorgId", orgIds);
        }
        String positionIdStr = pageCache.get("positionId");
        if (!StringUtils.isEmpty(positionIdStr)) {
            List<Long> positionIds = JSONObject.parseArray(positionIdStr, Long.class);
            showParameter.setCustomParam("positionId", positionIds);
        }
        String personIdStr = pageCache.get("personId");
        if (!StringUtils.isEmpty(personIdStr)) {
            List<Long> Ids = JSONObject.parseArray(personIdStr, Long.class);
            showParameter.setCustomParam("personId", Ids);
        }
        String taskStatusValue = pageCache.get("taskstatusValue");
        if (!StringUtils.isEmpty(taskStatusValue)) {
            showParameter.setCustomParam("taskstatusValue", taskStatusValue);
        }
        return showParameter;
    }

    /**
     * 设置自定义控件的显示状态
     */
    private void showCustomCtrl(String ctrlap, String isShow) {
        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = (CustomControl) this.getView().getControl(ctrlap);
        // Sends the same payload as showCustomCtrlView: the show flag plus a timestamp.
        map.put("show", isShow);
        map.put("timestamp", System.currentTimeMillis());
        customcontrol.setData(map);
    }


    /**
     * Loads the batch from batchTaskId, which must be a numeric string. Without it an empty list
     * is returned, and initPersonListCardEntry then closes the page.
     */
    private List<Map<String, Object>> getTaskList(FormShowParameter parameter) {
        //批量任务结构：[{taskId, actEvaObjId}]
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
        if (batchTaskIdObj != null) {
            Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
            return APP_SERVICE.getBatchTaskDetails(batchTaskId);
        }
        return new ArrayList<>(10);
    }
}
