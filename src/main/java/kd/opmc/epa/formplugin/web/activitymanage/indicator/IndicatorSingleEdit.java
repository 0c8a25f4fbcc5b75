/*
 * Drives the page where one evaluated object's indicators are formulated, audited or confirmed
 * inside a workflow task. preOpenForm checks and takes the task named by the taskId parameter, and
 * opens the page for edit only when that task is processing. beforeBindData tries to take a
 * per-node lock, and afterBindData draws the header, the action area for the node type and one
 * embedded sub-form per indicator area. Submit first runs the validation of each recorded
 * sub-form, then afterDoOperation submits the task. Handlers share page-cache keys such as
 * nodeTypeId, isLocked and subAssignIndicatorPageList, and closing or releasing the page frees a
 * lock the current user holds.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.util.Pair;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.indicator.enums.AuditStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.ConfStatusEnum;
import kd.opmc.epa.business.domain.indicator.enums.InDStatusEnum;
import kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService;
import kd.opmc.epa.business.task.extpoint.impl.SubmitBatchIndicatorResultServiceImpl;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorSingleMsgBindDataService;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorSingleSubmitCheckService;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl.IndicatorSingleMsgBindDataServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl.IndicatorSingleSubmitCheckServiceImpl;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 指标制定-指标制定编辑界面
 * 单个绩效对象、单个考核期间的指标制定页面。包含在该页面，对指标进行制定、审核、确认的操作。
 */
public class IndicatorSingleEdit extends HRDataBaseEdit implements RowClickEventListener {

    private static final Log LOG = LogFactory.getLog(IndicatorSingleEdit.class);

    /**
     * Static service singletons are resolved once, when the class initializes. The two flow
     * services declared just below are instance fields, so they are resolved again for each plugin
     * instance.
     */
    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
    private static final ActivityEvaluationObjectDomainService ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE = ActEvalObjDetailApplicationService.getInstance();
    private final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();
    private final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final  ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE = ActEvalObjManageDomainService.getInstance();
    private static final EmpInfoConfigEntityService EMP_INFO_CONFIG_ENTITY_SERVICE=EmpInfoConfigEntityService.getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();
    private static final IndicatorGroupApplicationService INDICATOR_GROUP_APPLICATION_SERVICE = IndicatorGroupApplicationService.getInstance();
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final String MODIFY = "modify";
    /**
     * Key of the process-info control: registerListener adds a click listener for it and click()
     * switches on it, so both must use the same key.
     */
    private static final String PROCESS_AP = "processap";
    /**
     * Callback id for the message box shown when a rollback meets an expired task; confirmCallBack
     * matches it to refresh or lock the page.
     */
    private static final String CHECK_EXPIRED = "checkExpired";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        // The caller may pass taskId as a String or as a Long, and both forms are turned into a
        // long below. When the parameter is empty, the whole check-and-take block is skipped and
        // the status the caller asked for is kept.
        Object taskIdObj = parameter.getCustomParam("taskId");
        LOG.info("taskId: {}", taskIdObj);

