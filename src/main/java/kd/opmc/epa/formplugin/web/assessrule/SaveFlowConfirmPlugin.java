/*
 * Guides the user after a workflow is published. The page shows the tip text passed in tipRef and
 * closes on nosetting. On setting it opens the epa_act_permissionsetting form modally inside the
 * children area of a base view, found by walking up the parent views. The base view's flowentry
 * rows supply the workflow version id and the deleted flags, and the surrounding form supplies the
 * dynamic permission id and the activity id. When the permission form closes, closedCallBack
 * closes this guide too.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeWorkFlowTypeEnum;
import kd.opmc.epa.formplugin.web.activitymanage.activity.DynamicPermssionConfigCacheUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;

/**
 * @Description 评分细则-保存流程设置引导 Plugin
 */
public class SaveFlowConfirmPlugin extends HRDataBaseEdit {
	private static final String TIP_TEXT = "tiptext";
	private static final String CHILDREN = "children";
	private static final String CURRENTAP = "currentap";
	/** 取消 */
	private final static String CANCEL_CHANGE = "cancelchange";

	// 来自流程卡片页面
	private static final String FROM_CARDPAGE = "cardPage";

	// 来自流程列表页面
	private static final String FROM_WORKFLOW = "workFlow";

	public static final String DYNAMIC_PERMISSION_CACHE_KEY = "dynamic_permission_cache_key";
	private static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, JSONArray> tiptext = (Map<String, JSONArray>) parameter.getCustomParam("tipRef");
		// tipRef must contain a tiptext array, and its first element becomes the displayed text.
		this.getModel().setValue(TIP_TEXT, tiptext.get(TIP_TEXT).get(0));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		switch (key) {
		case "nosetting":
			// 不去配置流程权限，关闭保存流程设置引导页面
			this.getView().close();
			break;
		case "setting":
			// 去配置流程权限，打开权限设置页面
			permConfigFlow();
			break;
		default:
			break;
		}
	}

	/**
	 * 跳转流程权限配置界面页面
	 */
	protected void permConfigFlow() {
		// 从哪个界面进入流程设置页面
		IFormView baseView = this.getView().getParentView().getParentView().getParentView();
		// The flowid comes from the parent confirm page's show parameters, not from this page's
		// own.
		DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow((Long) this.getView().getParentView().getFormShowParameter().getCustomParam("flowid"));
		// 如果从流程列表页面进入流程设置，选择节点页面的父界面获取相应参数
		if (HRStringUtils.equals(FROM_WORKFLOW, (String) this.getView().getFormShowParameter().getCustomParam("fromWhere"))) {
			// When the guide is opened from the workflow list, the base view is three levels up.
			baseView = this.getView().getParentView().getParentView().getParentView();
		} else if (HRStringUtils.equals(FROM_CARDPAGE, (String) this.getView().getFormShowParameter().getCustomParam("fromWhere"))) {
			// When opened from the card page, the process definition id is the flowdefproc of the
			// first entryentity row, or 0 when the workflow has no rows. The dynamic permission
			// cache is handled for the view two levels up, and that view then becomes the base
			// view.
			Long procDefId = workflow.getDynamicObjectCollection("entryentity").isEmpty() ? 0L : workflow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
			// 处理流程的动态权限配置缓存
			DynamicPermssionConfigCacheUtils.dynamicPermssionConfigCacheHandle((Long) this.getView().getParentView().getFormShowParameter().getCustomParam("flowid"), procDefId, this.getView().getParentView().getParentView());
			// 如果是流程卡片页面则选择节点页面是从流程卡片-》选择流程页面-》选择节点页面，所以节点页面的父界面应该是选择流程页面
			baseView = this.getView().getParentView().getParentView();
		}
		// The permission id is read from the base view's own parent, while the activity id and the
		// flow rows come from the base view.
		Long permissId = baseView.getParentView().getModel().getDataEntity(true).getLong("dynamicpermission.id");
		Long activityId = (Long) baseView.getFormShowParameter().getCustomParam("activity.id");
		DynamicObjectCollection flowentryColls = baseView.getModel().getDataEntity(true).getDynamicObjectCollection("flowentry");
		// 当前点击权限设置保存流程对应的流程版本信息
		DynamicObject flowEntryObj = (DynamicObject) flowentryColls.stream().filter(flowentryObj -> flowentryObj.getLong("flowid") == workflow.getLong("id")).findFirst().orElse(null);

		Long workflowId = 0L;
		if (flowEntryObj != null) {
			workflowId = flowEntryObj.getLong("flowvid");
		}
		// 不存在流程版本则把流程本体作为流程版本
		if (workflowId.longValue() == 0L && flowEntryObj != null) {
			workflowId = flowEntryObj.getLong("flowid");
		}
		Map<Long, Boolean> flowDeleteMap = new HashMap<>(16);
		Map<Long, Long> flowIdMap = new HashMap<>(16);
		// Both the flow id and the version id of each row map to its isdelete flag, and flowIdMap
		// maps each version id back to its flow id. A later row overwrites an earlier one that has
		// the same id.
		for (DynamicObject flowEntry : flowentryColls) {
			flowDeleteMap.put(flowEntry.getLong("flowid"), flowEntry.getBoolean("isdelete"));
			flowDeleteMap.put(flowEntry.getLong("flowvid"), flowEntry.getBoolean("isdelete"));
			flowIdMap.put(flowEntry.getLong("flowvid"), flowEntry.getLong("flowid"));
		}
		// The workflowType of the flow picks the node id that is preselected in the permission
		// form.
		String selectAct = String.valueOf(AssessNodeWorkFlowTypeEnum.getNodeIdByWorkFlowType(workflow.getString("workflowType")));
		// The children area is shown before the form opens into it, and currentap is hidden
		// afterwards.
		baseView.setVisible(Boolean.TRUE, CHILDREN);
		// 打开权限设置页面
		FormShowParameter baseShowParameter = new FormShowParameter();
		baseShowParameter.setFormId("epa_act_permissionsetting");
		baseShowParameter.setCustomParam("BATCH_SETTING", false);
		baseShowParameter.setCustomParam("processpermsetting", permissId);
		baseShowParameter.setCustomParam("activityId", activityId);
		baseShowParameter.setCustomParam("FromWhere", "WorkFlow");
		baseShowParameter.setCustomParam("selectAct", selectAct);
		baseShowParameter.setCustomParam("WorkFlow", workflowId);
		baseShowParameter.setCustomParam("permissCacheKey", baseView.getPageCache().get(DYNAMIC_PERMISSION_CACHE_KEY));
		baseShowParameter.setCustomParam("flowDeleteMap", flowDeleteMap);
		baseShowParameter.setCustomParam("flowIdMap", flowIdMap);
		baseShowParameter.setCustomParam("operateType", this.getView().getFormShowParameter().getCustomParam("fromWhere"));
		// The close callback key matches the check in closedCallBack, so closing the permission
		// form also closes this guide.
		baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_act_permissionsetting"));
		baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		baseShowParameter.getOpenStyle().setTargetKey(CHILDREN);
		baseShowParameter.setHasRight(true);
		baseShowParameter.setShowTitle(false);
		baseShowParameter.setShowClose(false);
		this.getView().showForm(baseShowParameter);
		baseView.setVisible(Boolean.FALSE, CURRENTAP);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (HRStringUtils.equals("epa_act_permissionsetting", actionId)) {
			// 关闭设置权限提示界面
			this.getView().close();
		}

	}

}
