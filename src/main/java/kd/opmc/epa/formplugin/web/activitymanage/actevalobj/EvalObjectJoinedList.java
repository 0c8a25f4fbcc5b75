/*
 * List plugin for the evaluation objects already joined to one assessment activity. It shows only
 * rows of the activity id passed in the "activity" custom parameter and cancels the editing
 * operations once that activity is completed. When objects are added from performance files, a
 * lookup of eligible files opens; closedCallBack checks the chosen files, writes the counts to the
 * parent view's page cache and dispatches a background task, and that task's close callback reads
 * the counts back to build the result message. Adding from not-joined objects uses the same
 * count-then-dispatch pattern with a different task and callback id. If the activity is still
 * waiting to execute, adding first opens a start-up form, whose callback marks the activity
 * executing. Group change, workflow change and back-to-node each open a form and finish in
 * closedCallBack.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IPerffileF7Service;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.business.task.ActivityAddActObjTask;
import kd.opmc.epa.business.task.ActivityAddNotJoinTask;
import kd.opmc.epa.business.task.StartUpActivityAddActObjectTask;
import kd.opmc.epa.business.utils.ActivityManageUtils;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 * 考核对象管理-已加入列表
 */
public class EvalObjectJoinedList extends EvalObjectInHandList {
	private static final Log LOG = LogFactory.getLog(EvalObjectJoinedList.class);
	private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
	private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();
	private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();
	private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
	private static final AssessObjectEntityService ASSESS_OBJECT_ENTITY_SERVICE = AssessObjectEntityService.getInstance();
	private static final PerffileApplicationService PERF_FILE_APPLICATION_SERVICE = PerffileApplicationService.getInstance();
	private static final ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
	private static final AssessObjectApplicationService ASSESS_OBJECT_APPLICATION_SERVICE = AssessObjectApplicationService.getInstance();
	private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
	private static final IPerffileF7Service PERFFILE_F7FORM_SERVICE = IPerffileF7Service.getInstance();
	/**
	 * Operation key that, once it succeeds, opens the performance-file lookup; it is also a
	 * callback id that refreshes both views.
	 */
	private static final String ADD_EVAL_OBJ = "addevalobj";
	/**
	 * Used both as the operation key and as the lookup callback id for choosing objects from the
	 * not-joined list.
	 */
	private static final String ADD_EVAL_JOINOBJ = "addevaljoinobj";
	/**
	 * Parameter key under which the ids that passed validation are passed to
	 * ActivityAddNotJoinTask.
	 */
	private static final String NOT_JOIN_ACTOBJ = "notJoinIds";
	/**
	 * Callback id of the dispatched not-join task; its close reads the counts that
	 * syncAddActObject left in the parent page cache.
	 */
	private static final String ADD_EVAL_JOINOBJ_CLOSE = "add_eval_joinobj_close";
	private static final String CHANGE_GROUP = "changegroup";
	private static final String CHANGE_GROUP_CONFIRM = "CHANGE_GROUP_CONFIRM";
	/**
	 * Callback id whose Map return data supplies the workflow that replaces the flow of the
	 * selected objects.
	 */
	private static final String EPA_ACTIVITY_GROUP_FLOW_SINGLE = "epa_addassgroupflowsingle";
	/**
	 * This key and FAILED_LIST are page-cache keys for success and failure counts, written before
	 * a task is dispatched and read when it closes.
	 */
	private static final String SUCCESS_LIST = "success_list";
	private static final String FAILED_LIST = "faild_list";
	/**
	 * Callback id of the ActivityAddActObjTask dispatch; its close shows counts and clears the
	 * cached "existIds".
	 */
	private static final String ADD_PERFFILE_OBJ = "perffileobj";
    /**
     * Callback id of the back-to-node form; its close only refreshes this list.
     */
    private static final String EPA_BACKTONODE = "epa_backtonode";

	@Override
	public void setFilter(SetFilterEvent evt) {
		// The parent's filters are kept; this one is appended to narrow the list to one activity.
		super.setFilter(evt);
		// The id comes from the show parameter set by the opener, so the list needs that
		// "activity" custom parameter to be a Long.
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		List<QFilter> qFilters = evt.getQFilters();
		QFilter qFilter = new QFilter("activity", "=", activityId);
		qFilters.add(qFilter);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the toolbar so that beforeItemClick below receives its item clicks.
		this.addItemClickListeners("tbldel");
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String operationKey = evt.getOperationKey();
		if ("delete".equals(operationKey) || CHANGE_GROUP.equals(operationKey)) {
			// Status is read from the custom parameter the opener passed, not reloaded from the
			// database, so this check is only as fresh as when the list opened.
			String status = (String) this.getView().getFormShowParameter().getCustomParam("activitystatus");
			if (ActivityStatusEnum.COMPLETED.getValue().equals(status)) {
				getView().showErrorNotification(
						ResManager.loadKDString("考核活动已结束，该功能不可用", "EvalObjectJoinedList_0", "opmc-epa-formplugin")
				);
				evt.setCancel(true);
			}
		}
	}

