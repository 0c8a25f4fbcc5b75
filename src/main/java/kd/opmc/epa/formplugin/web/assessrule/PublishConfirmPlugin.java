/*
 * Confirms publishing a scoring-rule workflow. beforeBindData fills in the next version label and
 * the flow identity from the caller's custom parameters. On confirm, doAfterPublicFlow uses the
 * parent's operateType to decide whether to return straight to the parent or open the
 * epa_saveflowconfirm guide modally through confirmSaveFlow. When that guide closes,
 * closedCallBack returns flowid, assessruleid and flowdescription to the parent. Unless this
 * page's cache holds the btnquit marker, it also invokes cancelchange on the parent for copy or
 * edit.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;

/**
 * @Description 评分细则-流程发布确认 Plugin
 */
public class PublishConfirmPlugin extends HRDataBaseEdit {
	private static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();

	String EPA_SAVEFLOW_CONFIRM = "epa_saveflowconfirm";

	/** 取消 */
	private final static String CANCEL_CHANGE = "cancelchange";

	private static final String OP_BTNQUIT = "btnquit";

	// 来自流程卡片页面
	private static final String FROM_CARDPAGE = "cardPage";

	// 来自流程列表页面
	private static final String FROM_WORKFLOW = "workFlow";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// The flowid custom parameter is unboxed directly, so the caller must pass it as a Long.
		long flowId = (Long) showParameter.getCustomParam("flowid");

