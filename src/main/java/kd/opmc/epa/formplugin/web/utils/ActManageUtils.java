/*
 * Refreshes the counts shown in the captions of a parent form's status tabs for one performance
 * activity, one method per process stage: target formulation, evaluation, result confirmation and
 * performance summary. Each refresh method is called from a child view, reads its parent view,
 * asks the shared process-execution service for per-status counts and writes "label（n）" captions
 * into named tab controls on the parent. It then pushes the parent's changes through the child
 * with sendFormAction. getTabCountMap takes the activity id from the parent's data entity and the
 * node index from the child's show parameters, so both must be set before any node-based refresh
 * runs.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.TabPage;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * <p>
 * 绩效方案工具类
 * </p>
 */
public class ActManageUtils {
	 /**
	  * Private constructor keeps this static-only helper from being instantiated.
	  */
	 private ActManageUtils() {

	    }

	 /**
	  * One service instance, fetched when the class loads, is shared by every refresh method for
	  * all count queries.
	  */
	 private static final ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE=ProcessExecuteApplicationService.getInstance();
	 
    /**
     * Fills the parent's to-be-formulated, formulating and formulated tabs. The to-be-formulated
     * count comes from the activity's join-in query (the "joined" entry), not from the node status
     * map that feeds the other two tabs.
     */
    public static void refreshFormulatedCount(IFormView iFormView, Long activityId) {
    	//更新指标制定页签数量
		IFormView parentView = iFormView.getParentView();
		// A child view opened without a parent has no tabs to update, so the whole refresh is
		// skipped.
		if(!ObjectUtils.isEmpty(parentView)) {
			//制定目标节点数量
	    	Map<String, Integer> tabCountMap = getTabCountMap(iFormView, parentView, NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId());
	        //加入了该活动的人员数量
	    	Map<String, Integer> joinInCountMap = PROCESS_EXECUTE_APPLICATION_SERVICE.queryJoinInCountByActId(activityId);
	    	//待制定
	    	int tobeFormulatedCount = joinInCountMap.get("joined");
	    	//已制定（制定中）
	    	int formulatingCount = tabCountMap.get(AssessNodeStatusEnum.TARGET_FORMULATING.getLabelName());
	    	
	    	//已完成（已制定）
	    	int completedCount = tabCountMap.get(AssessNodeStatusEnum.TARGET_FORMULATED.getLabelName());
	    	// The tab keys must match controls on the parent form, because the results are cast
	    	// straight to TabPage and their captions are set with no further check.
	    	TabPage tobeFormulatedAp = (TabPage) parentView.getControl("tobeformulatedap");
	    	TabPage formulatingAp = (TabPage) parentView.getControl("formulatingap");
	    	TabPage formulatedAp = (TabPage) parentView.getControl("formulatedap");
			// Each count fills the %s placeholder of its localized caption. For example, 3 joined
			// people show as "待制定（3）".
			tobeFormulatedAp.setText(new LocaleString(ResManager.loadKDString("待制定（%s）", "ActManageUtils_0", "opmc-epa-formplugin", tobeFormulatedCount)));
			formulatingAp.setText(new LocaleString(ResManager.loadKDString("制定中（%s）", "ActManageUtils_1", "opmc-epa-formplugin", formulatingCount)));
			formulatedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ActManageUtils_2", "opmc-epa-formplugin", completedCount)));
			// The captions were changed on the parent while running in the child, so this sends
			// the parent's pending control updates to the client.
			iFormView.sendFormAction(parentView);
		}
	}