	/**
	 * 字段色彩备注
	 *
	 * @param args 参数
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> columns = args.getListColumns();
		for (IListColumn listColumn : columns) {
			// The same form entity is passed for both date columns; other columns pass through
			// unchanged.
			DynamicObject dy = getModel().getDataEntity();
			if (StringUtils.equals("startdate", listColumn.getListFieldKey()) && listColumn instanceof ListColumn) {
				// Attaches the configured column tips of epa_actevalobj to the start-date column.
				ShowConfigTipsUtils.showListColumnTips((ListColumn) listColumn, "startdate", "epa_actevalobj", dy);
			}
			// 针对列表特别处理
			else if (StringUtils.equals("enddate", listColumn.getListFieldKey()) && listColumn instanceof ListColumn) {
				ShowConfigTipsUtils.showListColumnTips((ListColumn) listColumn, "enddate", "epa_actevalobj", dy);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// The activity is loaded through the parent view's primary key on every operation, so the
		// status used below is the stored one.
		BaseShowParameter showParameter = (BaseShowParameter) this.getView().getParentView().getFormShowParameter();
		Object pkId = showParameter.getPkId();
		DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(pkId);
		String activityStatus = activityDynObj.getString("activitystatus");
		// Each listed operation is refused while the activity is completed; other operations are
		// not stopped here.
		if (
				(ADD_EVAL_OBJ.equals(operateKey) || HRStringUtils.equals(operateKey, ADD_EVAL_JOINOBJ)
						|| HRStringUtils.equals(operateKey, CHANGE_GROUP) || HRStringUtils.equals(operateKey, "setresperson")
						|| HRStringUtils.equals(operateKey, "removeresperson") || HRStringUtils.equals(operateKey, "importdata")
						|| HRStringUtils.equals(operateKey, "assessexit") || HRStringUtils.equals(operateKey, "back_to_node"))
						&& ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)
		) {
			getView().showErrorNotification(
					ResManager.loadKDString("考核活动已结束，该功能不可用", "EvalObjectJoinedList_0", "opmc-epa-formplugin")
			);
			args.setCancel(true);
			return;
		}
		// 加入考核功能
		if (ADD_EVAL_OBJ.equals(operateKey) || HRStringUtils.equals(operateKey, ADD_EVAL_JOINOBJ)) {
			// 待执行状态时先启动考核活动
			if (ActivityStatusEnum.TO_BE_EXECUTE.getValue().equals(activityStatus)) {
				String caption = FormMetadataCache.getFormConfig("epa_activity").getCaption().getLocaleValue();
				long currUserId = RequestContext.get().getCurrUserId();
				// The current user needs this start-up permission item on epa_activity before the
				// start-up form may open.
				boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "1//K7E3YE3D6");
				if (!hasPermission) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“启动”权限，请联系管理员。", "EvalObjectJoinedList_1", "opmc-epa-formplugin"), caption));
					args.setCancel(true);
					return;
				}
				FormShowParameter show = new FormShowParameter();
				show.setFormId("epa_activitystartup");
				show.getOpenStyle().setShowType(ShowType.Modal);
				Long id = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
				DynamicObject assessActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(id);
				show.setCustomParam("activity_id", id);
				if (assessActivity != null) {
					// Period dates are sent as yyyy-MM-dd text to the start-up form.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					show.setCustomParam("periodstartdate", sdf.format(assessActivity.getDate("periodstartdate")));
					show.setCustomParam("periodenddate", sdf.format(assessActivity.getDate("periodenddate")));
				}
				show.setCustomParam("confirmupdate", Boolean.TRUE);
				// The close is handled under "epa_activity" in closedCallBack, which saves the
				// activity as executing.
				show.setCloseCallBack(new CloseCallBack(this, "epa_activity"));
				this.getView().showForm(show);
				// The add operation itself is cancelled, so afterDoOperation does not open the
				// file lookup in this branch.
				args.setCancel(true);
			}
		}
		/*
		 * 变更分组功能
		 * */
		else if (HRStringUtils.equals(operateKey, CHANGE_GROUP)) {
			if (ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
				getView().showErrorNotification(
						ResManager.loadKDString("考核活动已结束，该功能不可用", "EvalObjectJoinedList_0", "opmc-epa-formplugin")
				);
				args.setCancel(true);
				return;
			}
			DynamicObject[] evaluationObjects = getEvaluationObjects();
			// With no selected objects the operation is neither cancelled nor redirected.
			if (ObjectUtils.isEmpty(evaluationObjects)) return;
			for (DynamicObject evaluationObj : evaluationObjects) {
				activityStatus = evaluationObj.getString("activity.activitystatus");
				// 选择的评估对象存在已退出状态时，不提供变更分组功能
				if (HRStringUtils.equals(evaluationObj.getString("assessstaus"), AssessStausEnum.Exited.getStatus())) {
					String errMsg = ResManager.loadKDString("考核活动已结束，该功能不可用", "EvalObjectJoinedList_0", "opmc-epa-formplugin");
					this.getView().showErrorNotification(errMsg);
					args.setCancel(true);
					return;
				}

				// When the option is not "true", the group picker opens for the first object that
				// reaches this point and the loop stops; with "true" every selected object is
				// checked for exit status and the operation then runs.
				String systemInvoke = op.getOption().getVariableValue("systeminvoke", "false");
				if (!HRStringUtils.equals(systemInvoke, "true")) {
					// 变更分组功能
					this.changeGroup();
					args.setCancel(true);
					return;
				}
			}
		}
		// 返回节点
		if (HRStringUtils.equals(operateKey, "back_to_node")) {
			long currUserId = RequestContext.get().getCurrUserId();
			// Back-to-node needs this process-management permission item on epa_activity, even
			// outside the completed-status guard above.
			boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "37LTQSOQE94P");
			if (!hasPermission) {
				this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
						"EvalObjectJoinedList_2", "opmc-epa-formplugin"));
				args.setCancel(true);
				return;
			}
			// 考核对象状态不能为未开始
			DynamicObject[] evaluationObjects = getEvaluationObjects();
			// Objects whose assessstaus reads as 10 get the "not started" message; this check wins
			// over the period check below.
			List<DynamicObject> evaUnStartList = Arrays.stream(evaluationObjects).filter(data -> data.getLong("assessstaus") == 10L).collect(Collectors.toList());
			// 考核周期
			List<DynamicObject> evaNotCurPeriodList = Arrays.stream(evaluationObjects).filter(data -> !data.getBoolean("iscurperiod")).collect(Collectors.toList());
			if (evaUnStartList.size() > 0) {
				String errMsg = ResManager.loadKDString("存在考核状态为“未开始”的数据，请重新选择。", "EvalObjectJoinedList_3", "opmc-epa-formplugin");
				this.getView().showTipNotification(errMsg);
				args.setCancel(true);
				return;
			} else if (evaNotCurPeriodList.size() > 0) {
				String errMsg = ResManager.loadKDString("存在非本周期的评估对象，请重新选择", "EvalObjectJoinedList_4", "opmc-epa-formplugin");
				this.getView().showTipNotification(errMsg);
				args.setCancel(true);
			}
		}
	}

	private DynamicObject[] getEvaluationObjects() {
		// Primary keys go through toString before parsing, so any key whose text is a number
		// works, while non-numeric text throws NumberFormatException.
		ListSelectedRowCollection selectedRows = getSelectedRows();
		// 获取评估对象id
		Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
		// Objects are reloaded by id, so checks use stored values rather than list row data.
		return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (ADD_EVAL_OBJ.equals(operateKey)) {
			// Reached only when beforeDoOperation did not cancel, that is when the activity was
			// not waiting to execute.
			this.showJoinInForm();
		} else if ("setresperson".equals(operateKey)) {
			// 不做处理
		} else if ("removeresperson".equals(operateKey)) {
			IListView view = (IListView) this.getView();
			IFormView parentView = view.getParentView();
			// The notice goes to the parent view, so the user sees it on the containing form.
			parentView.showSuccessNotification(ResManager.loadKDString("清除考核负责人成功", "EvalObjectJoinedList_5", "opmc-epa-formplugin"));
			// The notification goes to the parent view, while this list refreshes itself and
			// pushes the parent's actions to the client.
			view.invokeOperation("refresh");
			view.sendFormAction(parentView);
		} else if (HRStringUtils.equals(operateKey, ADD_EVAL_JOINOBJ)) {
			this.showEvalNotJoinInForm();
		} else if (HRStringUtils.equals("back_to_node", operateKey)) {
            // Passes the activity id and the selected primary keys to the back-to-node form, which
            // opens modally.
            FormShowParameter show = new FormShowParameter();
            show.setCustomParam("activity",this.getView().getFormShowParameter().getCustomParam("activity"));
            show.setCustomParam("selectIds",Arrays.stream(getSelectedRows().getPrimaryKeyValues()).collect(Collectors.toList()));
            show.setFormId("epa_backnode");
            show.setCloseCallBack(new CloseCallBack(this, EPA_BACKTONODE));
            show.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(show);
        } else {
			// Every other operation refreshes the parent's joined tab and the parent itself;
			// sendFormAction pushes those parent actions to the client through this view.
			this.getView().getParentView().invokeOperation("refreshjoinedtab");
			this.getView().getParentView().invokeOperation("refresh");
			this.getView().sendFormAction(this.getView().getParentView());
		}
	}

	private void changeGroup() {
		IFormView parentView = this.getView().getParentView();
		// The picker is the parent form's basedata control, so this list depends on the parent
		// having a field named objassessgroup.
		BasedataEdit control = parentView.getControl("objassessgroup");
		/*
		 * 查询当前考核活动的考核分组
		 * */
		Object pkValue = this.getView().getParentView().getModel().getDataEntity().getPkValue();
		DynamicObject curActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(pkValue);
		// Only groups configured on the activity's group entry may be chosen.
		DynamicObjectCollection assGroupsEntry = curActivity.getDynamicObjectCollection("assgroupentry");
		/*
		 * 将员工考核分组ids取出来
		 * */
		Set<Long> actGroupIdSet = assGroupsEntry.stream().map(group -> group.getDynamicObject("assgroup")).filter(group -> group != null)
				.map(group -> group.getLong("id")).collect(Collectors.toSet());
		List<QFilter> qFilters = new ArrayList<>(10);
		qFilters.add(new QFilter("id", "in", actGroupIdSet));
		control.setQFilters(qFilters);
		// Clicking the control opens its F7 on the parent; sendFormAction delivers that action to
		// the client.
		control.click();
		getView().sendFormAction(parentView);
	}

	private void showJoinInForm() {
		ListShowParameter listShowParameter = new ListShowParameter();
		// Files of pmd_perffile are shown in the pmd_perff7list form in lookup mode, and the
		// selection returns under "pmd_perffile".
		listShowParameter.setBillFormId("pmd_perffile");
		listShowParameter.setFormId("pmd_perff7list");
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960");
		styleCss.setHeight("580");
		listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "pmd_perffile"));
		listShowParameter.setLookUp(true);
		listShowParameter.setShowTitle(false);
		DynamicObject curActivity = getCurActivity();
		// Files already linked to an evaluation object of this activity are excluded from the
		// lookup.
		DynamicObject[] evalObjectArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.queryEvaObjByActivityId(curActivity.getLong("id"));
		// 获取档案
		Set<Long> perfFileIdSet = Arrays.stream(evalObjectArr).map(evalObject -> evalObject.getLong("perffile.id")).collect(Collectors.toSet());
		// Only files with billstatus "C" are listed, combined with the exclusion of files already
		// joined.
		QFilter perfFileFilter = new QFilter("billstatus", "=", "C").and(new QFilter("id", "not in", perfFileIdSet));

		// 参评对象不返回
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
		// The page cache is read first and the distributed cache, keyed "existIds" plus the
		// activity id, is the fallback. Both hold files accepted in an earlier selection whose add
		// task may still be running.
		String existIdsStr = HRStringUtils.isEmpty(this.getView().getPageCache().get("existIds")) ? (String) cache.get("existIds" + this.getView().getFormShowParameter().getCustomParam("activity")) : this.getView().getPageCache().get("existIds");

		// 本次添加中已经存在的参评对应
		if (!HRStringUtils.isEmpty(existIdsStr)) {
			// Each JSON element goes through String.valueOf before Long.valueOf, so both
			// ["101","102"] and [101,102] give [101L, 102L].
			List<Long> existPerfileIds = ((List<?>) JSONObject.parseObject(existIdsStr, List.class)).stream().map(data -> Long.valueOf(String.valueOf(data))).collect(Collectors.toList());
			if (existPerfileIds.size() > 0) {
				perfFileFilter.and(new QFilter("id", "not in", existPerfileIds));
			}
		}
		// 启用
		perfFileFilter.and(new QFilter("archivesstatus", "=", "1"));
		// Data-permission rule for the current user from the hrcs service; the arguments are
		// passed through as they stand.
		QFilter dataRule = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule",
				new Object[]{
						RequestContext.get().getCurrUserId(),
						"24E05ECYZ6K0",
						"pmd_perffile",
						"47150e89000000ac",
						new HashMap<>(16)
				});
		QFilter date_pmd = DataValidateServiceHelper.getDataRule("pmd_perffile", "47150e89000000ac", new HashMap<>(16));
		// The data-permission service rule is preferred. The local rule is computed either way but
		// is applied only when the service returns null, on top of the filters above.
		if (dataRule != null) {
			perfFileFilter.and(dataRule);
		} else if (date_pmd != null) {
			perfFileFilter.and(date_pmd);
		}
		listShowParameter.getListFilterParameter().setFilter(perfFileFilter);
		// 增加过滤扩展点提供者，可过滤档案
		HRPluginProxy<IPerffileF7Service> pluginProxy = HRPlugInProxyFactory.create(
				PERFFILE_F7FORM_SERVICE, IPerffileF7Service.class,
				"kd.opmc.epa.business.domain.activitymanage.extpoint.impl.PerffileF7ServiceImpl#afterConsumePerfileF7FormId",
				(PluginFilter) null);

		// 调用扩展点处理F7参数
		pluginProxy.callAfter(service -> {
			// Runs after the filter is set, so an extension can override or extend the filter.
			service.afterConsumePerfileF7FormId(listShowParameter);
			return null;
		});
		// 增加行政组织联动查询
		this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "affiliateadminorg");
		this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "pmd_perffile");
		this.getView().cacheFormShowParameter();
		this.getView().showForm(listShowParameter);
	}

	// 选择其他考核对象或计划参与
	private void showEvalNotJoinInForm() {
		ListShowParameter listShowParameter = new ListShowParameter();
		// Rows of epa_actevalobjnotjoin are shown in the standard bos_listf7 lookup, and the
		// selection returns under ADD_EVAL_JOINOBJ.
		listShowParameter.setBillFormId("epa_actevalobjnotjoin");
		listShowParameter.setFormId("bos_listf7");
		listShowParameter.setCaption(ResManager.loadKDString("计划参与本周期", "EvalObjectJoinedList_6", "opmc-epa-formplugin"));
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960");
		styleCss.setHeight("580");
		listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, ADD_EVAL_JOINOBJ));
		listShowParameter.setLookUp(true);
		listShowParameter.setShowTitle(false);
		// The activity id is taken from the parent model here, not from this list's custom
		// parameter.
		listShowParameter.setCustomParam("activity", this.getView().getParentView().getModel().getDataEntity().getPkValue());
		this.getView().showForm(listShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The return data is read once; after the first dispatch on action id, a second dispatch
		// runs for any action whose data is a Map.
		Object returnData = closedCallBackEvent.getReturnData();
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		if ("pmd_perffile".equals(closedCallBackEvent.getActionId())) {
			if (returnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) returnData;
				Object[] perfFilePkArr = rowCollection.getPrimaryKeyValues();
				// Each key is cast straight to Long; keys of another type throw
				// ClassCastException.
				List<Long> perfFiles = Arrays.asList(perfFilePkArr).stream().map(data -> ((Long) data)).collect(Collectors.toList());
				// Loads only the fields that checkPerfFile and the message builders read.
				DynamicObject[] perfFileDynObjArr = PERF_FILE_APPLICATION_SERVICE.getPerffileListByIds(
						"person.name,person.number,startdate,enddate,archivesstatus", perfFiles);
				this.checkEvalObjectAndSave(perfFileDynObjArr);
			}
		} else if ("epa_activity".equals(closedCallBackEvent.getActionId())) {
			Map<String, Object> params = new HashMap<>(16);
			Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
			// A null result means the start-up form closed without confirming, so the activity
			// stays unchanged.
			if (result == null) {
				return;
			}
			BaseShowParameter showParameter = (BaseShowParameter) this.getView().getParentView().getFormShowParameter();
			Object pkId = showParameter.getPkId();
			DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(pkId);
			// 更新考核活动为执行中
			activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
			activityDynObj.set("startupdate", new Date());
			ASSESS_ACTIVITY_APPLICATION_SERVICE.updateActivityDynObj(activityDynObj);
			// A "data" value of "1" asks for objects to be added automatically; that task's close
			// returns under "auto_add_evaluation_objects".
			if (HRStringUtils.equals((String) result.get("data"), "1")) {
				params.put("activity_id", activityId);
				ActivityDispatchUtils.dispatch(this, params, StartUpActivityAddActObjectTask.class.getName(),
						ResManager.loadKDString("添加评估对象", "EvalObjectJoinedList_7", "opmc-epa-formplugin"), true, "auto_add_evaluation_objects");
			} else {
				// 直接启动的
				getView().showSuccessNotification(ResManager.loadKDString("启动成功。", "EvalObjectJoinedList_8", "opmc-epa-formplugin"));
				getView().invokeOperation("refresh");
			}
		} else if ("auto_add_evaluation_objects".equals(closedCallBackEvent.getActionId())) {
			List<Long> longList = new ArrayList<>();
			longList.add(activityId);
			Map<Long, ActObjStatBo> map = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.countActObjStatusByActivityIds(longList);
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
			// A non-empty cache entry keyed by the bare activity id makes this callback return
			// without a message or refresh.
			if (!StringUtils.isEmpty((CharSequence) cache.get(activityId + ""))) {
				return;
			}
			ActObjStatBo actObjStatBo = map.get(activityId);
			// The count fills both placeholders, so 25 objects read as "25 documents, 25 added"; a
			// missing entry shows 0.
			int all = actObjStatBo == null ? 0 : actObjStatBo.getAll();
			String title = ResManager.loadKDString("共{0}条单据，成功添加{1}条。", "EvalObjectJoinedList_9", "opmc-epa-formplugin", all, all);
			this.getView().showMessage(title, (String) getView().getFormShowParameter().getCustomParam("errorMessage"), MessageTypes.Default);

			getView().invokeOperation("refresh");

		}
		// 点击“添加评估对象”在其他考核对象中选择：
		else if (ADD_EVAL_JOINOBJ.equals(closedCallBackEvent.getActionId())) {
			if (closedCallBackEvent.getReturnData() != null) {
				// Only the primary keys of the chosen not-joined rows are passed on; a null return
				// does nothing.
				Object[] objIds = ((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).stream()
						.map(ListSelectedRow::getPrimaryKeyValue).toArray();
				syncAddActObject(activityId, objIds);
			}
		} else if (HRStringUtils.equals(EPA_BACKTONODE, closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
		// For a ListSelectedRowCollection or null return this yields null, so the chains below are
		// skipped.
		Map<String, Object> returnMap = this.getReturnMap(returnData);
		if (returnMap == null) {
			return;
		}
		// Runs for every callback with Map data, including the start-up form, before the
		// action-specific handling.
		this.getView().invokeOperation("confirm_add");
		// 变更工作流的操作
		if (StringUtils.equals(closedCallBackEvent.getActionId(), EPA_ACTIVITY_GROUP_FLOW_SINGLE)) {
			// 变更分组
			DynamicObject[] evaluationObjects = getEvaluationObjects();
			if (ObjectUtils.isEmpty(evaluationObjects)) return;
			// 验证流程权限
			boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
			if (!permission) return;
			this.updateEvalObjFlowInfo(returnMap, evaluationObjects);
			// The changed objects are saved together after updateEvalObjFlowInfo has rewritten
			// their flow fields in memory.
			ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evaluationObjects);
			this.getView().showSuccessNotification(ResManager.loadKDString("变更成功", "EvalObjectJoinedList_10", "opmc-epa-formplugin"));
			this.getView().invokeOperation("refresh");
		} else if (ADD_EVAL_OBJ.equals(closedCallBackEvent.getActionId())) {
			this.getView().getParentView().invokeOperation("refresh");
			this.getView().invokeOperation("refresh");
		} else if (ADD_PERFFILE_OBJ.equals(closedCallBackEvent.getActionId())) {
			IFormView parentView = this.getView().getParentView();
			// The count is read from the parent page cache written by checkEvalObjectAndSave; a
			// missing value makes parseLong throw.
			Long failedCount = Long.parseLong(parentView.getPageCache().get(FAILED_LIST));
			String title = null;
			// For example all=5, success=3, failed=2 uses the three-number template; failed=0 uses
			// the two-number template.
			if (failedCount > 0) {
				title = ResManager.loadKDString("共{0}条单据，添加成功{1}条，失败{2}条。", "EvalObjectJoinedList_11", "opmc-epa-formplugin",
						parentView.getPageCache().get("all"), parentView.getPageCache().get(SUCCESS_LIST), parentView.getPageCache().get(FAILED_LIST));
			} else {
				title = ResManager.loadKDString("共{0}条单据，成功添加{1}条。", "EvalObjectJoinedList_9", "opmc-epa-formplugin", parentView.getPageCache().get("all"), parentView.getPageCache().get(SUCCESS_LIST));
			}
			parentView.showMessage(title, parentView.getPageCache().get("errorMessage"), MessageTypes.Default);
			getView().invokeOperation("refresh");
			getView().getParentView().invokeOperation("refresh");
			// Both caches of accepted ids are emptied, so the next lookup again excludes only
			// files already joined.
			getView().getPageCache().put("existIds", "");
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
			cache.put("existIds" + this.getView().getFormShowParameter().getCustomParam("activity"), "");
		} else if (ADD_EVAL_JOINOBJ_CLOSE.equals(closedCallBackEvent.getActionId())) {
			IFormView parentView = this.getView().getParentView();
			Long failedCount = Long.parseLong(parentView.getPageCache().get(FAILED_LIST));
			String title = null;
			if (failedCount > 0) {
				title = ResManager.loadKDString("共{0}条单据，添加成功{1}条，失败{2}条。", "EvalObjectJoinedList_11", "opmc-epa-formplugin",
						parentView.getPageCache().get("all"), parentView.getPageCache().get(SUCCESS_LIST), parentView.getPageCache().get(FAILED_LIST));
			} else {
				title = ResManager.loadKDString("共{0}条单据，成功添加{1}条。", "EvalObjectJoinedList_9", "opmc-epa-formplugin",
						parentView.getPageCache().get("all"), parentView.getPageCache().get(SUCCESS_LIST));
			}
			// Same message logic as above, but shown on this view, and the id caches are left
			// untouched.
			this.getView().showMessage(title, parentView.getPageCache().get("errorMessage"), MessageTypes.Default);
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 同步新增评估对象
	 *
	 * @param activityId 考核活动id
	 * @param objIds     added evaluation object
	 */
	private void syncAddActObject(Long activityId, Object[] objIds) {
		List<Long> sucessList = new ArrayList<>();
		List<Long> failedList = new ArrayList<>();
		StringBuilder errorMessage = new StringBuilder();
		// ActivityManageUtils.valid fills the success list, the failure list and the message from
		// the chosen ids.
		ActivityManageUtils.valid(sucessList, failedList, errorMessage, objIds, activityId);
		Map<String, Object> params = new HashMap<>(16);
		Map<String, String> result = new HashMap<>(16);
		params.put("activity_id", activityId);
		params.put(NOT_JOIN_ACTOBJ, sucessList);
		// Counts are kept as strings in the parent page cache, where the ADD_EVAL_JOINOBJ_CLOSE
		// callback parses them.
		result.put(SUCCESS_LIST, String.valueOf(sucessList.size()));
		result.put(FAILED_LIST, String.valueOf(failedList.size()));
		// The total is the number of chosen ids, so success plus failure counts may be compared
		// with it in the message.
		result.put("all", String.valueOf(objIds.length));
		result.put("errorMessage", errorMessage.toString());
		this.getView().getParentView().getPageCache().put(result);
		// The task is dispatched even when no id passed; its close reports the counts either way.
		ActivityDispatchUtils.dispatch(this, params, ActivityAddNotJoinTask.class.getName(),
				ResManager.loadKDString("添加评估对象", "EvalObjectJoinedList_7", "opmc-epa-formplugin"), true, ADD_EVAL_JOINOBJ_CLOSE);
	}

	private DynamicObject getCurActivity() {
		// 根据考核活动id查询当前考核活动
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		// Reads the activity id from this list's custom parameter, not from the parent view.
		return ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
	}

	private Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
		// 查询当前活动已添加的考核对象
		DynamicObject[] evaluationObject = EVALUATION_OBJECT_APPLICATION_SERVICE.queryEvaluationObjectByActId(activity.getLong("id"));
		// Returns the performance-file ids of the activity's evaluation objects as a set, so the
		// membership test in checkPerfFile is a hash lookup.
		return Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
	}

	/**
	 * check 所选数据
	 *
	 * @param perfFileDynObjArr 档案考核对象
	 */
	private boolean checkEvalObjectAndSave(DynamicObject[] perfFileDynObjArr) {
		// Checks the chosen files, records counts, and either dispatches the add task or reports
		// the failures at once. It returns false only when nothing passed and something failed.
		DynamicObject curActivityDynObj = this.getCurActivity();
		// 拼装提示信息
		StringBuilder errorMessage = new StringBuilder();
		// check数据
		DynamicObjectCollection successList = new DynamicObjectCollection();
		int fail = this.checkPerfFile(perfFileDynObjArr, curActivityDynObj, errorMessage, successList);

		// Ids of accepted files are kept as strings to be stored as JSON.
		List<String> existPerfileIds = new ArrayList<>();
		successList.stream().forEach(data -> existPerfileIds.add(data.getString("id")));
		if (existPerfileIds.size() > 0) {
			String json = JSON.toJSONString(existPerfileIds);
			// 缓存选中的数据，
			this.getView().getPageCache().put("existIds", json);
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
			// The distributed copy lasts 600 seconds (60 * 10), so files being added stay hidden
			// from a reopened lookup while the task runs.
			cache.put("existIds" + this.getView().getFormShowParameter().getCustomParam("activity"), json, 60 * 10);
		}

		IFormView parentView = this.getView().getParentView();
		Map<String, String> result = new HashMap<>();
		result.put(SUCCESS_LIST, String.valueOf(successList.size()));
		result.put(FAILED_LIST, String.valueOf(fail));
		result.put("all", String.valueOf(perfFileDynObjArr.length));
		result.put("errorMessage", errorMessage.toString());
		// The same counts go into the parent page cache, read by the task callback, and into the
		// parent's custom parameters, read by the branch below.
		this.getView().getParentView().getPageCache().put(result);
		parentView.getFormShowParameter().getCustomParams().putAll(result);
		if (successList.size() != 0) {
			Map<String, Object> params = new HashMap<>(16);
			params.put("activity_id", curActivityDynObj.getLong("id"));
			params.put(SUCCESS_LIST, successList.stream().map(data -> data.getLong("id")).collect(Collectors.toList()));

			// Accepted file ids go under SUCCESS_LIST; the task's close returns under
			// ADD_PERFFILE_OBJ.
			ActivityDispatchUtils.dispatch(this, params, ActivityAddActObjTask.class.getName(),
					ResManager.loadKDString("添加评估对象", "EvalObjectJoinedList_7", "opmc-epa-formplugin"), true, ADD_PERFFILE_OBJ);
		} else if (fail > 0) {
			// Example: 4 files chosen and all rejected gives "4 documents, 0 added, 4 failed" at
			// once, with no task started.
			String title = ResManager.loadKDString("共{0}条单据，添加成功{1}条，失败{2}条。", "EvalObjectJoinedList_11", "opmc-epa-formplugin",
					parentView.getFormShowParameter().getCustomParam("all"), parentView.getFormShowParameter().getCustomParam(SUCCESS_LIST),
					parentView.getFormShowParameter().getCustomParam(FAILED_LIST));
			parentView.showMessage(title, (String) parentView.getFormShowParameter().getCustomParam("errorMessage"), MessageTypes.Default);
			getView().invokeOperation("refresh");
			return false;
		}
		// Also reached for an empty selection, which shows no message.
		return true;
	}

	private int checkPerfFile(DynamicObject[] perfFileDynObjArr, DynamicObject curActivityDynObj, StringBuilder errorMessage, DynamicObjectCollection successList) {
		// 查询已加入的考核对象，过滤同一期间重复加入对象
		Set<Long> joinedObjIds = this.getJoinedObjIdsByAct(curActivityDynObj);
		Date actStart = curActivityDynObj.getDate("periodstartdate");
		Date actEnd = curActivityDynObj.getDate("periodenddate");
		int fail = 0;
		// Each file fails at most once: the period is checked first, then membership, then archive
		// status, so only the first problem is reported.
		for (DynamicObject object : perfFileDynObjArr) {
			// 从开始时间
			Date perfStartDate = object.getDate("startdate");
			// 至结束时间
			Date perfEndDate = object.getDate("enddate");
			// 与考核活动周期反馈异常
			if (perfStartDate != null && perfEndDate != null && (perfEndDate.compareTo(actStart) < 0 || perfStartDate.compareTo(actEnd) > 0)) {
				this.recordPerfTimeValidateMessage(object, errorMessage);
				fail++;
			} else {
				long perfFileId = object.getLong("id");
				// 判断考核对象是否已加入
				boolean joinedObj = joinedObjIds.contains(perfFileId);
				if (joinedObj) {
					this.recordNotExistValidateMessage(object, errorMessage);
					fail++;
				} else if (HRStringUtils.equals(object.getString("archivesstatus"), "2")) {
					this.recordPerfileStopMessage(object, errorMessage);
					fail++;
				} else {
					// 将符合条件的数据缓存
					successList.add(object);
				}
			}
		}
		// The failure count plus the size of successList equals the number of files given.
		return fail;
	}

	// 不存在或已加入字符串
	private void recordNotExistValidateMessage(DynamicObject object, StringBuilder message) {
		// A newline is added only before the second and later entries, so the message never starts
		// with a blank line.
		if (StringUtils.isNotBlank(message)) {
			message.append("\n");
		}
		// Reads the file's person name and number, which the caller loaded with the file.
		message.append(ResManager.loadKDString("{0}（工号：{1}）：评估对象不存在或已加入考核活动。",
				"EvalObjectJoinedList_12", "opmc-epa-formplugin",
				object.getDynamicObject("person").getString("name"),
				object.getDynamicObject("person").getString("number")));
	}

	// 档案有效期间不在考核周期起止日期内
	private void recordPerfTimeValidateMessage(DynamicObject object, StringBuilder message) {
		if (StringUtils.isNotBlank(message)) {
			message.append("\n");
		}
		// Same format as above, for files whose valid period does not overlap the activity period.
		message.append(ResManager.loadKDString("{0}（工号：{1}）：档案有效期间不在考核周期起止日期内。",
				"EvalObjectJoinedList_13", "opmc-epa-formplugin",
				object.getDynamicObject("person").getString("name"),
				object.getDynamicObject("person").getString("number")));
	}

	/**
	 * 将回调返回数据转换为Map
	 *
	 * @param returnData 选择的数据
	 * @return result
	 */
	private Map<String, Object> getReturnMap(Object returnData) {
		// 如果为空返回
		if (returnData == null) {
			return null;
		}
		// Any Map is accepted; other types, such as a list selection, give null.
		if (returnData instanceof Map) {
			@SuppressWarnings("unchecked") Map<String, Object> result = (Map<String, Object>) returnData;
			return result;
		}
		return null;
	}

	/***
	 *  更新评估对象的流程
	 * @param returnMap 选择的流程
	 * @param evaluationObjects 评估对象
	 *
	 * */
	private void updateEvalObjFlowInfo(Map<String, Object> returnMap, DynamicObject[] evaluationObjects) {
		// Objects are skipped unless their activity is waiting or executing and their own status
		// is joined.
		for (DynamicObject evaluationObj : evaluationObjects) {
			String activityStatus = evaluationObj.getString("activity.activitystatus");
			// 评估对象状态：已加入
			String assessStatus = evaluationObj.getString("assessstaus");
			if (!this.isExecute(activityStatus) || !HRStringUtils.equals(AssessStausEnum.JOINED.getStatus(), assessStatus)) {
				continue;
			}
			// 评估对象的工作流主档
			evaluationObj.set("evalflow", returnMap.values().toArray()[0]);
			// 评估对象的工作流原子 进行编辑
			DynamicObjectCollection evalFlowEntry = evaluationObj.getDynamicObjectCollection("evalflowentry");
			// The existing flow entry rows are cleared, then rebuilt with one row per entry row of
			// the chosen workflow.
			evalFlowEntry.clear();
			// The workflow is loaded again for each object that qualifies.
			DynamicObject workflow = WORK_FLOW_ENTITY_SERVICE.loadSingle(returnMap.values().toArray()[0]);
			DynamicObjectCollection workflowDynamicObjectCollection = workflow.getDynamicObjectCollection("entryentity");
			for (DynamicObject workflowDy : workflowDynamicObjectCollection) {
				DynamicObject evalFlow = evalFlowEntry.addNew();
				// Each new row copies the workflow row's flowdefproc id into evalflowdef.
				evalFlow.set("evalflowdef", workflowDy.getLong("flowdefproc"));
			}
		}
	}

	// 考核活动是否为待执行或执行中
	private boolean isExecute(String activityStatus) {
		// True only for the waiting-to-execute and executing values; any other status, including
		// null, gives false.
		return HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus) || HRStringUtils.equals(ActivityStatusEnum.EXECUTING.getValue(), activityStatus);
	}

	// 档案状态为停用
	private void recordPerfileStopMessage(DynamicObject object, StringBuilder message) {
		// Same newline rule as the other message builders, with a name-number format.
		if (StringUtils.isNotBlank(message)) {
			message.append("\n");
		}
		message.append(ResManager.loadKDString("{0}-{1}：档案状态为“停止考核”",
				"EvalObjectJoinedList_14", "opmc-epa-formplugin",
				object.getDynamicObject("person").getString("name"),
				object.getDynamicObject("person").getString("number")));
	}
}
