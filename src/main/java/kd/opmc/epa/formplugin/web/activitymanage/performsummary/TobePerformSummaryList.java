/*
 * Drives the list of activity evaluation objects that wait for the result-summary step. It filters
 * rows by the activity and assessment node passed in the form's custom parameters, and routes
 * toolbar operations to summary calculation, ending the summary, skipping the summary, rule
 * changes, grouping, result import and adding evaluation objects from other activities. Most
 * actions read "activity", "nodeindex" and "prenode" from the show parameter and open a child
 * form. When that form closes, closedCallBack or confirmCallBack re-invokes an operation with
 * option variables and then refreshes the list. The export hooks share the activity id and export
 * source through the page cache, which beforeDoOperation writes and beforeShowConfirmMessage
 * reads.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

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
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.activitymanage.performsummary.utils.ListUtil;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;

/**
 * @Description 待汇总列表插件
 */
public class TobePerformSummaryList extends EvalObjBaseList implements HRExportPlugin {

	/**
	 * Domain and entity service singletons, fetched once when the class loads and shared by every
	 * instance of the plugin.
	 */
	private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
	private static final PerfSumDomainService PERF_SUM_DOMAIN_SERVICE = PerfSumDomainService.getInstance();
	private static final PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = PerfSumResultDomainService.getInstance();
	private static final MpCalcItemEntityService MP_CALC_ITEM_ENTITY_SERVICE = MpCalcItemEntityService.getInstance();
	private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
	private static final ActEvalObjManageDomainService ACT_EVALOBJ_MANAGE_DOMAIN_SERVICE = ActEvalObjManageDomainService.getInstance();

	/**
	 * Each selected primary key is converted with toString and then Long.parseLong, so keys held
	 * as Long or as String both work. The objects are then loaded in one service call. dealSumCal
	 * and endEvalSum take their total count from the length of the returned array.
	 */
	private DynamicObject[] getEvaluationObjects() {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
				.map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
		return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// Limits the group F7 in the filter container to groups of the current activity. It loads
		// the ids of epa_mpgroup rows whose activity matches and adds an "id in" filter. An
		// activity with no groups gives an empty in-list.
		if ("mpgroup.name".equals(fieldName)) {
			List<QFilter> qFilters = args.getQfilters();
			Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
			HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_mpgroup");
			DynamicObject[] groupibjs = baseServiceHelper.queryOriginalArray("id",new QFilter[]{new QFilter("activity", "=", activityId) });
			List<Long>  id = Stream.of(groupibjs).map(dy -> dy.getLong("id")).collect(Collectors.toList());
			qFilters.add(new QFilter("id","in",id));
		}
	}

