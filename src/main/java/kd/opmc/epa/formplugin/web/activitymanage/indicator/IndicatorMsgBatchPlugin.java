/*
 * Builds and runs a card list of the evaluation objects in one batch workflow task, with the
 * selected card's detail form embedded in a container. afterBindData fills the cards, embeds the
 * filter form and sets button visibility. On first load the cards come from the Base64 "maps"
 * parameter, and otherwise from the current user's tasks in that batch. After that, click,
 * customEvent, beforeDoOperation and afterDoOperation handle card selection, the filter panel,
 * batch mode and rollback, sharing state through the page cache: is_batch for the mode, the filter
 * page id, the chosen filters, the child page and object ids, and nodeTypeId. Batch submission
 * dispatches SubmitBatchIndicatorTask, and closedCallBack reports its counts and invokes
 * refresh_entry, which afterDoOperation answers by rebuilding the cards.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.indicator.enums.AuditStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.ConfStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.InDStatusEnum;
import kd.opmc.epa.business.task.SubmitBatchIndicatorTask;
import kd.opmc.epa.common.utils.DispatchUtil;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorBatchMsgBindDataService;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl.IndicatorBatchMsgBindDataServiceImpl;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * Form plugin whose click handler is registered in registerListener on the card containers, the
 * filter vector, the select-all and row checkbox containers and the left panel toggles.
 */
public class IndicatorMsgBatchPlugin extends HRDataBaseEdit implements RowClickEventListener {

    /**
     * Form id of the filter form that showFilterFrom embeds in the CUSTOMCONTROLAP custom control.
     */
    private static final String EPA_INDICATOR_BATCH_FILTER = "epa_indicator_batchfilter";
    /**
     * Form id of the per-person detail form that showSingPerson embeds in SINGLE_PERSON_AP.
     */
    private static final String EPA_INDICATOR_SINGLE = "epa_indicator_single";
    /**
     * Container shown while a filter is in effect; it is also a click target that toggles the
     * filter panel.
     */
    private static final String HAVE_FILTER_AP = "havefilterap";
    private static final String BTN_CANCEL = "btncancel";
    private static final String SELECT_CHECK_AP = "selectcheckap";
    private static final String BATCH_AP = "batchap";
    private static final String BATCH = "batch";
    private static final String BTN_BATCH = "btnbatch";

    /**
     * Operation key that afterDoOperation treats as leaving batch mode.
     */
    private static final String CANCE = "cance";

    /**
     * Operation key invoked by closedCallBack after a batch submission; afterDoOperation answers
     * it by rebuilding the cards through refreshBatchPersonCart.
     */
    private static final String REFRESH_ENTRY = "refresh_entry";
    private static final String SINGLE_PERSON_AP = "singlepersonap";
    /**
     * Page cache key holding the page id of the embedded detail form, read by isHideChildrenSubmit
     * to reach that view.
     */
    private static final String CHILDREN_PAGE = "children_page";
    /**
     * Page cache key holding the evaluation object id of the detail form now shown, read by
     * showBottomType.
     */
    private static final String CHILDREN_OBJ_ID = "children_objid";

    /**
     * Close action id given to DispatchUtil.dispatch so closedCallBack can recognise the
     * submission task's result.
     */
    private static final String SUBMIT_TASK_CLOSE_BACK = "submit_task_close_back";

    /**
     * Key of the custom control hosting the filter form; the same string is the page cache key
     * holding "true" or "false" for whether the panel is open.
     */
    private static final String CUSTOMCONTROLAP = "customcontrolap";

    /**
     * Service singletons fetched once and shared by all instances of the plugin.
     */
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();

    private static final ActivityEvaluationObjectApplicationService APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();


    /**
     * Order matters: initPersonCart must fill personcartentity before showBatchAp and
     * showRollbackBtn inspect it, and showFilterFrom caches filter_page, which later filter
     * actions need to find the filter view.
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // Matches the click handler's convention: showleft is visible only while the left panel is
        // collapsed, so hiding it here leaves the panel expanded.
        getView().setVisible(Boolean.FALSE, "showleft");
        initPersonCart(true);
        showFilterFrom();
        showBatchAp();
        // 判断参与人是否都为已表出发起任务
        showRollbackBtn();

        // The default extension implementation is wrapped in a proxy keyed by the extension point
        // name, and the call hands it the bind event and this view.
        IndicatorBatchMsgBindDataService indicatorBatchMsgBindDataService = new IndicatorBatchMsgBindDataServiceImpl();
        HRPluginProxy<IndicatorBatchMsgBindDataService> pluginProxy = HRPlugInProxyFactory.create(indicatorBatchMsgBindDataService,
                IndicatorBatchMsgBindDataService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorBatchMsgBindDataService#afterBindData",
                null);
        pluginProxy.callReplaceIfPresent(service -> service.afterBindData(e, this.getView()));
    }

    /**
     * Keeps the batch controls only when some card row has status "20" or "30". If no row does, it
     * clears is_batch, hides the cancel, row-check and batch buttons and hides every row's
     * selectcheck. An empty card list returns without changing anything.
     */
    private void showBatchAp() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        if(entryEntity.isEmpty()) {
            return;
        }

        boolean isHide = true;
        for(DynamicObject dy : entryEntity) {
            String taskStatus = dy.getString("status");
            // The row status holds the raw flow task status written by setStatus; one matching row
            // is enough to keep the batch controls.
            if("20".equals(taskStatus) || "30".equals(taskStatus)){
                isHide = false;
                break;
            }
        }

