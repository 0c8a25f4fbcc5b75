package kd.opmc.epa.formplugin.web.activitymanage.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeWorkFlowTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.common.vo.PerfworkflowBO;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.epa.formplugin.web.utils.permission.AssActivityPermissionUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;

public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener ,
		RowClickEventListener,AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

	protected static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService
			.getInstance();
	private static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();

	/**
	 * A flow only counts as having a temp copy in EDIT status. A positive result is cached per
	 * flow id, so the service is asked once per flow after a temp copy is found. A negative result
	 * is not cached, so it is queried again on every call.
	 */
	private boolean hasTempFlow(long flowId) {
		OperationStatus areaStatus = getAreaStatus();
		boolean hasTempFlow = false;
		if (OperationStatus.EDIT == areaStatus) {
			String isBackup = getView().getPageCache().get("hadTempFlowData" + flowId);
			if (HRStringUtils.isEmpty(isBackup)) {
				DynamicObject tempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowId);
				if (!HRObjectUtils.isEmpty(tempWorkflow)) {
					hasTempFlow = true;
					getView().getPageCache().put("hadTempFlowData" + flowId, "1");
				}
			} else {
				hasTempFlow = true;
			}
		}
		return hasTempFlow;
	}

	protected boolean isAudit() {
		String ruleStatus = getModel().getDataEntity().getString("status");
		String auditStatus = (String) getView().getFormShowParameter().getCustomParam("his_action");
		// This is true when the rule status is "C" or his_action is one of the four page actions.
		// editFlow uses it to decide whether to open the history page.
		return ("C".equals(ruleStatus)) || "open_data_page".equals(auditStatus)
				|| "open_insert_data_page".equals(auditStatus) || "modify_data_page".equals(auditStatus)
				|| "open_revise_page".equals(auditStatus);
	}

	/**
	 * 历史的废弃页面
	 */
	private boolean isHisActionPage(){
		String datastatus = getModel().getDataEntity().getString("datastatus");
		String auditStatus = (String) getView().getFormShowParameter().getCustomParam("his_action");
		// This is narrower than isAudit: datastatus must be "-3", and only three of the page
		// actions count, without open_revise_page.
		return HRStringUtils.equals("-3", datastatus)
				&& ("open_data_page".equals(auditStatus)
						|| "open_insert_data_page".equals(auditStatus)
						|| "modify_data_page".equals(auditStatus));
	}

	/**
	 * 设置更多操作按钮列表
	 */
	private List<Map<String, String>> setMoreOpApData(PerfworkflowBO bo) {
		List<EvalProcessOperationEnum> operationList = EvalProcessOperationEnum.getListByBo(bo);
		OperationStatus areaStatus = getAreaStatus();
		// In VIEW status the operation list from the BO is replaced entirely. PERM_CONFIG is added
		// only when the flow is both published and available.
		if(areaStatus == OperationStatus.VIEW){
			//查看页面只有查看和权限配置按钮
			operationList = new ArrayList<>(10);
			operationList.add(EvalProcessOperationEnum.VIEW);
			if(bo.isPublish() && bo.isAvailable()){
				operationList.add(EvalProcessOperationEnum.PERM_CONFIG);
			}
		}
		List<Map<String, String>> opData = new ArrayList<>(16);
		for (EvalProcessOperationEnum okrOperationEnum : operationList) {
			Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
			map.put("key", okrOperationEnum.getOpName());
			map.put("value", okrOperationEnum.getOpKey());
			opData.add(map);
		}
		return opData;
	}

	/**
	 * 节点控件
	 * @param flag
	 */
	protected void nodeTplClickEvent(String flag) {
		if(HRStringUtils.equals(flag, "true")){
			closeNodeTpl();
		}else{
			openNodeTpl();
		}
	}



	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);

		// In EDIT status a failed permission check drops every custom event, including the node
		// template toggle.
		if(OperationStatus.EDIT == getAreaStatus()){
			//校验编辑权限
			if(!AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(getView())){
				return ;
			}
		}

		if(HRStringUtils.equals(e.getKey(), "customcontrolap")){
			// The raw flag is cached first, but openNodeTpl and closeNodeTpl then overwrite it, so
			// the cache ends up holding the new state. A "true" flag means the template is open,
			// and it is then closed.
			getPageCache().put("customcontrolap", e.getEventArgs());
			nodeTplClickEvent(e.getEventArgs());
		}else if(HRStringUtils.equals(e.getKey(), "moreopap")){
			JSONObject jsonObject = JSON.parseObject(e.getEventArgs());
			String eventArgs = jsonObject.getString("eventArgs");
			int index = jsonObject.getIntValue("rk");
			// editFlow, viewFlow and publishFlow read the card index back from the page cache, so
			// it must be stored before the switch runs.
			getView().getPageCache().put("cardIndex", String.valueOf(index));
			EvalProcessOperationEnum operation = EvalProcessOperationEnum.getOperation(eventArgs);
			long flowId = ((FormView) e.getSource()).getModel().getEntryEntity("evalentryentity")
					.get(index).getLong("id");
			DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
			switch (operation) {
			case EDIT:
				editFlow(workflow);
				break;
			case VIEW:
				viewFlow();
				break;
			case PUBLISH:
				publishFlow();
				break;
			case START:
				startFlow(workflow);
				break;
			case BAN:
				banFlow(workflow);
				break;
			case DEFAULT:
				setFlowDefault(workflow);
				break;
			case COPY:
				copyFlow(workflow);
				break;
			case PERM_CONFIG:
				permConfigFlow(workflow);
				break;
			case DELETE:
				deleteFlow(workflow);
				break;

			default:
				break;
			}
		}
	}

	private void openNodeTpl() {
		getPageCache().put("customcontrolap", "true");
		Map<String, Object> map = new HashMap<>();
		CustomControl customcontrol = getView().getControl("customcontrolap");
		map.put("show", "true");
		// The timestamp makes each payload differ from the last one even when "show" has not
		// changed.
		map.put("date", new Date());
		customcontrol.setData(map);
	}

	private void closeNodeTpl() {
		getPageCache().put("customcontrolap", "false");
		CustomControl customcontrol = getView().getControl("customcontrolap");
		Map<String, Object> map = new HashMap<>();
		map.put("show", "false");
		map.put("date", new Date());
		customcontrol.setData(map);
	}

	private void saveFlowEntry(long flowId, Boolean isDefault, Boolean enable, Boolean isChange) {
		DynamicObjectCollection flowentry = getView().getModel().getEntryEntity("flowentry");
		String workflowType = getWorkflowType("");
		DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
		// The flow becomes the default only when the caller left isDefault null, checkDefaultFlow
		// passes and publishstatus is "20". An explicit false is kept as given.
		if ((isDefault == null) && checkDefaultFlow(workflowType)) {
			String publishStatus = workflow.getString("publishstatus");
			if (HRStringUtils.equals(publishStatus, "20")) {
				isDefault = Boolean.valueOf(true);
			}
		}

		Optional<DynamicObject> first = flowentry.stream().filter(e -> e.getLong("flowid") == flowId).findFirst();
		if (first.isPresent()) {
			DynamicObject entry = first.get();
			if ((isChange != null && isChange)) {
				// flowvid is switched to the workflow's sourcevid only when isChange is explicitly
				// true.
				entry.set("flowvid", workflow.getLong("sourcevid"));
			}
			if (null != enable) {
				entry.set("isenable", enable);
			}
			// Before this entry is marked default, the default flag is cleared on every entry with
			// the same passnode, including this entry. Line 236 then sets it back, so at most one
			// default remains per passnode.
			if ((null != isDefault && isDefault)) {
				for (DynamicObject aEntry : flowentry) {
					//将同节点的流程取消默认标志位
					if (entry.getLong("passnode") == aEntry.getLong("passnode") && aEntry.getBoolean("isdefaultflow")) {
						aEntry.set("isdefaultflow", Boolean.FALSE);
					}
				}
			}
			if (null != isDefault) {
				entry.set("isdefaultflow", isDefault);
			}
			if (null != isChange) {
				entry.set("ischange", isChange);
			}
			// This is set whenever a matching entry is found, even if every argument was null and
			// nothing changed.
			getPageCache().put("change_entity_flag", "yes");
			getView().updateView("flowentry");
		}
	}

	/**
	 * 只校验第一个流程步骤
	 *
	 * @param flowId 本流程id
	 * @return 存在进行中的评估过程且评估对象状态允许时返回true，否则false
	 */
	private boolean isFlowHaveInHandCompleteProc(Long flowId) {
		DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
		DynamicObjectCollection workflowEntry = workflow.getDynamicObjectCollection("entryentity");
		Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity.id");
		// Only the first step row is checked. The workflow must have at least one entryentity row,
		// or get(0) throws.
		Long procdefId = workflowEntry.get(0).getLong("flowdefproc");
		DynamicObject[] procs = WORK_FLOW_APPLICATION_SERVICE.haveInHandCompleteProcs(activityId, procdefId);
		// 本流程评估过程所有的评估对象
		DynamicObject[] actevalObjs = EPA_ACTEVAOBJ_SERVICE.getActevalobjArrayById(Arrays.stream(procs)
				.map(proc -> proc.getLong("actevalobj")).collect(Collectors.toList()));
		Set<String> assessStatus = Arrays.stream(actevalObjs).map(act -> act.getString("assessstaus"))
				.collect(Collectors.toSet());
		// The result is false when every object status is "40" or when any object is "10". An
		// empty status set passes this test and is caught by the next check.
		if ((assessStatus.size() == 1 && assessStatus.contains("40")) || assessStatus.contains("10")) {
			return false;
		}
		// 防止没有评估对象
		if (assessStatus.size() == 0) {
			return false;
		}
		return procs.length > 0 ? true : false;
	}

	protected void editFlow(DynamicObject workflow) {
		DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");

		String cardIndex = getView().getPageCache().get("cardIndex");
		long flowId = ((DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex))).getLong("id");
		boolean isHisVersionTemp = isHisVersionTemp(flowId);
		boolean ref = isAudit();
		// The history page is shown only for a historical temp version in audit context that has
		// not been saved or published. Every other case opens the normal edit page.
		if ((isHisVersionTemp) && (ref) && (!isSaveOrPublish(flowId))) {
			showHisFlowItem(flowId);
		} else {
			// A workflow with no step rows is opened with procDefId 0.
			Long procDefId = workflow.getDynamicObjectCollection("entryentity").isEmpty() ? 0L : ((DynamicObject) workflow.getDynamicObjectCollection("entryentity").get(0)).getLong("flowdefproc");
			String childrenPageId = showFlowItem(flowId, procDefId, OperationStatus.EDIT, EvalProcessOperationEnum.EDIT);
			ActivityTabsUtils.addEntryEntityItem(getView(), getView().getPageId(), childrenPageId,
					((DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex))).getString("flowname"));
		}
	}

	/**
	 * 复制流程：打开流程-编辑状态
	 */
	protected void editFlow(Long newFlowId, Long newProcId) {
		boolean isHisVersionTemp = isHisVersionTemp(newFlowId);
		boolean ref = isAudit();
		if ((isHisVersionTemp) && (ref) && (!isSaveOrPublish(newFlowId))) {
			showHisFlowItem(newFlowId);
		} else {
			String childrenPageId = showFlowItem(newFlowId, newProcId, OperationStatus.EDIT, EvalProcessOperationEnum.COPY);
			ActivityTabsUtils.addEntryEntityItem(getView(), getView().getPageId(), childrenPageId,
					ResManager.loadKDString("新增流程信息", "ActivityPerfWorkFlowEdit_10", "opmc-pbs-formplugin", new Object[0]));
		}
	}

	protected void viewFlow() {
		DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");

		String cardIndex = getView().getPageCache().get("cardIndex");
		long flowId = ((DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex))).getLong("id");
		long vid = getVidByFlowId(flowId);
		String childrenPageId = showFlowItem(vid, OperationStatus.VIEW, EvalProcessOperationEnum.VIEW);
		ActivityTabsUtils.addEntryEntityItem(getView(), getView().getPageId(), childrenPageId,
				((DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex))).getString("flowname"));
	}



	protected void publishFlow() {
		List<CheckFlowBo> checkFlowBos = new ArrayList<CheckFlowBo>();
		String cardIndex = getView().getPageCache().get("cardIndex");
		// Nothing happens when no card has been selected.
		if(HRStringUtils.isNotEmpty(cardIndex)){
			DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");

			DynamicObject dynamicObject = (DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex));
			List<String> workFlowNames = isWorkFlowEntriesEdit();
			//正在更改子流程不能发布
			if(workFlowNames.contains(dynamicObject.getString("flowname"))){
				String opText = ResManager.loadKDString("发布","ActivityPerfWorkFlowEdit_11", "opmc-epa-formplugin", new Object[0]);
				String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。","ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin",new Object[]{dynamicObject.getString("flowname"),opText,opText});
				getView().showErrorNotification(msg);
				return ;
			}
			DynamicObjectCollection flowEntry = getModel().getDataEntity(true).getDynamicObjectCollection("flowentry");
			if (!WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry, dynamicObject.getLong("id"), checkFlowBos)) {
				String msg = ResManager.loadKDString("流程校验未通过，发布失败。","ActivityPerfWorkFlowEdit_13", "opmc-epa-formplugin", new Object[0]);
				getView().showTipNotification(msg);
				//打开校验信息窗口
				showCheckFlow(checkFlowBos, getView(), "epa_checkflow");
				return;
			}
			// 弹出 发布确认弹框
			confirmPublish();
		}
	}



	protected void copyFlow(DynamicObject workflow) {
		getModel().getEntryEntity("flowentry");
		QFilter qFilter = new QFilter("iscurrentversion", "=", "1")
				.and("boid", "in", Long.valueOf(workflow.getLong("id")));
		DynamicObject[] oldWorkflows = WorkFlowEntityService.getInstance().loadDynamicObjectArray(new QFilter[] { qFilter });
		if (oldWorkflows.length == 0) {
			getView().showErrorNotification(
					ResManager.loadKDString("当前流程不存在，无法复制", "ActivityPerfWorkFlowEdit_14", "opmc-epa-formplugin", new Object[0]));
			return;
		}

		// This flattens the flowdefproc ids of all loaded workflows into the first list. The get()
		// cannot be empty because line 353 already returned on an empty array.
		List<Long> procIds = (List<Long>) Arrays.stream(oldWorkflows).map(
				p -> p.getDynamicObjectCollection("entryentity").stream().map(q -> q.getLong("flowdefproc")).collect(Collectors.toList()))
				.reduce((a, b) -> {
					a.addAll(b);
					return a;
				}).get();
		// Generated definition ids are paired with oldFlowDefs by position. For example,
		// oldDefIds[0] maps to the first loaded definition.
		long[] oldDefIds = ORM.create().genLongIds("pbs_flowdefproc", oldWorkflows.length);
		DynamicObject[] oldFlowDefs = FlowDefProcDomainService.getInstance().getFlowDefProc(procIds);
		// The copied definitions are saved before the workflows. The workflow copy refers to the
		// new definition ids through oldNewDefIdMap.
		FlowDefProcEntityService.getInstance().save(copyFlowDefs(oldFlowDefs, oldDefIds));

		Map<Long, Long> oldNewDefIdMap = new HashMap<>(oldFlowDefs.length);
		int k = 0;
		for (DynamicObject oldFlowDef : oldFlowDefs)
			oldNewDefIdMap.put(Long.valueOf(oldFlowDef.getLong("id")), Long.valueOf(oldDefIds[k++]));
		long[] newFlowIds = ORM.create().genLongIds("pbs_workflow", oldWorkflows.length);

		WorkFlowEntityService.getInstance().save(copyWorkFlows(oldWorkflows, newFlowIds, oldNewDefIdMap));
		Map<Long, Long> oldNewFlowIdMap = new HashMap<>(oldWorkflows.length);
		int i = 0;
		for (DynamicObject oldWorkFlow : oldWorkflows) {
			oldNewFlowIdMap.put(Long.valueOf(oldWorkFlow.getLong("id")), Long.valueOf(newFlowIds[i++]));
		}
		// 复制流程后直接进入编辑状态
		Long newFlowId = oldNewFlowIdMap.get(Long.valueOf(workflow.getLong("id")));
		// The copied flow is opened with the first generated definition id as its process.
		Long newProcId = Long.valueOf(oldDefIds[0]);
		editFlow(newFlowId, newProcId);
	}

	/**
	 * The source entry for oldFlowId must already be in flowEntrys, or the lookup at line 400
	 * throws. The new entry is added before that lookup, and it does not match unless the new id
	 * equals the old id.
	 */
	protected void updateNewWorkFlowEntryCache(DynamicObjectCollection flowEntrys, Long oldFlowId, String workflowType,
			Map<Long, Long> oldNewFlowIdMap) {
		// 创建新的流程entry
		long[] newPerfFlowEntryIds = DBServiceHelper.genLongIds("t_epa_perfworklowentry", 1);
		// 更新entry(流程节点跟原来保持一致)
		Long newFlowId = oldNewFlowIdMap.get(oldFlowId);
		DynamicObject newEntry = flowEntrys.addNew();
		newEntry.set("flowid", newFlowId);
		// A fresh copy uses its flow id as its version id too.
		newEntry.set("flowvid", newFlowId);
		newEntry.set("passnode", AssessNodeWorkFlowTypeEnum.getNodeIdByWorkFlowType(workflowType));
		long newPerfFlowEntryId = newPerfFlowEntryIds[0];
		newEntry.set("entryboidflow", newPerfFlowEntryId);
		// The generated id is used both as the row id and as entryboidflow.
		newEntry.set("id", newPerfFlowEntryId);
		DynamicObject oldFlowEntry = flowEntrys.stream().filter(flowEntry -> flowEntry.getLong("flowid") == oldFlowId.longValue())
				.findFirst().get();
		// This overwrites the passnode derived from workflowType, so the copy always sits on the
		// same node as its source.
		newEntry.set("passnode", oldFlowEntry.get("passnode"));
		getModel().updateEntryCache(flowEntrys);
	}

}