		DynamicObject workflowVersion = WORK_FLOW_APPLICATION_SERVICE.getWorkflowVersion(flowId);
		String flowVersion = "V0001";
		if (HRObjectUtils.isEmpty(workflowVersion)) {
			this.getModel().setValue("flowversion", flowVersion);
		} else {
			String version = workflowVersion.getString("hisversion");
			if (HRStringUtils.isNotEmpty(version)) {
				DecimalFormat decimalFormat = new DecimalFormat("0000");
				// The number after V is incremented and padded to four digits. For example,
				// hisversion "V0003" splits to "0003", parses to 3, becomes 4 and yields "V0004";
				// an empty workflow version or empty hisversion keeps "V0001".
				flowVersion = "V" + decimalFormat.format(Integer.parseInt((version.split("V")[1])) + 1);
			}
			this.getModel().setValue("flowversion", flowVersion);
		}
		this.getModel().setValue("flowname", showParameter.getCustomParam("flowname"));
		this.getModel().setValue("assessruleid", showParameter.getCustomParam("assessruleid"));
		this.getModel().setValue("flowid", showParameter.getCustomParam("flowid"));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		HashMap<Object, Object> returnDataMap = new HashMap<>(3);
		// 发布上线按钮
		if ("confirm".equals(operateKey)) {
			// 返回上级页面
			returnDataMap.put("flowid", this.getModel().getValue("flowid"));
			returnDataMap.put("assessruleid", this.getModel().getValue("assessruleid"));
			returnDataMap.put("flowdescription", this.getModel().getValue("flowdescription"));

			// The map either goes straight back to the parent or, through confirmSaveFlow, into
			// the guide page's custom parameters.
			doAfterPublicFlow(returnDataMap);
		}

	}

	/**
	 * 发布完上线流程后判断是否要跳转流程设置引导页面，以及是否需要自动保存流程卡片并关闭流程卡片页面
	 * 
	 * @param returnDataMap
	 */
	private void doAfterPublicFlow(HashMap<Object, Object> returnDataMap) {
		// 进入新增/编辑/复制
		String operateType = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("operateType");
		// 点击复制按钮直接跳转流程设置引导页面，点击编辑按钮需要判断进入编辑流程页面后是否做了配置项更改，如果更改了配置项才跳转引导页面
		if (EvalProcessOperationEnum.COPY == EvalProcessOperationEnum.getOperation(operateType)) {
			// 是否需要跳转到流程设置页面以及是否需要自动保存流程卡片页面
			confirmSaveFlow(returnDataMap, FROM_WORKFLOW);
		} else if (EvalProcessOperationEnum.EDIT == EvalProcessOperationEnum.getOperation(operateType)) {
			// In edit mode the guide opens only if the parent page cached "true" under one of five
			// change keys suffixed with this flow's id. Otherwise the result is returned directly
			// and this page closes.
			if (HRStringUtils.equals("true", this.getView().getParentView().getPageCache().get("nodetypechange:" + this.getModel().getValue("flowid")))
					|| HRStringUtils.equals("true", this.getView().getParentView().getPageCache().get("reviewercaneditchange:" + this.getModel().getValue("flowid")))
					|| HRStringUtils.equals("true", this.getView().getParentView().getPageCache().get("addnodechange:" + this.getModel().getValue("flowid")))
					|| HRStringUtils.equals("true", this.getView().getParentView().getPageCache().get("delnodechange:" + this.getModel().getValue("flowid")))
					|| HRStringUtils.equals("true", this.getView().getParentView().getPageCache().get("crossscorechange:" + this.getModel().getValue("flowid")))) {
				// 是否需要跳转到流程设置页面以及是否需要自动保存流程卡片页面
				confirmSaveFlow(returnDataMap, FROM_WORKFLOW);
			} else {
				// 如果进入编辑流程后配置项没有更改，发布后直接返回流程列表
				this.getView().returnDataToParent(returnDataMap);
				this.getView().close();
			}
		} else {
			// When the operation is neither copy nor edit, the guide opens only if the stored
			// workflow has a non-zero sourceflowid, and it is flagged as coming from the card page
			// instead of the workflow list.
			DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow((Long) this.getView().getFormShowParameter().getCustomParam("flowid"));
			if (workflow.getLong("sourceflowid") != 0) {
				confirmSaveFlow(returnDataMap, FROM_CARDPAGE);
			} else {
				// 如果进入流程卡片页面，保存流程卡片的规则点击发布，发布后直接返回流程列表
				this.getView().returnDataToParent(returnDataMap);
				this.getView().close();
			}
		}

	}

	/**
	 * 打开保存流程设置引导页面
	 * 
	 * @param returnDataMap
	 * @param fromWhere
	 */
	private void confirmSaveFlow(HashMap<Object, Object> returnDataMap, String fromWhere) {
		// The guide opens modally in edit status with a close callback keyed by its form id, which
		// closedCallBack matches to run its follow-up.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(EPA_SAVEFLOW_CONFIRM);
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, EPA_SAVEFLOW_CONFIRM));
		// Tip texts configured for the guide form are passed as tipRef, and the guide reads the
		// tiptext entry from that map when it binds data.
		Map<String, Set<String>> tipsMap = ShowConfigTipsUtils.getTipsByFormId(EPA_SAVEFLOW_CONFIRM);
		showParameter.setCustomParam("tipRef", tipsMap);
		showParameter.setCustomParam("fromWhere", fromWhere);
		// fromWhere tells the guide which chain of parent views to walk when it locates the base
		// view.
		showParameter.setCustomParam("returnDataMap", returnDataMap);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String operateType = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("operateType");
		String actionId = closedCallBackEvent.getActionId();

		if (HRStringUtils.equals(EPA_SAVEFLOW_CONFIRM, actionId)) {

			// 返回上级页面供评分细则配置页面刷新评分细则分录信息
			HashMap<Object, Object> returnDataMap = new HashMap<>(3);
			// 返回上级页面
			returnDataMap.put("flowid", this.getModel().getValue("flowid"));
			returnDataMap.put("assessruleid", this.getModel().getValue("assessruleid"));
			returnDataMap.put("flowdescription", this.getModel().getValue("flowdescription"));
			this.getView().returnDataToParent(returnDataMap);

			// 未点击退出按钮时需要取消父页面的配置项修改
			if (!HRStringUtils.equals(OP_BTNQUIT, this.getView().getPageCache().get(this.getView().getPageId()))) {
				// 复制或编辑时才需要回写列表页面的配置情况
				if (EvalProcessOperationEnum.COPY == EvalProcessOperationEnum.getOperation(operateType) || EvalProcessOperationEnum.EDIT == EvalProcessOperationEnum.getOperation(operateType)) {
					this.getView().getParentView().invokeOperation(CANCEL_CHANGE);
				}

			}
			// This page closes whether or not cancelchange ran, because the data was already
			// returned to the parent above.
			this.getView().close();
		}
	}

}
