package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;

/**
 * @ClassName ActivityPerfWorkFlowEdit
 * @Description 活动管理-绩效流程设置编辑页面
 * 1.实现流程的启用禁用功能
 * 2.实现流程的删除功能
 */
public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener,
				RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

	private static final Log LOG = LogFactory.getLog(ActivityPerfWorkFlowEdit.class);
	protected static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();

	protected void permConfigFlow(DynamicObject workflow) {
		Long permissId = (Long) this.getView().getFormShowParameter().getCustomParam("dynamicpermission.id");
		// 未传入权限配置id时从父页面取
		if (null == permissId || permissId == 0L) {
			permissId = this.getView().getParentView().getModel().getDataEntity(true).getLong("dynamicpermission.id");
		}
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
		// 单据体
		DynamicObjectCollection flowentryColls = this.getView().getModel().getDataEntity(true)
						.getDynamicObjectCollection("flowentry");
		// 流程禁用删除状态：key为流程Id，value为是不是删除
		Map<Long, Boolean> flowDeleteMap = new HashMap<>(16);
		// 流程版本id与流程id关联
		Map<Long, Long> flowIdMap = new HashMap<>(16);
		for (DynamicObject flowEntry : flowentryColls) {
			// Each row is stored under both its flow id and its version id, so the permission page
			// can look up the delete flag with either one.
			flowDeleteMap.put(flowEntry.getLong("flowid"), flowEntry.getBoolean("isdelete"));
			flowDeleteMap.put(flowEntry.getLong("flowvid"), flowEntry.getBoolean("isdelete"));
			// Version id to flow id; if two rows share a version id, the later row wins.
			flowIdMap.put(flowEntry.getLong("flowvid"), flowEntry.getLong("flowid"));
		}
		// 单据体对象
		DynamicObject flowEntryObj = flowentryColls.stream()
						.filter(flowentryObj -> flowentryObj.getLong("flowid") == workflow.getLong("id"))
						.findFirst().orElse(null);
		// 0 means no row matched the workflow's id, or the matching row has no version id yet.
		Long workflowId = 0L;
		if (flowEntryObj != null) {
			workflowId = flowEntryObj.getLong("flowvid");
		}
		// 流程版本Id和选择的节点配置的Map
		Map<Long, String> flowvidMap = flowentryColls.stream()
						.collect(Collectors.toMap(data -> data.getLong("flowvid"), data -> data.getString("passnode"),
										(key1, key2) -> key2));
		// 选择的节点配置
		String selectAct = flowvidMap.get(workflowId);
		// 流程Id和选择的节点配置的Map
		Map<Long, String> flowidMap = flowentryColls.stream()
						.collect(Collectors.toMap(data -> data.getLong("flowid"), data -> data.getString("passnode"),
										(key1, key2) -> key2));
		// Fall back to the flow id when there is no version id. If no row matched at all, the id
		// stays 0 and the node is whatever flowidMap holds for 0, usually null.
		if (workflowId == 0L) {
			if (flowEntryObj != null) {
				workflowId = flowEntryObj.getLong("flowid");
			}
			selectAct = flowidMap.get(workflowId);
		}
		// The child container must be visible before the form is shown into it.
		this.getView().setVisible(Boolean.TRUE, "children");//跳转权限子页面，需显示权限panel
		FormShowParameter baseShowParameter = new FormShowParameter();
		baseShowParameter.setFormId("epa_act_permissionsetting");
		baseShowParameter.setCustomParam("BATCH_SETTING", false);
		// 权限配置标识
		baseShowParameter.setCustomParam("processpermsetting", permissId);
		// 活动Id
		baseShowParameter.setCustomParam("activityId", activityId);
		// 标识权限来源：流程
		baseShowParameter.setCustomParam("FromWhere", "WorkFlow");
		// 打开方式标识
		baseShowParameter.setCustomParam("operateType", "cardPage");
		// 选中的节点
		baseShowParameter.setCustomParam("selectAct", selectAct);
		// 流程Id
		baseShowParameter.setCustomParam("WorkFlow", workflowId);
		// 当前流程权限缓存键
		baseShowParameter.setCustomParam("permissCacheKey", this.getPageCache().get("dynamic_permission_cache_key"));
		// 流程删除标识
		baseShowParameter.setCustomParam("flowDeleteMap", flowDeleteMap);
		// 流程版本ID与流程ID的对应
		baseShowParameter.setCustomParam("flowIdMap", flowIdMap);
		baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_act_permissionsetting"));
		baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		baseShowParameter.getOpenStyle().setTargetKey("children");
		baseShowParameter.setHasRight(true);
		baseShowParameter.setShowTitle(false);
		baseShowParameter.setShowClose(true);
		// This defaults to the area's status and is forced to VIEW below when the selected
		// evaluation row is already used.
		baseShowParameter.setStatus(this.getAreaStatus());
		//绩效流程权限设置面板进行判断
		// 获取被选中行号
		String cardIndex = (String) this.getView().getPageCache().get("cardIndex");
		if (HRStringUtils.isNotEmpty(cardIndex)) {
			DynamicObjectCollection evalEntityList=this.getModel().getEntryEntity("evalentryentity");
			// cardIndex must be a decimal index within evalentryentity, otherwise parsing or get
			// throws.
			DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));
			boolean isUsed = dynamicObject.getBoolean("isused");
			if(isUsed){
				baseShowParameter.setStatus(OperationStatus.VIEW);
			}
		}
		this.getView().showForm(baseShowParameter);
		// The workflow panel is hidden only after the permission form has been shown.
		this.getView().setVisible(Boolean.FALSE, "currentap");//跳转权限子页面，需隐藏工作流panel
		ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(),
						baseShowParameter.getPageId(),
						ResManager.loadKDString("{0}权限设置", "ActivityPerfWorkFlowEdit_15",
										"opmc-pbs-formplugin", new Object[] {workflow.getString("name")}));
	}

	/**
	 * 按最新流程版本更新变更过的流程分录的版本Id
	 */
	private void saveFlowEntry() {
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		List<Long> flowIds = new ArrayList<>(10);
		for (DynamicObject entry : flowentry) {
			flowIds.add(entry.getLong("flowid"));
		}
		// Results are matched to rows by boid, not by id.
		DynamicObject[] workflowDyns = WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds);
		for (DynamicObject entry : flowentry) {
			// 仅处理变更过的分录
			if (entry.getBoolean("ischange")) {
				for (DynamicObject workflow : workflowDyns) {
					if (entry.getLong("flowid") == workflow.getLong("boid")) {
						long flowVid = workflow.getLong("sourcevid");
						// A sourcevid of 0 falls back to the flow id, so flowvid is never left at
						// 0 for a matched row.
						if (flowVid == 0) {
							flowVid = entry.getLong("flowid");
						}
						entry.set("flowvid", flowVid);
					}
				}
			}
		}
		//流程信息改变后更新显示
		this.getView().updateView("flowentry");
		// The flag is cleared only after the rows and view are updated.
		this.getView().getPageCache().remove("permconfigchange");
	}

	/**
	 * Cancels the operation when the dynamic permission config for this page is gone from the
	 * shared cache, either because the page cache key is empty or because the cached JSON is
	 * empty.
	 */
	protected void validate(BeforeDoOperationEventArgs args) {
		DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
		String dynamicPermissionCacheKey = this.getPageCache().get("dynamic_permission_cache_key");
		try {
			//获取动态权限配置对象
			String dynamicPermissionConfigVOJsonString = (String) commonRegionCache.get(dynamicPermissionCacheKey);
			if (HRStringUtils.isEmpty(dynamicPermissionCacheKey) || HRStringUtils.isEmpty(dynamicPermissionConfigVOJsonString)) {
				this.getView().showTipNotification(
								ResManager.loadKDString("系统繁忙，请稍后或刷新后再试。", "ActivityPerfWorkFlowEdit_16", "opmc-epa-formplugin", new Object[0]));
				args.setCancel(true);

			}
		} catch (Exception e) {
			// Any cache failure is logged and treated like a missing entry: the same notice is
			// shown and the operation is cancelled.
			LOG.error(e);
			this.getView().showTipNotification(
							ResManager.loadKDString("系统繁忙，请稍后或刷新后再试。", "ActivityPerfWorkFlowEdit_16", "opmc-epa-formplugin", new Object[0]));
			args.setCancel(true);
		}
	}

	protected void startFlow(DynamicObject workflow) {
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		// The enable state comes from this page's flowentry rows, not from the workflow object. A
		// workflow with no matching row counts as disabled.
		Boolean enable = flowentry.stream()
						.filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
						.map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
		if (enable) {
			String msg = ResManager.loadKDString("该流程已是启用状态。", "ActivityPerfWorkFlowEdit_17",
							"opmc-epa-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
		} else {
			List<String> workFlowNames = this.isWorkFlowEntriesEdit();
			// Flows whose names are open in an edit page cannot be switched, so both views stay
			// consistent.
			if (workFlowNames.contains(workflow.getString("name"))) {
				String opText = ResManager.loadKDString("启用", "ActivityPerfWorkFlowEdit_18", "opmc-epa-formplugin", new Object[0]);
				String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12",
								"opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
				this.getView().showErrorNotification(msg);
				return;
			}
			// The flag is set on the object before the service call, which persists the new state.
			workflow.set("enable", "1");
			WORK_FLOW_APPLICATION_SERVICE.disableOrEnableFlow(workflow);
			String msg = ResManager.loadKDString("启用成功", "ActivityPerfWorkFlowEdit_19", "opmc-epa-formplugin", new Object[0]);
			this.getView().showSuccessNotification(msg);
			this.saveFlowEntry(workflow.getLong("boid"), null, Boolean.TRUE, null);
			// 构建绩效流程类型
			this.buildEvalEntryEntity(workflow.getString("workflowtype"));
		}
	}

	/** 禁用
	 */
	protected void banFlow(DynamicObject workflow) {
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		Boolean enable = flowentry.stream()
						.filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
						.map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
		if (!enable) {
			String msg = ResManager.loadKDString("该流程已是禁用状态。", "ActivityPerfWorkFlowEdit_20",
							"opmc-epa-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
		} else {
			// publishstatus "10" is the state the message reports as pending publication, and it
			// cannot be disabled.
			if (HRStringUtils.equals("10", workflow.getString("publishstatus"))) {
				String msg = ResManager.loadKDString("无法禁用“待发布”数据。", "ActivityPerfWorkFlowEdit_21",
								"opmc-epa-formplugin", new Object[0]);
				this.getView().showErrorNotification(msg);
				return;
			}
			List<String> workFlowNames = this.isWorkFlowEntriesEdit();
			if (workFlowNames.contains(workflow.getString("name"))) {
				String opText = ResManager.loadKDString("禁用", "ActivityPerfWorkFlowEdit_22", "opmc-epa-formplugin", new Object[0]);
				String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12",
								"opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
				this.getView().showErrorNotification(msg);
				return;
			}
			workflow.set("enable", "0");
			WORK_FLOW_APPLICATION_SERVICE.disableOrEnableFlow(workflow);
			String msg = ResManager.loadKDString("禁用成功", "ActivityPerfWorkFlowEdit_23", "opmc-epa-formplugin", new Object[0]);
			this.getView().showSuccessNotification(msg);
			// Disabling also clears the default flag, the second argument.
			this.saveFlowEntry(workflow.getLong("boid"), Boolean.FALSE, Boolean.FALSE, null);//禁用的时候 就是取消默认
			this.buildEvalEntryEntity(workflow.getString("workflowtype"));
		}
	}

	/**
	 * 设置默认流程
	 *
	 * @param workflow
	 */
	protected void setFlowDefault(DynamicObject workflow) {
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		Boolean isDefault = flowentry.stream()
						.filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
						.map(obj -> obj.getBoolean("isdefaultflow")).findFirst().orElse(Boolean.FALSE);
		Boolean isEnable = flowentry.stream()
						.filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
						.map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
		// The enable check runs before the default check, so a disabled default flow gets the
		// error, not the tip.
		if (!isEnable) {
			String msg = ResManager.loadKDString("无法将禁用的流程设为默认流程。", "ActivityPerfWorkFlowEdit_24",
							"opmc-epa-formplugin", new Object[0]);
			this.getView().showErrorNotification(msg);
			return;
		}
		if (isDefault) {
			String msg = ResManager.loadKDString("此流程为默认流程，无需更改。", "ActivityPerfWorkFlowEdit_25",
							"opmc-epa-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
		} else {
			// The confirm callback only gets the callback id, so the workflow id is passed to it
			// through the page cache. The id stored is "id", while the row match above uses
			// "boid".
			this.getView().getPageCache().put("flowid", workflow.getString("id"));
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("setFlowDefault", this);
			this.getView().showConfirm(
							ResManager.loadKDString("将该流程设为默认？", "ActivityPerfWorkFlowEdit_26", "opmc-epa-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
		}
	}

	/**
	 * 删除流程
	 */
	protected void deleteFlow(DynamicObject workflow) {
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		Boolean enable = flowentry.stream()
						.filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
						.map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
		if (!enable) {
			String msg = ResManager.loadKDString("“禁用”状态下的数据不支持删除。", "ActivityPerfWorkFlowEdit_27",
							"opmc-epa-formplugin", new Object[] {workflow.getString("name")});
			this.getView().showErrorNotification(msg);
		} else {
			// Stored for the deleteFlow branch of confirmCallBack, which reloads the workflow by
			// this id.
			this.getView().getPageCache().put("flowid", workflow.getString("id"));
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleteFlow", this);
			this.getView().showConfirm(
							ResManager.loadKDString("确定要删除此流程？", "ActivityPerfWorkFlowEdit_28", "opmc-epa-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		// The workflow is reloaded from the service by the cached id, and the edit-page check is
		// repeated, because the state may have changed while the prompt was open.
		switch (callBackId) {
			case "setFlowDefault":
				if (MessageBoxResult.Yes == event.getResult()) {
					DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(
									Long.parseLong(this.getView().getPageCache().get("flowid")));
					List<String> workFlowNames = this.isWorkFlowEntriesEdit();
					if (workFlowNames.contains(workflow.getString("name"))) {
						String opText = ResManager.loadKDString("设为默认", "ActivityPerfWorkFlowEdit_29", "opmc-epa-formplugin", new Object[0]);
						String msg = ResManager
										.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12",
														"opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
						this.getView().showErrorNotification(msg);
						return;
					}
					this.saveFlowEntry(workflow.getLong("boid"), Boolean.TRUE, null, null);
					String msg = ResManager.loadKDString("设置默认流程成功。", "ActivityPerfWorkFlowEdit_30",
									"opmc-epa-formplugin", new Object[0]);
					this.getView().showSuccessNotification(msg);
					this.buildEvalEntryEntity(workflow.getString("workflowtype"));
				}
				break;
			case "deleteFlow":
				if (MessageBoxResult.Yes == event.getResult()) {
					DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(
									Long.parseLong(this.getView().getPageCache().get("flowid")));
					List<String> workFlowNames = this.isWorkFlowEntriesEdit();
					if (workFlowNames.contains(workflow.getString("name"))) {
						String opText = ResManager.loadKDString("删除", "ActivityPerfWorkFlowEdit_31", "opmc-epa-formplugin", new Object[0]);
						String msg = ResManager
										.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12",
														"opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
						this.getView().showErrorNotification(msg);
						return;
					}
					DynamicObjectCollection flowEntry = this.getModel().getEntryEntity("flowentry");
					// A flow with in-hand or complete processes cannot be deleted. The check runs
					// before any row is touched.
					if (this.isFlowHaveInHandCompleteProc(workflow.getLong("id"))) {
						String msg = ResManager.loadKDString("流程已使用，不可删除", "ActivityPerfWorkFlowEdit_32",
										"opmc-epa-formplugin", new Object[0]);
						this.getView().showErrorNotification(msg);
						return;
					}
					// 将该流程的分录标记为已删除
					Iterator<DynamicObject> iterator = flowEntry.iterator();
					while (iterator.hasNext()) {
						DynamicObject flow = iterator.next();
						if (flow.getLong("flowid") == workflow.getLong("id")) {
							flow.set("isdelete", Boolean.TRUE);
						}
					}
					// The entry cache must be refreshed before the evaluation entries are rebuilt
					// from it.
					this.getView().getModel().updateEntryCache(flowEntry);
					if (0 == this.getModel().getEntryEntity("flowentry").size()) {
						this.getModel().deleteEntryData("evalentryentity");
					} else {
						// An empty filter is passed, so the rebuild is not limited to the deleted
						// flow's type.
						this.buildEvalEntryEntity(this.getWorkflowType(""));
					}
					// 更新该流程的动态权限配置缓存
					DynamicPermssionConfigCacheUtils.dynamicPermssionConfigCacheHandle(workflow.getLong("id"),
									Collections.EMPTY_LIST, this.getView());
					String msg = ResManager.loadKDString("删除成功", "ActivityPerfWorkFlowEdit_33",
									"opmc-epa-formplugin", new Object[0]);
					this.getView().showSuccessNotification(msg);
				}
				break;
			case "change_back_confirm":
				// 回退操作的二次确认回调
				if (MessageBoxResult.Yes == event.getResult()) {
					// 选择是，存标识（回退事件监听）
					this.getPageCache().put("change_back_confirm_result", "yes");
					// 回退流程
					this.rollbackFlows();
				} else {
					this.getPageCache().put("change_back_confirm_result", "no");
				}
				// 关闭当前页面
				this.getView().close();
				break;
			case "breadclose":
				if (MessageBoxResult.Yes == event.getResult()) {
					// clickCardEntry stays "true" on the parent only while the first entry is
					// selected, and is reset to "false" right after.
					this.getView().getParentView().getPageCache().put("clickCardEntry", "true");
					ActivityTabsUtils.selectEntryEntityItem(this.getView(), this.getView().getPageId(), 0, this, true);
					this.getView().getParentView().getPageCache().put("clickCardEntry", "false");
				}
				break;
			default:
				break;
		}
	}

}
