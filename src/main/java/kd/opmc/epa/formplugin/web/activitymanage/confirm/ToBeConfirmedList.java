/*
 * Lists the evaluation objects of one activity that are waiting for confirmation, and starts
 * confirmation for the selected rows. setFilter shows objects that were evaluated at the previous
 * node, counted from the page's "nodeindex" parameter, and that are still in progress. After the
 * confirm_startup operation, the selected objects go through ListUtils.doStartConfirm with a
 * validator and with updateEvalObj as the updater. The result map is then reported through
 * batchResponseHandle. Operations are blocked when the permission check returns a message.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * 被评估对象待确认列表
 **/
public class ToBeConfirmedList extends EvalObjBaseList {
	private static final Log log = LogFactory.getLog(ToBeConfirmedList.class);

	private static final String CONFIRM_STARTUP = "confirm_startup";

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListUtils.filterContainerInit(this.getView(), args);
	}

	@Override
	public void setFilter(SetFilterEvent filterEvent) {
		ListUtils.specialFilterHandle(this.getView(), filterEvent.getQFilters(), AssessScoreAbbrEnum.FLOP.getCode());
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

		// The Integer parameter is unboxed to int, so a missing "nodeindex" parameter throws a
		// NullPointerException.
		int nodeindex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");

		// 上一节点已评估且考核进行中的评估对象
		QFilter filter = new QFilter("activity", "=", activityId).and(new QFilter("nodestatus", "=", AssessNodeStatusEnum.EVALUATED
				.getStatus())).and(new QFilter("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus()))
				.and(new QFilter("nodeindex", "=", nodeindex -1));

		filterEvent.getQFilters().add(filter);
		filterEvent.setOrderBy("modifytime desc,perffile.billno  asc");
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		ListUtils.listGradeFormatHandle(args, this.getView(), AssessScoreAbbrEnum.FSOP.getCode(),
				AssessScoreAbbrEnum.FLOP.getCode(), "floplevel.id");
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		ListUtils.decimalDisplayeFormatHandle(args, this.getView(), AssessScoreAbbrEnum.FSOP.getCode());
		ListUtils.cycleTypeHandle(args, this.getView());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// An empty message lets the operation proceed. Otherwise the error is shown, and the
		// operation is cancelled.
		String resultMsg = ListUtils.permCheck();
		if (HRStringUtils.isEmpty(resultMsg)) {
			return;
		}
		getView().showErrorNotification(resultMsg);
		args.setCancel(true);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
		case CONFIRM_STARTUP:
			// The evaluation objects are built from the selected rows. If none are found, nothing
			// is started and no message is shown.
			DynamicObject[] evaluationObjects = ListUtils.getEvaluationObjects(this.getSelectedRows());
			if (ObjectUtils.isEmpty(evaluationObjects)) {
				return;
			}

			this.startUpHandle(evaluationObjects);
			break;
		// Besides starting confirmation, only "refresh" is handled, and it updates the confirm
		// count.
		case "refresh":
			ActManageUtils.refreshConfirmCount(this.getView());
		}
	}

	private void startUpHandle(DynamicObject[] evaluationObjects) {
		Map<Long, String> validateMap = ListUtils.doStartConfirm(evaluationObjects, evalObj -> {
			// The recalculation check applies only to objects at the EVAL_PROCESS node. For them,
			// a message is returned while isincalc is true; otherwise an empty string is returned.
			if (evalObj.getLong("assessnode.id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId()) {
				// 【员工考核】中 并存在isIncalc属性且为true
				if (evalObj.getDynamicObjectType().getProperties().containsKey("isincalc")) {
					if (evalObj.getBoolean("isincalc")) {
						return ResManager.loadKDString("员工考核评估重算中，请稍后启动确认。", "ToBeConfirmedList_0",
								"opmc-epa-formplugin", new Object[0]);
					}
				}
			}
			return "";
		}, this::updateEvalObj);

		// The per-object results in validateMap are handed over together with the localized
		// success text "启动确认成功。".
		ListUtils.batchResponseHandle(this.getView(), validateMap, CONFIRM_STARTUP, ResManager
				.loadKDString("启动确认成功。", "ToBeConfirmedList_1", "opmc-epa-formplugin", new Object[0]));
	}

	private void updateEvalObj(DynamicObject evaluationObj) {
		// The page's nodeindex is written onto the object, and nodestatus becomes CONFIRMING. A
		// page with nodeindex 3 moves an object from index 2 to index 3, so the object no longer
		// matches setFilter's "nodeindex minus one and EVALUATED" condition.
		int nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
		log.info(
				" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------",
				AssessNodeStatusEnum.CONFIRMING.getNodeId(), nodeIndex, AssessNodeStatusEnum.CONFIRMING.getStatus());
		// modifytime is refreshed, and both confirm lists sort by it in descending order.
		evaluationObj.set("modifier", UserServiceHelper.getCurrentUserId());
		evaluationObj.set("modifytime", new Date());
		evaluationObj.set("assessnode", AssessNodeStatusEnum.CONFIRMING.getNodeId());
		evaluationObj.set("nodeindex", nodeIndex);
		evaluationObj.set("nodestatus", AssessNodeStatusEnum.CONFIRMING.getStatus());
		// The values under the FSOP and FLOP codes, along with the source, level and score system
		// fields, are copied into their confirm counterparts. This way confirmation starts from
		// the evaluated results.
		evaluationObj.set(AssessScoreAbbrEnum.CFSOP.getCode(), evaluationObj.get(AssessScoreAbbrEnum.FSOP.getCode()));
		evaluationObj.set(AssessScoreAbbrEnum.CFLOP.getCode(), evaluationObj.get(AssessScoreAbbrEnum.FLOP.getCode()));
		evaluationObj.set("cfsopsource", evaluationObj.get("fsopsource"));
		evaluationObj.set("cfloplevel", evaluationObj.get("floplevel"));
		evaluationObj.set("cfsopscoresystem", evaluationObj.get("fsopscoresystem"));
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		ListUtils.billListHyperLinkClick(args, this.getView());

	}
}
