/*
 * Backs the indicator-area sub-form of an assessment page as an abstract base: it blocks
 * disallowed indicator deletions, picks the mode in which an indicator detail opens, hides rows
 * added by later nodes at bind time, and records which area fields must be entered. Most decisions
 * read "nodeTypeId" and "currentNodeId" from the parent view's page cache and the task id from
 * getTaskId(), so the parent page must fill those before the user acts. isReviewerCanEdit,
 * isTaskOperate and isTaskCanOp turn the task and its node role into permissions that
 * beforeDoOperation and hyperLinkClick share. checkMustInput turns field permission DTOs into a
 * list of mandatory keys that cacheMustInputFields writes to the parent and grandparent page
 * caches.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activity.AreaInstanceEdit;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public abstract class AssignIndicatorAreaInstanceEdit extends AreaInstanceEdit {

    private static final Log LOG = LogFactory.getLog(AssignIndicatorAreaInstanceEdit.class);

    /**
     * Used by isReviewerCanEdit to read the task's node role and by isTaskOperate to read task
     * status.
     */
    private final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();

    private final ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE = ActEvalObjManageDomainService.getInstance();

    private static final ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    private static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();

    /**
     * Resolves edit rights in order: a true REVIEWER_CAN_EDIT show parameter wins; otherwise a
     * non-zero task id defers to the node role's reviewercanedit flag; with no task, or a task
     * whose node role is empty, the answer is true. Only a node role with reviewercanedit false
     * yields false.
     */
    protected boolean isReviewerCanEdit() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object reviewerCanEdit = formShowParameter.getCustomParam("REVIEWER_CAN_EDIT");
        // A parameter explicitly set to false does not return false here; it falls through to the
        // task check.
        if (reviewerCanEdit != null && (boolean) reviewerCanEdit) {
            LOG.warn("isReviewerCanEdit is {} ",reviewerCanEdit);
            return (boolean) reviewerCanEdit;
        }
        Long taskId = getTaskId();
        if (taskId != null && taskId != 0L) {
            DynamicObject nodeRole = FLOW_RU_PROC_APPLICATION_SERVICE.queryNodeRoleByTask(taskId);
            if (HRObjectUtils.isEmpty(nodeRole)) {
                LOG.warn("nodeRole is empty,taskId {} ",taskId);
                return true;
            }
            return nodeRole.getBoolean("reviewercanedit");
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        String nodeTypeId = getView().getParentView().getPageCache().get("nodeTypeId");
        String currentNodeId = getView().getParentView().getPageCache().get("currentNodeId");
        if (HRStringUtils.equals(operateKey, "deleteindicator") && (!HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT)) || !isReviewerCanEdit())) {
            DynamicObjectCollection allIndicatorDys = getModel().getEntryEntity("entryentity");
            EntryGrid assGroupEntry = (EntryGrid)getView().getControl("entryentity");
            int[] selectRows = assGroupEntry.getSelectRows();
            DynamicObject[] selectIndicatorDys = new DynamicObject[selectRows.length];
            for (int i = 0; i < selectRows.length; i++) {
                selectIndicatorDys[i] = allIndicatorDys.get(selectRows[i]);
                // A row counts as added by this node when flowrunode is 0 or matches
                // currentNodeId. For example, with currentNodeId "1001", a selected row with
                // flowrunode 2002 cancels the delete and names that row. The loop stops at the
                // first such row.
                boolean isCurrentNodeAdd = HRObjectUtils.equals(Long.valueOf(allIndicatorDys.get(selectRows[i]).getLong("flowrunode")), Long.valueOf(0L)) || HRStringUtils.equals(allIndicatorDys.get(selectRows[i]).getString("flowrunode"), currentNodeId);
                if (!isCurrentNodeAdd) {
                    getView().showTipNotification(ResManager.loadKDString("[{0}]为上一节点制定的指标，不可删除。", "AssignIndicatorAreaInstanceEdit_0", "opmc-epa-formplugin", new Object[]{allIndicatorDys.get(selectRows[i]).getString("indctrname")}));
                    args.setCancel(true);
                    return;
                }
            }
            // Runs only after every selected row passed the origin check; the message differs for
            // a single selected row and for several.
            boolean isPreInstall = Arrays.stream(selectIndicatorDys).anyMatch(indicatorDy -> indicatorDy.getBoolean("ispreinstall"));
            if (isPreInstall) {
                args.setCancel(true);
                String msg;
                if (selectIndicatorDys.length == 1) {
                    msg = ResManager.loadKDString("预设的指标不允许删除", "AssignIndicatorAreaInstanceEdit_1", "opmc-epa-formplugin", new Object[0]);
                } else {
                    msg = ResManager.loadKDString("不允许删除预设指标，请取消勾选预设指标后再删除", "AssignIndicatorAreaInstanceEdit_2", "opmc-epa-formplugin", new Object[0]);
                }
                getView().showTipNotification(msg);
                return;
            }
            // The evaluation object id comes from the parent form's data entity, not from this
            // sub-form.
            IDataModel iDataModel = getView().getParentView().getModel();
            Long objId = iDataModel.getDataEntity().getLong("id");
            DynamicObject[] dynamicObjects = ACTEVALOBJMANAGE_DOMAIN_SERVICE.queryActEvalObjByIds(Collections.singletonList(objId));
            // The status check applies only outside a workflow task (no task id), and only the
            // first returned object is read; an object still in target formulating blocks
            // deletion.
            if (dynamicObjects != null && dynamicObjects.length > 0 && getTaskId() == null) {
                DynamicObject dynamicObject = dynamicObjects[0];
                String nodeStatus = dynamicObject.getString("nodestatus");
                if (HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())) {
                    args.setCancel(true);
                    getView().showErrorNotification(ResManager.loadKDString("该人员已经开启制定流程/统一派发，不可删除指标", "AssignIndicatorAreaInstanceEdit_3", "opmc-epa-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After submitvalid, the mandatory area fields are validated against the operation result.
        if (HRStringUtils.equals("submitvalid", operateKey))
            AssignIndicatorPageUtils.validateAreaMustEnterField(getView(), args);
    }

    @Override
    protected void invokeSaveOp() {
        // The flag goes into the page cache before either save runs; this view saves first, then
        // the parent view.
        getView().getPageCache().put("isInvokeOperation", "true");
        getView().invokeOperation("save");
        getView().getParentView().invokeOperation("save");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only the indicator name and key action name columns open a detail view; the mode is
        // chosen by the cascade below, and each branch that returns skips the later rules.
        String fieldName = event.getFieldName();
        if (!HRStringUtils.equals(fieldName, "indctrname") && !HRStringUtils.equals(fieldName, "keyactname"))
            return;
        int rowIndex = event.getRowIndex();
        DynamicObject dynamicObject = getModel().getEntryEntity("entryentity").get(rowIndex);
        Long IndicatorId = (Long) dynamicObject.getPkValue();
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String from = getView().getFormShowParameter().getCustomParam("from");
        boolean isPreInstall = dynamicObject.getBoolean("ispreinstall");
        // Opened from the to-be-formulated list, every row opens editable; preset rows use the
        // dedicated view and carry the from value again.
        if ("epa_tobetargetformulate".equals(from)) {
            if (isPreInstall) {
                status = OperationStatus.EDIT;
                getView().getFormShowParameter().setCustomParam("from", from);
                showTobeFormulateIndicatorView(status, IndicatorId, from);
                return;
            }
            status = OperationStatus.EDIT;
            showIndicatorView(status, IndicatorId);
            return;
        }

        // Opened from the formulating or formulated lists, details are always read-only.
        boolean isFromIngOrEdList = ("epa_targetformulating".equals(from) || "epa_targetformulated".equals(from));
        if (isFromIngOrEdList) {
            status = OperationStatus.VIEW;
            showIndicatorView(status, IndicatorId);
            return;
        }
        // A read-only form keeps details read-only unless this is an indicator-audit node where
        // the reviewer may edit and the task status allows it.
        if (OperationStatus.VIEW.equals(status)) {
            String nodeTypeId = getView().getParentView().getPageCache().get("nodeTypeId");
            if (HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT)) && isReviewerCanEdit() && isTaskCanOp(getTaskId())) {
                status = OperationStatus.EDIT;
            }
            showIndicatorView(status, IndicatorId);
            return;
        }
        // The entry type may lack an iseditable property, so its presence is checked before the
        // value is read; without it the row counts as not editable.
        boolean existField = dynamicObject.getDataEntityType().getProperties().stream()
                .anyMatch(property -> HRStringUtils.equals(property.getName(), "iseditable"));
        boolean isEdiTable = false;
        if (existField)
            isEdiTable = dynamicObject.getBoolean("iseditable");
        // Rows whose flowrunode is "0" are not tied to a node and use iseditable; node rows are
        // editable only when added by the current node. A missing currentNodeId is treated as "0",
        // so with flowrunode "1001" and no cached node the row opens read-only.
        boolean isNodeInd = true;
        String flowRuNodeId = dynamicObject.getString("flowrunode");
        if ("0".equals(flowRuNodeId))
            isNodeInd = false;
        String currentNodeId = getView().getParentView().getPageCache().get("currentNodeId");
        currentNodeId = (currentNodeId == null) ? "0" : currentNodeId;
        boolean isCurrentNodeAdd = HRStringUtils.equals(flowRuNodeId, currentNodeId);
        if (isNodeInd) {
            if (isCurrentNodeAdd) {
                status = OperationStatus.EDIT;
            } else {
                status = OperationStatus.VIEW;
            }
        } else if (isEdiTable) {
            status = OperationStatus.EDIT;
        } else {
            status = OperationStatus.VIEW;
        }
        // Applies only while the task is processing. The lock is looked up by node id in the
        // default_netctrl group; a lock held by another user or with user id 0 downgrades to
        // read-only, and no lock info leaves the status unchanged.
        Long taskId = getTaskId();
        if (isTaskOperate(taskId)) {
            // only the user holding the node lock may edit
            Long nodeId = ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryNodeId(taskId);
            MutexLockInfo lockInfo = new MutexLockInfo();
            lockInfo.setStrict(true);
            lockInfo.setEntityNumber("epa_actevalobj");
            lockInfo.setOperationKey("nodeview");
            lockInfo.setCallSource("default");
            lockInfo.setDataObjId(nodeId.toString());
            DataMutex dataMutex = DataMutex.create();
            Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");
            if (lockInfoMap != null) {
                Long currentUserId = UserServiceHelper.getCurrentUserId();
                Long userId = Long.valueOf(lockInfoMap.get("userid"));
                if (userId == 0L || !currentUserId.equals(userId)) {
                    status = OperationStatus.VIEW;
                }
            }
        }
        // This final audit-node rule overrides every earlier decision in this branch, including a
        // downgrade caused by the node lock.
        String nodeTypeId = getView().getParentView().getPageCache().get("nodeTypeId");
        if (HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT)) && isReviewerCanEdit() && isTaskCanOp(getTaskId())) {
            status = OperationStatus.EDIT;
        }
        showIndicatorView(status, IndicatorId);
    }

    /**
     * True only when the first returned task record has the PROCESSING status code; a null task id
     * or no records gives false.
     */
    private boolean isTaskOperate(Long taskId) {
        List<Long> taskIds = new ArrayList<>();
        taskIds.add(taskId);
        DynamicObject[] taskDys = FLOW_RU_PROC_APPLICATION_SERVICE.queryTaskByIds(taskIds);
        if (taskDys != null && taskDys.length > 0) {
            String taskstatus = taskDys[0].getString("taskstatus");
            if (FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskstatus))
                return true;
        }
        return false;
    }

    /**
     * Only the status codes "20" and "30" allow the operation; a task missing from the result map
     * gives a null status and therefore false.
     */
    private boolean isTaskCanOp(Long taskId) {
        Map<Long, String> idStatusMap = WORK_FLOW_APPLICATION_SERVICE.queryTasksStatusByIds(Collections.singletonList(taskId));
        String status = idStatusMap.get(taskId);
        if (!HRStringUtils.equals("20", status) && !HRStringUtils.equals("30", status))
            return false;
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (HRStringUtils.equals(actionId, "addindicator")) {
            if (returnData == null)
                return;
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke", "true");
            getView().invokeOperation("addindicator", operateOption);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        int currentIndex = 0;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String from = (String) formShowParameter.getCustomParam("from");
        if ("epa_targetformulated".equals(from)) {
            super.afterBindData(e);
            return;
        }
        Integer currentIndexInt = (Integer) formShowParameter.getCustomParam("currentIndex");
        if (currentIndexInt != null)
            currentIndex = currentIndexInt;
        // hide rows added by nodes after the current one
        DynamicObjectCollection lecturerCol = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = lecturerCol.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            int index = dynamicObject.getInt("addnodeindex");
            if (index > currentIndex) {
                iterator.remove();
            }
        }
        getView().updateView("entryentity");
        super.afterBindData(e);
    }

    /**
     * Builds a lookup keyed by area field id; a null list yields an empty map, null entries are
     * skipped, and for duplicate ids the later entry wins.
     */
    private Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
        if (fieldEntryEvaDtos != null)
            for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
                if (fieldEntryEvaDto == null)
                    continue;
                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
            }
        return filePermMap;
    }

    /**
     * Walks the area configuration's fields, skipping any field with no permission entry or one
     * not marked for display, and collects the keys of fields marked must-input. The area's custom
     * name is cached for the validation message before the list is stored.
     */
    protected void checkMustInput(IFormView view, DynamicObject conf, Long areaReg, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        List<String> mustInputFieldList = new ArrayList<>(16);
        for (DynamicObject fieldInfo : entryEntity) {
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            String fieldKey = fieldInfo.getString("areafield.number");
            long areaFieldId = fieldInfo.getLong("areafield.id");
            ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
            if (permFileDto == null || !permFileDto.getFieldDisplayItem())
                continue;
            entryFieldAp.setId(fieldKey);
            entryFieldAp.setKey(fieldKey);
            if (HRStringUtils.equals(fieldKey, "indctrname") || HRStringUtils.equals(fieldKey, "keyactname"))
                entryFieldAp.setHyperlink(true);
            if (permFileDto.getFieldMustInputItem())
                mustInputFieldList.add(fieldKey);
        }
        view.getPageCache().put("validate_areacustname", conf.getString("areacustname"));
        cacheMustInputFields(view, conf, areaReg, mustInputFieldList);
    }

    /**
     * The cache key joins the area registration and the configuration id, so areaReg 5 with
     * configuration id 12 gives "indicatorMustInput_5_12". The list is stored as a JSON array in
     * the parent cache and, when present, the grandparent cache; without a view or parent nothing
     * is written.
     */
    private void cacheMustInputFields(IFormView view, DynamicObject conf, Long areaReg, List<String> mustInputFieldList) {
        if (view == null)
            return;
        IFormView parentsView = view.getParentView();
        String cacheKey = "indicatorMustInput_" + areaReg + "_" + conf.getLong("id");
        if (parentsView != null) {
            parentsView.getPageCache().put(cacheKey, JSON.toJSONString(mustInputFieldList));
            IFormView batchMageView = parentsView.getParentView();
            if (batchMageView != null)
                batchMageView.getPageCache().put(cacheKey, JSON.toJSONString(mustInputFieldList));
        }
    }
}