        if(isHide){
            this.getPageCache().put("is_batch", "");
            // isHide is true on this path, so the controls are made invisible.
            this.getView().setVisible(!isHide, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP, BTN_BATCH);
            CardEntry cardEntry = this.getView().getControl("personcartentity");
            for(int i = 0; i < entryEntity.size(); i++) {
                cardEntry.setChildVisible(false, i, "selectcheck");
            }

        }
    }

    /**
     * Hides the rollback button when every card's task maps to index 1 in getTaskIdIndexMap; if
     * any task maps to another value the button keeps its current visibility. An empty card list
     * returns early.
     */
    private void showRollbackBtn(){
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        if (entryEntity.isEmpty()) {
            return;
        }

        List<Long> taskIdList = entryEntity.stream().map(dy -> dy.getLong("taskid")).collect(Collectors.toList());
        Map<Long, Integer> taskIdIndexMap = FLOW_RU_PROC_APPLICATION_SERVICE.getTaskIdIndexMap(taskIdList);

        boolean isNotAllOne = false;

        for(Long taskId : taskIdList){
            // The Integer is unboxed for this comparison, so the service must return an entry for
            // each listed task id.
            if(taskIdIndexMap.get(taskId) != 1){
                isNotAllOne = true;
                break;
            }
        }

        if(!isNotAllOne){
            this.getView().setVisible(Boolean.FALSE,"rollback");
        }
    }

    /**
     * 筛选vector展开筛选页面
     * @param e CustomEventArgs
     */
    @Override
    public void customEvent(CustomEventArgs e){
        // The event argument carries the panel's state as the client sees it, and it is cached
        // first so click toggles from the same value. "false" means closed, so the panel opens and
        // its data reloads; any other value closes it.
        if(HRStringUtils.equals(e.getKey(),CUSTOMCONTROLAP)){
            getPageCache().put(CUSTOMCONTROLAP,e.getEventArgs());
            if(HRStringUtils.equals(e.getEventArgs(),"false")){
                openFilterView();
                reloadFilterView();
            }else{
                closeFilterView();
            }
        }
    }

    /**
     * Records the panel as open and sends the custom control a payload with show "true"; a new
     * Date goes with each payload, so consecutive payloads always differ.
     */
    private void openFilterView(){
        getPageCache().put(CUSTOMCONTROLAP,"true");
        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = this.getView().getControl(CUSTOMCONTROLAP);
        map.put("show", "true");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    /**
     * Fetches the batch task's detail maps, limited to tasks handled by the current user whose
     * status is waiting, processing, processed or returned; expired tasks are left out. Each map
     * is read elsewhere for actEvaObjId, taskId and taskStatus.
     */
    private List<Map<String, Object>> getTaskList(Long batchTaskId){
        QFilter taskStatusFilter = new QFilter("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
        taskStatusFilter.and("handler","=", RequestContext.get().getCurrUserId());
        return FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
    }
    /**
     * Decodes the Base64-serialized task list passed in the "maps" custom parameter; the parameter
     * must be present, since toString is called on it. When any task is waiting or processing,
     * only those tasks are returned, has_default_filter is cached and the filter indicator is
     * shown. Otherwise the full decoded list, possibly null or empty, is returned with the
     * indicator hidden. Example: three tasks with one waiting give a one-element list.
     */
    private List<Map<String, Object>> initTaskList() {
        Object baseMaps = getView().getFormShowParameter().getCustomParam("maps");
        List<Map<String, Object>> maps = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(baseMaps.toString());
        if(maps!=null&&maps.size()>0){
            List<Map<String, Object>> mapList = maps.stream().filter(task -> HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(),
                    task.get("taskStatus")) || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(),
                    task.get("taskStatus"))).
                    collect(Collectors.toList());
            if(mapList.size()>0){
                this.getPageCache().put("has_default_filter",Boolean.TRUE.toString());
                getView().setVisible(Boolean.TRUE, HAVE_FILTER_AP);
                return mapList;
            }
        }
        getView().setVisible(Boolean.FALSE, HAVE_FILTER_AP);
        return maps;
    }
    /**
     * Rebuilds the card list. With isInit true and no isinit flag cached, the list comes once from
     * initTaskList; later calls, and a first load with no tasks, fall back to getTaskList for the
     * batch. Each evaluation object becomes one row with person, evalobj, taskid, status fields
     * and a photo URL. The object named by the evalObjId parameter is moved to the top and row 0
     * is opened. With no tasks at all the view closes.
     */
    private void initPersonCart(boolean isInit){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 批量任务id
        String batchTaskId = (String) formShowParameter.getCustomParam("batchTaskId");
        String urlEvalObjId = (String) formShowParameter.getCustomParam("evalObjId");
        List<Map<String, Object>> maps = null;
        // batchTaskId must be a numeric string; Long.valueOf throws on null or non-numeric input.
        Long aLong = Long.valueOf(batchTaskId);
        IPageCache pageCache = getPageCache();
        // The isinit flag makes sure the "maps" parameter is used only on the first load of this
        // page.
        if(isInit && HRStringUtils.isEmpty(pageCache.get("isinit"))){
            maps = initTaskList();
            pageCache.put("isinit",Boolean.TRUE.toString());
        }
       // ObjectUtils.isEmpty covers null as well, so a missing or fully filtered-out initial list
       // still reaches the user's task query.
       if(ObjectUtils.isEmpty(maps)){
           getView().setVisible(Boolean.FALSE, HAVE_FILTER_AP);
           maps = getTaskList(aLong);
       }
        if (maps != null && !ObjectUtils.isEmpty(maps)) {
            List<Long> actEvaObjId = maps.stream().map(map -> (Long) map.get("actEvaObjId")).collect(Collectors.toList());
            List<Long> taskIds = maps.stream().map(ma -> (Long) ma.get("taskId")).collect(Collectors.toList());
            // Node types are fetched in one call for all task ids so setStatus can look each one
            // up per row.
            Map<Long, Long> typeMap = getTypeMap(taskIds);
            DynamicObject[] dynamicObjects = APPLICATION_SERVICE.queryById("person", actEvaObjId);
            dynamicObjects = sortArrayIndex(dynamicObjects,urlEvalObjId);
            // Keyed by actEvaObjId; Collectors.toMap throws IllegalStateException if two tasks
            // share an evaluation object.
            Map<Object, Map<String, Object>> mapMap = maps.stream().collect(Collectors.toMap(data -> data.get("actEvaObjId"), Function.identity()));
            IDataModel model = this.getModel();
            model.deleteEntryData("personcartentity");
            model.batchCreateNewEntryRow("personcartentity",dynamicObjects.length);
            int row = 0;
            for (int index = 0; index < dynamicObjects.length; index++) {
                model.setValue("person", dynamicObjects[index].getLong("person.id"), index);
                long objId = dynamicObjects[index].getLong("id");
                model.setValue("evalobj", objId, index);
                // The primitive objId is boxed to Long for the lookup, matching the Long keys; a
                // row with no matching task keeps empty taskid and status fields.
                Map<String, Object> evaObjId = mapMap.get(objId);
                if(evaObjId != null){
                    model.setValue("taskid",evaObjId.get("taskId"),index);
                    setStatus(model, evaObjId, index,typeMap);
                }
                model.setValue("headsculpture", HRImageUrlUtil.getImageFullUrl(String.valueOf(dynamicObjects[index].getString("person.headsculpture"))), index);
            }
            this.getView().updateView("personcartentity");
            // A rebuilt list always starts in single mode: batch controls hidden and every
            // batchselect set to "0".
            this.getView().setVisible(Boolean.FALSE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            setBatch("0");
            // row is 0, which after sortArrayIndex is the object named in the evalObjId parameter
            // when it was found.
            selectPerson(row);
        } else {
            this.getView().close();
        }
    }

    /**
     * Moves the object whose id equals urlEvalObjId to index 0 in place, shifting the ones before
     * it one place right so their order is kept. Example: [A, B, C, D] with C matching becomes [C,
     * A, B, D]. A blank id, no match, or a match already at index 0 returns the array unchanged,
     * because row stays 0.
     */
    private DynamicObject[] sortArrayIndex(DynamicObject[] dynamicObjects, String urlEvalObjId) {
        if(HRStringUtils.isEmpty(urlEvalObjId)){
            return dynamicObjects;
        }
        int size = dynamicObjects.length;
        int row = 0;
        for(int index=0;index<size;index++){
            long objId = dynamicObjects[index].getLong("id");
            // urlEvalObjId must parse as a long; it is parsed again on each comparison.
            if(objId == Long.parseLong(urlEvalObjId)){
                row = index;
                break;
            }
        }
        if(row==0){
            return dynamicObjects;
        }
        DynamicObject targetDy = dynamicObjects[row];
        for(int index=row;index>0;index--){
            dynamicObjects[index] = dynamicObjects[index-1];
        }
        dynamicObjects[0] = targetDy;
        return dynamicObjects;
    }

    /**
     * Collects filter candidates from the current user's tasks in the batch: each evaluation
     * object's admin org, position and job ids, and the distinct task statuses. They are cached as
     * JSON under orgId, positionId, jobId and allTaskStatus, and showFilterFrom reads the first
     * three. Only the statuses are deduplicated; the id lists can repeat values.
     */
    private void initFilterValue() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 批量任务id
        String batchTaskId = (String) formShowParameter.getCustomParam("batchTaskId");
        Long aLong = Long.valueOf(batchTaskId);
        List<Map<String, Object>> maps = getTaskList(aLong);
        List<Long> actEvaObjId = maps.stream().map(map -> (Long) map.get("actEvaObjId")).collect(Collectors.toList());
        DynamicObject[] dynamicObjects = APPLICATION_SERVICE.queryById("id,affiliateadminorg,person,empposrel,empposrel.position,empposrel.job",
                actEvaObjId);
        List<Long> orgId = new ArrayList<>(16);
        List<Long>  jobId = new ArrayList<>(16);
        List<Long>  positionId  = new ArrayList<>(16);
        List<String> allTaskStatus = new ArrayList<>(16);
        for(DynamicObject dynamicObject : dynamicObjects){
            orgId.add(dynamicObject.getLong("affiliateadminorg.id"));
            positionId.add(dynamicObject.getLong("empposrel.position.id"));
            jobId.add(dynamicObject.getLong("empposrel.job.id"));
            long objId = dynamicObject.getLong("id");
            // Linear search per object; an object without a task adds its ids but no status.
            Map<String, Object> evaObjId = maps.stream().filter(map -> HRObjectUtils.equals(map.get("actEvaObjId"), objId)).findFirst().orElse(null);
            if(evaObjId != null){
                String taskStatus = (String) evaObjId.get("taskStatus");
                allTaskStatus.add(taskStatus);
            }
        }
        IPageCache pageCache = getPageCache();
        pageCache.put("orgId", SerializationUtils.toJsonString(orgId));
        pageCache.put("jobId", SerializationUtils.toJsonString(jobId));
        pageCache.put("positionId", SerializationUtils.toJsonString(positionId));
        pageCache.put("allTaskStatus",SerializationUtils.toJsonString(allTaskStatus.stream().distinct().collect(Collectors.toList())));
    }

    /**
     * Writes the node-specific status code into taskstatus according to the task's node type, and
     * keeps the raw flow status in status and the type in nodetype. typeMap must contain the task
     * id, since equals is called on the looked-up value. A node type other than formulate, audit
     * or confirm leaves taskstatus untouched.
     */
    private void setStatus(IDataModel model, Map<String, Object> evaObjId, int index,Map<Long, Long> typeMap) {
        String taskStatus = (String) evaObjId.get("taskStatus");
        Long taskId = (Long) evaObjId.get("taskId");
        Long typeId = typeMap.get(taskId);
        if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
            setIndStatus(model, index, taskStatus);
        } else if (typeId.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
            setAuditStatus(model, index, taskStatus);
        } else if (typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
            setConfirmStatus(model, index, taskStatus);
        }
        model.setValue("status", taskStatus, index);
        model.setValue("nodetype", typeId, index);
    }

    private Map<Long, Long> getTypeMap(List<Long> taskIds) {
        return FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskIds(taskIds);
    }

    /**
     * 指标制定状态
     * @param model IDataModel模型
    * @param index 第几行的数据
    * @param taskStatus 任务的状态
     */
    private void setIndStatus(IDataModel model, int index, String taskStatus) {
        // Waiting and processing both map to the same code, and setTaskStatus expands that code
        // back into both flow statuses when filtering. Any status outside the four checked leaves
        // the field unchanged.
        if(HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus) ||
               HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)){
            model.setValue("taskstatus",InDStatusEnum.TO_INDICATOR.getStatusCode(),index);
        }else if(HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)){
            model.setValue("taskstatus", InDStatusEnum.BACK_INDICATOR.getStatusCode(), index);
        }else if(HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)){
            model.setValue("taskstatus", InDStatusEnum.DONE_INDICATOR.getStatusCode(), index);
        }else if(HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)){
            model.setValue("taskstatus", InDStatusEnum.LOSE_INDICATOR.getStatusCode(), index);
        }
    }

    /**
     * 指标审核状态
     * @param model IDataModel模型
     * @param index 第几行的数据
     * @param taskStatus 任务的状态
     */
    private void setAuditStatus(IDataModel model, int index, String taskStatus) {
        // Same mapping pattern as setIndStatus, using the audit codes.
        if(HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus) || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)){
            model.setValue("taskstatus", AuditStatusEnum.TO_AUDIT.getStatusCode(), index);
        }else if(HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)){
            model.setValue("taskstatus", AuditStatusEnum.BACK_AUDIT.getStatusCode(), index);
        }else if(HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)){
            model.setValue("taskstatus", AuditStatusEnum.DONE_AUDIT.getStatusCode(), index);
        }else if(HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)){
            model.setValue("taskstatus", AuditStatusEnum.LOSE_AUDIT.getStatusCode(), index);
        }
    }

    /**
     * 指标确认
     * @param model IDataModel模型
     * @param index 第几行的数据
     * @param taskStatus 任务的状态
     */
    private void setConfirmStatus(IDataModel model, int index, String taskStatus) {
        // Same mapping pattern, using the confirm codes; returned maps to
        // ConfStatusEnum.BACK_AUDIT.
        if(HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus) || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)){
            model.setValue("taskstatus", ConfStatusEnum.TO_CONFIRM.getStatusCode(), index);
        }else if(HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(), taskStatus)){
            model.setValue("taskstatus", ConfStatusEnum.BACK_AUDIT.getStatusCode(), index);
        }else if(HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(), taskStatus)){
            model.setValue("taskstatus", ConfStatusEnum.DONE_CONFIRM.getStatusCode(), index);
        }else if(HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(), taskStatus)){
            model.setValue("taskstatus", ConfStatusEnum.LOSE_CONFIRM.getStatusCode(), index);
        }
    }

    /**
     * Copies the selectall checkbox value into every row's selectcheck, so one toggle checks or
     * clears all cards.
     */
    private void selectAll() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        for(int index = 0; index < entryEntity.size(); index++) {
            model.setValue("selectcheck", model.getValue("selectall"), index);
        }
        this.getView().updateView("personcartentity");
    }
    /**
     * Sets selectall to true only when every row is checked. Example: three rows with two checked
     * give false; an empty list gives 0 == 0 and so true.
     */
    private void isSelectAll() {
        int checkNum = 0;
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        for(DynamicObject dynamicObject : entryEntity) {
            if(dynamicObject.getBoolean("selectcheck")){
                checkNum ++;
            }
        }
        model.setValue("selectall",checkNum == entryEntity.size());
        this.getView().updateView("personcartentity");
    }


    @Override
    public void registerListener (EventObject e){
        super.registerListener(e);
        Container cardEntry = this.getView().getControl("cardentrynumberlap");
        cardEntry.addClickListener(this);
        Container filterAp = this.getView().getControl(HAVE_FILTER_AP);
        filterAp.addClickListener(this);
        Container cardEntrySelect = this.getView().getControl("cardentryinfolap");
        cardEntrySelect.addClickListener(this);

        Vector filterVec = this.getView().getControl("filtervectorap");
        filterVec.addClickListener(this);

        Container selectAllAp = this.getView().getControl("selectallap");
        selectAllAp.addClickListener(this);
        Container selectCheckAp = this.getView().getControl(SELECT_CHECK_AP);
        selectCheckAp.addClickListener(this);


        this.addClickListeners("closeleft", "showleft","closeleftvector","showleftvector","selectallap",SELECT_CHECK_AP);
    }

    /**
     * Embeds the detail form for the evaluation object id in SINGLE_PERSON_AP in edit mode,
     * passing the task id, batch flag, node type and task status as custom parameters. The new
     * page id, object id and task id are cached for isHideChildrenSubmit and showBottomType.
     */
    private void showSingPerson(Long id,String taskId, Long nodeType, String taskStatus) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPkId(id);
        baseShowParameter.setCustomParam("taskId",taskId);

        String isBatch = this.getPageCache().get("is_batch");
        // Only the exact string "true" counts as batch mode here; an empty or missing is_batch is
        // passed on unchanged.
        if("true".equals(isBatch)) {
            this.getView().setVisible(Boolean.TRUE, BTN_BATCH);
        }
        baseShowParameter.setCustomParam("is_batch", isBatch);
        baseShowParameter.setCustomParam("nodetype",nodeType);
        //如果传递的参数是待办就直接展示操作按钮
        baseShowParameter.setCustomParam("taskstatus",taskStatus);
        baseShowParameter.setCustomParam("isCtrlPermission", Boolean.TRUE);
        ((FormShowParameter)baseShowParameter).setFormId(EPA_INDICATOR_SINGLE);
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey(SINGLE_PERSON_AP);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setHasRight(true);
        this.getView().showForm(baseShowParameter);

        this.getPageCache().put(CHILDREN_PAGE,baseShowParameter.getPageId());
        this.getPageCache().put(CHILDREN_OBJ_ID, String.valueOf(id));
        this.getPageCache().put("taskId",taskId);
    }

    /**
     * Opens the detail of the given row and marks it with select "1", while every other row gets
     * "0"; row must be within the card list.
     */
    private void selectPerson(int row) {
        // 清除多行数据留下的重复缓存
        Map<String, String> allPageCache = this.getPageCache().getAll();
        List<String> oldCache = new ArrayList<>(16);
        if(!HRObjectUtils.isEmpty(allPageCache)){
            for(Map.Entry<String, String> pageCacheEntry : allPageCache.entrySet()){
                String cacheKey = pageCacheEntry.getKey();
                if(HRStringUtils.isNotEmpty(cacheKey) && cacheKey.startsWith("indicatorMustInput_")){
                    oldCache.add(cacheKey);
                }
            }
        }
        for(String cache : oldCache){
            this.getPageCache().remove(cache);
        }

        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        for(int index = 0; index < entryEntity.size(); index++) {
            model.setValue("select", "0", index);
        }
        model.setValue("select", "1", row);

        // The values come from the selected row: evaluation object id, task id, node type and the
        // node-specific taskstatus code.
        showSingPerson(entryEntity.get(row).getLong("evalobj.id"),entryEntity.get(row).getString("taskid"), entryEntity.get(row).getLong("nodetype"),entryEntity.get(row).getString("taskstatus"));

        this.getView().updateView("personcartentity");
    }

    /**
     * Turns split paging off on the card grid before an action that reads or sets rows by index.
     */
    private void canCelSplitPage(){
        EntryGrid entryGrid = getControl("personcartentity");
        entryGrid.setSplitPage(false);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only the first selected row is opened; initBatchPersonCart then reapplies the current
        // mode's controls to the new detail form.
        if("cardentryinfolap".equals(key) || "cardentrynumberlap".equals(key)){
            EntryGrid entryGrid = this.getView().getControl("personcartentity");
            int[] rows = entryGrid.getSelectRows();
            if(rows.length > 0) {
                canCelSplitPage();
                selectPerson(rows[0]);
                initBatchPersonCart();
            }
        }else if("filtervectorap".equals(key) || HAVE_FILTER_AP.equals(key)){
            // A state never cached reads as null, not "false", so a click before any toggle closes
            // the panel and records "false"; the next click opens it.
            String filterPageStatus = getPageCache().get(CUSTOMCONTROLAP);
            if(HRStringUtils.equals(filterPageStatus,"false")){
                openFilterView();
                reloadFilterView();
            }else{
                closeFilterView();
            }

        }else if("selectallap".equals(key)){
            canCelSplitPage();
            selectAll();
        }else if(SELECT_CHECK_AP.equals(key)){
            canCelSplitPage();
            isSelectAll();
        }else if("showleft".equals(key)||"showleftvector".equals(key)){
            this.getView().setVisible(Boolean.TRUE,"leftap","closeleft");
            this.getView().setVisible(Boolean.FALSE,"showleft");
        }else if("closeleft".equals(key)||"closeleftvector".equals(key)){
            this.getView().setVisible(Boolean.FALSE,"leftap","closeleft");
            this.getView().setVisible(Boolean.TRUE,"showleft");
        }
    }

    /**
     * Embeds the filter form in CUSTOMCONTROLAP. initFilterValue runs first so the cached orgId,
     * positionId and jobId candidates are current, and any filter values chosen earlier
     * (affiliateadminorg, job, position) are passed back too. Each cached value is a JSON array
     * parsed into a list of Long.
     */
    private void showFilterFrom() {
        initFilterValue();
        IPageCache pageCache = this.getPageCache();

        FormShowParameter showParameter = new FormShowParameter();
        String orgIdStr = pageCache.get("orgId");
        if(!StringUtils.isEmpty(orgIdStr)){
            List<Long> orgIds = JSONObject.parseArray(orgIdStr, Long.class);
            showParameter.setCustomParam("orgId", orgIds);
        }

        String positionIdStr = pageCache.get("positionId");
        if(!StringUtils.isEmpty(positionIdStr)){
            List<Long> positionIds = JSONObject.parseArray(positionIdStr, Long.class);
            showParameter.setCustomParam("positionId", positionIds);
        }

        String jobIdsStr = pageCache.get("jobId");
        if(!StringUtils.isEmpty(jobIdsStr)){
            List<Long> Ids = JSONObject.parseArray(jobIdsStr, Long.class);
            showParameter.setCustomParam("jobId", Ids);
        }

        String affIdsStr = pageCache.get("affiliateadminorg");
        if(!StringUtils.isEmpty(affIdsStr)){
            List<Long> Ids = JSONObject.parseArray(affIdsStr, Long.class);
            showParameter.setCustomParam("affiliateadminorg", Ids);
        }

        String jobsStr = pageCache.get("job");
        if(!StringUtils.isEmpty(jobsStr)){
            List<Long> Ids = JSONObject.parseArray(jobsStr, Long.class);
            showParameter.setCustomParam("job", Ids);
        }

        String positionsStr = pageCache.get("position");
        if(!StringUtils.isEmpty(positionsStr)){
            List<Long> Ids = JSONObject.parseArray(positionsStr, Long.class);
            showParameter.setCustomParam("position", Ids);
        }

        showParameter.setFormId(EPA_INDICATOR_BATCH_FILTER);
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
        Map<String, String> customParams = new HashMap<>();
        // The element id is the control key followed by this page id, so each page's filter
        // container gets its own name.
        customParams.put("elementId",CUSTOMCONTROLAP+getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
        // reloadFilterView, refreshBatchPersonCart and setCartEntryAndCache use filter_page to
        // reach the filter view.
        this.getView().getPageCache().put("filter_page", showParameter.getPageId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        if(SUBMIT_TASK_CLOSE_BACK.equals(actionId) && !ObjectUtils.isEmpty(returnData) && returnData instanceof Map){
            Map<String, Object> resultMap = (Map<String, Object>) returnData;
            if(!resultMap.containsKey("taskinfo")){
                return;
            }
            JSONObject taskInfo = JSONObject.parseObject(String.valueOf(resultMap.get("taskinfo")));

            JSONObject resultDate = JSONObject.parseObject((String) taskInfo.get("data"));

            List<String> msGs = (List<String>) resultDate.get("msgList");
            Integer success = (Integer) resultDate.get("success");
            Integer fail = (Integer) resultDate.get("fail");
            Integer total = (Integer) resultDate.get("total");

            IFormView view = this.getView();
            String typeIdStr = this.getPageCache().get("nodeTypeId");
            // showBottomType caches nodeTypeId; when it is absent the value becomes 0, no branch
            // matches and the heading stays null.
            Long typeId = HRStringUtils.isEmpty(typeIdStr) ? 0L : Long.parseLong(typeIdStr);
            String text = null;

            // The heading reports the total, successful and failed counts, worded for submit,
            // approve or confirm according to the node type.
            if(typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)){
                text = ResManager.loadKDString("共{0}条数据，提交成功{1}条，失败{2}条",
                        "IndicatorMsgBatchPlugin_0", "opmc-epa-formplugin", total, success, fail);
            }else if(typeId.equals(NodeTypeConstants.INDICATOR_AUDIT)){
                text = ResManager.loadKDString("共{0}条数据，通过成功{1}条，失败{2}条",
                        "IndicatorMsgBatchPlugin_1", "opmc-epa-formplugin", total, success, fail);
            }else if(typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)){
                text = ResManager.loadKDString("共{0}条数据，确认成功{1}条，失败{2}条",
                        "IndicatorMsgBatchPlugin_2", "opmc-epa-formplugin", total, success, fail);
            }

            // The per-item messages are joined by newlines as the message detail.
            view.showMessage(text, String.join("\n", msGs), MessageTypes.Default);
            // 刷新人员信息卡片列表和页面右侧表单view
            view.invokeOperation(REFRESH_ENTRY);
            view.sendFormAction(view);
        }
    }

    /**
     * Reapplies the current mode from is_batch. Empty means single mode, with batch controls
     * hidden and batchselect "0". Any other value means batch mode, with batchselect "1", is_batch
     * set to "true" and the bottom buttons for the node type. Both paths end in
     * isHideChildrenSubmit, whose call to showBatchAp can hide the batch controls again when no
     * row has status "20" or "30".
     */
    private void initBatchPersonCart() {
        String isBatch = this.getPageCache().get("is_batch");
        if (HRStringUtils.isEmpty(isBatch)) {
            this.getView().setVisible(Boolean.FALSE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            this.getView().setVisible(Boolean.TRUE, BTN_BATCH);
            this.getView().updateView("personcartentity");
            setBatch("0");
            isHideChildrenSubmit();
        } else {
            this.getView().setVisible(Boolean.TRUE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            this.getView().setVisible(Boolean.FALSE, BTN_BATCH);
            setBatch("1");
            this.getPageCache().put("is_batch", Boolean.TRUE.toString());
            showBottomType();
            isHideChildrenSubmit();
        }
    }

    /**
     * Rebuilds the cards after a filter confirm or a refresh_entry. It reloads the current user's
     * tasks for the batch, closes the view when none remain, narrows them by the indstatus filter
     * and passes the queried objects to setCartEntryAndCache for the org, position and job
     * filters. It needs filter_page cached, so it depends on showFilterFrom having run.
     */
    private void refreshBatchPersonCart() {
        canCelSplitPage();
        IPageCache pageCache = getPageCache();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 批量任务id
        String batchTaskId = (String) formShowParameter.getCustomParam("batchTaskId");
        Long aLong = Long.valueOf(batchTaskId);
        List<Map<String, Object>> maps = getTaskList(aLong);
        if(ObjectUtils.isEmpty(maps)){
            getView().close();
            return;
        }
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        DynamicObject dataEntity = filterView.getModel().getDataEntity();

        String indStatus = dataEntity.getString("indstatus");
        List<Long> actEvaObjId = maps.stream().map(map -> (Long) map.get("actEvaObjId")).collect(Collectors.toList());

        // indstatus is a comma-separated list and empty pieces are dropped; for example ",x,y,"
        // gives ["x", "y"].
        if(HRStringUtils.isNotEmpty(indStatus)){
            String[] strings = indStatus.split(",");
            ArrayList<String> list = new ArrayList<>(strings.length);
            Collections.addAll(list, strings);
            List<String> inds = list.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
            if(!ObjectUtils.isEmpty(inds)) {
                DynamicObjectCollection personEntry = this.getModel().getEntryEntity("personcartentity");
                // The first card row's node type decides how codes are translated, so the card
                // list must be non-empty here.
                Long nodeType = personEntry.get(0).getLong("nodetype");
                List<String> status = new ArrayList<>(16);
                setTaskStatus(inds, nodeType, status);
                // When no code translates to a flow status, the unfiltered id list is kept.
                if(!ObjectUtils.isEmpty(status)){
                    actEvaObjId = maps.stream().filter(obj -> status.contains((String) obj.get("taskStatus"))).map(map -> (Long)map.get("actEvaObjId")).collect(Collectors.toList());
                }
            }
        }
        // When nothing is left after the status filter, batch mode is cleared and the filter form
        // is told to reset.
        if (actEvaObjId.isEmpty()) {
            this.getPageCache().put("is_batch", "");
            filterView.invokeOperation("reset");
            this.getView().sendFormAction(filterView);
        }
        DynamicObject[] dynamicObjects = APPLICATION_SERVICE.queryById("id,affiliateadminorg,person,empposrel,empposrel.position,empposrel.job",
                actEvaObjId);

        // When no objects are found, the filter form gets a nodata operation and the cards are not
        // changed.
        if (!ObjectUtils.isEmpty(dynamicObjects)) {
            setCartEntryAndCache(dynamicObjects,maps);
        } else if(!ObjectUtils.isEmpty(filterView)) {
            filterView.invokeOperation("nodata");
            this.getView().sendFormAction(filterView);
        }
    }

    /**
     * Recomputes the cached filter candidates, then asks the embedded filter form to run its
     * loaddata operation and sends that view's action along with this one.
     */
    private void reloadFilterView() {
        initFilterValue();
        IPageCache pageCache = getPageCache();
        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        filterView.invokeOperation("loaddata");
        this.getView().sendFormAction(filterView);
    }

    /**
     * Applies the filter form's org, position and job selections one after another to the queried
     * objects; each multi-select entry's base data id sits under fbasedataid.id. Example: five
     * objects, an org filter keeping three and a job filter keeping one leave a single card.
     */
    private void setCartEntryAndCache(DynamicObject[] dynamicObjects,List<Map<String, Object>> maps) {
        IPageCache pageCache = getPageCache();
        IDataModel model = this.getModel();

        String filterPage = pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        DynamicObject dataEntity = filterView.getModel().getDataEntity();
        List<DynamicObject> collect = Arrays.stream(dynamicObjects).collect(Collectors.toList());

        List<String> inds = new ArrayList<>(16);
        String indStatus = dataEntity.getString("indstatus");
        if(HRStringUtils.isNotEmpty(indStatus)){
            String[] strings = indStatus.split(",");
            ArrayList<String> list = new ArrayList<>(strings.length);
            Collections.addAll(list, strings);
            inds = list.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
        }

        DynamicObjectCollection orGs = dataEntity.getDynamicObjectCollection("affiliateadminorg");
        if(!ObjectUtils.isEmpty(orGs)) {
            List<Long> orgId = orGs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect = collect.stream().filter(dynamicObject -> orgId.contains(dynamicObject.getLong("affiliateadminorg.id")))
                    .collect(Collectors.toList());
        }

        DynamicObjectCollection positions = dataEntity.getDynamicObjectCollection("position");
        if(!ObjectUtils.isEmpty(positions)) {
            List<Long> positionId = positions.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect = collect.stream().filter(dynamicObject -> positionId.contains(dynamicObject.getLong("empposrel.position.id")))
                    .collect(Collectors.toList());
        }

        DynamicObjectCollection jobs = dataEntity.getDynamicObjectCollection("job");
        if(!ObjectUtils.isEmpty(jobs)) {
            List<Long> jobId = jobs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
            collect = collect.stream().filter(dynamicObject -> jobId.contains(dynamicObject.getLong("empposrel.job.id")))
                    .collect(Collectors.toList());
        }
        // When objects remain, each selection is cached (null when empty) so showFilterFrom can
        // pass it back. The cards are then rebuilt, the first one opens, the panel closes, and the
        // filter indicator shows when any filter was set.
        if(collect.size() > 0) {
            Boolean haveFilter = Boolean.FALSE;
            if(!ObjectUtils.isEmpty(orGs)) {
                haveFilter = Boolean.TRUE;
                List<Long> orgId = orGs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
                pageCache.put("affiliateadminorg", SerializationUtils.toJsonString(orgId));
            } else {
                pageCache.put("affiliateadminorg", null);
            }
            if(!ObjectUtils.isEmpty(positions)) {
                haveFilter = Boolean.TRUE;
                List<Long> positionId = positions.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
                pageCache.put("position", SerializationUtils.toJsonString(positionId));
            } else {
                pageCache.put("position", null);
            }
            if(!ObjectUtils.isEmpty(jobs)) {
                haveFilter = Boolean.TRUE;
                List<Long> jobId = jobs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
                pageCache.put("job", SerializationUtils.toJsonString(jobId));
            } else {
                pageCache.put("job", null);
            }
            if(!ObjectUtils.isEmpty(inds)) {
                haveFilter = Boolean.TRUE;
                // refreshBatchPersonCart has already applied the status filter; here it is only
                // cached.
                pageCache.put("indstatus", indStatus);
            } else {
                pageCache.put("indstatus", null);
            }

            setPersonEntry(maps, model, collect);

            selectPerson(0);
            closeFilterView();
            this.getView().setVisible(haveFilter, HAVE_FILTER_AP);
        } else if(!ObjectUtils.isEmpty(filterView)) {
            filterView.invokeOperation("nodata");
            this.getView().sendFormAction(filterView);
        }
        // Runs on both paths so the mode controls and the select-all box match the current rows.
        initBatchPersonCart();
        isSelectAll();
    }

    /**
     * Replaces all card rows with the given objects in list order. Node types are fetched for
     * every task in maps. Each row finds its task by a linear search on actEvaObjId, and a row
     * without a task keeps empty task fields.
     */
    private void setPersonEntry(List<Map<String, Object>> maps, IDataModel model, List<DynamicObject> collect) {
        model.deleteEntryData("personcartentity");
        model.batchCreateNewEntryRow("personcartentity",collect.size());
        List<Long> taskIds = maps.stream().map(ma -> (Long) ma.get("taskId")).collect(Collectors.toList());
        Map<Long, Long> typeMap = getTypeMap(taskIds);
        for (int index = 0; index < collect.size(); index++) {
            model.setValue("person", collect.get(index).getLong("person.id"), index);
            long objId = collect.get(index).getLong("id");
            model.setValue("evalobj", objId, index);
            Map<String, Object> evaObjId = maps.stream().filter(map -> HRObjectUtils.equals(map.get("actEvaObjId"), objId))
                    .findFirst()
                    .orElse(null);
            if(evaObjId != null){
                model.setValue("taskid", evaObjId.get("taskId"), index);
                setStatus(model, evaObjId, index, typeMap);
            }
            model.setValue("headsculpture", HRImageUrlUtil.getImageFullUrl(String.valueOf(collect.get(index).getString("person.headsculpture"))), index);
        }
    }

    /**
     * Inverse of the three status setters: adds to status the flow task statuses that the chosen
     * node-specific codes stand for. Example: for a formulate node, choosing TO_INDICATOR adds
     * both waiting and processing. An unknown node type adds nothing, and refreshBatchPersonCart
     * then keeps all objects.
     */
    private void setTaskStatus(List<String> inds, Long nodeType, List<String> status) {
        if (nodeType.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
            if (inds.contains(InDStatusEnum.TO_INDICATOR.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.WAITING.getCode());
                status.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
            }
            if (inds.contains(InDStatusEnum.BACK_INDICATOR.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.RETURNED.getCode());
            }
            if (inds.contains(InDStatusEnum.DONE_INDICATOR.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.PROCESSED.getCode());
            }
            if (inds.contains(InDStatusEnum.LOSE_INDICATOR.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.EXPIRED.getCode());
            }
        } else if (nodeType.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
            if (inds.contains(AuditStatusEnum.TO_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.WAITING.getCode());
                status.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
            }
            if (inds.contains(AuditStatusEnum.BACK_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.RETURNED.getCode());
            }
            if (inds.contains(AuditStatusEnum.DONE_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.PROCESSED.getCode());
            }
            if (inds.contains(AuditStatusEnum.LOSE_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.EXPIRED.getCode());
            }
        } else if (nodeType.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
            if (inds.contains(ConfStatusEnum.TO_CONFIRM.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.WAITING.getCode());
                status.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
            }
            if (inds.contains(ConfStatusEnum.DONE_CONFIRM.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.PROCESSED.getCode());
            }
            if (inds.contains(ConfStatusEnum.LOSE_CONFIRM.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.EXPIRED.getCode());
            }
            if (inds.contains(ConfStatusEnum.BACK_AUDIT.getStatusCode())) {
                status.add(FlowRuTaskStatusEnum.RETURNED.getCode());
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        IPageCache pageCache = getPageCache();
        if(HRStringUtils.equals(operateKey, "assindsubmit")){
            assindSubmit(args);
        } else if(HRStringUtils.equals(operateKey, "filter_cancel")){
            closeFilterView();
        }else if(HRStringUtils.equals(operateKey, "filter_reset")){
            getView().setVisible(Boolean.FALSE, HAVE_FILTER_AP);
            pageCache.put("affiliateadminorg",null);
            pageCache.put("job",null);
            pageCache.put("position",null);
            pageCache.put("indstatus",null);
            initPersonCart(false);
            initBatchPersonCart();
            isSelectAll();
            closeFilterView();
        } else if (HRStringUtils.equals(operateKey, "rollback")) {
            showRollBackConfirm(args);
        }
        // filter_confirm is tested outside the chain, but since the keys differ, at most one
        // handler runs.
        if(HRStringUtils.equals(operateKey, "filter_confirm")){
            confirmFilter();
        }
    }

    /**
     * Mirrors openFilterView with show "false" and records the panel as closed.
     */
    private void closeFilterView() {
        getPageCache().put(CUSTOMCONTROLAP, "false");
        CustomControl customcontrol = this.getView().getControl(CUSTOMCONTROLAP);
        Map<String, Object> map = new HashMap<>();
        map.put("show", "false");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    /**
     * Confirming a filter rebuilds the cards through refreshBatchPersonCart.
     */
    private void confirmFilter() {
        refreshBatchPersonCart();
    }



    /**
     * The checked rows give the evaluation object ids to submit, while taskMap maps every row's
     * evaluation object to its task. With nothing checked, the operation is cancelled with a tip.
     * Otherwise the indicatorMustInput_ cache entries are parsed as JSON lists. Dispatch happens
     * only when their count equals the cached area_num; otherwise a "page still rendering" tip
     * cancels the operation. Example: area_num "3" with two entries cancels.
     */
    private void assindSubmit(BeforeDoOperationEventArgs args){
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("personcartentity");
        List<Long> objIds = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getBoolean("selectcheck")).map(dyc -> dyc.getLong("evalobj.id")).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if two rows share an evaluation object.
        Map<Long, Long> taskMap = dynamicObjectCollection.stream().collect(Collectors.toMap(dyc -> dyc.getLong("evalobj.id"),
                dyc -> dyc.getLong("taskid")));

        if(ObjectUtils.isEmpty(objIds)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据",
                    "IndicatorMsgBatchPlugin_3", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }

        // 判断参与人对应的任务节点下的指标是否含必填项未填写
        String areaNum = getPageCache().get("area_num");
        Map<String,List<String>> indicatorMustInputMap = Maps.newHashMapWithExpectedSize(10);
        Map<String, String> allPageCache = this.getPageCache().getAll();
        if(!HRObjectUtils.isEmpty(allPageCache)){
            for(Map.Entry<String, String> pageCacheEntry : allPageCache.entrySet()){
                String cacheKey = pageCacheEntry.getKey();
                if(HRStringUtils.isNotEmpty(cacheKey) && cacheKey.startsWith("indicatorMustInput_")){
                    String value = pageCacheEntry.getValue();
                    indicatorMustInputMap.put(cacheKey, JSON.parseObject(value, List.class));
                }
            }
        }

        // Integer.parseInt runs only after the emptiness check, so a missing area_num goes to the
        // else branch.
        if(!HRStringUtils.isEmpty(areaNum) && indicatorMustInputMap.size() == Integer.parseInt(areaNum)){
            validateDispatch(objIds,taskMap,indicatorMustInputMap);
        } else {
            getView().showTipNotification(ResManager.loadKDString("页面正在渲染中，请稍后重试",
                    "IndicatorMsgBatchPlugin_4", "opmc-epa-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Opens the rollback confirmation form modally with the checked rows' task ids, and cancels
     * with a tip when none are checked. The operation itself is not cancelled once the form opens.
     */
    private void showRollBackConfirm(BeforeDoOperationEventArgs args) {
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("personcartentity");
        List<Long> taskIdList = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getBoolean("selectcheck"))
                .map(dyc -> dyc.getLong("taskid")).collect(Collectors.toList());
        if(ObjectUtils.isEmpty(taskIdList) || taskIdList.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请选择数据",
                    "IndicatorMsgBatchPlugin_3", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }

        StringBuilder taskIdsSB = new StringBuilder();
        for(Long taskId : taskIdList){
            taskIdsSB.append(taskId).append(",");
        }
        // Drops the trailing comma: ids 11 and 12 give "11,12," and then "11,12". The list is
        // non-empty here, so the builder holds at least two characters.
        String taskIdsStr = taskIdsSB.substring(0,taskIdsSB.length() - 1);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("batchTaskIds", taskIdsStr);
        showParameter.setFormId("epa_indicatorback_confirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if (BATCH.equals(key)) {
            canCelSplitPage();
            this.getView().setVisible(Boolean.TRUE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            this.getView().setVisible(Boolean.FALSE, BTN_BATCH);
            setBatch("1");
            this.getPageCache().put("is_batch",Boolean.TRUE.toString());
            showBottomType();
            isHideChildrenSubmit();
        } else if (CANCE.equals(key)) {
            canCelSplitPage();
            this.getView().setVisible(Boolean.FALSE, BTN_CANCEL, SELECT_CHECK_AP, BATCH_AP);
            this.getView().setVisible(Boolean.TRUE, BTN_BATCH);
            this.getView().updateView("personcartentity");
            setBatch("0");
            this.getPageCache().put("is_batch", "");
            isHideChildrenSubmit();
        }else if(REFRESH_ENTRY.equals(key)){
            canCelSplitPage();
            refreshBatchPersonCart();
        }
    }

    /**
     * Serializes the ids, the object-to-task map and the must-input map to Base64 strings and
     * dispatches SubmitBatchIndicatorTask under an "indicator formulation" title. Its result comes
     * back to closedCallBack through SUBMIT_TASK_CLOSE_BACK.
     */
    private void validateDispatch(List<Long> objIds, Map<Long, Long> taskMap, Map<String,List<String>> indicatorMustInputMap){
        Map<String, Object> params = new HashMap<>(16);
        params.put("evaluationObjectIds", SerializationUtils.serializeToBase64(objIds));
        params.put("taskMap", SerializationUtils.serializeToBase64(taskMap));
        params.put("indicatorMustInputMap", SerializationUtils.serializeToBase64(indicatorMustInputMap));

        String kdString = ResManager.loadKDString("指标制定", "IndicatorMsgBatchPlugin_5", "opmc-epa-formplugin");
        DispatchUtil.dispatch(this, params, SubmitBatchIndicatorTask.class.getName(), kdString, false, SUBMIT_TASK_CLOSE_BACK);
    }

    /**
     * The detail form's operation area is shown only in single mode while its task is waiting or
     * processing, and hidden otherwise; for example, batch mode hides it even for a waiting task.
     * When no detail form is embedded it is left alone, and showBatchAp runs in every case.
     */
    private void isHideChildrenSubmit() {
        String pageId = this.getPageCache().get(CHILDREN_PAGE);
        String isBatch = this.getPageCache().get("is_batch");
        IFormView view = this.getView().getView(pageId);
        if(!ObjectUtils.isEmpty(view)) {
            String taskStatus = (String) view.getFormShowParameter().getCustomParam("taskstatus");
            boolean isCanOperation = HRObjectUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode()) || HRObjectUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode());
            if (!HRStringUtils.isNotEmpty(isBatch) && isCanOperation) {
                view.setVisible(Boolean.TRUE, "opreationap");
            } else {
                view.setVisible(Boolean.FALSE, "opreationap");
            }
            this.getView().sendFormAction(view);
        }
        showBatchAp();
    }

    /**
     * Writes value, "0" or "1", into batchselect of every card row.
     */
    private void setBatch(String value) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        for(int index = 0; index < entryEntity.size(); index++) {
            model.setValue("batchselect", value, index);
        }
        this.getView().updateView("personcartentity");
    }

    /**
     * Hides all three bottom button areas, then shows the one for the node type of the first card
     * row's task. Along the way it finds the shown object's formulate flow and the running process
     * on that flow, and caches the current node id and its definition's entryseq. It returns
     * early, leaving nodeTypeId as it was, when the object, the process or the card rows are
     * missing. CHILDREN_OBJ_ID must be cached, since Long.valueOf is applied to it.
     */
    private void showBottomType() {
        this.getView().setVisible(false, "formulateap", "auditap", "confirmap");
        String objId = this.getPageCache().get(CHILDREN_OBJ_ID);

        List<Long> objIds = new ArrayList<>(16);
        objIds.add(Long.valueOf(objId));

        DynamicObject[] billObjs = APPLICATION_SERVICE.queryById("formulateflow", objIds);
        if (HRArrayUtils.isEmpty(billObjs)) {
            return;
        }

        DynamicObject billObj = billObjs[0];
        long flowId = billObj.getLong("formulateflow.id");
        DynamicObject[] dynamicObjects = FLOW_RU_PROC_APPLICATION_SERVICE.queryProcByEvaObjIds(objIds);
        // Keeps only processes whose flowv id equals the object's formulate flow id; the first
        // one's current node is used.
        List<DynamicObject> objects = Arrays.stream(dynamicObjects).filter(
                dynamicObject -> HRObjectUtils.equals(dynamicObject.getLong("flowv.id"), flowId)).collect(Collectors.toList());
        if(ObjectUtils.isEmpty(objects)){
            return;
        }
        // 缓存当前节点及其分录序号
        long currentNode = objects.get(0).getLong("currentnode.id");
        // A current node id of 0 skips the node caching.
        if(currentNode != 0){
            this.getPageCache().put("currentNodeId", String.valueOf(currentNode));
            FlowRuNodeBo ruNodeInstance = FLOW_RU_PROC_APPLICATION_SERVICE.getRuNodeInstance(currentNode);
            DynamicObject flowDefNode = ruNodeInstance.getFlowDefNode();
            String entrySeq = flowDefNode.getString("entryseq");
            this.getPageCache().put("entryseq", entrySeq);
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("personcartentity");
        if(ObjectUtils.isEmpty(entryEntity)){
            return;
        }
        long taskId = entryEntity.get(0).getLong("taskid");
        Long typeId = FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskId(taskId);
        if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
            this.getView().setVisible(true, "formulateap");
        } else if (typeId.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
            this.getView().setVisible(true, "auditap");
        } else if (typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
            this.getView().setVisible(true, "confirmap");
        }
        // closedCallBack reads this value to choose the result message wording.
        this.getPageCache().put("nodeTypeId", String.valueOf(typeId));
    }



}
