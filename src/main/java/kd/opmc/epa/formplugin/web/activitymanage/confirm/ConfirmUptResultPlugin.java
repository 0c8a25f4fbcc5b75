/*
 * Dialog for changing a confirmed performance result whose status is "disagree". It uses the base
 * class's score and level handling, sets its own title and also requires the level when a level
 * scheme exists. validate() reloads the evaluation object and allows the change only in the appeal
 * status and only for an enabled user or inside a workflow. A successful "confirm" returns the
 * score, level and reason to the parent page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 结果确认界面：手动调整评分
 */
public class ConfirmUptResultPlugin extends ConfirmUpdateTplBasePlugin {
	private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE =
			ActivityEvaluationObjectDomainService.getInstance();
	// 应用层服务
	protected static final ActEvalObjDetailApplicationService APP_SERVICE =
			ActEvalObjDetailApplicationService.getInstance();

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		final LocaleString forTitle = ResManager.getLocaleString(
				ResManager.loadKDString("修改结果", "ConfirmUptResultPlugin_0",
						"opmc-epa-formplugin"),
				"ConfirmUptResultPlugin_0", "opmc-epa-formplugin");
		this.getView().setFormTitle(forTitle);
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		// The base class's permission check and validate() run first; the level-required check
		// below can cancel the operation as well.
		super.beforeDoOperation(args);

		final String levelKey = ResManager.loadKDString("“确认等级”", "ConfirmUptResultPlugin_1",
				"opmc-epa-formplugin");
		this.mustInputValidate(args, levelKey);
	}

	@Override
	protected String validate() {
		final Long evalObjId = (Long) this.getView().getFormShowParameter()
				.getCustomParam("actevalobj");
		final DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE
				.queryEvalObjWithScoreById(Collections.singletonList(evalObjId));
		// One id is queried, and the first element is taken as its evaluation object.
		final DynamicObject evalObj = evalObjs[0];
		// The confirmed status is tested before the general status test so it gets its own
		// "refresh the list" message.
		if (AssessNodeStatusEnum.CONFIRMED.getStatus()
				.equals(evalObj.get("nodestatus"))) {
			return ResManager.loadKDString("结果确认已完成，请刷新列表。",
					"ConfirmUptResultPlugin_2", "opmc-epa-formplugin");
		}
		// Any status other than the appeal status is rejected.
		if (!AssessNodeStatusEnum.TO_BE_APPEAL.getStatus().equals(evalObj.get("nodestatus"))) {
			return ResManager.loadKDString("仅支持修改状态为“不认同”绩效结果。",
					"ConfirmUptResultPlugin_3", "opmc-epa-formplugin");
		}
		final Long personId = evalObj.getLong("person.id");
		final Map<Long, Long> personIdUserIdMap = ListUtils
				.getBosUserIdsByPersonIds(Collections.singletonList(personId));
		Long userId = personIdUserIdMap.get(personId);
		// The change is blocked only when the mapped platform user is disabled and the call is not
		// running inside a workflow.
		if (!ListUtils.queryUserIsEnable(userId) && !ListUtils.isWorkFlow()) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("员工已在平台禁用。", "ConfirmUptResultPlugin_4",
									"opmc-epa-formplugin"));
			// The same text is also returned, so the base class cancels the operation.
			return ResManager.loadKDString("员工已在平台禁用。", "ConfirmUptResultPlugin_4",
					"opmc-epa-formplugin");
		}

		return null;
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		final boolean success = args.getOperationResult().isSuccess();
		if (success) {
			final String operateKey = args.getOperateKey();
			if ("confirm".equals(operateKey)) {
				this.returnData2ParentPage();
			}
			// Any successful operation clears the modified flag, so closing afterwards does not
			// prompt.
			this.getModel().setDataChanged(false);
		}
	}

	private void returnData2ParentPage() {
		BigDecimal score = (BigDecimal) this.getModel().getValue("scorefield");
		String level = (String) this.getModel().getValue("levelfield");
		Object reason = this.getModel().getValue("reason");
		// The parent receives the keys "score", "level" and "reason"; score and level are the
		// field values as stored, and level is the seq.
		JSONObject resultData = new JSONObject();
		resultData.put("score", score);
		resultData.put("level", level);
		resultData.put("reason", reason);
		this.getView().returnDataToParent(resultData);
	}

}
