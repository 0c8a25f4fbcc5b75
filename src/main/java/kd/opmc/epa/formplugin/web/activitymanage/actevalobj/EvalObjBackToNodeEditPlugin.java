/*
 * Drives a pop-up form that sends chosen activity evaluation objects back to an earlier workflow
 * node, one grid row per object. On binding, it fills the grid from the "selectIds" parameter,
 * locks the per-row fields and adds field tips. As the user picks a back node, a business step,
 * tasks or indicators, propertyChanged clears the fields that depend on it and opens or locks
 * them; beforeF7Select limits each picker to values that fit the row. On "confirm" it checks the
 * user's permission and every row, builds one request per valid row and calls the batch
 * reset-and-rollback service. It then shows the outcome on the parent view and closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityAggregationInterfaceService;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackInfoResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackTaskDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalObjResetAndRollBackReqVO;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowInfoBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * Listens to the F7 pickers of the grid fields, and to the data binding of the task field, so it
 * can filter lookups and set how tasks are shown; every per-row handler works on the grid's
 * current row.
 */
public class EvalObjBackToNodeEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, BasedataEditListener, AfterF7SelectListener {

    /**
     * Looks up workflow facts (processes, steps, tasks, roles) for the selected evaluation objects
     * when a row field changes.
     */
    private static final FlowRunSupDomainService flowRunSupDomainService = FlowRunSupDomainService.getInstance();

    /**
     * Loads evaluation object records, both for building the grid and for the back-node filter.
     */
    private static final ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = ActivityEvaluationObjectEntityService.getInstance();

    private static final ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = ExecuteSchemeApplicationService.getInstance();

    /**
     * Supplies the tip text shown on the tips control and on the business-step column.
     */
    private static final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();

    /**
     * Loads the tasks picked in the task F7 by their primary keys.
     */
    private static final FlowRunSupDomainService FLOW_SERVICE = FlowRunSupDomainService.getInstance();

    /**
     * Grid column keys; each constant below names a field of "entryentity" or a property read from
     * its rows.
     */
    private static final String ACTEVALOBJ = "actevalobj";

    private static final String PERF_FILE = "perffile";

    /**
     * Property on a business step that points to its run process, used to filter the business-step
     * picker.
     */
    private static final String FLOWRUPROC = "flowruproc";
    
    private static final String NODE = "node";

    private static final String INDECATORS = "indecators";

    private static final String TASK = "task";

    private static final String FLOWRUNODE = "flowrunode";

    private static final String HANDLER = "handler";

    private static final String BACKHANDLER = "backhandler";

    private static final String TIPS = "tips";

    /**
     * Sync-status property on the evaluation object; the value "20" makes a row ineligible for
     * sending back.
     */
    private static final  String RESSYNCSTATUS = "ressyncstatus";

    /**
     * Registers this plugin on the four base data edits; only the task edit also gets after-F7 and
     * binding callbacks, so afterF7Select and afterBindingData act on tasks.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);

        // 给基础资料字段添加监听器
        BasedataEdit ruleEdit = this.getView().getControl(NODE);
        BasedataEdit assessformBasedataEdit = this.getControl(FLOWRUNODE);
        BasedataEdit taskEdit = this.getView().getControl(TASK);
        BasedataEdit indecatorEdit = this.getControl(INDECATORS);
        ruleEdit.addBeforeF7SelectListener(this);
        assessformBasedataEdit.addBeforeF7SelectListener(this);
        taskEdit.addBeforeF7SelectListener(this);
        taskEdit.addAfterF7SelectListener(this);
        taskEdit.addBasedataEditListener(this);
        indecatorEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The grid must be filled before the tips are set, because the column tip goes on the
        // rebuilt grid.
        this.initGrid();
        this.initTips();
    }

    /**
     * For the task field, shows each task by the locale name of its handler instead of its own
     * name, and puts that name into the search prop template too.
     */
    public void afterBindingData(AfterBindingDataEvent evt) {
        BasedataEdit edit = (BasedataEdit)evt.getSource();
        Object dataEntity = evt.getDataEntity();
        Object displayProp = "";
        if (dataEntity == null) {
            return;
        }

        BasedataEntityType dt;
        // Uses the bound object's own type when it is base data, otherwise the complex type of the
        // field property.
        if (((DynamicObject)dataEntity).getDataEntityType() instanceof BasedataEntityType) {
            dt = (BasedataEntityType)((DynamicObject)dataEntity).getDataEntityType();
        } else {
            dt = (BasedataEntityType)((BasedataProp)edit.getProperty()).getComplexType();
        }

        if (TASK.equals(edit.getKey())) {
            String nameKey = "handler";
            IDataEntityProperty handlerProp = dt.findProperty(nameKey);
            if (handlerProp != null) {
                // The handler is read as an object and its "name" locale string is taken; a locale
                // value is turned into plain text before display.
                displayProp = ((DynamicObject)handlerProp.getValueFast(dataEntity)).getLocaleString("name");
                if (displayProp instanceof ILocaleString) {
                    displayProp = displayProp.toString();
                }
            }

            Object editSearchProp = this.getEditSearchProp(edit.getProperty());
            if (StringUtils.isNotBlank(editSearchProp)) {
                // Replaces the "name" placeholder in the search prop with the handler name, so
                // search text matches what is displayed.
                editSearchProp = editSearchProp.toString().replace("name", displayProp == null ? "" : displayProp.toString());
            }
            evt.setDisplayProp(displayProp == null ? "" : displayProp.toString());
            evt.setEditSearchProp(editSearchProp == null ? "" : editSearchProp.toString());
        } else if (INDECATORS.equals(edit.getKey())) {}

    }