        long taskId = 0;
        if (!ObjectUtils.isEmpty(taskIdObj)) {
            if (taskIdObj instanceof String){
                taskId = Long.parseLong((String) taskIdObj);
            } else{
                taskId =(Long)taskIdObj;
            }
            // Returns a (passed, message) pair; the localized action name is passed so the failure
            // message can name it. A failed check cancels the open and shows that message instead
            // of the form.
            Pair<Boolean, String> checkResult = ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.checkTaskInfo(taskId, ResManager.loadKDString("制定","IndicatorSingleEdit_0","opmc-epa-formplugin"));
            if (!checkResult.getKey()) {
                // 任务状态及处理人校验不通过
                e.setCancel(true);
                e.setCancelMessage(checkResult.getValue());
                return;
            }
            // 接单
            DynamicObject task = ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.processTaskAndGetTask(taskId);
            // 将流程节点id传递给“指标单选”页面
            parameter.setCustomParam("flowrunodeId", task.getLong("flowrunode.id"));
            // The status is read after processTaskAndGetTask, so it reflects the task as just
            // taken. It is stored as the taskstatus parameter and mapped to EDIT or VIEW for the
            // whole page.
            Map<Long, String> taskStatusMap = FLOW_RU_PROC_APPLICATION_SERVICE.getSubmitTaskStatus(Collections.singletonList(taskId));
            LOG.info("taskStatusMap:{}； taskId：{}； taskstatus：{}",taskStatusMap.toString(),taskId,taskStatusMap.get(taskId));
            parameter.setCustomParam("taskstatus",taskStatusMap.get(taskId));
            parameter.setStatus(getViewStatusOfTask(taskStatusMap.get(taskId)));
        }
    }


    /**
     * 获取任务对应主表单的状态。若任务状态为处理中，则是编辑，其他类型的任务，则为查看
     * @param taskStatus 工作流任务状态
     * @return 表单状态
     */
    public OperationStatus getViewStatusOfTask(String taskStatus){
        // Only a code that resolves to PROCESSING gives EDIT. Waiting, returned, processed and
        // expired tasks, or a lookup that yields nothing, all give VIEW.
        FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus);
        if (status==FlowRuTaskStatusEnum.PROCESSING) {
            return OperationStatus.EDIT;
        } else {
            return OperationStatus.VIEW;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The period card entry reports row clicks to this plugin through its
        // RowClickEventListener role.
        CardEntry indPeriodEntry = this.getView().getControl("indperiodentry");
        indPeriodEntry.addRowClickListener(this);

        // Click listeners for the import, guide and process-info controls; these keys are the
        // cases handled in click().
        this.addClickListeners("imptlap1");
        this.addClickListeners("indguideap");
        this.addClickListeners(PROCESS_AP);

    }

    /**
     * 打开选择导入指标
     */
    private void showIndicatorImportStartView(){
        // 获取绩效方案
        DynamicObject billObj = this.getModel().getDataEntity(true);
        // Walks from the bill to its activity and then to the assess scheme to reach the scoring
        // settings the import dialog needs.
        DynamicObject activityObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(billObj.getLong("activity.id"));
        DynamicObject assessForm = APP_SERVICE.loadAssessForm(activityObj.getLong("assessform.id"));
        // Without an assess scheme the import dialog is simply not opened.
        if (assessForm == null || HRObjectUtils.isEmpty(assessForm)) {
            return;
        }
        // Precondition: the scheme has a score system. Its max and min scores are passed to the
        // dialog as the score limits.
        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        String scoreCalcway = assessForm.getString("scorecalcway");

        BigDecimal maxScore = scoresystem.getBigDecimal("maxscore");
        BigDecimal minScore = scoresystem.getBigDecimal("minscore");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_objindimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog gets this bill's primary key as actevalObjid, plus the scheme's precision and
        // calc way, so imported rows follow the same scoring rules.
        showParameter.setCustomParam("actevalObjid", this.getModel().getDataEntity().getPkValue());
        showParameter.setCustomParam("numaccuracy", assessForm.getString("numaccuracy"));
        showParameter.setCustomParam("scorecalcway", scoreCalcway);
        // 最高限制分
        showParameter.setCustomParam("maxscore",maxScore);
        // 最低限制分
        showParameter.setCustomParam("minscore",minScore);
        // 标识不是分组维度导入
        showParameter.setCustomParam("isgroup",false);
        // The caller's from marker is forwarded unchanged to the import dialog.
        String from = (String) this.getView().getFormShowParameter().getCustomParam("from");
        showParameter.setCustomParam("from",from);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        Image image = this.getView().getControl("headsculpture");
        image.setUrl(HRImageUrlUtil.getImageFullUrl(String.valueOf(dataEntity.getString("person.headsculpture"))));
        // The position label is hidden when either the employee-position relation or the position
        // on it is empty.
        if (HRObjectUtils.isEmpty(dataEntity.getDynamicObject("empposrel")) || HRObjectUtils.isEmpty(dataEntity.getDynamicObject("empposrel.position"))) {
            this.getView().setVisible(false, "positionname");
        }

        Label nameLabel = this.getControl("name");
        Label numberLabel = this.getControl("number");
        nameLabel.setText(dataEntity.getString("perffile.name"));
        numberLabel.setText(dataEntity.getString("perffile.billno"));


        // showBottomType runs before showAssTableView. It fills the one-shot node-index cache that
        // showAssTableView reads, and it caches currentNodeId, entryseq and nodeTypeId.
        showBottomType();

        showAssTableView();
        //自动选择指标期间
        selectIndPeriodOfFirst();
        setTabTitle();
        //显示指标期间，并进行选择
        addIndicatorPeriod(Collections.singletonList(model.getDataEntity().getLong("activity.id")));
        setBottomCenter();
        setTaskStatus();
        // In VIEW the import control is hidden, whatever showHeadView decided from the from
        // parameter.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())){
            this.getView().setVisible(false,"imptlap1");
        }
        // The task id is also kept as a string under taskId in this page's cache.
        Long taskId = getTaskId();
        if(taskId!=null) {
            this.getPageCache().put("taskId",String.valueOf(getTaskId()));
        }
        // Wraps the default implementation in an HR plugin proxy keyed by the extension point's
        // method name, then calls afterBindData through it with the bind event and this view.
        IndicatorSingleMsgBindDataService indicatorSingleMsgBindDataService = new IndicatorSingleMsgBindDataServiceImpl();
        HRPluginProxy<IndicatorSingleMsgBindDataService> pluginProxy = HRPlugInProxyFactory.create(indicatorSingleMsgBindDataService, IndicatorSingleMsgBindDataService.class, "kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorSingleMsgBindDataService#afterBindData", null);
        pluginProxy.callReplaceIfPresent(service -> service.afterBindData(e, getView()));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // setMutex must run before showLocked, because it writes the isLocked flag and the lock
        // owner's id, name and number that showLocked reads.
        setMutex(getTaskId());
        showLocked();

        // When the page is opened from either of these two list forms, the process-flow panel is
        // hidden.
        IFormView parentView = this.getView().getParentView();
        if (parentView instanceof ListView){
            String billFormId = ((ListView) parentView).getBillFormId();
            if(HRStringUtils.equals(billFormId,"epa_targetformulated") || HRStringUtils.equals(billFormId,"epa_tobetargetformulate")){
                this.getView().setVisible(false,"processflexpanelap");
            }
        }

        // 如果没有指标分组，则隐藏指南
        Object indGroup = this.getModel().getDataEntity().get("indigroup");
        // Without an indicator group the guide control is hidden, so showIndicatorGuideView, which
        // reads the group's id, cannot be reached from the page.
        if(HRObjectUtils.isEmpty(indGroup)){
            this.getView().setVisible(false,"indguideap");
        }
    }

    private void setTaskStatus(){
        Long taskId = getTaskId();
        // Without a task id, the status tag and its caption are hidden and no status is queried.
        if(!HRObjectUtils.isEmpty(taskId)){
            // The status here comes from the workflow service's queryTasksStatusByIds, unlike
            // preOpenForm, which uses getSubmitTaskStatus.
            Map<Long, String> taskStatusMap = WORK_FLOW_APPLICATION_SERVICE.queryTasksStatusByIds(Collections.singletonList(taskId));
            LOG.info("setTaskStatus taskStatusMap:{}； taskId：{}； taskstatus：{}",taskStatusMap.toString(),taskId,taskStatusMap.get(taskId));
            String taskStatus = taskStatusMap.get(taskId);

            // The node type comes from the nodeTypeId page cache when present; otherwise one query
            // fills that cache.
            Long typeId =  getNodeType(taskId);
            Label status = this.getControl("taskstatus");
            // A form without the taskstatus label skips both the text and the styling.
            if (status == null) {
                return;
            }
            // Each node type maps workflow codes to its own label and colour enum: formulate uses
            // InDStatusEnum, audit uses AuditStatusEnum and confirm uses ConfStatusEnum. Waiting
            // and processing share the to-do entry, and any code not listed leaves the label as it
            // was.
            if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
                if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(),taskStatus) || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(),taskStatus)) {
                    status.setText(InDStatusEnum.TO_INDICATOR.getName());
                    setTaskStatusStyles(InDStatusEnum.TO_INDICATOR.getColor(),InDStatusEnum.TO_INDICATOR.getBgColor(),InDStatusEnum.TO_INDICATOR.getBorderColor());
                }else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(),taskStatus)) {
                    status.setText(InDStatusEnum.BACK_INDICATOR.getName());
                    setTaskStatusStyles(InDStatusEnum.BACK_INDICATOR.getColor(),InDStatusEnum.BACK_INDICATOR.getBgColor(),InDStatusEnum.BACK_INDICATOR.getBorderColor());
                }else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(),taskStatus)) {
                    status.setText(InDStatusEnum.DONE_INDICATOR.getName());
                    setTaskStatusStyles(InDStatusEnum.DONE_INDICATOR.getColor(),InDStatusEnum.DONE_INDICATOR.getBgColor(),InDStatusEnum.DONE_INDICATOR.getBorderColor());
                }else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(),taskStatus)) {
                    status.setText(InDStatusEnum.LOSE_INDICATOR.getName());
                    setTaskStatusStyles(InDStatusEnum.LOSE_INDICATOR.getColor(),InDStatusEnum.LOSE_INDICATOR.getBgColor(),InDStatusEnum.LOSE_INDICATOR.getBorderColor());
                }
            } else if (typeId.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
                if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(),taskStatus) || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(),taskStatus)) {
                    status.setText(AuditStatusEnum.TO_AUDIT.getName());
                    setTaskStatusStyles(AuditStatusEnum.TO_AUDIT.getColor(),AuditStatusEnum.TO_AUDIT.getBgColor(),AuditStatusEnum.TO_AUDIT.getBorderColor());
                }else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(),taskStatus)) {
                    status.setText(AuditStatusEnum.BACK_AUDIT.getName());
                    setTaskStatusStyles(AuditStatusEnum.BACK_AUDIT.getColor(),AuditStatusEnum.BACK_AUDIT.getBgColor(),AuditStatusEnum.BACK_AUDIT.getBorderColor());
                }else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(),taskStatus)) {
                    status.setText(AuditStatusEnum.DONE_AUDIT.getName());
                    setTaskStatusStyles(AuditStatusEnum.DONE_AUDIT.getColor(),AuditStatusEnum.DONE_AUDIT.getBgColor(),AuditStatusEnum.DONE_AUDIT.getBorderColor());
                }else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(),taskStatus)) {
                    status.setText(AuditStatusEnum.LOSE_AUDIT.getName());
                    setTaskStatusStyles(AuditStatusEnum.LOSE_AUDIT.getColor(),AuditStatusEnum.LOSE_AUDIT.getBgColor(),AuditStatusEnum.LOSE_AUDIT.getBorderColor());
                }
            } else if (typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
                if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(),taskStatus) || HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(),taskStatus)) {
                    status.setText(ConfStatusEnum.TO_CONFIRM.getName());
                    setTaskStatusStyles(ConfStatusEnum.TO_CONFIRM.getColor(),ConfStatusEnum.TO_CONFIRM.getBgColor(),ConfStatusEnum.TO_CONFIRM.getBorderColor());
                }else if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSED.getCode(),taskStatus)) {
                    status.setText(ConfStatusEnum.DONE_CONFIRM.getName());
                    setTaskStatusStyles(ConfStatusEnum.DONE_CONFIRM.getColor(),ConfStatusEnum.DONE_CONFIRM.getBgColor(),ConfStatusEnum.DONE_CONFIRM.getBorderColor());
                }else if (HRStringUtils.equals(FlowRuTaskStatusEnum.EXPIRED.getCode(),taskStatus)) {
                    status.setText(ConfStatusEnum.LOSE_CONFIRM.getName());
                    setTaskStatusStyles(ConfStatusEnum.LOSE_CONFIRM.getColor(),ConfStatusEnum.LOSE_CONFIRM.getBgColor(),ConfStatusEnum.LOSE_CONFIRM.getBorderColor());
                }else if (HRStringUtils.equals(FlowRuTaskStatusEnum.RETURNED.getCode(),taskStatus)) {
                    status.setText(ConfStatusEnum.BACK_AUDIT.getName());
                    setTaskStatusStyles(ConfStatusEnum.BACK_AUDIT.getColor(),ConfStatusEnum.BACK_AUDIT.getBgColor(),ConfStatusEnum.BACK_AUDIT.getBorderColor());
                }
            }
        }else{
            // 无任务的直接隐藏
            this.getView().setVisible(false,"assessstatusap","labelap22");
        }
    }

    private void setTaskStatusStyles(String foreColor,String bgColor,String borderColor){
        // Sends three metadata patches: fore colour fc on the label, background bc on the status
        // panel, and a style s on that panel whose border b sets every side. For example, a border
        // colour of #D9D9D9 makes r, l, t and b all equal to 1px_solid_#D9D9D9.
        HashMap<String,Object> foreColorMap=new HashMap<>(16);
        foreColorMap.put("fc", foreColor);
        this.getView().updateControlMetadata("taskstatus", foreColorMap);
        HashMap<String,Object> bgColorMap=new HashMap<>(16);
        bgColorMap.put("bc", bgColor);
        this.getView().updateControlMetadata("assessstatusap", bgColorMap);
        HashMap<String,Object> borderMap=new HashMap<>(16);
        borderMap.put("r", "1px_solid_" + borderColor);
        borderMap.put("l", "1px_solid_" + borderColor);
        borderMap.put("t", "1px_solid_" + borderColor);
        borderMap.put("b", "1px_solid_" + borderColor);
        HashMap<String,Object> statusapMap=new HashMap<>(16);
        statusapMap.put("b", borderMap);
        // The background and the border reach the same panel in two separate updates; the border
        // map is nested as s, then b, then the four sides.
        HashMap<String,Object> styleMap=new HashMap<>(16);
        styleMap.put("s", statusapMap);
        this.getView().updateControlMetadata("assessstatusap", styleMap);
    }

    /**
     * 从指标信息页面打开时，隐藏底部中间区域
     */
    private void setBottomCenter(){
        // Only a parent whose form id is epa_indicatormsg hides the bottom-centre area. With no
        // parent view, the area is left as it is.
        IFormView parentView = this.getView().getParentView();
        if(!HRObjectUtils.isEmpty(parentView)){
            String formId = parentView.getFormShowParameter().getFormId();
            if (HRStringUtils.equals(formId,"epa_indicatormsg")){
                this.getView().setVisible(false,"buttomcenter");
            }
        }
    }

    /**
     * 设置标签页标题
     */
    private void setTabTitle(){
        // Only the three listed list forms retitle the tab, using the localized pattern with the
        // person's name filled in; any other parent keeps the default title.
        String name = this.getModel().getDataEntity().getString("perffile.name");
        IFormView parentView = this.getView().getParentView();
        if (parentView instanceof ListView) {
            String billFormId = ((ListView) parentView).getBillFormId();
            if (HRStringUtils.equals(billFormId, "epa_targetformulated")
                    || HRStringUtils.equals(billFormId, "epa_tobetargetformulate")
                    || HRStringUtils.equals(billFormId, "epa_targetformulating")) {
                String title = ResManager.loadKDString("指标制定-%s","IndicatorSingleEdit_1","opmc-epa-formplugin",name);
                this.getView().setFormTitle(new LocaleString(title));
            }
        }
    }
    /**
     * 校验当前任务的状态，非等待或处理中时置为查看并隐藏操作区
     */
    private void checkTaskStatus(){
        // With no task there is no workflow restriction, and the page keeps whatever status
        // earlier steps set.
        Long taskId = getTaskId();
        if(taskId==null){
            return;
        }
        List<Long> taskIds = new ArrayList<>(16);
        taskIds.add(taskId);
        Map<Long, String> statusByIds = WORK_FLOW_APPLICATION_SERVICE.queryTasksStatusByIds(taskIds);
        String taskStatus = statusByIds.get(taskId);

        // Any status other than waiting or processing, including a missing one, makes the page
        // read-only and hides both operation areas. showBottomType calls this last, so it
        // overrides the visibility set just before.
        if (!HRObjectUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode()) && !HRObjectUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())) {
            LOG.info("########################taskStatus: {} ########################", taskStatus);

            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(false,"opreationap");
            this.getView().setVisible(false,"buttommarget");
        } else {
            LOG.info("*********************taskStatus: {} *****************", taskStatus);
        }
    }

    /**
     * 获取任务ID
     *
     * @return 任务ID，无任务时为null
     */
    private Long getTaskId() {
        // Returns null when there is no show parameter or the taskId parameter is empty. Otherwise
        // a String is parsed and anything else is cast to Long, so a non-numeric string throws
        // NumberFormatException and another type throws ClassCastException.
        if (ObjectUtils.isEmpty(this.getView().getFormShowParameter())) {
            return null;
        }
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        LOG.info("taskId: {}", taskId);

        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        }
        long taskIdValue =0;
        if(taskId instanceof String){
            taskIdValue = Long.parseLong((String) taskId);
        }else{
            taskIdValue =(Long)taskId;
        }
        return taskIdValue;
    }

    /**
     * 获取当前的流程节点id
     * @return 流程节点id
     */
    private Long getFlowRuNodeId() {
        // Returns 0 when there is no task or the task id is 0, never null. It prefers the
        // flowrunodeId that preOpenForm placed on the show parameter, which must be a Long for the
        // cast, and otherwise loads the task to read its node.
        Long taskId = getTaskId();
        long flowRuNodeId = 0;
        if (taskId != null && taskId != 0) {
            Object flowruNodeObjId = this.getView().getFormShowParameter().getCustomParam("flowrunodeId");
            if (flowruNodeObjId != null) {
                flowRuNodeId = (Long) flowruNodeObjId;
            } else{
                DynamicObject taskDy = FLOW_RU_PROC_APPLICATION_SERVICE.getTaskById(taskId);
                flowRuNodeId = taskDy.getLong("flowrunode.id");
            }
        }
        return flowRuNodeId;
    }


    private void addIndicatorPeriod(List<Long> activityIds){
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The model stays in init mode between beginInit and endInit while the entry is replaced.
        // Old rows are deleted first, so repeated calls do not pile up cards.
        model.beginInit();
        model.deleteEntryData("indperiodentry");
        TableValueSetter vs = new TableValueSetter();
        // Each activity id becomes one row with the single field activitycart, so a list of n ids
        // gives n cards.
        vs.addField("activitycart");
        for (Long activityId : activityIds) {
            vs.addRow(activityId);
        }
        model.batchCreateNewEntryRow("indperiodentry",vs);
        this.getView().updateView("indperiodentry");
        model.endInit();
    }

    private void selectIndPeriodOfFirst(){
        DynamicObjectCollection indPeriodEntry = this.getModel().getEntryEntity("indperiodentry");
        // Selects the first card when rows exist. With no rows it instead drops lastSelectRow from
        // the page cache.
        if(!ObjectUtils.isEmpty(indPeriodEntry)){
            CardEntry assGroupCard = this.getControl("indperiodentry");
            assGroupCard.selectCard(0);
        }else{
            this.getView().getPageCache().remove("lastSelectRow");
        }
    }

    /**
     * 对节点id缓存, 因为页面要频繁使用,减少访问数据库次数
     */
    private Long initNodeType() {
        // Unlike getNodeType, this always queries and then overwrites the nodeTypeId cache. An
        // empty result leaves any earlier cached value in place. setMutex calls it during
        // beforeBindData, so later getNodeType calls usually hit the cache.
        Long taskId = getTaskId();
        Long typeId = FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskId(taskId);
        if (!ObjectUtils.isEmpty(typeId)) {
            this.getPageCache().put("nodeTypeId",String.valueOf(typeId));
        }
        return typeId;
    }

    /**
     * 取页面缓存值,key未初始化数据则进行初始化
     * @param taskId 任务ID
     * @return 节点类型ID
     */
    private Long getNodeType(Long taskId) {
        Long typeId;

        // Reads the cache first. On a miss it queries with the given task id and caches a
        // non-empty result, and it returns null when the query yields nothing.
        String typeIdStr = this.getPageCache().get("nodeTypeId");
        if (HRStringUtils.isEmpty(typeIdStr)) {
            typeId = FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskId(taskId);
            if (!ObjectUtils.isEmpty(typeId)) {
                this.getPageCache().put("nodeTypeId",String.valueOf(typeId));
            }

        }else{
            typeId = Long.parseLong(typeIdStr);
        }
        return typeId;
    }


    /**
     * 显示底角的指标制定按钮
     */
    private void showBottomType() {
        // All three bottom action areas start hidden, and at most one is shown again below, chosen
        // by the node type.
        this.getView().setVisible(false,"formulateap", "auditap", "confirmap");
        Long taskId = getTaskId();
        LOG.info("IndicatorSingleEdit.showBottomType===========taskId {}=============", taskId);

        // With no task, or a task id of 0, only the batch and task-status handling at the end
        // runs.
        if (taskId != null && taskId != 0) {
            DynamicObject taskDy = FLOW_RU_PROC_APPLICATION_SERVICE.getTaskById(taskId);
            long currentnode = taskDy.getLong("flowrunode.id");
            LOG.info("===========currentnode.id {}=============", currentnode);
            // A node id of 0 means the task has no current node, and all node-based setup is
            // skipped.
            if (currentnode != 0) {
                this.getPageCache().put("currentNodeId",String.valueOf(currentnode));
                FlowRuNodeBo ruNodeInstance = FLOW_RU_PROC_APPLICATION_SERVICE.getRuNodeInstance(currentnode);
                DynamicObject flowDefNode = ruNodeInstance.getFlowDefNode();
                String entrySeq = flowDefNode.getString("entryseq");
                LOG.info("=============entrySeq {}=============",entrySeq);
                this.getPageCache().put("entryseq",entrySeq);
                LOG.info("=============current taskId {}=========",taskId);
                if(!HRObjectUtils.isEmpty(taskId)) {
                    // Formulate shows formulateap. Audit shows auditap and turns the page
                    // read-only unless the node role lets reviewers edit. Confirm is always
                    // read-only and shows confirmap.
                    Long typeId = getNodeType(taskId);
                    LOG.info("=============currentnode typeId {}==========", typeId);
                    if (!ObjectUtils.isEmpty(typeId)) {
                        this.getPageCache().put("nodeTypeId",String.valueOf(typeId));
                        if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
                            this.getView().setVisible(true,"formulateap");
                        } else if (typeId.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
                            if(!isReviewerCanEdit()){
                                this.getView().setStatus(OperationStatus.VIEW);
                            }
                            this.getView().setVisible(true,"auditap");
                        } else if (typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
                            this.getView().setStatus(OperationStatus.VIEW);
                            this.getView().setVisible(true,"confirmap");
                        }
                    }
                }
                // This call fills the one-shot index cache that showAssTableView reads next. At
                // index 1 the rollback control is hidden.
                int currentIndex = getIndexByNodeId(currentnode);
                if (currentIndex == 1) {
                    this.getView().setVisible(false,"rollback");
                }
            }
        }
        FormShowParameter formShowParameter= this.getView().getFormShowParameter();
        // Any non-empty is_batch parameter, which is cast as a String, hides both operation areas.
        // Otherwise they are shown and setBottomCenter is applied again.
        String customParam = (String) formShowParameter.getCustomParam("is_batch");
        if(HRStringUtils.isNotEmpty(customParam)){
            this.getView().setVisible(false,"opreationap");
            this.getView().setVisible(false,"buttommarget");
        }
        else{
            this.getView().setVisible(true,"opreationap");
            this.getView().setVisible(true,"buttommarget");
            setBottomCenter();
        }
        // Runs last, so a task that is no longer waiting or processing overrides the visibility
        // set just above.
        checkTaskStatus();
    }

    /**
     * 获取当前流程的节点索引号，带缓存
     * @param currentNode 当前流程节点ID
     * @return 节点索引号
     */
    private int getIndexByNodeId(Long currentNode) {
        // The cache serves a single read. A miss queries the service, stores the value and returns
        // it, and the next call returns the stored value and removes it, whatever node id it is
        // given. Example: showBottomType asks for node 100 and the service gives 2, so '2' is
        // cached. showAssTableView's call then returns 2 and empties the cache, and a third call
        // would query again.
        String nodeIndex = this.getPageCache().get("getIndexByNodeId");
        if (HRStringUtils.isEmpty(nodeIndex)) {
            Integer indexByNodeId = ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(currentNode);
            this.getPageCache().put("getIndexByNodeId", String.valueOf(indexByNodeId));
            return indexByNodeId;
        } else {
            this.getPageCache().remove("getIndexByNodeId");
            return Integer.parseInt(nodeIndex);
        }
    }


    /**
     * 绩效方案的分数显示
     *
     * @param ruleDy 绩效方案
     */
    private void showHeadView(DynamicObject ruleDy) {
        DynamicObject scoreSystem = ruleDy.getDynamicObject("scoresystem");
        // The four score labels are filled only when the scheme has a score system; the import
        // toggle below runs either way.
        if (!HRObjectUtils.isEmpty(scoreSystem)) {
            // 分数体系
            Label scoreSystemAp = this.getControl("scoresystemap");
            scoreSystemAp.setText(ruleDy.getString("scoresystem.name"));
            // 计分方式
            Label scoreCalcWayAp = this.getControl("scorecalcwayap");
            // A calc-way code that does not resolve to an enum shows an empty label.
            ScoreCalcWayEnum scorecalcway = ScoreCalcWayEnum.getScoreCalcWay(ruleDy.getString("scorecalcway"));
            scoreCalcWayAp.setText(ObjectUtils.isEmpty(scorecalcway) ? "" : scorecalcway.getText());
            // 分数限制 -最大分
            Label limitMaxScoreAp = this.getControl("limitmaxscoreap");
            // stripTrailingZeros followed by toPlainString prints 100.00 as 100 and 7.50 as 7.5,
            // never in exponent form.
            limitMaxScoreAp.setText(scoreSystem.getBigDecimal("maxscore").stripTrailingZeros().toPlainString());
            // 最小分
            Label limitMinScoreAp = this.getControl("limitminscoreap");
            limitMinScoreAp.setText(scoreSystem.getBigDecimal("minscore").stripTrailingZeros().toPlainString());
        }
        // 判断是从任务处理跳转进来，还是从"对象指标制定"维护
        String from =(String)this.getView().getFormShowParameter().getCustomParam("from");
        // Import is shown only when the caller is the epa_tobetargetformulate list. afterBindData
        // may still hide it in VIEW.
        boolean isFromToBeList = "epa_tobetargetformulate".equals(from);
        if(isFromToBeList){
            // 从"待处理指标制定"单据列表跳转时，需要显示"导入指标"
            this.getView().setVisible(true,"imptlap1");
        }else{
            // 其他来源不显示"导入指标"
            this.getView().setVisible(false,"imptlap1");
        }

    }


    /**
     * 指标内容区容器
     * 根据区域的配置id(areaconf)及对应的指标区实例id(areains)，显示对应的区域表单页面。
     */
    private void showAssTableView() {
        // 获取绩效对象指标制定面板的对象单据头数据
        DynamicObject billObj = this.getModel().getDataEntity(true);
        // 获取绩效活动
        DynamicObject actObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(billObj.getLong("activity.id"));
        // 获得绩效方案
        long ruleId = actObj.getLong("assessform.id");
        // The bill's activity leads to its assess scheme. The scheme's header fields fill the
        // score labels, and its settings are copied onto every area sub-form below.
        DynamicObject assessformDy = APP_SERVICE.queryAssessForm(ruleId);
        showHeadView(assessformDy);
        //指标内容区
        DynamicObjectCollection areaEntry = billObj.getDynamicObjectCollection("areaentry");
        // 指标内容区容器流式布局
        FlexPanelAp assTableFlex = new HRFlexPanelAp.Builder("asstableflex").setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start").setWrap(false).setGrow(0).setShrink(1).build();
        List<DynamicObject> areaList = new ArrayList<>(assessformDy.getDynamicObjectCollection("areaconfentry"));
        // 当前任务的节点配置信息
        List<ContentAreaEntryEvaDto> processPermSetting = getProcessPermSetting(areaList, areaEntry);

        // The map keys come from getAreaPageInsId, and each area row's areaconf id is looked up in
        // this map below. Without a task, the settings list is null and the map is empty.
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = convert2MapByAreaConf(processPermSetting);

        // 是否启用了指标制定权限设置
        Boolean isCtrlPermission = (Boolean) this.getView().getFormShowParameter().getCustomParam("isCtrlPermission");
        // 是否复核人可以修改
        boolean reviewerCanEdit =isReviewerCanEdit();

        // Collects the page ids of the area forms actually shown. They are saved as
        // subAssignIndicatorPageList, which is what submit validation iterates.
        List<String> subPageList = Lists.newArrayListWithExpectedSize(areaEntry.size());
        // currentIndex stays 0 when there is no task and the caller is not the object-formulating
        // list.
        int currentIndex =0;
        Long taskId = getTaskId();
        String from =(String)this.getView().getFormShowParameter().getCustomParam("from");
        // With a task, the index comes from getIndexByNodeId, which here consumes the value that
        // showBottomType cached.
        if (taskId != null && taskId != 0) {
            long flowrunodeId = getFlowRuNodeId();
            currentIndex = getIndexByNodeId(flowrunodeId);
        }else if("epa_targetformulating".equals(from)){
            // 从"对象指标制定"单据列表进入时，取当前对象所处节点的索引
            Long objId = billObj.getLong("id");
            currentIndex = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.getCurrentNodeIndex(objId);
        }
        // Each area row is hosted in its own container named asstableitemflex plus the row index.
        // For example, the third row goes into asstableitemflex2.
        for (int i = 0; i < areaEntry.size(); i++) {
            //取得指标配置
            Long confId = areaEntry.get(i).getLong("areaconf");
            // subflexId
            String assTableItem = "asstableitemflex" + i;
            FlexPanelAp tableItemAp = ((HRFlexPanelAp.Builder) new HRFlexPanelAp.Builder(assTableItem)
                    .setMarginBottom("10px"))
                    .setGrow(0)
                    .setShrink(1)
                    .build();
            // Only when this form itself is epa_actevalobj_asstable does each area container get a
            // 1px grey border on all sides.
            if (HRStringUtils.equals(this.getView().getFormShowParameter().getFormId(), "epa_actevalobj_asstable")) {
                Style style = tableItemAp.getStyle();
                style = style == null ? new Style() : style;
                Border border = new Border();
                border.setLeft("1px_solid_#D9D9D9");
                border.setTop("1px_solid_#D9D9D9");
                border.setRight("1px_solid_#D9D9D9");
                border.setBottom("1px_solid_#D9D9D9");
                style.setBorder(border);
                tableItemAp.setStyle(style);
            }
            // The container is added before the visibility check, so a hidden area still leaves an
            // empty slot in the layout.
            assTableFlex.getItems().add(tableItemAp);
            //指标内容区实例ID
            Long areaInstanceId = areaEntry.get(i).getLong("areains");
            // 指标内容区注册
            DynamicObject areaReg = areaEntry.get(i).getDynamicObject("areareg");
            // When several rows use areareg 4, the confId of the last one is the value left in
            // attachAreaConfId.
            long areaRegId = areaReg.getLong("id");
            // 记录附件区域的配置ID
            if (areaRegId == 4) {
                this.getPageCache().put("attachAreaConfId", confId.toString());
            }
            // 指标制定的指标引入显示指标组件
            String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
            // Each area form opens inside its container, using the form id chosen from the area
            // registration, the page's status, the area instance as primary key, and a close
            // callback keyed by that form id.
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(formId);
            // 沿用当前表单的状态
            showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
            showParameter.setPkId(areaInstanceId);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(assTableItem);
            showParameter.setCloseCallBack(new CloseCallBack(this, formId));
            showParameter.setCustomParam("confid", confId);
            showParameter.setCustomParam("obj_id", billObj.getLong("id"));
            showParameter.setCustomParam("taskId", getTaskId());
            showParameter.setCustomParam("from",from);
            // The reviewer-edit flag is computed once before the loop and sent unchanged to every
            // area.
            showParameter.setCustomParam("REVIEWER_CAN_EDIT", reviewerCanEdit);

            showParameter.setCustomParam("scorecalcway",assessformDy.getString("scorecalcway"));
            showParameter.setCustomParam("consistentwitharea",assessformDy.getString("consistentwitharea"));
            showParameter.setCustomParam("evalway",assessformDy.getString("evalway"));
            showParameter.setCustomParam("numaccuracy", assessformDy.getString("numaccuracy"));
            showParameter.setCustomParam("evasumlimit",assessformDy.getString("evasumlimit"));
            // limitmaxratio is passed as text only when the scheme sets it; otherwise the
            // parameter is absent.
            if(assessformDy.getBigDecimal("limitmaxratio")!=null){
                showParameter.setCustomParam("limitmaxratio",assessformDy.getBigDecimal("limitmaxratio").toString());
            }

            // 将评估区域的配置作为参数传往具体的指标组件界面
            IHRAppCache cache = HRAppCache.get("epa");
            // Config for the three known area forms is Base64-serialized and kept in the app-wide
            // epa cache, keyed by form id plus confId. For example, conf 55 of the general area
            // uses key epa_genareains_assign55, and later opens reuse it. Any other form id sends
            // an empty conf string.
            String areaConfStr = "";
            switch (formId) {
                case "epa_genareains_assign":
                    if (!HRStringUtils.isEmpty(cache.get("epa_genareains_assign" + confId, String.class))) {
                        areaConfStr = cache.get("epa_genareains_assign"+confId,String.class);
                    }else{
                        areaConfStr = SerializationUtils.serializeToBase64(ASSESS_ACTIVITY_APPLICATION_SERVICE.queryNormalConfigByPk(confId));
                        cache.put("epa_genareains_assign"+confId,areaConfStr);
                    } break;
                case "epa_addsubareains_assign":
                    if (!HRStringUtils.isEmpty(cache.get("epa_addsubareains_assign" + confId, String.class))) {
                        areaConfStr = cache.get("epa_addsubareains_assign"+confId,String.class);
                    }else{
                        areaConfStr = SerializationUtils.serializeToBase64(ASSESS_ACTIVITY_APPLICATION_SERVICE.queryPlusMinusConfigByPk(confId));
                        cache.put("epa_addsubareains_assign"+confId,areaConfStr);
                    } break;
                case "epa_attachareains_assign":
                    if (!HRStringUtils.isEmpty(cache.get("epa_attachareains_assign" + confId, String.class))) {
                        areaConfStr = cache.get("epa_attachareains_assign"+confId,String.class);
                    }else{
                        areaConfStr = SerializationUtils.serializeToBase64(ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAttachConfigByPk(confId));
                        cache.put("epa_attachareains_assign"+confId,areaConfStr);
                    } break;
                default:break;
            }
            // 参数传递（将每个指标区域的配置对象，传递到下级界面中）
            showParameter.setCustomParam("conf",areaConfStr);
            // The score system's id and a serialized copy are passed to every area. A scheme
            // without a score system fails here.
            showParameter.setCustomParam("scoresystem", assessformDy.getDynamicObject("scoresystem").getLong("id"));
            showParameter.setCustomParam("scoreSystemObj", SerializationUtils.serializeToBase64(assessformDy.getDynamicObject("scoresystem")));
            // 子页面不再做权限校验
            showParameter.setHasRight(true);

            // Permission rules apply only when the caller passed isCtrlPermission as true. When it
            // is false or absent, every area is shown and keeps the page's status.
            if (!HRObjectUtils.isEmpty(isCtrlPermission) && isCtrlPermission) {
                // 根据指标配置ID判断该页面显示权限
                if (!isShowArea(areaEntryEvaDtoMap, confId)) {
                    // 不显示的指标区记录空的必填字段列表，覆盖之前的缓存
                    IFormView parentsView = this.getView().getParentView();
                    // A hidden area still records an empty required-field list in this page's
                    // cache and in the parent's cache, replacing any earlier list. For example,
                    // areareg 1 with conf 55 writes indicatorMustInput_1_55 as [].
                    String cacheKey = "indicatorMustInput_" + areaRegId + "_" + confId;
                    List<String> mustInputFieldList = new ArrayList<>(16);
                    this.getPageCache().put(cacheKey,JSON.toJSONString(mustInputFieldList));
                    if(parentsView != null){
                        parentsView.getPageCache().put(cacheKey,JSON.toJSONString(mustInputFieldList));
                    }
                    // Skipped before its page id is recorded, so submit validation never visits a
                    // hidden area.
                    continue;
                }
                // 无修改权限时设为查看状态
                if (!hasModifyPermission(areaEntryEvaDtoMap, confId)) {
                    // A shown area without modify permission opens read-only, even when the page
                    // itself is editable.
                    showParameter.setStatus(OperationStatus.VIEW);
                }
                // 存储差异字段List
                ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(confId);
                // isShowArea returns true only for a confId present in the map, so the settings
                // object here is non-null. Its field list is passed on as JSON.
                showParameter.setCustomParam("fieldPermSettingJsonStr", JSON.toJSONString(areaEntryEvaDto.getContentfieldentry()));
            }

            // The page id is recorded before the form is shown; checkIndMustItem later resolves
            // each id back to its view.
            subPageList.add(showParameter.getPageId());
            // 当前流程节点
            showParameter.setCustomParam("currentIndex", currentIndex);
            showParameter.setSendToClient(true);
            this.getView().showForm(showParameter);
        }
        this.getView().getPageCache().put("subAssignIndicatorPageList", SerializationUtils.toJsonString(subPageList));
        this.getView().getPageCache().put("reviewercanedit", String.valueOf(reviewerCanEdit));
        this.getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl()); // 需要更新后才能刷新到页面显示
        // 人员信息Tips显示
        showPersonInfoTips(assessformDy);
        // area_num in the parent's cache counts every area row, including rows hidden by
        // permission.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.getPageCache().put("area_num", String.valueOf(areaEntry.size()));
        }

    }

    /**
     * 判断该区域内容可否修改
     * @param areaEntryEvaDtoMap 差异化对象设置的模型Map
     * @param confId 指标区配置ID
     * @return 是否可修改
     */
    protected boolean hasModifyPermission(Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap, Long confId) {
        // Defaults to editable: a missing settings object or a null flag both return true, and
        // only an explicit false makes the area read-only. The method is protected, so a subclass
        // can change this rule.
        ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(confId);
        if (areaEntryEvaDto == null) {
            return true;
        }
        Boolean areaModifyItem = areaEntryEvaDto.getAreaModifyItem();
        return areaModifyItem == null || areaModifyItem;
    }


    /**
     * 获取当前任务所处节点的流程权限设置，无任务时返回null
     *
     * @return 指标内容区权限设置
     */
    private List<ContentAreaEntryEvaDto> getProcessPermSetting(List<DynamicObject> areaList, DynamicObjectCollection areaEntry) {
        // Returns null when there is no task or the task id is 0; convert2MapByAreaConf turns that
        // into an empty map.
        Long taskId = getTaskId();
        if (ObjectUtils.isEmpty(taskId) || taskId == 0) {
            return null;
        }
        // 该任务是处于哪个节点
        DynamicObject ruNodeDy =ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryFlowDefNodeIdByruNodeId(getFlowRuNodeId());
        // flowNodeDefId stays 0 when the runtime node cannot be resolved, and that 0 is passed to
        // the query as it is.
        long flowNodeDefId = 0;
        if(ruNodeDy != null){
            flowNodeDefId = ruNodeDy.getLong("flownodedef.id");
        }
        // 获取绩效方案的指标内容区的动态权限
        Long processPermSetting = getProcessPermSettingId();
        // Combines the activity's dynamic-permission id, which is 0 without an activity, with the
        // node definition to get the per-area settings.
        return ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryProcessPermSettingByKeyFieldNew(processPermSetting, flowNodeDefId);
    }

    /**
     * 判断指标区是否显示
     *
     * @param areaEntryEvaDtoMap    差异化对象设置的模型Map
     * @param areaConfId            指标区ID
     * @return                      显示结果
     */
    private boolean isShowArea(Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap, Long areaConfId) {
        // Defaults to hidden: a missing settings object or a null display flag returns false, the
        // opposite default of hasModifyPermission.
        boolean isShowArea = false;
        ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(areaConfId);
        if(areaEntryEvaDto != null){
            Boolean areaDisplayItem = areaEntryEvaDto.getAreaDisplayItem();
            if(areaDisplayItem != null){
                isShowArea = areaDisplayItem;
            }
        }
        return isShowArea;
    }


    /**
     * 将绩效方案的动态权限设置集合转换为Map，key:AreaPageInsId,value:指标内容区模型
     *
     * @param contentAreaEntryEvaDtos 绩效方案的动态权限设置集合
     * @return Map
     */
    private Map<Long, ContentAreaEntryEvaDto> convert2MapByAreaConf(List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos) {
        // A null list gives an empty map and null elements are skipped. If two settings share a
        // page instance id, the later one wins.
        Map<Long, ContentAreaEntryEvaDto> returnMap = new HashMap<Long, ContentAreaEntryEvaDto>(16);
        if (contentAreaEntryEvaDtos != null) {
            for (ContentAreaEntryEvaDto areaEntryEvaDto : contentAreaEntryEvaDtos) {
                if(areaEntryEvaDto == null) continue;
                Long areaPageInsId = areaEntryEvaDto.getAreaPageInsId();
                returnMap.put(areaPageInsId, areaEntryEvaDto);
            }
        }
        return returnMap;
    }


    /**
     * 人员信息Tips显示
     *
     * @param assessformDy 绩效方案动态对象
     */
    private void showPersonInfoTips(DynamicObject assessformDy) {
        // 存在头像、姓名、工号以外的显示字段时，给姓名添加人员信息Tips
        DynamicObject empInfoConfDy = EMP_INFO_CONFIG_ENTITY_SERVICE.queryOne(assessformDy.getLong("empinfoconf"));
        // The scheme must reference an employee-info config; its entry rows list the fields and
        // whether each one is shown.
        DynamicObjectCollection empInfoConfEntry = empInfoConfDy.getDynamicObjectCollection("entryentity");
        List<String> blackList = Arrays.asList("headsculpture","name","number");
        Boolean isShowPersonInfoTips = false;
        // Stops at the first shown field outside the blacklist, and rows without a field are
        // ignored. Example: shown rows for name and department turn tips on because of department,
        // while shown rows for name and number alone do not.
        for(DynamicObject empInfo : empInfoConfEntry){
            DynamicObject field = empInfo.getDynamicObject("areafield");
            if (field == null) {
                continue;
            }
            String fieldKey = field.getString("number");
            if(!blackList.contains(fieldKey) && empInfo.getBoolean("isshow")){
                isShowPersonInfoTips = true;
                break;
            }
        }

        if(isShowPersonInfoTips) {
            // A hover tip with no title and no icon, placed below the name label and bound to the
            // epa_personinfo bill.
            Tips tips = new Tips();
            tips.setTitle(null);
            tips.setTriggerType("hover");
            tips.setShowIcon(Boolean.FALSE);
            tips.setPlace("bottom");
            tips.setBillno("epa_personinfo");
            tips.setType("bill");
            Label nameLab = this.getControl("name");
            nameLab.addTips(tips);
        }
    }

    private boolean isReviewerCanEdit() {

        Long taskId=getTaskId();
        LOG.info("=====================taskId: {} =========",taskId);

        if (HRObjectUtils.isEmpty(taskId)) {
            //工作流不生效，可编辑、复核、确认
            return true;
        }

        // The answer is cached per page as the text true or false. Only a found node role writes
        // the cache, so a missing role returns true uncached and is queried again next time.
        String reviewercanedit = this.getPageCache().get("isReviewerCanEdit");
        if (!HRStringUtils.isEmpty(reviewercanedit)) {
            return reviewercanedit.equals(Boolean.TRUE.toString());
        }


        DynamicObject nodeRole = FLOW_RU_PROC_APPLICATION_SERVICE.queryNodeRoleByTask(taskId);
        if(HRObjectUtils.isEmpty(nodeRole)){
            LOG.warn("nodeRole is empty!");
            return true;
        }
        if (nodeRole.getBoolean("reviewercanedit")) {
            this.getPageCache().put("isReviewerCanEdit",Boolean.TRUE.toString());
        }else {
            this.getPageCache().put("isReviewerCanEdit",Boolean.FALSE.toString());
        }
        return nodeRole.getBoolean("reviewercanedit");
    }

    /**
     * 判断制定节点是否为最后一个节点
     * @return 节点状态
     */
    private boolean isIndicatorLastNode() {
        // Without a task this is never the last formulate node; otherwise the flow service
        // decides.
        Long taskId = getTaskId();
        if (HRObjectUtils.isEmpty(taskId)) {
            return false;
        }
        return FLOW_RU_PROC_APPLICATION_SERVICE.isFormulateLastTask(taskId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        Long taskId = getTaskId();
        OperateOption option = op.getOption();
        // Every operation carries taskId as an option variable whenever a task exists.
        if (taskId != null) {
            option.setVariableValue("taskId",taskId.toString());
        }

        if (HRStringUtils.equals(operateKey, "assindsubmit")) {

            //校验
            List<Map<String, Object>> validateList = checkIndMustItem();
            // The Boolean cast relies on every map holding success, which invokeValidateOp always
            // puts.
            boolean failure = validateList.stream().anyMatch(validate -> !(Boolean)validate.get("success"));
            //手动移除
            removeValidView();
            // Any failing area cancels the submit, caches the results as JSON under validateList
            // and opens the floating result view. removeValidView has already closed the previous
            // view, so only one result view is open at a time.
            if (failure) {
                this.getView().getPageCache().put("validateList",SerializationUtils.toJsonString(validateList));
                showIndMustValidatePage();
                args.setCancel(true);
                return;
            }
            // After validation passes, the submit check runs through an HR plugin proxy and
            // receives the operation args, this plugin, the view, whether this is the last
            // formulate node and whether reviewers may edit.
            IndicatorSingleSubmitCheckService indicatorSingleSubmitService = new IndicatorSingleSubmitCheckServiceImpl();
            HRPluginProxy<IndicatorSingleSubmitCheckService> proxy = HRPlugInProxyFactory.create(indicatorSingleSubmitService, IndicatorSingleSubmitCheckService.class,
                    "kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorSingleSubmitCheckService#checkSingleIndicatorSubmit", null);
            proxy.callReplaceIfPresent(service -> service.checkSingleIndicatorSubmit(args,this, this.getView(),isIndicatorLastNode(), isReviewerCanEdit()));

        } else if (HRStringUtils.equals(operateKey, "rollback")) {
            if (taskId != null && taskId != 0) {
                DynamicObject task = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.getTask(taskId);
                // The status code string is parsed to int so it can be compared with the int
                // field. Only the expired code blocks the rollback: it shows a message whose close
                // triggers confirmCallBack with CHECK_EXPIRED, then cancels.
                int taskStatus = task.getInt("taskstatus");
                // 工作流任务处于不可处理状态时，提示
                if (Integer.parseInt(FlowRuTaskStatusEnum.EXPIRED.getCode()) == taskStatus) {
                    String text = ResManager.loadKDString("该任务处理失败\r\n失败原因可能有以下2点：\r\n1、该任务已被同一处理角色处理人处理，提交失效\r\n2、您当前任务处理权限已被修改","IndicatorSingleEdit_2","opmc-epa-formplugin");
                    this.getView().showMessage(text, "", MessageTypes.Default, new ConfirmCallBackListener(CHECK_EXPIRED, this));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 手动移除验证提示页面
     */
    private void removeValidView() {
        // Uses the page id cached by showIndMustValidatePage. When no view is found, nothing is
        // closed. sendFormAction pushes the closed view's actions to the client.
        String validViewId = this.getView().getPageCache().get("validViewPageId");
        IFormView view = this.getView().getView(validViewId);
        if (view != null) {
            view.close();
            this.getView().sendFormAction(view);
        }
    }

    /**
     * 显示指标校验提示页面
     */
    private void showIndMustValidatePage() {
        // The result view opens read-only, floating at the bottom right. Its page id is cached
        // before showing so the next submit can close it.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId("epa_actindvalidview");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
        this.getView().getPageCache().put("validViewPageId", showParameter.getPageId());
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * 拉取校验接口信息
     * @param validateList 校验结果list
     * @param areaPage  当前区域
     */
    private void invokeValidateOp(List<Map<String, Object>> validateList, IFormView areaPage) {
        // Runs the area page's submitvalid operation with ishasright set to true and records one
        // map with success, the result message under areaname, and all error infos. Example: two
        // areas with one failing give two maps, and beforeDoOperation sees failure as true.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright","true");
        OperationResult operationResult = areaPage.invokeOperation("submitvalid", option);
        boolean success = operationResult.isSuccess();
        String message = operationResult.getMessage();
        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
        Map<String,Object> validateMap = new HashMap<String, Object>(16);
        validateMap.put("success",success);
        validateMap.put("areaname",message);
        validateMap.put("errorInfo",allErrorInfo);
        validateList.add(validateMap);
    }

    /**
     * 指标必填校验
     * @return  校验结果
     */
    private  List<Map<String,Object>>  checkIndMustItem() {

        // Iterates only the page ids that showAssTableView stored, so hidden areas are never
        // validated. An empty list validates nothing, and the submit proceeds.
        List<Map<String, Object>> validateList = new ArrayList<>(10);
        // 获取当前area页面
        String subEvalRecordPageListStr = this.getView().getPageCache().get("subAssignIndicatorPageList");
        List<String> subEvalRecordPageList = (List<String>)SerializationUtils.fromJsonString(subEvalRecordPageListStr,List.class);
        for (String subEvalRecordPage : subEvalRecordPageList) {
            IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
            invokeValidateOp(validateList,subAreaPage);
        }
        return validateList;
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            // resultMap is filled by afterAssindsubmit and then handed to the submitTaskResult
            // hook even when the save failed; in that case it holds success 0, fail 1, total 1.
            case "assindsubmit":
                 HashMap<String,Object> resultMap = new HashMap<String,Object>(16);
                // 调用流程引擎接口提交数据
                afterAssindsubmit(operationResult, resultMap);
                HRPluginProxy<SubmitBatchIndicatorResultService> pluginProxy = HRPlugInProxyFactory.create(new SubmitBatchIndicatorResultServiceImpl(), SubmitBatchIndicatorResultService.class,
                        "kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService#submitTaskResult", null);
                pluginProxy.callReplaceIfPresent(service -> service.submitTaskResult(resultMap));
                break;
            // Reached only when beforeDoOperation did not cancel, for example for a non-expired
            // task; the confirm dialog then handles the rollback.
            case "rollback":
                showRollBackConfirm();
                break;
            default:
                break;
        }
    }

    private void afterAssindsubmit(OperationResult operationResult,HashMap<String, Object> resultMap) {

        // A null operation result counts as a failure, and then nothing beyond the prefilled
        // failure counts happens.
        boolean isOperationSuccess = !HRObjectUtils.isEmpty(operationResult) && operationResult.isSuccess();
        LOG.info("isOperationSuccess result {} ", isOperationSuccess);

        // resultMap is prefilled as one object that failed (success 0, fail 1, total 1), so every
        // early return still reports a failure. taskMap maps this object's id to its task id.
        List<String> msgList = new ArrayList<>(16);
        resultMap.put("msgList",msgList);
        List<Long> successObj = new ArrayList<Long>(16);
        Long objId = this.getModel().getDataEntity().getLong("id");
        Long taskId = getTaskId();
        List<Long> objIds = new ArrayList<>(16);
        List<Long> submitTaskSuccessList = new LinkedList<>();
        Map<Long, Long> taskMap = new HashMap<Long, Long>(16);
        taskMap.put(objId,taskId);
        objIds.add(objId);
        resultMap.put("evaluationObjectIds",objIds);
        resultMap.put("taskMap",taskMap);
        resultMap.put("success",0);
        resultMap.put("fail",objIds.size());
        resultMap.put("total",objIds.size());
        resultMap.put("successObj",successObj);
        if (isOperationSuccess) {
            LOG.info("submitTask {} ", taskId);
            // The status is re-read just before submitting. Anything but waiting or processing
            // stops here with a message naming the status, shown on the workbench parent, which
            // then refreshes, or on this page, which turns read-only.
            Map<Long, String> taskStatusMap = FLOW_RU_PROC_APPLICATION_SERVICE.getSubmitTaskStatus(Collections.singletonList(taskId));
            String taskStatusCode = taskStatusMap.get(taskId);
            if (!FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatusCode) && !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatusCode)) {
                String taskStatusStr = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusCode).getText();
                String failMsg = ResManager.loadKDString("{0}数据不能提交。", "IndicatorSingleEdit_3", "opmc-epa-formplugin", taskStatusStr);
                msgList.add(failMsg);
                resultMap.put("msgList",msgList);
                if (HRStringUtils.equals(this.getView().getFormShowParameter().getParentFormId(), "epa_indicatorworkbench")) {
                    this.getView().getParentView().showErrorNotification(failMsg);
                    this.getView().getParentView().invokeOperation("refresh_entry");
                    this.getView().sendFormAction(this.getView().getParentView());
                } else {
                    this.getView().showErrorNotification(failMsg);
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().updateView();
                }
                return;
            }
            // A true result means the workflow accepted the submit; false shows the
            // workflow-failure message and leaves the counts at failure.
            boolean submitTask = FLOW_RU_PROC_APPLICATION_SERVICE.submitTask(taskId);
            LOG.info("submitTask result {} ", submitTask);
            if (submitTask) {
                submitTaskSuccessList.add(taskId);
                successObj.add(objId);
                // On success the counts become success 1, fail 0, total 1, and successObj holds
                // this object's id.
                resultMap.put("success", submitTaskSuccessList.size());
                resultMap.put("fail",objIds.size()-submitTaskSuccessList.size());
                resultMap.put("total", objIds.size());
                resultMap.put("successObj", successObj);
                // 更新汇总总权重分值和指标得分
                APP_SERVICE.updateWeightAndIndctrScore(this.getModel().getDataEntity().getLong("id"));
                LOG.info(" after submitTask {} ", taskId);
                this.getView().setStatus(OperationStatus.VIEW);
                // The message depends on the nodeTypeId cached during binding, and it is also
                // added to msgList for the hook.
                String msg = showSuccessNotification();
                msgList.add(msg);
                resultMap.put("msgList",msgList);

                if (HRStringUtils.equals(this.getView().getFormShowParameter().getParentFormId(), "epa_indicatorworkbench")) {
                    showParentSuccessNotification();
                    this.getView().getParentView().invokeOperation("refresh_entry");
                    this.getView().sendFormAction(this.getView().getParentView());
                } else {
                    this.getView().updateView();
                }
                // setTaskStatus queries the status again, so the tag reflects the submitted task.
                setTaskStatus();

            } else {
                String failMsg = showFlowFailNotification();
                msgList.add(failMsg);
                resultMap.put("msgList",msgList);
            }
        }
    }


    private void showRollBackConfirm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_indicatorback_confirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Long taskId = getTaskId();
        // Without a task the rollback dialog still opens, but it gets neither taskId nor objId.
        // taskId is passed as a string.
        if (taskId != null) {
            showParameter.setCustomParam("taskId",taskId.toString());
            showParameter.setCustomParam("objId", this.getModel().getDataEntity().getLong("id"));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 操作成功提示-显示在父页面
     */
    private void showParentSuccessNotification() {
        // Chooses the message from the cached node type; a type outside the three listed shows
        // nothing on the parent.
        String typeIdStr = this.getPageCache().get("nodeTypeId");
        LOG.info("currentnode typeId {}",typeIdStr);
        Long typeId = Long.valueOf(typeIdStr);

        if (NodeTypeConstants.INDICATOR_FORMULATE.equals(typeId)) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("提交成功", "IndicatorSingleEdit_4", "opmc-epa-formplugin"));
        } else if (NodeTypeConstants.INDICATOR_AUDIT.equals(typeId)) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("通过成功", "IndicatorSingleEdit_5", "opmc-epa-formplugin"));
        } else if (NodeTypeConstants.INDICATOR_CONFIRM.equals(typeId)) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("确认成功", "IndicatorSingleEdit_6", "opmc-epa-formplugin"));
        }
    }

    /**
     * 操作成功提示
     */
    private String showSuccessNotification() {
        // Same choice as the parent version, and it returns the text for msgList. A type outside
        // the three listed gives an empty string.
        String typeIdStr = this.getPageCache().get("nodeTypeId");
        String msgStr = "";
        LOG.info("currentnode typeId {}",typeIdStr);
        Long typeId = Long.valueOf(typeIdStr);

        if (NodeTypeConstants.INDICATOR_FORMULATE.equals(typeId)) {
            msgStr = ResManager.loadKDString("提交成功", "IndicatorSingleEdit_4", "opmc-epa-formplugin");
        } else if (NodeTypeConstants.INDICATOR_AUDIT.equals(typeId)) {
            msgStr = ResManager.loadKDString("通过成功", "IndicatorSingleEdit_5", "opmc-epa-formplugin");
        } else if (NodeTypeConstants.INDICATOR_CONFIRM.equals(typeId)) {
            msgStr = ResManager.loadKDString("确认成功", "IndicatorSingleEdit_6", "opmc-epa-formplugin");
        }
        this.getView().showSuccessNotification(msgStr);
        return msgStr;
    }


    /**
     * 调用工作流失败提示
     */
    private String showFlowFailNotification() {
        // Shows the fixed localized workflow-failure message on this page and returns it for
        // msgList.
        String msg = ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员。", "IndicatorSingleEdit_7", "opmc-epa-formplugin");
        this.getView().showErrorNotification(msg);
        return msg;
    }



    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭时不再提示数据已修改
        this.getModel().setDataChanged(false);

        // 关闭页面时释放当前用户持有的节点锁
        Long taskId = getTaskId();
        // Without a task no lock was requested, so there is nothing to release.
        if (taskId == null) {
            return;
        }
        // The lock is released only when it exists and its userid matches the current user. A lock
        // owned by someone else, or with userid 0, is left alone.
        Long nodeId = ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryNodeId(getTaskId());
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        DataMutex dataMutex = DataMutex.create();
        // Looks up the lock by node id in group default_netctrl for entity epa_actevalobj, the
        // same lookup setMutex uses.
        Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");
        if (lockInfoMap != null) {
            Long userId = Long.valueOf(lockInfoMap.get("userid"));
            if (userId != 0 && currentUserId.equals(userId)) {
                MutexHelper.release("epa_actevalobj", "nodeview", nodeId.toString());
            }
        }
    }


    @Override
    public void pageRelease(EventObject e) {
        // Repeats the release from beforeClosed, so the current user's node lock is also freed
        // when the page is released without a close event.
        Long taskId=getTaskId();
        if (taskId == null) {
            return;
        }

        Long nodeId = ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryNodeId(getTaskId());
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        DataMutex dataMutex = DataMutex.create();
        Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");

        if (lockInfoMap != null) {
            long userId = Long.parseLong(lockInfoMap.get("userid"));
            if (userId != 0 && currentUserId.equals(userId)) {
                MutexHelper.release("epa_actevalobj", "nodeview", nodeId.toString());
            }
        }
    }



    /**
     * 获取分布式锁
     * 流程任务页面打开时，增加分布式锁，防止多人操作
     */
    private void setMutex(Long taskId) {
        // No task, or task 0, takes no lock and leaves isLocked unset, so showLocked hides the
        // lock panels.
        if (taskId == null || taskId == 0) {
            return;
        }

        // initNodeType also fills the nodeTypeId cache for later reads. At an audit node where
        // reviewers may not edit, no lock is taken and isLocked stays unset.
        if (NodeTypeConstants.INDICATOR_AUDIT.equals(initNodeType())) {//复核
            if (!isReviewerCanEdit()) {
                return;
            }
        }

        // Only a task in processing status takes a lock; waiting and finished tasks return here.
        if (!isTaskOperate(taskId)) {//任务是否可操作
            return;
        }
        //申请分布式锁
        Long nodeId = ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryNodeId(taskId);
        // The lock is strict, for entity epa_actevalobj, operation nodeview, source default, keyed
        // by the node id. It is used only when no lock exists yet.
        MutexLockInfo lockInfo = new MutexLockInfo();
        lockInfo.setStrict(true);
        lockInfo.setEntityNumber("epa_actevalobj");
        lockInfo.setOperationKey("nodeview");
        lockInfo.setCallSource("default");
        lockInfo.setDataObjId(nodeId.toString());
        StringBuilder msg = new StringBuilder();
        DataMutex dataMutex = DataMutex.create();
        // An existing lock is not requested again. If the current user holds it the page counts as
        // unlocked, otherwise as locked.
        Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");
        if (lockInfoMap != null) {
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            long userId = Long.parseLong(lockInfoMap.get("userid"));

            if (userId != 0 && currentUserId.equals(userId)) {
                this.getPageCache().put("isLocked", "false");
            } else {
                this.getPageCache().put("isLocked", "true");
            }
            // When userid is not -1, the owner's id, name and number are cached for the lock
            // message in showLocked.
            if(userId != -1){
                DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
                if(userObj != null ){
                    this.getPageCache().put("operatePersonId", userObj.getString("id"));
                    this.getPageCache().put("operatePerson", userObj.getString("name"));
                    this.getPageCache().put("operatePersonNum", userObj.getString("number"));
                }
            }
        } else {
            // With no lock yet, require tries to take it. A refused request marks the page locked.
            boolean require = MutexHelper.require(lockInfo, msg);
            if (!require) {
                this.getPageCache().put("isLocked", "true");
            } else {
                this.getPageCache().put("isLocked", "false");
            }
        }
    }

    /**
     * 判断任务是否可以操作
     *
     * @param taskId 任务ID
     * @return 任务是否处理中
     */
    private boolean isTaskOperate(Long taskId) {
        // Only PROCESSING counts as operable; an empty or null query result returns false.
        List<Long> taskIds = new ArrayList<>();
        taskIds.add(taskId);
        DynamicObject[] taskDys = FLOW_RU_PROC_APPLICATION_SERVICE.queryTaskByIds(taskIds);
        if (taskDys != null && taskDys.length > 0) {
            String taskstatus = taskDys[0].getString("taskstatus");
            return FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskstatus);
        }
        return false;
    }

    /**
     * 显示锁定-当页面已经被其它人锁定，应该显示锁定信息
     */
    private void showLocked() {
        // Only the exact text true locks the page; a null or false value hides the lock panels.
        String isLocked = getPageCache().get("isLocked");

        if (HRStringUtils.equals("true", isLocked)) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(true,"lockpanel","lockpanelpading");
            this.getView().setVisible(false,"flexpanelap13");
            Label lockedmsgAp = this.getControl("lockedmsg");
            String operatePerson = this.getPageCache().get("operatePerson");
            String operatePersonNum = this.getPageCache().get("operatePersonNum");
            String operatePersonId = this.getPageCache().get("operatePersonId");
            Long taskId = getTaskId();
            boolean isCooperator = false;
            // The owner counts as a co-handler when the cached owner id is in the task's
            // cooperator list. The message wording differs in that case, and both wordings pass
            // through the custom-terminology service.
            if(taskId!=null) {
                Map<Long, List<Long>> tasksCooperator = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getTaskCooperatorIds(Lists.newArrayList(getTaskId()));
                List<Long> cooperatorIds = tasksCooperator.get(taskId);
                if(cooperatorIds != null && operatePersonId != null && cooperatorIds.contains(Long.valueOf(operatePersonId))){
                    isCooperator = true;
                }
            }
            String lockText = null;
            if(isCooperator){
                lockText = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("该人员的任务正在被协办人【{0} （{1}） 】处理中，现仅支持查看。","IndicatorSingleEdit_8","opmc-epa-business",operatePerson,operatePersonNum));
            }else{
                lockText = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("该人员的任务正在被制定人【{0} （{1}） 】处理中，现仅支持查看。","IndicatorSingleEdit_9","opmc-epa-business",operatePerson,operatePersonNum));
            }

            lockedmsgAp.setText(lockText);
        } else {
            this.getView().setVisible(false,"lockpanel", "lockpanelpading");
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key =source.getKey();
        switch (key) {
            case PROCESS_AP:
                FormShowParameter formShowParameter = new FormShowParameter();
                // Opens the workflow-process dialog at 800 by 600 for the bill's formulation flow
                // instance, passing the task id and OP_SOURCE set to formulate.
                Long evalflowinsId =  (Long) this.getModel().getDataEntity().getLong("formulateflowins.id");

                formShowParameter.setCustomParam("evalflowinsId",evalflowinsId);
                formShowParameter.setCustomParam("taskId",getTaskId());
                formShowParameter.setCustomParam("OP_SOURCE","formulate");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("epa_workflow_proc");

                String caption = ResManager.loadKDString("指标制定流程信息","IndicatorSingleEdit_10","opmc-epa-formplugin");
                formShowParameter.setCaption(caption);
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("800");
                styleCss.setHeight("600");
                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                formShowParameter.setHasRight(true);
                this.getView().showForm(formShowParameter);
                break;
            case "imptlap1":
                // 导入指标弹出导入起始页
                showIndicatorImportStartView();
                break;
            case "indguideap":
                // 指标指南
                showIndicatorGuideView();
                break;
            default:
                break;

        }
    }

    private void showIndicatorGuideView() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_indicatorguideview");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.VIEW);
        // Requires an indicator group on the bill; beforeBindData hides the guide control when
        // there is none.
        Long indGroupId = this.getModel().getDataEntity().getDynamicObject("indigroup").getLong("id");
        DynamicObject indicatorGroup = INDICATOR_GROUP_APPLICATION_SERVICE.queryIndicatorGuide(indGroupId);
        DynamicObjectCollection indareaconfentry = indicatorGroup.getDynamicObjectCollection("indicatorguide");
        // 格式化数据
        Map<String, Object> indGuide = Maps.newHashMapWithExpectedSize(indareaconfentry.size());
        // Builds a map from locale id to guide text and passes it as JSON. A repeated locale id
        // keeps its last row, so rows for two locales give a two-key map.
        for (DynamicObject dynamicObject : indareaconfentry) {
            indGuide.put(String.valueOf(dynamicObject.getString("locale.id")), dynamicObject.getString("indguide"));
        }
        formShowParameter.setCustomParam("indguide", SerializationUtils.toJsonString(indGuide));
        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 重写确认事件，点击调用此方法
     *
     * @param messageBoxClosedEvent 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Closing the expired-task message refreshes the workbench parent's entry, or otherwise
        // makes this page read-only and redraws it.
        if (HRStringUtils.equals(CHECK_EXPIRED, callBackId)) {
            if (HRStringUtils.equals(this.getView().getFormShowParameter().getParentFormId(), "epa_indicatorworkbench")) {
                this.getView().getParentView().invokeOperation("refresh_entry");
                this.getView().sendFormAction(this.getView().getParentView());
            } else {
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().updateView();
            }

        }
    }

    /**
     * 获取绩效活动上配置的动态权限ID
     *
     * @return 动态权限ID，无活动时为0
     */
    private Long getProcessPermSettingId() {
        // Returns 0 when the bill has no activity. Otherwise the stored dynamicpermission id is
        // cast to Long.
        DynamicObject activityDy = this.getModel().getDataEntity().getDynamicObject("activity");

        Long processpermsetting = 0L;
        if (activityDy != null) {
            processpermsetting = (Long) activityDy.get("dynamicpermission.id");
        }
        return processpermsetting;
    }



}
