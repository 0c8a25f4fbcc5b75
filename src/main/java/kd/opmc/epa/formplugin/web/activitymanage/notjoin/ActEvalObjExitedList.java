/*
 * Lists the evaluation objects of one assessment activity whose assess status is Exited, and
 * guards the "readd" operation on them. setFilter narrows rows by the "activity" custom parameter.
 * beforeDoOperation loads the activity through the parent view's primary key and cancels a readd
 * once that activity is COMPLETED. After a readd, afterDoOperation refreshes the parent's joined
 * tab, the parent and this list, so re-added objects leave this list and appear on the joined
 * side.
 */
package kd.opmc.epa.formplugin.web.activitymanage.notjoin;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;

public class ActEvalObjExitedList extends EvalObjBaseList {

	private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService
			.getInstance();

	@Override
	public void setFilter(SetFilterEvent filterEvent) {
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		// Both conditions are ANDed, so rows from other activities, or in any other assess status,
		// never appear here.
		QFilter filter = new QFilter("activity", QCP.equals, activityId).and("assessstaus", QCP.equals,
				AssessStausEnum.Exited.getStatus());
		filterEvent.getQFilters().add(filter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// The parent form's primary key is taken as the activity id here, and the cast assumes the
		// parent was opened with a BaseShowParameter.
		BaseShowParameter showParameter = (BaseShowParameter) this.getView().getParentView().getFormShowParameter();
		Object pkId = showParameter.getPkId();
		DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(pkId);
		String activityStatus = activityDynObj.getString("activitystatus");

		// 考核活动结束后不可操作列表
		if (HRStringUtils.equalsIgnoreCase(
				("readd"), operateKey)
				&& ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
			this.getView().showErrorNotification(ResManager.loadKDString("考核活动已结束，该功能不可用",
					"ActEvalObjExitedList_0", "opmc-epa-formplugin", new Object[0]));
			args.setCancel(true);
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (HRStringUtils.equalsIgnoreCase("readd",
				operateKey)) {
			this.getView().getParentView().invokeOperation("refreshjoinedtab");
			this.getView().getParentView().invokeOperation("refresh");
			this.getView().invokeOperation("refresh");
			// The refresh requests were queued on the parent view, so its actions are sent
			// explicitly to reach the client from this child view's request.
			this.getView().sendFormAction(this.getView().getParentView());
		}
	}

}