	/**
	 * The row filter is (previous-node condition) OR (node 5 in progress). A row appears either
	 * because it finished the preceding node or because it is already being summarised. Example:
	 * with nodeindex 2 and prenode 3, rows match activity A with assessnode 3 and a COMPLETED
	 * nodestatus, or activity A with assessnode 5 and a HAVE_IN_HAND nodestatus.
	 */
	@Override
	public void setFilter(SetFilterEvent filterEvent) {
		//上一个节点的审核流程判断
		int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

		QFilter preFilter= null;
		if (nodeIndex != 1) {//非结果确认阶段 查询上一个节点的已完成的评估对象
			// The "prenode" parameter is unboxed as an int and then widened. The cast therefore
			// needs the stored value to be an Integer; a direct cast to Long would fail on an
			// Integer object.
			Long prenode = Long.valueOf((int) this.getView().getFormShowParameter().getCustomParam("prenode"));
			 preFilter = new QFilter("activity", "=", activityId)
					.and("assessnode", "=", prenode)
					.and("nodestatus", "=", AssessStausEnum.COMPLETED.getStatus());
		} else {//结果确认阶段查询未确认的评估对象
			 // When nodeindex is 1 the node test is replaced by a test on assessstaus "10", so
			 // assessnode and nodestatus are ignored in this branch.
			 preFilter = new QFilter("activity", "=", activityId)
					.and("assessstaus", "=", "10");
		}
		// The node-5 branch is OR-ed in for every nodeindex, so rows already in progress at node 5
		// stay visible whichever branch above was taken.
		QFilter currFilter = new QFilter("activity", "=", activityId)
				.and("assessnode", "=", 5L)
				.and("nodestatus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus());
		QFilter unionFilter = preFilter.or(currFilter);
		filterEvent.getQFilters().add(unionFilter);
		// Newest modification comes first. Ties are broken by the name of the affiliated admin org
		// and then by the file number, both ascending.
		filterEvent.setOrderBy("modifytime desc,perffile.affiliateadminorg.name asc,perffile.billno  asc");
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		ListUtil.setScoreAndLevel(args,activityId);
	}

	/**
	 * Dispatches on the operate key. Cases that only open a dialog or a confirm call
	 * args.setCancel, so the platform operation stops until the dialog's callback re-invokes it.
	 * Cases that do their work here leave the operation running, and afterDoOperation then handles
	 * the refresh.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		IPageCache pageCache = this.getView().getPageCache();
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		switch (operateKey) {
			case "groupsettingps":
				// The first click carries no "isgroupid" option, which defaults to "0". That run
				// opens the group picker and cancels. closedCallBack re-invokes the operation with
				// "isgroupid" set to "1", and that run falls through to the real operation.
				String isgroupid = ((DefaultEntityOperate) args.getSource()).getOption().getVariableValue("isgroupid", "0");
				if (!"1".equals(isgroupid)) {
					this.showGroupSettingPage();
					args.setCancel(true);
				}
				break;
			case "groupconf":
				// Opens epa_groupconf as a 950 by 584 modal for the current activity. The
				// operation is not cancelled, so the "groupconf" case in afterDoOperation
				// refreshes the list.
				FormShowParameter parameter = new FormShowParameter();
				parameter.setCustomParam("activity",activityId);
				parameter.setFormId("epa_groupconf");
				parameter.setShowTitle(true);
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				StyleCss inlineStyleCss = new StyleCss();
				inlineStyleCss.setHeight("584");
				inlineStyleCss.setWidth("950");
				parameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
				parameter.setCloseCallBack(new CloseCallBack(this, "indicatorgroupset"));
				this.getView().showForm(parameter);
				break;

			case "groupremove":
				// Uses the same two-pass pattern as grouping. Without "isconfirm" set to "1", an
				// OK/Cancel confirm shows the selected-row count and the operation is cancelled.
				// confirmCallBack re-invokes it with the flag set.
				String  confirm=((DefaultEntityOperate) args.getSource()).getOption().getVariableValue("isconfirm", "0");
				if (!"1".equals(confirm)) {
					this.getView().showConfirm(ResManager.loadKDString("已选择{0}人，删除分组后，已使用分组汇总规则的评估对象将按考核活动的汇总规则重新计算结果，确定继续吗？",
							"TobePerformSummaryList_0", "opmc-epa-formplugin", new Object[]{this.getSelectedRows().size()}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isconfirm", this));
					args.setCancel(true);
					return;
				}
			   break;

			case "addothercycle"://添加非本周期按钮
				// Reads only the activity's status. Any value other than "30" shows an error and
				// cancels before the picker opens.
				HRBaseServiceHelper activityService = new HRBaseServiceHelper("epa_activity");
				DynamicObject dynamicObject = activityService.queryOriginalOne("activitystatus", activityId);
				String status = dynamicObject.getString("activitystatus");
				if (!"30".equals(status)) {
					this.getView().showErrorNotification(ResManager.loadKDString("考核活动状态不为“执行中”，该功能不可用",
							"TobePerformSummaryList_1", "opmc-epa-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				// Building the picker parameter also caches "assessgroupid" in the page cache. The
				// "addothercycle" branch of closedCallBack reads it back, so this step must run
				// before the picker returns.
				ListShowParameter evalobjlist = this.openNormalF7();
				this.getView().showForm(evalobjlist);
				break;
			case "modifyrule":
				this.modifyMpRule();
				break;
			case "donothing_evalendsum":
				// Both summary handlers run synchronously here, show their own result message and
				// trigger a refresh. The args are not cancelled.
				this.endEvalSum(args);
				break;
			case "donothing_sumcal":
				this.dealSumCal(args);
				break;
			case "notsummary":
				// 校验“结果汇总”节点是否为首个考核步骤，如果为是，则该操作按钮无法使用
				DynamicObject activityDy = PERF_SUM_RESULT_DOMAIN_SERVICE.queryAssessFormByActivity(activityId);
				// The activity's assessment form must carry a perfworkflow reference. Its id
				// decides through isDependentSummary whether skipping the summary is blocked.
				DynamicObject perfworkflowObj = activityDy.getDynamicObject("perfworkflow");
				long perfworkFlowId = perfworkflowObj.getLong("id");
				boolean isDependentSummary = ACT_EVALOBJ_MANAGE_DOMAIN_SERVICE.isDependentSummary(perfworkFlowId);
				if (isDependentSummary) {
					this.getView().showErrorNotification(ResManager.loadKDString("检测到“结果汇总”为考核活动中的首个考核步骤，本功能无法使用。",
							"TobePerformSummaryList_2", "opmc-epa-formplugin", new Object[0]));
					args.setCancel(true);
					break;
				}
				this.notSummary();
				break;
			case "modifympresult":
				this.openModifyMpResultPage();
				break;
			// 缓存当前考核活动ID和导出来源，供导出提示使用
			case "export_from_impttpl_hr":
				// The validation may cancel the export, but the cache keys are still written
				// either way. Example: for this key exportSource becomes
				// "epa_tobeperfsum_export_from_impttpl_hr".
				this.validateEvaObj4Export(args);
				Long activity = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
				pageCache.put("activityId", String.valueOf(activity));
				pageCache.put("exportSource", "epa_tobeperfsum_" + operateKey);
				break;
			case "viewcalcitem":
				this.openViewCalcViewPage();
				break;
			case "resetrule":
				// Copies nodeindex and prenode into the operation options so the resetrule
				// operation can read them. afterDoOperation then refreshes the list.
				this.beforeReset(source);
				break;
			default:
				break;
		}
	}

	private void beforeReset(AbstractOperate source) {
		int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
		// prenode is passed through String.valueOf without a cast, so a missing parameter becomes
		// the text "null" in the option.
		Object prenode =  this.getView().getFormShowParameter().getCustomParam("prenode");
		source.getOption().setVariableValue("nodeindex", String.valueOf(nodeIndex));
		source.getOption().setVariableValue("prenode", String.valueOf(prenode));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
			// Opens the result-import form with the selected ids, the list caption, nodeindex and
			// the permission entity "epa_tobeperfsum". Its close callback "importmpresult"
			// refreshes both the list and the evaluate counts.
			case "importmpresult":
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				Long activity = (Long) formShowParameter.getCustomParam("activity");
				Object[] selectIds = this.getSelectedRows().getPrimaryKeyValues();
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("epa_mpresultimport");
				showParameter.setCustomParam("formId", "epa_actevalobj");
				showParameter.setCustomParam("RealPermissionEntityId", "epa_tobeperfsum");
				showParameter.setCustomParam("activity", activity);
				showParameter.setCustomParam("ServiceAppId", "epa");
				showParameter.setCustomParam("selectIds", selectIds);
				showParameter.setCustomParam("ListName", this.getView().getFormShowParameter().getCaption());
				showParameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));
				showParameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setHasRight(true);
				showParameter.setCloseCallBack(new CloseCallBack(this,"importmpresult"));
				this.getView().showForm(showParameter);
				break;
			case "resetrule":
				// Invoking "refresh" re-enters afterDoOperation under the "refresh" key, so the
				// summary counts below are recomputed after a rule reset as well.
				this.getView().invokeOperation("refresh");
				break;
			case "refresh":
				// Recounts the summary figures on this view and its parent view for the previous
				// node and the activity. This runs after every refresh, including refreshes
				// started by this plugin.
				Long prenode =Long.valueOf((int) this.getView().getFormShowParameter().getCustomParam("prenode"));
				Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
				ActManageUtils.refreshPerformSummaryCount(this.getView(), this.getView().getParentView(), prenode, activityId);
				break;
			case "groupsettingps":
			case "groupconf":
			case "groupremove":
				this.getView().invokeOperation("refresh");
				break;
			default:
				break;
		}
	}

	/**
	 * 汇总计算处理
	 */
	private void dealSumCal(BeforeDoOperationEventArgs args) {
		// The domain service appends per-row failure text to message and returns how many rows
		// failed. Example: with 10 rows selected and 3 failures, the title reads "共10条：成功7条，失败3条"
		// and the body shows the collected text. With 0 failures a success notification appears.
		// Both paths refresh the list.
		DynamicObject[] evalDyArr = this.getEvaluationObjects();
		int totalCount = evalDyArr.length;
		StringBuilder message = new StringBuilder();
		int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		int failureCount = PERF_SUM_DOMAIN_SERVICE.dealSumCal(message, evalDyArr, nodeIndex, activityId);
		if (failureCount > 0) {
			String title = ResManager.loadKDString("共{0}条：成功{1}条，失败{2}条",
					"TobePerformSummaryList_3", "opmc-epa-formplugin",new Object[]{totalCount,totalCount-failureCount,failureCount});
			this.getView().showMessage(title, message.toString(), MessageTypes.Default);
			this.getView().invokeOperation("refresh");
			return;
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("汇总计算成功", "TobePerformSummaryList_4", "opmc-epa-formplugin", new Object[0]));
		this.getView().invokeOperation("refresh");
	}

	/**
	 * 汇总结束处理
	 */
	private void endEvalSum(BeforeDoOperationEventArgs args) {
		// Follows the same count-and-report flow as dealSumCal but calls dealEndEvalSum, and
		// reports success with its own text.
		DynamicObject[] evalDyArr = this.getEvaluationObjects();
		int totalCount = evalDyArr.length;
		StringBuilder message = new StringBuilder();
		int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		int failureCount = PERF_SUM_DOMAIN_SERVICE.dealEndEvalSum(message, evalDyArr, nodeIndex, activityId);
		if (failureCount > 0) {
			String title = ResManager.loadKDString("共{0}条：成功{1}条，失败{2}条",
					"TobePerformSummaryList_3", "opmc-epa-formplugin", new Object[]{totalCount,totalCount-failureCount,failureCount});
			this.getView().showMessage(title, message.toString(), MessageTypes.Default);
			this.getView().invokeOperation("refresh");
			return;
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("结束汇总成功", "TobePerformSummaryList_5",
				"opmc-epa-formplugin", new Object[0]));
		this.getView().invokeOperation("refresh");
	}

	/**
	 * 修改汇总计算规则
	 */
	private void modifyMpRule() {
		// Only selections of more than one row are rejected with a tip. The single remaining key
		// is cast directly to Long.
		if (this.getSelectedRows().size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("本功能仅支持单选，请重新选择", "TobePerformSummaryList_6",
					"opmc-epa-formplugin", new Object[0]));
			return;
		}
		// 校验计算项是否为空
		Long actObjId = (Long) this.getSelectedRows().getPrimaryKeyValues()[0];
		// The rule form opens only when the evaluation object has at least one calc item, matched
		// on "evaobj". No close callback is registered, so this plugin does not refresh the list
		// after the rule form closes.
		DynamicObject[] calcitems = MP_CALC_ITEM_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{new QFilter("evaobj", "=", actObjId)});
		if (calcitems != null && calcitems.length > 0) {
			Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
			BaseShowParameter baseShowParameter = new BaseShowParameter();
			baseShowParameter.setFormId("epa_mpmodifyrule");
			baseShowParameter.setCustomParam("actObjId", actObjId);
			baseShowParameter.setCustomParam("activity", activityId);
			baseShowParameter.setCustomParam("nodeindex", this.getView().getFormShowParameter().getCustomParam("nodeindex"));
			baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(baseShowParameter);
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("参与汇总的数据不能为空。",
					"TobePerformSummaryList_7", "opmc-epa-business", new Object[0]));
		}
	}

	/**
	 * 分组设置
	 */
	private void showGroupSettingPage() {
		// A single-select lookup over epa_mpgroup, shown through form epa_listff7grouptis and
		// filtered to the current activity. Its caption inserts the indicator-group meta name. The
		// chosen row comes back through the "groupsettingps" callback.
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setBillFormId("epa_mpgroup");
		String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
		String caption = ResManager.loadKDString("指定{0}",
				"TobePerformSummaryList_8", "opmc-epa-formplugin",new Object[]{groupName});
		showParameter.setCaption(caption);
		showParameter.setFormId("epa_listff7grouptis");
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960px");
		styleCss.setHeight("580px");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		showParameter.setLookUp(true);
		showParameter.setShowTitle(false);
		showParameter.setMultiSelect(false);
		showParameter.setCloseCallBack(new CloseCallBack(this, "groupsettingps"));
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		showParameter.setCustomParam("activity", activityId);
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		listFilterParameter.setFilter(new QFilter("activity", "=", activityId));
		showParameter.setListFilterParameter(listFilterParameter);

		this.getView().showForm(showParameter);
	}
	/**
	 * Builds the lookup over performance files for the "add from other cycles" action. Candidate
	 * ids come from getPerfileFilters. The list is then narrowed to archivesstatus "1" plus the
	 * data rule when one exists, and sorted by admission date and then graduation date, both
	 * descending.
	 */
	private ListShowParameter openNormalF7() {
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId("epa_listf7tips");
		listShowParameter.setBillFormId("pmd_perffileps");
		listShowParameter.setCaption(ResManager.loadKDString("非本周期评估对象", "TobePerformSummaryList_9", "opmc-epa-formplugin", new Object[0]));
		listShowParameter.setShowTitle(false);
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 可添加的绩效档案：同年度其他考核活动中的档案，排除当前活动已有的
		ArrayList<QFilter> qFilters = this.getPerfileFilters();
		listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, "admissiondate desc, gradutiondate desc"));
		QFilter archivesStatusFilter = new QFilter("archivesstatus","=","1");
		QFilter date_pmd =  DataValidateServiceHelper.getDataRule("pmd_perffile", "47150e89000000ac", new HashMap<>());
		// If getDataRule returns null, only the archive-status filter is applied. Otherwise both
		// conditions are AND-ed.
		listShowParameter.getListFilterParameter().setFilter(date_pmd == null ? archivesStatusFilter : archivesStatusFilter.and(date_pmd));
		StyleCss inlineStyleCss = new StyleCss();
		inlineStyleCss.setHeight("580");
		inlineStyleCss.setWidth("960");
		listShowParameter.setCloseCallBack(new CloseCallBack(this, "addothercycle"));
		listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
		listShowParameter.setLookUp(true);
		return listShowParameter;
	}

	/**
	 * Collects candidate file ids in several steps. It takes the activity's execution scheme and
	 * year, then the scheme's assessment scope, then every execution scheme with that scope. From
	 * those it takes the activities of the same calendar year and their evaluation objects whose
	 * assessstaus is not "40". Their file ids, minus the files already in the current activity,
	 * form the result.
	 */
	private ArrayList<QFilter> getPerfileFilters() {
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		HRBaseServiceHelper activity = new HRBaseServiceHelper("epa_activity");

		DynamicObject[]  query = activity.query("executescheme,year", new QFilter[]{new QFilter("id", "=", activityId)});
		Long assessscopeId = query[0].getDynamicObject("executescheme").getLong("assessscope.id");
		Date year = (Date) query[0].get("year");

		HRBaseServiceHelper assessgroup = new HRBaseServiceHelper("epa_assessgroup");
		QFilter defaultGroup = new QFilter("isdefault", "=", "1");
		// The default assessment group of the scope is preferred. When the scope has none, any
		// group of the scope is queried instead, and the first row found is used.
		DynamicObject[] assessgroupList = assessgroup.query("id", new QFilter[]{new QFilter("objectscope", "=", assessscopeId),defaultGroup });
		if (assessgroupList == null || assessgroupList.length == 0) {
			assessgroupList = assessgroup.query("id", new QFilter[]{new QFilter("objectscope", "=", assessscopeId) });
		}
		IPageCache pageCache = this.getView().getPageCache();
		// Caches the chosen group id as a string. Evaluation objects created in closedCallBack are
		// assigned to this group.
		pageCache.put("assessgroupid", assessgroupList[0].getPkValue().toString());

		HRBaseServiceHelper executescheme = new HRBaseServiceHelper("epa_executescheme");
		DynamicObject[] executeschemeList = executescheme.query("id", new QFilter[]{new QFilter("assessscope", "=", assessscopeId)});

		Long[] ids = Arrays.stream(executeschemeList).map(executesche -> executesche.getLong("id")).toArray(Long[]::new);

		try{
			//同一考核范围的执行方案下、与当前活动同年度的考核活动的评估对象，去除当前活动已有的
			SimpleDateFormat format = new SimpleDateFormat("yyyy");
			// Formatting to "yyyy" and parsing back truncates each date to the start of its year.
			// A year value in the middle of year Y gives the start of Y and the start of Y+1,
			// which form the half-open range used below.
			String curyear = format.format(year);//当前年
			String nextYear = format.format(HRDateTimeUtils.addYear(year,1));//下一年
			Date curyearDate = format.parse(curyear);
			Date nextyearDate = format.parse(nextYear);

			QFilter yearLargeFilter=new QFilter("year",">=",curyearDate);
			QFilter yearLessFilter=new QFilter("year","<",nextyearDate);

			DynamicObject[] activityList = activity.query("id", new QFilter[]{new QFilter("executescheme", "in", ids), yearLargeFilter, yearLessFilter});

			HRBaseServiceHelper actevalobj = new HRBaseServiceHelper("epa_actevalobj");
			Long[] actids = Arrays.stream(activityList).map(act -> act.getLong("id")).toArray(Long[]::new);

			QFilter[] evalobjfilter ={
					new QFilter("activity", "in", actids),
					new QFilter("assessstaus", "!=", "40")
			};

			DynamicObject[] actevalobjList = actevalobj.query("perffile", evalobjfilter);

			// A set drops files that occur in several activities. Removing the current activity's
			// files also drops its own rows, which the year and scheme query includes.
			Set<Long> perfileIdList = Arrays.stream(actevalobjList).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());

			//查询当前考核活动的 过滤掉
			DynamicObject[]  currActevalobjList = actevalobj.query("perffile", new QFilter[]{new QFilter("activity", "=", activityId)});
			Set<Long> currPerfileIdList = Arrays.stream(currActevalobjList).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
			perfileIdList.removeAll(currPerfileIdList);

			ArrayList<QFilter>  qFilters = new ArrayList<>();
			qFilters.add(new QFilter("id","in",perfileIdList));
			return qFilters;
		} catch (Exception e){
			return null;
		}

	}

	/**
	 * "importmpresult" is handled before the null check on return data, so that dialog refreshes
	 * the list even when it returns nothing.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (HRStringUtils.equals(actionId, "importmpresult")) {
			this.getView().invokeOperation("refresh");
			ActManageUtils.refreshEvaluateCount(this.getView());
			return;
		}
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}
		switch (actionId) {
			case "groupsettingps"://分组
				//获取当前选择分录
				this.getSelectedRows();
				// The picker is single-select, so only the first returned row is read. Its id
				// travels as "mpgroup" together with "isgroupid" set to "1", which lets
				// beforeDoOperation pass the operation through.
				Long groupid=(Long) ((ListSelectedRowCollection)  returnData).get(0).getPrimaryKeyValue();
				this.getSelectedRows().getPrimaryKeyValues();
				//传递参数
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("mpgroup", groupid.toString());
				operateOption.setVariableValue("isgroupid", "1");//分组匹配
				int nodeIndex1 = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
				operateOption.setVariableValue("nodeindex", String.valueOf(nodeIndex1));
				Long prenode = Long.valueOf((int) this.getView().getFormShowParameter().getCustomParam("prenode"));
				operateOption.setVariableValue("prenode", String.valueOf(prenode));
				this.getView().invokeOperation("groupsettingps", operateOption);
				this.getView().updateView();
				break;
			case "modifyMpResultPage":
				// The modify-result dialog returns an int count. The list and counts refresh only
				// when it is above zero.
				if (((int) returnData) > 0) {
					this.getView().invokeOperation("refresh");
					ActManageUtils.refreshEvaluateCount(this.getView());
				}
				break;
			case "addothercycle":
				ListSelectedRowCollection selectedList=(ListSelectedRowCollection) returnData ;
				// An empty selection returns quietly, with no message and no refresh.
				if(((ListSelectedRowCollection) returnData).size()<=0){
					return;
				}
				HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_actevalobj");
				//分组id
				Long assessgroupid = Long.valueOf(this.getView().getPageCache().get("assessgroupid"));
				Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

				// 考核状态 :结果确认 、执行汇总
				int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
				// nodeindex 1 gives assessstaus "10"; any other node gives "20".
				String assessstaus = nodeIndex == 1 ? "10" : "20";

				int size = selectedList.size();
				ArrayList<DynamicObject> dynamicObjectslist = new ArrayList<>();
                // The selected files and the files already in the activity are each loaded with
                // one query before the loop, so the loop itself runs no queries.
                Map<Long, DynamicObject> selectedPerfiles = getSelectedPerfiles(selectedList);

				HRBaseServiceHelper evalobj = new HRBaseServiceHelper("epa_actevalobj");
				QFilter qFilter = new QFilter("activity","=",activityId);
				DynamicObject [] perfilds=evalobj.queryOriginalArray("perffile.id",new QFilter[]{qFilter});
				List<Long> existPerfile = Arrays.stream(perfilds).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toList());

				int failcount=0;
				ArrayList<String> errorMsg = new ArrayList<>();
				// Each row fails at most once. A file with archivesstatus "2" is checked first,
				// then a file already in the activity; every other row gets a new object. Example:
				// 5 rows, one with status "2" and one already present, save 3 objects and report
				// "共5条数据，添加成功3条，失败2条" with two reason lines.
				for (int i = 0; i < size; i++) {
					Long  perfileid=(Long) selectedList.get(i).getPrimaryKeyValue();
                    DynamicObject currPerfile = selectedPerfiles.get(perfileid);
					String status = currPerfile.getString("archivesstatus");
					if ("2".equals(status)) {
						this.addErrorinfo(currPerfile, errorMsg);
						failcount++;
					} else if (existPerfile.contains(perfileid)) {
						this.addErrorInfoActivity(currPerfile, errorMsg);
						failcount++;
					} else {
						DynamicObject dynamicObject = genDynamicObject(serviceHelper, assessgroupid, activityId, nodeIndex, assessstaus, perfileid,currPerfile);
						dynamicObjectslist.add(dynamicObject);
					}
				}
				// Rows are saved, and the operation log is written, only when at least one object
				// was built. The summary message and the refresh follow in every case.
				if (dynamicObjectslist.size() > 0) {
					DynamicObject[] saveresult = dynamicObjectslist.toArray(new DynamicObject[0]);
					serviceHelper.save(saveresult);
					OperateLogService.commonWriteLog("24E05ECYZ6K0", "epa_actevalobj", "addothercycle", new MultiLangEnumBridge("确定", "TobePerformSummaryList_10", "opmc-epa-formplugin"),
							new MultiLangEnumBridge("添加非本周期保存成功", "TobePerformSummaryList_11", "opmc-epa-formplugin"), new String[0]);
				}
				this.getView().showMessage(ResManager.loadKDString("共{0}条数据，添加成功{1}条，失败{2}条",
						"TobePerformSummaryList_12", "opmc-epa-business",
						new Object[]{size,size-failcount,failcount}),String.join("\n",errorMsg),MessageTypes.Default);
				this.getView().invokeOperation("refresh");
				break;
			default:
				break;
		}
	}

	/**
	 * Creates an evaluation object placed directly at node 5 with node status MPING, marked as not
	 * from the current period and assigned to the cached group. Person, employee, position
	 * relation and admin org are copied from the file, and pmdorg is stored as perforg. Create and
	 * modify times use the same moment in the request, and both user fields hold the current user.
	 */
	private DynamicObject genDynamicObject(HRBaseServiceHelper serviceHelper, Long assessgroupid, Long activityId, int nodeIndex, String assessstaus, Object perfileid, DynamicObject perfile) {
		DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
		dynamicObject.set("person", perfile.get("person"));
		dynamicObject.set("perffile", perfileid);
		dynamicObject.set("activity", activityId);
		dynamicObject.set("assessstaus", assessstaus);
		dynamicObject.set("assessnode", 5L);
		dynamicObject.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());//待汇总
		dynamicObject.set("iscurperiod", false);
		dynamicObject.set("nodeindex", nodeIndex);
		dynamicObject.set("assgroup", assessgroupid);
		dynamicObject.set("affiliateadminorg", perfile.get("affiliateadminorg"));
		dynamicObject.set("empposrel", perfile.get("empposrel"));
		dynamicObject.set("ressyncstatus", "10");
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("modifytime", new Date());
		dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
		dynamicObject.set("creator", RequestContext.get().getCurrUserId());
		dynamicObject.set("employee",  perfile.get("employee"));
		dynamicObject.set("perforg",  perfile.get("pmdorg"));
		return dynamicObject;
	}

	private void addErrorInfoActivity(DynamicObject perfile, ArrayList<String> errorMsg) {
		// Builds one reason line from the file's name and number for a file that is already in
		// this activity.
		errorMsg.add(ResManager.loadKDString("{0} {1}：绩效档案已存在于考核活动。",
				"TobePerformSummaryList_13", "opmc-epa-business", new Object[]{perfile.get("name"), perfile.get("billno")}));
	}

	private void addErrorinfo(DynamicObject perfile, ArrayList<String> errorMsg) {
		// Builds one reason line from the file's name and number for a file whose archivesstatus
		// is "2".
		errorMsg.add(ResManager.loadKDString("{0} {1}：绩效档案已停止考核。",
				"TobePerformSummaryList_14", "opmc-epa-business", new Object[]{perfile.get("name"), perfile.get("billno")}));
	}

	/**
	 * Loads all selected files in one "id in" query and keys them by id. A selected id with no
	 * matching row is absent from the map.
	 */
	private Map<Long, DynamicObject> getSelectedPerfiles(ListSelectedRowCollection selectedList) {
		HRBaseServiceHelper perffileServiceHelper = new HRBaseServiceHelper("pmd_perffile");
		Long [] longs = selectedList.stream().map(selected -> (Long) selected.getPrimaryKeyValue()).toArray(Long[]::new);
		QFilter qFilter = new QFilter("id", "in", longs);
		DynamicObject[] perfiles = perffileServiceHelper.queryOriginalArray("archivesstatus,id,name,billno,person,employee,empposrel,pmdorg,affiliateadminorg", new QFilter[]{qFilter});
		return Stream.of(perfiles).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("isconfirm", "1");
			int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
			Long prenode = Long.valueOf((int) this.getView().getFormShowParameter().getCustomParam("prenode"));
			operateOption.setVariableValue("prenode", String.valueOf(prenode));
			operateOption.setVariableValue("nodeindex", String.valueOf(nodeIndex));
			this.getView().invokeOperation("groupremove", operateOption);
			this.getView().updateView();
		}
	}

	/**
	 * 不汇总
	 */
	private void notSummary() {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
				.map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
		DynamicObject[] dynamicObjects = PERF_SUM_RESULT_DOMAIN_SERVICE.queryEvalObjWithMpResultById(Arrays.asList(evalObjectIdList));
		List<String> failMessage = PERF_SUM_RESULT_DOMAIN_SERVICE.notSummary(this.getView(), dynamicObjects);
		int failCount = failMessage.size();
		int totalCount = dynamicObjects.length;
		// 校验结果
		if (failCount < 1) {
			this.getView().showSuccessNotification(ResManager.loadKDString("操作成功",
					"TobePerformSummaryList_15", "opmc-epa-formplugin", new Object[0]));
		} else if (totalCount == 1) {
			this.getView().showErrorNotification(failMessage.get(0));
		} else {
			String title = ResManager.loadKDString("共{0}条单据，成功{1}条，失败{2}条，失败原因",
					"TobePerformSummaryList_16", "opmc-epa-formplugin",
					new Object[]{totalCount,totalCount - failCount,failCount});
			this.getView().showMessage(title, String.join("\n", failMessage), MessageTypes.Default);
		}
		this.getView().invokeOperation("refresh");
	}

	/**
	 * 打开修改汇总结果页面
	 */
	private void openModifyMpResultPage() {
		Long activityIdTmp = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		FormShowParameter showParameter = new FormShowParameter();
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		List<Long> evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
				.map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
		showParameter.setFormId("epa_modifympeval");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("activity", activityIdTmp);
		showParameter.setCustomParam("evalObjectIds", evalObjectIdList);
		showParameter.setCustomParam("nodeindex", this.getView().getFormShowParameter().getCustomParam("nodeindex"));
		showParameter.setCloseCallBack(new CloseCallBack(this,"modifyMpResultPage"));
		this.getView().showForm(showParameter);
	}

	/**
	 * 导出弹出提示框
	 */
	@Override
	public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
		IFormView view = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
		IPageCache pageCache = view.getPageCache();
		String activityId = pageCache.get("activityId");
		String exportSource = pageCache.get("exportSource");
		Map<String, String> params = new HashMap<>(2);
		params.put("activityId", activityId);
		params.put("exportSource", exportSource);
		args.setExtParams(SerializationUtils.toJsonString(params));
		HRExportPlugin.super.beforeShowConfirmMessage(args);
	}

	/**
	 * 导出组装数据
	 */
	@Override
	public void beforeWriteData(BeforeWriteDataEventArgs args) {
		// An export with no template rows is left untouched. Otherwise the domain service fills
		// the summary-result data into the rows.
		HRExportPlugin.super.beforeWriteData(args);
		List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
		if (tplDataRows.isEmpty()) {
			return;
		}
		PERF_SUM_RESULT_DOMAIN_SERVICE.assembleMpResultExport(args,tplDataRows);
	}
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
		String fieldName = event.getFieldName();
		switch (fieldName) {
			case "perffile_name":
				this.ShowResultForm();
				break;
			default:
				break;
		}
		args.setCancel(true);
	}

	private void ShowResultForm() {
		// Loads the focused evaluation object. The view-only result dialog opens only when the
		// object has an "mprealrule" reference; otherwise an error notification shows.
		Object focusRowPkId = this.getFocusRowPkId();
		DynamicObject actEvalObj = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByPkValue(Long.parseLong(focusRowPkId.toString()));
		boolean existRule = actEvalObj.getDynamicObject("mprealrule") == null ? false : true;
		if (existRule) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("epa_mpresultdialog");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setStatus(OperationStatus.VIEW);
			formShowParameter.setCustomParam("actObjId",focusRowPkId);
			this.getView().showForm(formShowParameter);
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("无结果汇总记录。",
					"TobePerformSummaryList_17", "opmc-epa-formplugin", new Object[0]));
		}
	}

	/**
	 * 结果汇总-待汇总列表-校验评估对象是否仍在待汇总列表
	 */
	private void validateEvaObj4Export(BeforeDoOperationEventArgs args) {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		if (selectedRows.isEmpty()) {
			return;
		}
		List<Long> evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
				.map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
		DynamicObject[] evalObjDyArr = PERF_SUM_RESULT_DOMAIN_SERVICE.queryEvalObjWithMpResultById(evalObjectIdList);
		int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
		List<String> failMessageList = new ArrayList<>(10);
		for (DynamicObject evalObj : evalObjDyArr) {
			if (PERF_SUM_RESULT_DOMAIN_SERVICE.checkEvaObjNotInToBeMP(nodeIndex, evalObj)) {
				failMessageList.add(ResManager.loadKDString("{0} {1}: 评估对象已不在结果汇总-待汇总列表，操作失败",
						"TobePerformSummaryList_18", "opmc-epa-business",
						new Object[]{evalObj.getString("perffile.name"),evalObj.getString("perffile.billno")}));
			}
		}
		if (failMessageList.size() > 0) {
			String title = ResManager.loadKDString("引出失败，检查引出失败结果：",
					"TobePerformSummaryList_19", "opmc-epa-formplugin", new Object[0]);
			this.getView().showMessage(title, String.join("\n", failMessageList), MessageTypes.Default);
			args.setCancel(true);
		}
	}
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		// The activity id and the "mpsop" key decide how that column's decimals are displayed.
		ListUtil.decimalDisplayeFormatHandle(args,activityId,"mpsop");
	}

	/**
	 * The page id depends on the activity, so opening the view again for the same activity reuses
	 * the same page id. The calc-item overview opens read-only in a new main tab.
	 */
	private void openViewCalcViewPage() {
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setPageId("epa_joinedmpresultmanage_" + activityId);
		showParameter.setFormId("epa_joinedmpresultmanage");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setCustomParam("activity", activityId);
		this.getView().showForm(showParameter);
	}
	/**
	 * 关闭列表自定义合计
	 */
	@Override
	public void setEnableCustomSum(EnableCustomSumEvent args) {
		// The flag is set to false before the super call, so the parent handler receives the event
		// with custom summing already off.
		args.setEnableCustomSum(false);
		super.setEnableCustomSum(args);
	}

}
