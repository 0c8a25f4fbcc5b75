/*
 * Form plugin base for an edit page that lists indicators in the "entryentity" grid and opens a
 * modal indicator form, either from a hyperlink click on a row or from the "addindicator"
 * operation. Before a form opens, a permission check runs; an extension proxy can bypass it, and
 * otherwise the "from" parameter and the page id decide whether the check is needed. Parameters of
 * this view, such as confid, obj_id and scoring settings, are copied onto the child form. When a
 * child form closes this page refreshes, and after a "deleteindicator" operation it saves silently
 * and then refreshes. Subclasses supply the indicator form id and the task id.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService;
import kd.opmc.epa.formplugin.web.activity.extpoint.impl.AreaIndicatorPermissionServiceImpl;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

public abstract class AreaInstanceEdit extends HRDataBaseEdit implements HyperLinkClickListener {
	protected final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();
	protected final IndicatorGroupApplicationService indicatorService = IndicatorGroupApplicationService.getInstance();
	/**
	 * Operate keys handled below. ADD_INDICATOR and EDIT_INDICATOR also serve as close-callback
	 * ids in showIndicatorView.
	 */
	protected static final String DELETE_INDICATOR = "deleteindicator";
	protected static final String ADD_INDICATOR = "addindicator";
	protected static final String EDIT_INDICATOR = "editindicator";

	@Override
	public void initialize() {
		super.initialize();
		EntryGrid entryGrid = getView().getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		// The "systeminvoke" option defaults to "false" when absent. Only the string "true" counts
		// as a system call.
		String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
		switch (source.getOperateKey()) {
		case ADD_INDICATOR:
			// A system-triggered addindicator runs as a normal operation. A user-triggered one
			// opens the add form instead.
			if (HRStringUtils.equals(systemInvoke, "true")) {
				return;
			}
			showIndicatorView(OperationStatus.ADDNEW, null);
			// Cancelling stops the real addindicator operation from running after the modal form
			// has been opened in its place.
			args.setCancel(true);
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult operationResult = args.getOperationResult();
		// The flag is set only by invokeSaveOp. It lets the follow-up save run without showing its
		// result message. The flag is cleared only when a result is present, so a save with a null
		// result leaves it for the next operation.
		String isInvokeOperation = getView().getPageCache().get("isInvokeOperation");
		if (HRStringUtils.equals("true", isInvokeOperation) && operationResult != null) {
			operationResult.setShowMessage(false);
			getView().getPageCache().remove("isInvokeOperation");
		}
		String operateKey = args.getOperateKey();
		switch (operateKey) {
		case DELETE_INDICATOR:
			// Order matters: the save is queued before the refresh, so the refresh reloads the
			// persisted rows after the deletion.
			invokeSaveOp();
			getView().invokeOperation("refresh");
			break;
		}
	}

	/**
	 * The flag must be put before invoking "save", because afterDoOperation for that save reads it
	 * to suppress the message.
	 */
	protected void invokeSaveOp() {
		getView().getPageCache().put("isInvokeOperation", "true");
		getView().invokeOperation("save");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// Any child form closing triggers a refresh, whatever its callback id, so edits made in
		// the indicator form appear in the grid.
		getView().invokeOperation("refresh");
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		// Only the "indctrname" and "keyactname" columns open the indicator form. Clicks on other
		// columns are ignored.
		if (HRStringUtils.equals(fieldName, "indctrname") || HRStringUtils.equals(fieldName, "keyactname")) {
			int rowIndex = event.getRowIndex();
			// The clicked row's primary key is cast to Long and passed as the child form's pk. The
			// child opens in the same status as this form, for example a view-status parent opens
			// a view-status child.
			DynamicObject dynamicObject = getModel().getEntryEntity("entryentity").get(rowIndex);
			Long IndicatorId = (Long) dynamicObject.getPkValue();
			showIndicatorView(getView().getFormShowParameter().getStatus(), IndicatorId);
		}

	}

	/**
	 * 考核活动执行过程管理权限校验，未传入 from 参数时直接通过
	 * 
	 * @return 有操作权限，true；无操作权限，false
	 */
	protected boolean checkActivityPermission() {

		AreaIndicatorPermissionService areaIndicatorPermissionService = new AreaIndicatorPermissionServiceImpl();
		HRPluginProxy<AreaIndicatorPermissionService> proxy = HRPlugInProxyFactory.create(areaIndicatorPermissionService,
				AreaIndicatorPermissionService.class,
				"kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService#skipAreaIndicatorPermission",
				(PluginFilter) null);
		// The proxy returns a list of results. Only a non-null first element equal to true
		// bypasses the check. A null list, an empty list or a null first element falls through.
		List<Boolean> results = proxy.callReplaceIfPresent(
				validate -> validate.skipAreaIndicatorPermission(getView()));
		if (results != null && !results.isEmpty() && results.get(0) != null && results.get(0)) {
			return true;
		}
		// When this view was opened without a "from" custom parameter, the permission check is
		// skipped entirely.
		if (HRObjectUtils.isEmpty(getView().getFormShowParameter().getCustomParam("from"))) {
			return true;
		}
		// On failure, the method shows an error notification as well as returning false, so
		// callers only need to return early.
		boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
		if (!isPass) {
			getView().showErrorNotification(
					ResManager.loadKDString("无考核活动的执行过程管理权限", "AreaInstanceEdit_0", "opmc-epa-formplugin", new Object[0]));
		}
		return isPass;
	}

	/**
	 * 考核活动执行过程管理权限校验
	 * 
	 * @return 有操作权限，true；无操作权限，false
	 */
	protected boolean checkGroupActivityPermission() {
		AreaIndicatorPermissionService areaIndicatorPermissionService = new AreaIndicatorPermissionServiceImpl();
		HRPluginProxy<AreaIndicatorPermissionService> proxy = HRPlugInProxyFactory.create(areaIndicatorPermissionService,
				AreaIndicatorPermissionService.class,
				"kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService#skipAreaIndicatorPermission",
				(PluginFilter) null);
		List<Boolean> results = proxy.callReplaceIfPresent(
				validate -> validate.skipAreaIndicatorPermission(getView()));
		if (results != null && !results.isEmpty() && results.get(0) != null && results.get(0)) {
			return true;
		}
		// Unlike checkActivityPermission, this method does not consider the "from" parameter: if
		// the proxy does not bypass it, the permission check always runs.
		boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
		if (!isPass) {
			getView().showErrorNotification(
					ResManager.loadKDString("无考核活动的执行过程管理权限", "AreaInstanceEdit_0", "opmc-epa-formplugin", new Object[0]));
		}
		return isPass;
	}

	/**
	 * 打开指标页面前的权限校验
	 *
	 * @param indicatorPageId 页面标识
	 * @return 有操作权限，true；无操作权限，false
	 */
	protected boolean checkHyActivityPermission(String indicatorPageId) {
		AreaIndicatorPermissionService areaIndicatorPermissionService = new AreaIndicatorPermissionServiceImpl();
		HRPluginProxy<AreaIndicatorPermissionService> proxy = HRPlugInProxyFactory.create(areaIndicatorPermissionService,
				AreaIndicatorPermissionService.class,
				"kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService#skipAreaIndicatorPermission",
				(PluginFilter) null);
		List<Boolean> results = proxy.callReplaceIfPresent(
				validate -> validate.skipAreaIndicatorPermission(getView()));
		if (results != null && !results.isEmpty() && results.get(0) != null && results.get(0)) {
			return true;
		}
		// The check is skipped only when the page id is none of the three listed ids and "from" is
		// empty. For example, "epa_genareaindicator" with no "from" still runs the check, while
		// another page id with no "from" returns true.
		if (!HRStringUtils.equals(indicatorPageId, "epa_genareaindicator")
				&& !HRStringUtils.equals(indicatorPageId, "epa_addsubareaind")
				&& !HRStringUtils.equals(indicatorPageId, "epa_attachareaind")
				&& HRObjectUtils.isEmpty(getView().getFormShowParameter().getCustomParam("from"))) {
			return true;
		}
		boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
		if (!isPass) {
			getView().showErrorNotification(
					ResManager.loadKDString("无考核活动的执行过程管理权限", "AreaInstanceEdit_0", "opmc-epa-formplugin", new Object[0]));
		}
		return isPass;
	}

	protected void showIndicatorView(OperationStatus status, Long pkValue) {
		// getParentViewPageCache returns null when the ancestor view is gone, after showing a
		// confirm, so no form opens in that case.
		if (ObjectUtils.isEmpty(getParentViewPageCache())) {
			return;
		}
		/* 点击指标名称或者新建指标时需要初始化子页面参数 */
		String indicatorPageId = getIndicatorPageId();
		if (!checkHyActivityPermission(indicatorPageId)) {
			return;
		}

		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId(indicatorPageId);
		showParameter.setStatus(status);
		// An ADDNEW form receives no pk, so the child creates a new record. In every other status
		// the given pkValue is loaded.
		if (OperationStatus.ADDNEW != status) {
			showParameter.setPkId(pkValue);
		}
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Only ADDNEW and EDIT statuses get a close callback. A form opened in any other status,
		// such as view, has none.
		if (OperationStatus.ADDNEW == status) {
			showParameter.setCloseCallBack(new CloseCallBack(this, "addindicator"));
		}
		if (OperationStatus.EDIT == status) {
			showParameter.setCloseCallBack(new CloseCallBack(this, "editindicator"));
		}
		showParameter.setCustomParam("instanceid", getModel().getDataEntity().getPkValue());
		Long confId = (Long) getView().getFormShowParameter().getCustomParam("confid");
		showParameter.setCustomParam("confid", confId);
		showParameter.setCustomParam("obj_id", getView().getFormShowParameter().getCustomParam("obj_id"));
		showParameter.setCustomParam("taskId", getView().getFormShowParameter().getCustomParam("taskId"));
		// currentNodeId is read from the direct parent view's page cache, not from the ancestor
		// cache found by getParentViewPageCache.
		showParameter.setCustomParam("currentNodeId",
				((IFormView) getView().getParentView()).getPageCache().get("currentNodeId"));
		showParameter.setCustomParam("numaccuracy", getView().getFormShowParameter().getCustomParam("numaccuracy"));
		showParameter.setCustomParam("evasumlimit", getView().getFormShowParameter().getCustomParam("evasumlimit"));
		showParameter.setCustomParam("limitmaxratio", getView().getFormShowParameter().getCustomParam("limitmaxratio"));
		showParameter.setCustomParam("indicatorgroup",
				getView().getFormShowParameter().getCustomParam("indicatorgroup"));
		showParameter.setCustomParam("scoresystem", getView().getFormShowParameter().getCustomParam("scoresystem"));
		// Field settings derived from this view's show parameter are forwarded so the child form
		// can apply the same field permissions.
		List<ContentFieldEntryEvaDto> fieldEntryEvaDtoList = ObjEvaluationUtils
				.getPermFieldSetting(getView().getFormShowParameter());
		showParameter.setCustomParam("fieldEntryEvaDtoList", fieldEntryEvaDtoList);
		// The child receives the current number of indicator rows in "entryentity" as
		// "indReqSize".
		showParameter.setCustomParam("indReqSize", getModel().getEntryEntity("entryentity").size());
		// The child is granted rights only when the subclass supplies a task id. With a null task
		// id, the default rights handling applies.
		if (getTaskId() != null) {
			showParameter.setHasRight(true);
		}
		getView().showForm(showParameter);
	}

	/**
	 * 打开待制定指标表单预览
	 */
	protected void showTobeFormulateIndicatorView(OperationStatus status, Long pkValue, String showFrom) {
		/* 点击指标名称或者新建指标时需要初始化子页面参数 */
		if (!checkActivityPermission()) {
			return;
		}

		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId(getIndicatorPageId());
		showParameter.setStatus(status);
		if (OperationStatus.ADDNEW != status) {
			showParameter.setPkId(pkValue);
		}
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		// The close-callback id here is the indicator page id itself, not addindicator or
		// editindicator.
		showParameter.setCloseCallBack(new CloseCallBack(this, getIndicatorPageId()));

		// Compared with showIndicatorView, this form gets no indicatorgroup or
		// fieldEntryEvaDtoList. It does get "from" set to showFrom, and it always has rights.
		showParameter.setCustomParam("instanceid", getModel().getDataEntity().getPkValue());
		Long confId = (Long) getView().getFormShowParameter().getCustomParam("confid");
		showParameter.setCustomParam("confid", confId);
		showParameter.setCustomParam("obj_id", getView().getFormShowParameter().getCustomParam("obj_id"));
		showParameter.setCustomParam("taskId", getView().getFormShowParameter().getCustomParam("taskId"));
		showParameter.setCustomParam("currentNodeId",
				((IFormView) getView().getParentView()).getPageCache().get("currentNodeId"));
		showParameter.setCustomParam("numaccuracy", getView().getFormShowParameter().getCustomParam("numaccuracy"));
		showParameter.setCustomParam("evasumlimit", getView().getFormShowParameter().getCustomParam("evasumlimit"));
		showParameter.setCustomParam("limitmaxratio", getView().getFormShowParameter().getCustomParam("limitmaxratio"));
		showParameter.setCustomParam("scoresystem", getView().getFormShowParameter().getCustomParam("scoresystem"));
		showParameter.setCustomParam("indReqSize", getModel().getEntryEntity("entryentity").size());
		showParameter.setCustomParam("from", showFrom);
		showParameter.setHasRight(true);
		getView().showForm(showParameter);
	}

	/**
	 * Form id of the indicator page opened by both show methods. It also decides, in
	 * checkHyActivityPermission, whether the "from" shortcut applies.
	 */
	protected abstract String getIndicatorPageId();

	protected abstract Long getTaskId();

	/**
	 * Returns the page cache of the view three levels up. If the custom parameter "isunittest" is
	 * non-empty, this view's own cache is returned instead.
	 */
	protected IPageCache getParentViewPageCache() {
		String isunittest = (String) this.getView().getFormShowParameter().getCustomParam("isunittest");
		if (!HRStringUtils.isEmpty(isunittest)) {
			return getView().getPageCache();
		}
		IFormView parentView = getView().getParentView().getParentView().getParentView();
		if (parentView == null) {
			// When the third-level ancestor is null, the user is asked to close and reopen. The
			// "closeView" callback is handled in confirmCallBack, and null is returned to callers.
			this.getView().showConfirm(
					ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开", "AreaInstanceEdit_1", "opmc-epa-formplugin"),
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
			return null;
		}
		return parentView.getPageCache();
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		final String callBackId = messageBoxClosedEvent.getCallBackId();
		if (HRStringUtils.equals(callBackId, "closeView")) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			// On confirmation, the method closes the view two levels up and then sends the form
			// action for that view, so the close reaches the client. Any other result, or any
			// other callback id, does nothing here.
			if (MessageBoxResult.Yes == result) {
				this.getView().getParentView().getParentView().close();
				this.getView().sendFormAction(this.getView().getParentView().getParentView());
			}
			return;
		}
	}

}
