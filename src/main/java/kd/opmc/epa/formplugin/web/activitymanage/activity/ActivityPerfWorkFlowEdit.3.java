package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.pbs.business.application.service.assessnode.AssessNodeApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * Activity-side editor for performance workflows. It builds node rows, opens flow pages inside the
 * "children" container, and handles the publish and history-change callbacks.
 */
public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit
        implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

	protected static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();

    private static final AssessActivityDomainService ASSESS_ACTIVITY_DOMAIN_SERVICE = AssessActivityDomainService.getInstance();

	/**
	 * Rebuilds "entryentity" from scratch, so any rows already there are discarded. Type "20"
	 * yields exactly one row, the interview node. Type "10" or an empty type yields every node
	 * except interview. Any other type leaves the entry empty.
	 */
	private void initNewEntry() {
		// 查询节点
		DynamicObject[] dynamicObjects = AssessNodeApplicationService.getInstance().queryActivityNode();
		IFormView view = this.getView();
		view.getModel().deleteEntryData("entryentity");
		DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("entryentity").getDynamicObjectType();
		DynamicObjectCollection entryColl = view.getModel().getEntryEntity("entryentity");
		String workflowType = (String) getModel().getValue("epaworkflowtype");
		for (DynamicObject dy : dynamicObjects) {
			DynamicObject entry_bbj = new DynamicObject(dynamicObjectType);
			if ("20".equals(workflowType)) {
				if (PassNodeConstants.INTERVIEW_PERFORMANCE.equals(dy.getLong("id"))) {
					entry_bbj.set("node", dy);
					entry_bbj.set("isshow", Boolean.TRUE);
					entry_bbj.set("settingmode", "10");
					entryColl.add(entry_bbj);
					// Only the first interview node is taken.
					break;
				}
			} else {
				if (("10".equals(workflowType) || HRStringUtils.isEmpty(workflowType))
						&& !PassNodeConstants.INTERVIEW_PERFORMANCE.equals(dy.getLong("id"))) {
					entry_bbj.set("node", dy);
					entry_bbj.set("isshow", Boolean.TRUE);
					// Only the evaluation-process and target-formulation nodes get setting mode
					// "10"; the others keep the field default.
					if (NodeTabMapEnum.EVAL_PROCESS.getNodeNumber().equals(dy.getString("number"))
							|| NodeTabMapEnum.TARGET_FORMU_LATE.getNodeNumber().equals(dy.getString("number"))) {
						entry_bbj.set("settingmode", "10");
					}
					entryColl.add(entry_bbj);
				}
			}
		}
		// Both calls are needed for the rebuilt rows to reach the cached model and the client
		// grid.
		view.getModel().updateEntryCache(entryColl);
		view.updateView("entryentity");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Holds the selected card's row index in "evalentryentity" as text. It must parse as an
		// int and be in range, or the "flowview" branch throws.
		String cardIndex = this.getView().getPageCache().get("cardIndex");
		switch (key) {
		case "vecsetting": { // vec设置信息按钮事件
			String pageStatus = this.getView().getPageCache().get("pageStatus");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("epa_assessprocess");
			if (HRStringUtils.equalsIgnoreCase(OperationStatus.ADDNEW.toString(), pageStatus)) {
				showParameter.setStatus(OperationStatus.ADDNEW);
			} else {
				showParameter.setStatus(OperationStatus.EDIT);
			}
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessprocess"));
			this.getView().showForm(showParameter);
			break;
		}
		case "flowview": { // 流程卡片更多条按钮事件
			if (HRStringUtils.isNotEmpty(cardIndex)) {
				DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
				long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
				// 获取当前的flowId的vid
				long vid = this.getVidByFlowId(flowId);
				String childrenPageId = showFlowItem(vid, OperationStatus.VIEW, EvalProcessOperationEnum.VIEW);
				ActivityTabsUtils.addEntryEntityItem(getView(), getView().getPageId(), childrenPageId, evalEntityList.get(Integer.parseInt(cardIndex)).getString("flowname"));
			}
			break;
		}
		case "nodesettinglab": {
			String flag = getPageCache().get("customcontrolap");
			nodeTplClickEvent(flag);
			break;
		}
		case "cardentryinfolap": { // 点击卡片进入报表页面
			// The flag is raised only while the select call runs, because the
			// "epa_act_permissionsetting" callback reads it. It is reset to "false" afterwards.
			this.getView().getPageCache().put("clickCardEntry", "true");
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("itementryentity");
			int[] rows = entryGrid.getSelectRows();
			if (rows.length > 0) {
				ActivityTabsUtils.selectEntryEntityItem(getView(), getView().getPageId(), rows[0], this, false);
			}
			this.getView().getPageCache().put("clickCardEntry", "false");
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Opens the flow form inside the "children" container and hides "currentap". Page ids are
	 * cached per flow under "workFlowPageId" + id, so reopening the same flow reuses its page.
	 */
	protected String showFlowItem(long flowId, OperationStatus value, EvalProcessOperationEnum operationType) {

		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("epa_assessworkflow");
		baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		baseShowParameter.getOpenStyle().setTargetKey("children");
		baseShowParameter.setStatus(value);
		baseShowParameter.setCustomParam("assessruleid", getModel().getDataEntity().getPkValue());
		baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));
		// For id 0 the current millis are inserted into the key, so new flows do not share a key.
		// For example, millis 123 and id 0 give "workFlowPageId1230".
		if (HRStringUtils.isEmpty(getView().getPageCache().get("workFlowPageId" + flowId))) {
			String keyName = "workFlowPageId" + flowId;
			if (0 == flowId) {
				keyName = "workFlowPageId" + System.currentTimeMillis() + flowId;
			}
			getView().getPageCache().put(keyName, baseShowParameter.getPageId());
			baseShowParameter.setCustomParam("workFlowPageIdcacheKey", keyName);
		}
		// For any status but ADDNEW the page id is read back from the cache. A non-zero id always
		// finds one here, since the block above stores it when absent.
		if (OperationStatus.ADDNEW != value) {
			baseShowParameter.setPkId(flowId);
			baseShowParameter.setPageId(getView().getPageCache().get("workFlowPageId" + flowId));
			baseShowParameter.setCustomParam("workFlowPageIdcacheKey", "workFlowPageId" + flowId);
		}
		boolean ref = this.isAudit();
		baseShowParameter.setCustomParam("tipRef", ref);
		// 获取当前的flowId的vid
		long vid = this.getVidByFlowId(flowId);
		baseShowParameter.setCustomParam("vid", vid);
		String workflowType = this.getWorkflowType("");
		baseShowParameter.setCustomParam("flowType", workflowType);
		boolean isDefault = false;
		baseShowParameter.setCustomParam("isdefault", isDefault);
		baseShowParameter.setCustomParam("isFromActivity", "true");
		baseShowParameter.setCustomParam("dynamic_permission_cache_key", getPageCache().get("dynamic_permission_cache_key"));
		baseShowParameter.setCustomParam("operateType", operationType.getOpKey());
		baseShowParameter.setHasRight(true);
		baseShowParameter.setShowTitle(true);
		baseShowParameter.setShowClose(true);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("94vh");
		baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
		this.getView().showForm(baseShowParameter);
		this.getView().setVisible(Boolean.FALSE, new String[] { "currentap" });
		this.getView().setVisible(Boolean.TRUE, new String[] { "children" });
		return baseShowParameter.getPageId();
	}

	/**
	 * 在子容器中打开流程页面，并传入新流程id
	 */
	protected String showFlowItem(long flowId, long procId, OperationStatus value, EvalProcessOperationEnum operationType) {

		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("epa_assessworkflow");
		baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		baseShowParameter.getOpenStyle().setTargetKey("children");
		baseShowParameter.setStatus(value);
		baseShowParameter.setCustomParam("assessruleid", getModel().getDataEntity().getPkValue());
		baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));
		if (HRStringUtils.isEmpty(getView().getPageCache().get("workFlowPageId" + flowId))) {
			String keyName = "workFlowPageId" + flowId;
			if (0 == flowId) {
				keyName = "workFlowPageId" + System.currentTimeMillis() + flowId;
			}
			getView().getPageCache().put(keyName, baseShowParameter.getPageId());
			baseShowParameter.setCustomParam("workFlowPageIdcacheKey", keyName);
		}
		if (OperationStatus.ADDNEW != value) {
			baseShowParameter.setPkId(flowId);
			baseShowParameter.setPageId(getView().getPageCache().get("workFlowPageId" + flowId));
			baseShowParameter.setCustomParam("workFlowPageIdcacheKey", "workFlowPageId" + flowId);
		}
		boolean ref = this.isAudit();
		baseShowParameter.setCustomParam("tipRef", ref);
		// 获取当前的flowId的vid
		long vid = this.getVidByFlowId(flowId);
		baseShowParameter.setCustomParam("vid", vid);
		String workflowType = this.getWorkflowType("");
		baseShowParameter.setCustomParam("flowType", workflowType);
		boolean isDefault = false;
		baseShowParameter.setCustomParam("isdefault", isDefault);
		baseShowParameter.setCustomParam("isFromActivity", "true");
		baseShowParameter.setCustomParam("dynamic_permission_cache_key", getPageCache().get("dynamic_permission_cache_key"));
		baseShowParameter.setCustomParam("operateType", operationType.getOpKey());
        // This is the only difference from the three-argument overload: the new procedure id is
        // passed to the child form.
        baseShowParameter.setCustomParam("newProcId", procId);
        baseShowParameter.setHasRight(true);
		baseShowParameter.setShowTitle(true);
		baseShowParameter.setShowClose(true);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("94vh");
		baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
		this.getView().showForm(baseShowParameter);
		this.getView().setVisible(Boolean.FALSE, new String[] { "currentap" });
		this.getView().setVisible(Boolean.TRUE, new String[] { "children" });
		return baseShowParameter.getPageId();
	}

	/**
	 * Returns true when "flowentry" has no non-deleted default flow for the node mapped from the
	 * type. True therefore means there is no default yet.
	 */
	private boolean checkDefaultFlow(String workflowType) {
		long passnode = this.changeTypeToPassnode(workflowType);
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
		List<DynamicObject> defaultFlow = dynamicObjects.stream().filter(dy -> dy.getLong("passnode") == passnode)
				.filter(dy -> dy.getBoolean("isdefaultflow")).filter(dy -> !dy.getBoolean("isdelete"))
				.collect(Collectors.toList());
		return defaultFlow.isEmpty();
	}

	/**
	 * "1", "2" and "3" map to the indicator-setting, performance-evaluation and interview nodes;
	 * any other value gives 0. A null type throws NullPointerException from the string switch.
	 */
	private long changeTypeToPassnode(String workflowType) {
		long passnode = 0L;
		switch (workflowType) {
		case "1":
			passnode = PassNodeConstants.SET_INDICATOR;
			break;
		case "2":
			passnode = PassNodeConstants.EVALUATE_PERF;
			break;
		case "3":
			passnode = PassNodeConstants.INTERVIEW_PERFORMANCE;
			break;
		default:
			break;
		}
		return passnode;
	}

	/**
	 * Opens the change-style chooser as a floating form. Its close is handled under
	 * "epa_hischangestyle" in closedCallBack.
	 */
	protected void showHisFlowItem(long flowId) {
		FormShowParameter baseShowParameter = new FormShowParameter();
		baseShowParameter.setFormId("epa_hischangestyle");
		baseShowParameter.setStatus(OperationStatus.EDIT);
		baseShowParameter.setCustomParam("boid", flowId);
		baseShowParameter.setCustomParam("entityId", "pbs_workflow");
		baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_hischangestyle"));
		baseShowParameter.setCustomParam("flowType", this.getWorkflowType(""));
		long vid = this.getVidByFlowId(flowId);
		baseShowParameter.setCustomParam("vid", vid);
		baseShowParameter.setCustomParam("assessruleid", getModel().getDataEntity().getPkValue());
		baseShowParameter.setHasRight(true);
		baseShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		this.getView().showForm(baseShowParameter);
	}

	/**
	 * The first "flowentry" row with a matching flowid wins. For example, a row with flowid 5 and
	 * flowvid 9 gives 9; no match, or a flowvid of 0, gives 5.
	 */
	private long getVidByFlowId(long flowId) {
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
		long vid = dynamicObjects.stream().filter(dy -> dy.getLong("flowid") == flowId).map(dy -> dy.getLong("flowvid"))
				.findFirst().orElse(0L);
		vid = vid == 0 ? flowId : vid;
		return vid;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// The return data of each child form is cast to HashMap, so it must be a HashMap or null.
		HashMap returnData = (HashMap) closedCallBackEvent.getReturnData();
		switch (actionId) {

		case "epa_assessprocess": {
			// 关闭vec设置页面时
			initCartConfig(this.getModel().getEntryEntity("entryentity"));
			showTabMenu();
			break;
		}
		case "epa_publishconfirm": {
			if (!HRObjectUtils.isEmpty(returnData)) {
				this.flowPublish(returnData);
			}
			break;
		}
		case "epa_hischangestyle": {
			// 从关闭页面的返回数据中取值
			if (null != returnData) {
				// 历史数据boid
				Long flowBoId = (Long) returnData.get("flowid");
				// 标注vid
				Long flowId = (Long) returnData.get("tempVersionId");
				String changeStyle = (String) returnData.get("radiogroupfield");
				DynamicObject currentVersion = null;
				// Style "1" is remembered per flow in the page cache, and flowPublish reads it to
				// save the version as to-be-effective first. Any other style clears the mark.
				if (HRStringUtils.equals("1", changeStyle)) {
					currentVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentWorkflow(flowId);
					getView().getPageCache().put("radiogroupfield" + flowBoId, "1");
				} else {
					currentVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowId);
					getView().getPageCache().remove("radiogroupfield" + flowBoId);
				}
				String childrenPageId = showFlowItem(flowId, OperationStatus.EDIT, EvalProcessOperationEnum.EDIT);
				String flowname = ResManager.loadKDString("编辑流程信息", "ActivityPerfWorkFlowEdit_7", "opmc-pbs-formplugin");
				if (currentVersion != null) {
					flowname = currentVersion.getString("name");
				}
				ActivityTabsUtils.addEntryEntityItem(getView(), getView().getPageId(), childrenPageId, flowname);
			}
			break;
		}
		case "epa_act_permissionsetting": {
			String clickCardEntry = this.getView().getPageCache().get("clickCardEntry");
			ActivityTabsUtils.closeActivityPermissPage(getView(), getView().getPageId(), 0, clickCardEntry);
			this.getView().getPageCache().put("clickCardEntry", "false");
			break;
		}
		case "epa_selectassfrom": {
			// The status reset and refresh run before the empty check, so the form returns to edit
			// even when nothing was selected.
			this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
			this.getView().updateView();
			this.getView().getPageCache().put("isShowAssForm", "false");
			if(ObjectUtils.isEmpty(returnData)){
				return;
			}
			Long assessFormId=(Long)returnData.get("assessFormId");
			Long activityId =(Long)this.getView().getFormShowParameter().getCustomParam("activity.id");
			// The chosen form is copied for this activity. Only the copy's id is kept, as text
			// under "assessFormId".
			DynamicObject copyAssessForm = ASSESS_ACTIVITY_DOMAIN_SERVICE.copyAssessForm(assessFormId, activityId);
			this.getView().getPageCache().put("assessFormId", String.valueOf(copyAssessForm.getLong("id")));

			break;
		}
		default:
			break;
		}
	}

	/**
	 * Publishes a flow after the confirm dialog returns. String.valueOf lets the flow id arrive as
	 * a Long or a String, but a missing id parses as "null" and throws NumberFormatException.
	 */
	private void flowPublish(HashMap returnData) {
		long flowId = Long.parseLong(String.valueOf(returnData.get("flowid")));
		DynamicObject currentTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getChangeLastWorkflow(flowId);
		// The latest change version is backed up before publishing, and copyTemp makes at most one
		// backup per flow per page.
		if (null != currentTempWorkflow) {
			this.copyTemp(currentTempWorkflow);
		}
		String flowDescription = String.valueOf(returnData.get("flowdescription"));

		boolean tipRef = this.isAudit();
		DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getLastWorkflow(flowId);
		String changeStyle = (String) getView().getPageCache().get("radiogroupfield" + flowId);
		// With change style "1" the version is first saved as to-be-effective. It is then set back
		// to TEMP below for the version-change call.
		if (HRStringUtils.equals(changeStyle, "1")) {
			workflow.set("datastatus",EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus());
			WORK_FLOW_APPLICATION_SERVICE.save(workflow);
		}
		workflow.set("modifytime", new Date());
		workflow.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
		workflow.set("publishstatus", "20");
		workflow.set("changedescription", flowDescription);
		// The effective date is the server's current date with the time part cut off.
		workflow.set("bsed", HRDateTimeUtils.truncateDate(new Date()));// 生效日期取服务器当天
		HisResponse<VersionChangeRespData> response = WORK_FLOW_APPLICATION_SERVICE.hisVersionChange(new DynamicObject[] { workflow }, "pbs_workflow", false);
		// The response code is compared as the string "200".
		if (String.valueOf(200).equals(response.getCode())) {
			if (tipRef)
				getView().getPageCache().put("saveOrPublishFlag" + flowId, "1");
			this.saveFlowEntry(flowId, null, null, Boolean.TRUE);
			DynamicObject workflowDyn = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowId);
			// Reads the first entry row of the published flow, so an empty entry throws
			// IndexOutOfBoundsException.
			long flowdefproc = workflowDyn.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
            // 发布后处理动态权限配置缓存
            DynamicPermssionConfigCacheUtils.dynamicPermssionConfigCacheHandle(flowId, flowdefproc, getView());
			String msg = ResManager.loadKDString("发布成功", "ActivityPerfWorkFlowEdit_8", "opmc-epa-formplugin");
			getView().showSuccessNotification(msg);
			// Refreshes the evaluation cards for the published flow's type.
			this.buildEvalEntryEntity(workflow.getString("workflowtype"));
		} else {
			String msg = ResManager.loadKDString("发布失败", "ActivityPerfWorkFlowEdit_9", "opmc-epa-formplugin");
			getView().showErrorNotification(msg);
		}
	}

	/**
	 * Stores a COPYTEMP snapshot of the given version. The page-cache marker "copyTempFlowId" + id
	 * turns later calls for the same id in this page into no-ops.
	 */
	private void copyTemp(DynamicObject currentTempWorkflow) {
		long flowId = currentTempWorkflow.getLong("id");
		String backupFlag = this.getView().getPageCache().get("copyTempFlowId" + flowId);
		if (HRStringUtils.isEmpty(backupFlag)) {
			List<Long> flowIds = new ArrayList<>();
			flowIds.add(flowId);
			// An existing COPYTEMP record for this id is used as the target; otherwise a blank
			// object is filled.
			DynamicObject copyTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.generateEmptyDynamicObject();
            DynamicObject[] copyTempflows = WORK_FLOW_APPLICATION_SERVICE.getCopyTempWorkflow(flowIds);
            if (copyTempflows.length>0) {
                copyTempWorkflow = copyTempflows[0];
            }
			HRDynamicObjectUtils.copy(currentTempWorkflow, copyTempWorkflow, true);
			copyTempWorkflow.set("hisversion", "COPYTEMP");
			copyTempWorkflow.set("iscurrentversion", 0);
			long currUserId = RequestContext.get().getCurrUserId();
			// The snapshot's boid holds the current user id, and sourcevid holds the source
			// version's boid.
			copyTempWorkflow.set("boid", currUserId);
			copyTempWorkflow.set("sourcevid", currentTempWorkflow.getLong("boid"));
			// The id is always replaced with a freshly generated one, even when an existing record
			// was reused above.
			long[] workflowIds = DBServiceHelper.genLongIds("t_pbs_workflow", 1);
			long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry", 1);
			copyTempWorkflow.set("id", workflowIds[0]);
			for (DynamicObject aFlowEntry : copyTempWorkflow.getDynamicObjectCollection("entryentity")) {
				aFlowEntry.set("id", flowEntryIds[0]);
				aFlowEntry.set("entryboid", flowEntryIds[0]);
				aFlowEntry.set("flowdefproc",aFlowEntry.getLong("flowdefproc"));
			}
			WORK_FLOW_APPLICATION_SERVICE.save(copyTempWorkflow);
			long copyFlowId = copyTempWorkflow.getLong("id");
			this.getView().getPageCache().put("copyTempFlowId" + flowId, String.valueOf(copyFlowId));
		}
	}
	
}