	/**
	 * Same pattern for the evaluation-process node: to-be-started, evaluating and evaluated
	 * counts, each mapped one-to-one onto its own tab.
	 */
	public static void refreshEvaluateCount(IFormView iFormView) {
		IFormView parentView = iFormView.getParentView();
		if(!ObjectUtils.isEmpty(parentView)) {
			//评估过程节点数量
	    	Map<String, Integer> tabCountMap = getTabCountMap(iFormView, parentView, NodeTabMapEnum.EVAL_PROCESS.getNodeId());
	    	//待启动
	    	int tobeevaluatedCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName());
	    	//评估中
	    	int evaluatingCount = tabCountMap.get(AssessNodeStatusEnum.EVALUATING.getLabelName());
	    	
	    	//已完成
	    	int completedCount = tabCountMap.get(AssessNodeStatusEnum.EVALUATED.getLabelName());
	    	TabPage tobeEvaluatedAp = (TabPage) parentView.getControl("tobeevaluatedap");
	    	TabPage evaluatingAp = (TabPage) parentView.getControl("evaluatingap");
	    	TabPage evaluatedAp = (TabPage) parentView.getControl("evaluatedap");
			tobeEvaluatedAp.setText(new LocaleString(ResManager.loadKDString("待启动（%s）", "ActManageUtils_3", "opmc-epa-formplugin", tobeevaluatedCount)));
			evaluatingAp.setText(new LocaleString(ResManager.loadKDString("评估中（%s）", "ActManageUtils_4", "opmc-epa-formplugin", evaluatingCount)));
			// Every "completed" tab in this class loads its caption under the same resource key,
			// ActManageUtils_2, with the same text.
			evaluatedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ActManageUtils_2", "opmc-epa-formplugin", completedCount)));
			iFormView.sendFormAction(parentView);
		}
	}

	/**
	 * Resolves per-status counts for one node of the activity and returns them keyed by the status
	 * label names that the callers look up.
	 */
	private static Map<String, Integer> getTabCountMap(IFormView iFormView, IFormView parentView, Long nodeId) {
		IDataModel parentModel = parentView.getModel();
		// The activity id is the primary key of the parent form's current data entity, so the
		// parent must be showing a saved activity.
		Long activityId = (Long) parentModel.getDataEntity().getPkValue();
		// The child must have been opened with a "nodeindex" custom parameter, because the value
		// is cast straight to int.
		int nodeIndex = (int) iFormView.getFormShowParameter().getCustomParam("nodeindex");
    	return PROCESS_EXECUTE_APPLICATION_SERVICE.queryNodeCountByActId(activityId, nodeIndex, nodeId);
	}

	/**
	 * Fills the result-confirmation tabs. Six statuses are read but only three tabs exist, so
	 * several statuses share the middle tab.
	 */
	public static void refreshConfirmCount(IFormView iFormView) {
		IFormView parentView = iFormView.getParentView();
		if(!ObjectUtils.isEmpty(parentView)) {
			//结果确认节点数量
	    	Map<String, Integer> tabCountMap = getTabCountMap(iFormView, parentView, NodeTabMapEnum.RESULT_CONFIRM.getNodeId());
	    	//待确认
	    	int tobeConfirmedCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_CONFIRMED.getLabelName());
	    	//确认中
	    	int confirmingCount = tabCountMap.get(AssessNodeStatusEnum.CONFIRMING.getLabelName());
	    	//待申诉
	    	int tobeAppealCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_APPEAL.getLabelName());
	    	//申诉中
	    	int appealingCount  = tabCountMap.get(AssessNodeStatusEnum.APPEALING.getLabelName());
	    	//已终止
	    	int terminateCount  = tabCountMap.get(AssessNodeStatusEnum.TERMINATE.getLabelName());
	    	//已完成（已确认）
	    	int confirmedCount = tabCountMap.get(AssessNodeStatusEnum.CONFIRMED.getLabelName());
	    	TabPage toConfirmedAp = (TabPage) parentView.getControl("tobeconfirmedap");
	    	TabPage confirmingAp  = (TabPage) parentView.getControl("confirmingap");
	    	TabPage confirmedAp  = (TabPage) parentView.getControl("confirmedap");
	    	toConfirmedAp.setText(new LocaleString(ResManager.loadKDString("待确认（%s）", "ActManageUtils_5", "opmc-epa-formplugin", tobeConfirmedCount)));
	    	// The confirming tab shows the sum of confirming, to-be-appealed, appealing and
	    	// terminated rows. For example, 2 + 1 + 1 + 0 appears as "确认中（4）".
	    	confirmingAp.setText(new LocaleString(ResManager.loadKDString("确认中（%s）", "ActManageUtils_6", "opmc-epa-formplugin", (confirmingCount+tobeAppealCount+appealingCount+terminateCount))));
	    	confirmedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ActManageUtils_2", "opmc-epa-formplugin", confirmedCount)));
			iFormView.sendFormAction(parentView);
		}
	}
	
	/**
	 * Unlike the other refreshes, the caller supplies the parent view, the previous node and the
	 * activity id, and the counts come from a summary query rather than getTabCountMap.
	 */
	public static void refreshPerformSummaryCount(IFormView view, IFormView parentView, Long preNode, Long activityId) {
		if (!ObjectUtils.isEmpty(parentView)) {
			//待汇总、已完成数量
			Map<String, Integer> result = PROCESS_EXECUTE_APPLICATION_SERVICE.queryPerformSummaryCountByActId(activityId, preNode, 5L);
			// The summary query returns its counts under the keys "notcompletedCount" and
			// "completedCount", which feed the two tabs.
			int toBePerformSummaryCount = result.get("notcompletedCount");
			int performSummaryedCount = result.get("completedCount");
	    	TabPage toperformsumAp = (TabPage) parentView.getControl("toperformsum");
	    	TabPage performsumedAp  = (TabPage) parentView.getControl("performsumed");
	    	
	    	toperformsumAp.setText(new LocaleString(ResManager.loadKDString("待汇总（%s）", "ActManageUtils_7", "opmc-epa-formplugin", toBePerformSummaryCount)));
	    	performsumedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ActManageUtils_2", "opmc-epa-formplugin", performSummaryedCount)));
			// The form action is sent through the given view, which must be a child of parentView
			// for the updates to reach the parent.
			view.sendFormAction(parentView);
		}
	}
}