    /**
     * A multi-select field holds its settings on its referenced base property, so the search prop
     * is read from there in that case.
     */
    private String getEditSearchProp(IDataEntityProperty property) {
        BasedataProp basedataProp = null;
        if (property instanceof BasedataProp) {
            basedataProp = (BasedataProp)property;
        } else {
           basedataProp =(BasedataProp) ((MulBasedataProp)property).getRefBaseProp();
        }
        return basedataProp.getEditSearchProp();
    }

    private void initTips() {
        this.setTips("tips");
        this.setTipsEntryEntity(FLOWRUNODE);
    }

    /**
     * Applies tip text to the control with the given key only when the service returns non-blank
     * text; otherwise the control keeps its metadata.
     */
    private void setTips(String key) {
        DynamicObject dy = this.getModel().getDataEntity();
        String tipContent = service.getTips("epa_backnode", key, dy);
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            this.getView().updateControlMetadata(key, props);
        }

    }

    /**
     * Unlike setTips, this sets the column tip even when the text is blank; it shows as text to
     * the right of the business-step column on hover.
     */
    private void setTipsEntryEntity(String key) {

        DynamicObject dy = this.getModel().getDataEntity();
        String tipContent = service.getTips("epa_backnode", key, dy);
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        Tips tips = new Tips();
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setContent(new LocaleString(tipContent));
        tips.setPlace("right");
        entryGrid.setColumnProperty(FLOWRUNODE, "tips", tips);
    }




    /**
     * Rebuilds the grid with the model in init mode, so values written during the rebuild do not
     * fire propertyChanged; updateView then pushes the new rows to the client.
     */
    private void initGrid(){
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // The setter collects two columns, evaluation object and performance file, with one row
        // added per object by dealWithSetter.
        final TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField(ACTEVALOBJ, new Object[0]);
        setter.addField(PERF_FILE, new Object[0]);
        this.dealWithSetter(setter);
        // Old rows are removed before the batch insert, so the grid holds exactly the selected
        // objects each time data is bound.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        // 填充处理
        this.getView().updateView("entryentity");
    }

    /**
     * Reads the selected object ids from the form's "selectIds" parameter, loads those objects and
     * adds one row per object in the order the query returns them.
     */
    private void dealWithSetter(TableValueSetter setter){

        // 获取选择的单据id
        List<Long> evaObjs = (List) this.getView().getFormShowParameter().getCustomParam("selectIds");
        //获取评估对象实体
        DynamicObject[] dysn = activityEvaluationObjectEntityService.queryActivityEvaluationObjectsByIds(evaObjs
                .toArray(new Long[0]));

        for (int i = 0; i < dysn.length; i++) {
            DynamicObject dyn = dysn[i];
            setter.addRow(dyn.getLong("id"), dyn.getDynamicObject("perffile"));
            // Every row starts with the dependent fields locked; they are only opened by
            // propertyChanged and setEnable after a back node is chosen.
            this.getView().setEnable(false, i,new String[]{
                    FLOWRUNODE,
                    HANDLER,
                    BACKHANDLER,
                    TASK,
                    INDECATORS,
                    "reason"
            });
            // A row whose assessment status is "10" or whose sync status is "20" also gets its
            // back-node field locked, so nothing can be picked for it at all.
            if (HRStringUtils.equals(dyn.getString("assessstaus"), "10") ||
                    HRStringUtils.equals(dyn.getString(RESSYNCSTATUS), "20")){
                this.getView().setEnable(false, i,new String[]{
                        NODE
                });
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("confirm".equals(key)) {
            // 获取当前用户id
            long currUserId = RequestContext.get().getCurrUserId();
            // 根据权限标识，判断人员是否具有操作权限
            boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "37LTQSOQE94P");
            if (!hasPermission) {
                getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
                        "EvalObjBackToNodeEditPlugin_0", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }

            // The activity id comes from the parent view's show parameters, not from this form, so
            // this form must be opened from the activity page.
            Long activityId = (Long)this.getView().getParentView().getFormShowParameter().getCustomParam("activity");
            DynamicObjectCollection dyns = this.getModel().getEntryEntity("entryentity");

            List<EvalObjResetAndRollBackReqVO> evalBacthBackVOList = new ArrayList<>();
            // Rows skipped for sync status "20" are kept here, and rows skipped for finish type
            // "30" in the next list, so the summary can count and explain them.
            List<DynamicObject> validError = new ArrayList<>();
            List<DynamicObject> evalfinishtypeError = new ArrayList<>();
            for (DynamicObject data : dyns) {
                EvalObjResetAndRollBackReqVO vo = new EvalObjResetAndRollBackReqVO();
                EvalBatchBackDto dto = new EvalBatchBackDto();
                // 设置活动id
                dto.setActivityId(activityId);
                // 设置评估对象id
                dto.setEvalObjId(data.getLong("actevalobj.id"));
                // 判断当前同步绩效状态是否为完成
                if (HRStringUtils.equals(data.getDynamicObject(ACTEVALOBJ).getString(RESSYNCSTATUS), "20")) {
                    // The check comes before the reason and node checks, so such a row never
                    // blocks the batch; it is only reported as failed.
                    validError.add(data);
                    continue;
                }
                // 判断原因超过255
                if (data.getString("reason") == null || data.getString("reason").length() <= 255) {
                    // 设置退回原因
                    dto.setBackReason(data.getString("reason"));
                } else {
                    // A single reason over 255 characters cancels the whole confirm; a null reason
                    // passes and is sent as null.
                    getView().showTipNotification(ResManager.loadKDString("退回原因不能超过255个字符。",
                            "EvalObjBackToNodeEditPlugin_8", "opmc-epa-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 判断节点是否为空
                if (data.getLong("node.id") == 0L) {
                    getView().showTipNotification(ResManager.loadKDString("请选择退回节点。",
                            "EvalObjBackToNodeEditPlugin_9", "opmc-epa-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 判断退回业务环节是否为空
                if (data.get(FLOWRUNODE) != null) {
                    dto.setRuNodeId(data.getLong("flowrunode.id"));
                    dto.setRuProcId(data.getDynamicObject(FLOWRUNODE).getLong("flowruproc.id"));
                } else {
                    // With no business step picked, the step and process ids are sent as 0.
                    dto.setRuNodeId(0L);
                    dto.setRuProcId(0L);

                }

                // 评估完成方式为30时，不允许退回到节点1或4
                if (HRStringUtils.equals(data.getDynamicObject(ACTEVALOBJ).getString("evalfinishtype"), "30")
                   && ( data.getLong("node.node.id") == 1 || data.getLong("node.node.id") == 4))
                {
                    // Finish type "30" with back node 1 or 4 puts the row in the second skip list;
                    // with back node 5 it goes on normally.
                    evalfinishtypeError.add(data);
                    continue;
                }
                // 设置任务任务集合
                List<EvalBackTaskDto> taskList = new ArrayList<>(10);
                dto.setTaskList(taskList);
                // 获取分录中的任务集合
                DynamicObjectCollection tasks = data.getDynamicObjectCollection(TASK);
                // 获取任务id列表
                List<Long> taskIds = tasks.stream().map(task -> task.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // 获取分录中的指标集合
                DynamicObjectCollection indecators = data.getDynamicObjectCollection(INDECATORS);
                // 设置任务与指标的关联关系集合
                Map<Long, List<DynamicObject>> taskIndeRelaMap = indecators.stream().collect(Collectors.groupingBy(k -> k.getDynamicObject("fbasedataid").getLong("id"),Collectors.toList()));
                for (Long taskId : taskIds) {
                    EvalBackTaskDto evalBackTaskDto = new EvalBackTaskDto();
                    evalBackTaskDto.setTaskId(taskId);
                    List<DynamicObject> indecatorList = taskIndeRelaMap.get(taskId);
                    if (indecatorList != null) {
                        // The ids sent are each picked record's "indicator" value, not the record
                        // id used as the group key.
                        List<Long> indecatorIdList = indecatorList.stream().map(indecator -> indecator.getDynamicObject("fbasedataid").getLong("indicator")).collect(Collectors.toList());
                        evalBackTaskDto.setIndicatorIdList(indecatorIdList);
                    } else {
                        evalBackTaskDto.setIndicatorIdList(new ArrayList<>());
                    }
                    taskList.add(evalBackTaskDto);
                }
                // The business type of each request is the underlying node id of the chosen back
                // node.
                vo.setBusinessType(data.getLong("node.node.id"));
                vo.setEvalBatchBackDto(dto);
                evalBacthBackVOList.add(vo);
            }
            // The service is called whenever the grid has rows, even if every row was skipped and
            // the request list is empty; an empty grid just closes the form.
            if (dyns.size() > 0){
                // 调用退回服务接口
                AssessActivityAggregationInterfaceService service = new AssessActivityAggregationInterfaceService();
                EvalBatchBackResult result = service.evalObjResetAndRollBack(evalBacthBackVOList);
                // Success needs no service failures and no skipped rows; then the parent shows a
                // success notice and this form closes.
                if (result.getFailureBackInfoList().size() == 0 && validError.size() == 0  && evalfinishtypeError.size() == 0) {
                    getView().getParentView().showSuccessNotification(ResManager.loadKDString("退回成功。",
                            "EvalObjBackToNodeEditPlugin_1", "opmc-epa-formplugin"));
                    getView().close();
                } else {
                    // Failures are grouped by evaluation object id, so several failure records for
                    // one object count once. Example: 5 rows, 1 skipped for sync status, 1 for
                    // finish type and 1 object failing in the service gives 2 succeeded and 3
                    // failed.
                    Map map = result.getFailureBackInfoList().stream().collect(Collectors.groupingBy(EvalBackInfoResult::getEvalObjId));
                    String title = ResManager.loadKDString("共{0}条单据，退回成功{1}条，失败{2}条。", "EvalObjBackToNodeEditPlugin_2",
                            "opmc-epa-formplugin", dyns.size(), (dyns.size() - map.size() - validError.size() - evalfinishtypeError.size()), (map.size() + validError.size() + evalfinishtypeError.size()));
                    getView().getParentView();
                    StringBuilder message = new StringBuilder();
                    // The detail lines go to the parent view, because this form closes right
                    // after.
                    buildErrorMessage(result, message, dyns, validError, evalfinishtypeError);
                    getView().getParentView().showMessage(title, message.toString(), MessageTypes.Default);
                    getView().close();
                }
            } else {
                getView().close();
            }
        }
    }

    /**
     * Builds one line per failed object, "performance file name-person number：reason", with
     * sync-status skips first, then finish-type skips, then service failures, each line but the
     * first after a newline.
     */
    private void buildErrorMessage(EvalBatchBackResult result, StringBuilder message, DynamicObjectCollection dyns, List<DynamicObject> validError, List<DynamicObject> evalfinishtypeError) {
        // Maps each row's evaluation object id to its record; this needs each row to hold a
        // distinct object, as Collectors.toMap rejects duplicate keys.
        Map<Long, DynamicObject> actEvaObjMap = dyns.stream().collect(Collectors.toMap((dyn -> dyn.getLong("actevalobj.id")),
                entry -> entry.getDynamicObject(ACTEVALOBJ)));
        // Ids already written are kept here, so an object is listed once even if it is in more
        // than one list or has several service failures.
        Set<Long> exist = new HashSet<>(16);
        List<EvalBackInfoResult> results = result.getFailureBackInfoList();
        String errMessage = ResManager.loadKDString("结果已归档，无法退回。", "EvalObjBackToNodeEditPlugin_3",
                "opmc-epa-formplugin");
        for (DynamicObject data : validError)
        {
            Long actevaobjId = data.getLong("actevalobj.id");
            if (exist.add(actevaobjId))
            {
                // A newline goes before every line except the first, checked by whether the
                // builder already holds text.
                if (StringUtils.isNotBlank(message)) {
                    message.append("\n");
                }
                message.append(ResManager.loadKDString("{0}-{1}：{2}", "EvalObjBackToNodeEditPlugin_4", "opmc-epa-formplugin",
                        actEvaObjMap.get(actevaobjId).getDynamicObject("perffile").getString("name"),
                        actEvaObjMap.get(actevaobjId).getDynamicObject("person").getString("number"),
                        errMessage));
            }
        }
        for (DynamicObject data : evalfinishtypeError)
        {
            Long actevaobjId = data.getLong("actevalobj.id");
            if (exist.add(actevaobjId))
            {
                if (StringUtils.isNotBlank(message))
                {
                    message.append("\n");
                }
                // The finish type is shown by its display name for "epa_actevalobj", not by its
                // stored value such as "30".
                String evalfinishtypeStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_actevalobj",
                        "evalfinishtype", data.getDynamicObject(ACTEVALOBJ).getString("evalfinishtype"));
                String evalfinishMessage = ResManager.loadKDString("该评估对象的绩效评估完成方式为“{0}”，不可退回。",
                        "EvalObjBackToNodeEditPlugin_5", "opmc-epa-formplugin", evalfinishtypeStr);
                message.append(ResManager.loadKDString("{0}-{1}：{2}", "EvalObjBackToNodeEditPlugin_4",
                        "opmc-epa-formplugin", actEvaObjMap.get(actevaobjId).getDynamicObject("perffile").getString("name"),
                        actEvaObjMap.get(actevaobjId).getDynamicObject("person").getString("number"),
                        evalfinishMessage));
            }
        }
        for (EvalBackInfoResult backInfoResult : results)
        {
            if (exist.add(backInfoResult.getEvalObjId()))
            {
                if (StringUtils.isNotBlank(message))
                {
                    message.append("\n");
                }
                // A service failure uses the reason returned by the service; its object id must be
                // one of the grid's objects, since its record comes from the map.
                message.append(ResManager.loadKDString("{0}-{1}：{2}", "EvalObjBackToNodeEditPlugin_4",
                        "opmc-epa-formplugin", actEvaObjMap.get(backInfoResult.getEvalObjId()).getDynamicObject("perffile").getString("name"),
                        actEvaObjMap.get(backInfoResult.getEvalObjId()).getDynamicObject("person").getString("number"), backInfoResult.getDealReason()));
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = ((Control)beforeF7SelectEvent.getSource()).getKey();
        // 业务环节过滤处理逻辑
        if (FLOWRUNODE.equals(fieldKey))
        {
            IEntryOperate entryOperate = getView().getModel();
            int row = entryOperate.getEntryCurrentRowIndex("entryentity");
            DynamicObject entryData = entryOperate.getEntryRowEntity("entryentity", row);
            QFilter filter = null;
            // Back node 1 limits steps to the object's formulate flow instance, but only when a
            // formulate flow is set; otherwise, and for any node other than 1 or 4, the filter is
            // on process id 0.
            if (entryData.getLong("node.node.id") == 1) {
                if (entryData.getDynamicObject(ACTEVALOBJ).getLong("formulateflow.id") != 0L) {
                    filter = new QFilter(FLOWRUPROC,"=", entryData.getDynamicObject(ACTEVALOBJ).getLong("formulateflowins.id"));
                } else {
                    filter = new QFilter(FLOWRUPROC,"=", 0);
                }
            } else if (entryData.getLong("node.node.id") == 4) {
                // Back node 4 limits steps to the object's evaluation flow instance.
                filter = new QFilter(FLOWRUPROC,"=", entryData.getDynamicObject(ACTEVALOBJ).getLong("evalflowins.id"));
            } else {
                filter = new QFilter(FLOWRUPROC,"=", 0);
            }
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }

        // 退回节点过滤处理逻辑
        if (NODE.equals(fieldKey))
        {
            IEntryOperate entryOperate = getView().getModel();
            int row = entryOperate.getEntryCurrentRowIndex("entryentity");
            DynamicObject dy = entryOperate.getEntryRowEntity("entryentity", row);
            // The evaluation object is loaded again so its activity's workflow and its assessment
            // status and node are read from stored data, not from the grid.
            DynamicObject data = activityEvaluationObjectEntityService.loadSingle(dy.getDynamicObject(ACTEVALOBJ).getLong("id"));
            // Only nodes 1, 4 and 5 of the activity's performance workflow definition that are
            // marked to show are offered.
            QFilter filter = new QFilter("node.id", "in", new Long[]{1L, 4L, 5L}).and(new QFilter("defproc", "=",
                    data.getDynamicObject("activity").getLong("perfworkflow.id"))).and(new QFilter("isshow",
                    "=", true));
            // 考核状态为20时，只能选择不晚于当前考核节点的节点
            if (data.getLong("assessstaus") == 20) {
                filter.and(new QFilter("node.id", "<=", data.getLong("assessnode.id")));
            }
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }

        // 表格行处理逻辑
        if (TASK.equals(fieldKey))
        {
            IEntryOperate entryOperate = getView().getModel();
            int row = entryOperate.getEntryCurrentRowIndex("entryentity");
            DynamicObject entryData = entryOperate.getEntryRowEntity("entryentity", row);
            // Only tasks of the row's chosen business step are listed; if no step is picked, the
            // filter uses id 0.
            QFilter filter = new QFilter("flowrunode.id", "=", entryData.getLong("flowrunode.id"));
            ListShowParameter showParameter = new ListShowParameter();
            // The list form depends on the back node: node 1 opens "epa_formulateflowrutask" with
            // its own caption, node 4 opens "epa_evalflowrutask"; for node 5 no form id is set.
            if (entryData.getLong("node.node.id") == 1) {
                showParameter.setBillFormId("epa_formulateflowrutask");
                String title = ResManager.loadKDString("指标制定任务", "EvalObjBackToNodeEditPlugin_6",
                        "opmc-epa-formplugin");
                showParameter.setCaption(title);
            } else if (entryData.getLong("node.node.id") == 4) {
                showParameter.setBillFormId("epa_evalflowrutask");
            }
            showParameter.setLookUp(true);
            beforeF7SelectEvent.setFormShowParameter(showParameter);
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }
        // 表格行处理逻辑
        if (INDECATORS.equals(fieldKey))
        {
            IEntryOperate entryOperate = getView().getModel();
            int row = entryOperate.getEntryCurrentRowIndex("entryentity");
            DynamicObject entryData = entryOperate.getEntryRowEntity("entryentity", row);
            DynamicObjectCollection coll = entryData.getDynamicObjectCollection(TASK);
            // Indicator choices are limited to records whose id is among the row's picked task
            // ids, so tasks must be picked first; with none picked the list is an empty id set.
            List<Long> taskIds = coll.stream().map(taskData -> taskData.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", taskIds);
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }
    }

    @Override
    public void beforeSetItemValue(BeforeSetItemValueEventArgs eventArgs) {
        super.beforeSetItemValue(eventArgs);
        Object value = eventArgs.getValue();
        String searchKey = null;

        IDataEntityProperty property = eventArgs.getProperty();
        if (FLOWRUNODE.equals(property.getName())) {
            // The field's entity type gets a new number property: "name" for business steps,
            // "customname" for back nodes, and the handler's name for tasks.
            BasedataEntityType dataEntityType = (BasedataEntityType) ((BasedataProp) property).getDynamicComplexPropertyType();
            dataEntityType.setNumberProperty("name");
        } else if (NODE.equals(property.getName())) {
            BasedataEntityType dataEntityType = (BasedataEntityType) ((BasedataProp) property).getDynamicComplexPropertyType();
            dataEntityType.setNumberProperty("customname");
        } else if (TASK.equals(property.getName())) {
            BasedataEntityType dataEntityType = (BasedataEntityType) ((BasedataProp) (((MulBasedataProp) property).getRefBaseProp())).getDynamicComplexPropertyType();
            dataEntityType.setNumberProperty("handler.name");
        }

        // Tasks are searched by handler name; every other field by "name".
        if (TASK.equals(property.getName())) {
            searchKey = "handler.name";
        }
        if (StringUtils.isBlank(searchKey)) {
            searchKey = "name";
        }
        // Splits the text at commas and semicolons, then keeps each part up to the first space or
        // bracket. Example: "Ann (A01);Bob" gives the search args "Ann" and "Bob".
        String[] split = value.toString().split(",|;");
        String[] qfliterArr = new String[split.length];
        for (int i = 0; i < split.length; i++) {
            qfliterArr[i] = split[i].split("[( )]")[0];
        }
        eventArgs.setSearchKey(searchKey);
        eventArgs.setSearchArgs(qfliterArr);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args){
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        IEntryOperate entryOperate = getView().getModel();
        // The handler reads the current grid row, as the one that changed.
        int row = entryOperate.getEntryCurrentRowIndex("entryentity");
        DynamicObject entryData = entryOperate.getEntryRowEntity("entryentity", row);
        List<Long> evaObjs = (List) this.getView().getFormShowParameter().getCustomParam("selectIds");
        // Workflow info is loaded for all selected objects on every change; when it is null, no
        // task is filled and no handler is set.
        WorkflowInfoBo bo = flowRunSupDomainService.getFlowInfoByActObjId(evaObjs);
        ChangeData changeData = args.getChangeSet()[0];
        if (FLOWRUNODE.equals(fieldKey)) {
            // A new business step clears handler, indicators and reason, since they belong to the
            // old step.
            getModel().setValue(HANDLER, null, row);
            getModel().setValue(INDECATORS, null, row);
            getModel().setValue("reason", null, row);
            DynamicObject flowrunnodeDyn = (DynamicObject) changeData.getNewValue();
            if (flowrunnodeDyn != null) {
                // For a cross-node step, indicators are picked instead of tasks, so tasks are
                // cleared and locked.
                if(flowrunnodeDyn.getBoolean("iscrossnode")){
                    getView().setEnable(true, row, new String[]{INDECATORS});
                    getModel().setValue(TASK, null, row);
                    getView().setEnable(false, row, new String[]{TASK});
                } else {
                    getView().setEnable(false, row, new String[]{INDECATORS});
                    getView().setEnable(true, row,  new String[]{TASK});
                    if( bo != null) {
                        Map<Long, List<DynamicObject>> taskMap = bo.getKeyNodeIdValTask();
                        getView().setEnable(true, row, new String[]{TASK});
                        // When the step has exactly one task, that task is filled in; with zero or
                        // several tasks the field is cleared for the user to pick.
                        if (taskMap.get(flowrunnodeDyn.getLong("id")) != null && taskMap.get(flowrunnodeDyn.getLong("id")).size() == 1) {
                            Long[] ids = taskMap.get(flowrunnodeDyn.getLong("id")).stream().map(data -> data.getLong("id")).collect(Collectors.toList()).toArray(new Long[0]);
                            getModel().setValue(TASK, ids, row);
                        } else {
                            getModel().setValue(TASK, null, row);
                        }
                        // The handler becomes the role name of the first task; the loop stops once
                        // any name has been added.
                        DynamicObjectCollection coll = entryData.getDynamicObjectCollection(TASK);
                        StringBuilder sb = new StringBuilder();
                        for (DynamicObject taskDyn : coll) {
                            if(sb.toString().length() > 0) {
                                break;
                            }
                            Long flowrurole = taskDyn.getDynamicObject("fbasedataid").getLong("id");
                            DynamicObject roles = bo.getKeyTaskIdValRole().get(flowrurole);
                            sb.append(roles.getString("name"));
                        }
                        getModel().setValue(HANDLER, sb.toString(), row);
                    }
                }
            } else {
                // Clearing the business step also clears and locks tasks.
                getModel().setValue(TASK, null, row);
                getView().setEnable(false, row, new String[]{TASK});
            }
        }
        if (NODE.equals(fieldKey)) {
            // A new back node clears every field below it, as they may belong to a different
            // process.
            getModel().setValue(FLOWRUNODE, null, row);
            getModel().setValue(HANDLER, null, row);
            getModel().setValue(TASK, null, row);
            getModel().setValue(INDECATORS, null, row);
            getModel().setValue("reason", null, row);
            DynamicObject flowrunnodeDyn = (DynamicObject) changeData.getNewValue();
            // The changed value here is the back node; setEnable decides which fields open for it
            // and may fill a default business step.
            this.setEnable(row, entryData, bo, flowrunnodeDyn);
            // Back node 5 always opens the reason field, even when setEnable has locked it.
            if (flowrunnodeDyn != null && flowrunnodeDyn.getDynamicObject("node").getLong("id") == 5) {
                getView().setEnable(true, row, new String[]{"reason"});
            }
        }
        if (TASK.equals(fieldKey)) {
            DynamicObjectCollection coll = entryData.getDynamicObjectCollection(TASK);
            // Picked tasks are grouped by role; more than one group means tasks of different roles
            // were mixed.
            Map<Long, List<DynamicObject>> roleMap = coll.stream().collect(Collectors.groupingBy(data -> data.getDynamicObject("fbasedataid").getLong("flowrurole.id")));
            if (roleMap.size() > 1) {
                String errMessage = ResManager.loadKDString("请选择相同角色的任务。", "EvalObjBackToNodeEditPlugin_7",
                        "opmc-epa-formplugin");
                getView().showTipNotification(errMessage);
                // The tasks are set back to their old value on the current row, and the handler is
                // left as it was.
                getModel().setValue(TASK, changeData.getOldValue());
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (DynamicObject taskDyn : coll) {
                if(sb.toString().length() > 0) {
                    break;
                }
                // As with the step change, the handler is the role name of the first task; with no
                // workflow info it becomes an empty string.
                Long flowrurole = taskDyn.getDynamicObject("fbasedataid").getLong("id");
                if(bo != null) {
                    DynamicObject roles = bo.getKeyTaskIdValRole().get(flowrurole);
                    sb.append(roles.getString("name"));
                }
            }
            getModel().setValue(HANDLER, sb.toString(), row);
        }
    }

    /**
     * Opens the business step and reason when one of the row object's processes fits the back
     * node, and otherwise locks the step, tasks, indicators and reason; with no workflow info,
     * nothing changes.
     */
    private void setEnable(int row, DynamicObject entryData, WorkflowInfoBo bo, DynamicObject flowrunnodeDyn) {

        // 退回节点与评估对象的流程类型匹配时，开放业务环节等字段，否则锁定
        if(bo != null){
            Map<Long, List<DynamicObject>> valProcs = bo.getKeyActObjIdValProc();
            Map<Long, List<DynamicObject>> keyProcIdValNodes = bo.getKeyProcIdValNode();
            boolean isEnable  = false;
            // An object with no process list, or whose processes have no steps, never matches, so
            // its fields get locked.
            if (valProcs.get(entryData.getLong("actevalobj.id")) != null) {
                List<DynamicObject> procs = valProcs.get(entryData.getLong("actevalobj.id"));
                for (DynamicObject proc : procs) {
                    if (keyProcIdValNodes == null) {
                        break;
                    }
                    if(keyProcIdValNodes.get(proc.getLong("id")) == null ||
                           keyProcIdValNodes.get(proc.getLong("id")).size() == 0 ) {
                        continue;
                    }
                    List<DynamicObject> valNodes = keyProcIdValNodes.get(proc.getLong("id"));
                    if (flowrunnodeDyn != null) {
                        // Back node 1 with a process of workflow type 1 sets the business step to
                        // that process's step with index 1.
                        if (flowrunnodeDyn.getLong("node.id") == 1 && proc.getLong("workflowtype") == 1) {
                            // 设置默认第一个业务环节
                            for (DynamicObject valNode : valNodes) {
                                if (valNode.getInt("index") == 1) {
                                    this.getModel().setValue(FLOWRUNODE, valNode.getLong("id"), row);
                                }
                            }
                        }
                        // A process fits when its workflow type equals the back node id, or when
                        // it is type 2 and the back node is 4. Example: type 2 with node 4 opens
                        // the fields; type 1 with node 4 does not match.
                        if ((proc.getLong("workflowtype") == 2 && flowrunnodeDyn.getLong("node.id") == 4)
                                || proc.getLong("workflowtype") == flowrunnodeDyn.getLong("node.id")) {
                            isEnable = true;
                            break;
                        }
                    }
                }
            }
            if (isEnable) {
                getView().setEnable(isEnable, row, new String[]{FLOWRUNODE, "reason"});
            } else {
                getView().setEnable(isEnable, row, new String[]{FLOWRUNODE,
                        TASK, INDECATORS, "reason"});
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        String fieldKey = ((Control)afterF7SelectEvent.getSource()).getKey();
        if (TASK.equals(fieldKey)) {
            ListSelectedRowCollection rows = afterF7SelectEvent.getListSelectedRowCollection();
            // Each selected row's primary key is read as a Long task id.
            List<Long> tasks = rows.stream().map(data -> (Long)data.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObject[] taskDyns = FLOW_SERVICE.queryTaskByPks(tasks);
            Map<Long, List<DynamicObject>> map = Arrays.stream(taskDyns).collect(Collectors.groupingBy(data -> data.getLong("flowrurole.id")));

        }
    }

}
