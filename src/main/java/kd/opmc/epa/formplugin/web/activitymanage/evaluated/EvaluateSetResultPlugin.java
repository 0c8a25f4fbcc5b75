/*
 * Backs a dialog where the user sets a performance score, an optional level and a reason for one
 * or more evaluated objects of an assessment activity, then hands the result back to the opening
 * page. On new data it reads the caller's custom parameters, shapes the title and panels by
 * operation type, and loads the activity's assess form. It caches precision, rounding type, score
 * bounds, the score-to-level mapping flag and the level-hidden flag in the page cache. Score
 * edits, confirm validation and the returned result all read that cache. setPageContent must fill
 * it before the level combo is built.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

import org.apache.commons.lang3.StringUtils;

/**
 * 对象评估面板操作
 */
public class EvaluateSetResultPlugin extends AbstractBasePlugIn {

	/**
	 * Service singletons fetched once per class load and shared by every instance of this plugin.
	 */
	private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService
			.getInstance();

	private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService
			.getInstance();

	private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService
			.getInstance();

	private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService
			.getInstance();

	private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY = ExecuteSchemeEntityService
			.getInstance();

	private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService
			.getInstance();

	/**
	 * Entry point of the dialog. An activity id and an operation type are both required; without
	 * either it returns early. The title, total label and score bounds then stay unset, so a
	 * missing bound counts as zero in the range check.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		FormShowParameter parameter = this.getView().getFormShowParameter();
		Long activityId = (Long) parameter.getCustomParam("activity");
		if (Objects.isNull(activityId)) {
			return;
		}

		String operationType = (String) parameter
				.getCustomParam("operationType");
		if (StringUtils.isEmpty(operationType)) {
			return;
		}
		LocaleString forTitle = null;

		Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(16);
		// Operation "0" and "1" use the warm background and hide vectorap1, while "2" uses the
		// blue one and hides vectorap. Each case hides two of the three hint panels, keeping
		// hintap, hintap1 and hintap2 respectively. Any other value leaves the title null and the
		// metadata map empty.
		switch (operationType) {
		case "0":
			forTitle = ResManager.getLocaleString("不参与评估",
					"EvaluateSetResultPlugin_2",
					"opmc-epa-formplugin");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "hintap1", "hintap2" });
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "vectorap1" });
			fieldMap.put("bc", "#FFF1D4");
			break;
		case "1":
			forTitle = ResManager.getLocaleString("结束评估",
					"EvaluateSetResultPlugin_3",
					"opmc-epa-formplugin");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "hintap2", "hintap" });
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "vectorap1" });
			fieldMap.put("bc", "#FFF1D4");
			break;
		case "2":
			forTitle = ResManager.getLocaleString("修改评估结果",
					"EvaluateSetResultPlugin_4",
					"opmc-epa-formplugin");
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "hintap", "hintap1" });
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "vectorap" });
			fieldMap.put("bc", "#E1EFFF");
			break;
		default:
			break;
		}

		this.getView().setFormTitle(forTitle);
		// Loads the form settings and fills the page cache before the total label and the panel
		// colour are applied.
		this.setPageContent(activityId);

		String evalCount = (String) parameter.getCustomParam("evalCount");
		setTotalNumLab(evalCount);
		// Sends the "bc" value chosen in the switch to the flexpanelap container.
		this.getView().updateControlMetadata("flexpanelap", fieldMap);
	}

	private void setTotalNumLab(String evalCount) {
		Label totalnumlap = this.getControl("totalnumlab");
		totalnumlap.setText(setNull2Zero(evalCount));
	}

	/**
	 * Maps null or "" to "0", so a caller without evalCount shows a total of 0.
	 */
	private String setNull2Zero(String num) {
		return StringUtils.isEmpty(num) ? "0" : num;
	}

	/**
	 * Finds the assess form for the activity and, on success, runs three steps in a fixed order.
	 * The mapping flag and the score range are cached first, because the style step reads
	 * numaccuracy, scaletype, isMappinng and assessFormId from the cache. If the activity or its
	 * form is not found, only the default 0–0 range is cached.
	 */
	private void setPageContent(Long activityId) {
		DynamicObject atcivityDy = ACTIVITY_ENTITY_SERVICE
				.queryAssessFormByActivity(activityId);
		if (Objects.isNull(atcivityDy)) {
			this.setDefualtScoreRange();
			return;
		}

		long assessFormId = atcivityDy.getLong("assessform.id");
		// 如果是0或者未挂评估参数表
		if (assessFormId == 0L) {
			// An activity without its own assess form falls back to the one configured on its
			// execute scheme.
			DynamicObject executeSchemeDy = EXECUTE_SCHEME_ENTITY
					.queryOne(atcivityDy.get("executescheme_id"));
			assessFormId = executeSchemeDy.getLong("assessform_id");
		}
		DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE
				.queryAssessFormByPk(assessFormId);
		if (Objects.isNull(assessForm)) {
			this.setDefualtScoreRange();
			return;
		}
		this.isScoreMappingLeval(assessFormId);
		this.setScoreRange2PageCache(assessForm);
		this.setScoreAndLevelStyle(assessForm);

	}

	/**
	 * 是否已维护分数与等级的映射配置
	 */
	private void isScoreMappingLeval(Long assessFormId) {
		// Stores the result as "1" or "0" so that genaratePerfLevelSelect and propertyChanged can
		// read it as a string.
		IPageCache pageCache = this.getView().getPageCache();
		boolean isMappinng = ASSESS_FORM_DOMAIN_SERVICE
				.isScoreMappingLeval(assessFormId);
		pageCache.put("isMappinng", isMappinng ? "1" : "0");
	}

	/**
	 * The score field is always mandatory. The level field is mandatory only while the
	 * isValidateLevel parameter is on. When the form has no summary level table or the
	 * isVisibleLevel parameter is off, the level is made optional and hidden. Setting
	 * levelVisibleFlag to "1" then makes checkScore, beforeDoOperation and propertyChanged skip
	 * every level rule.
	 */
	private void setScoreAndLevelStyle(DynamicObject assessForm) {
		IPageCache pageCache = this.getView().getPageCache();

		DecimalEdit decimalEdit = this.getControl("scorefield");
		decimalEdit.setMustInput(true);
		this.setPageInitScore();
		FieldEdit combofield = this.getControl("levelfield");
		boolean isValidateLevel = EvalObjUtils
				.requireLevelAndScoreParam("isValidateLevel");
		if (isValidateLevel) {
			combofield.setMustInput(true);
		} else {
			combofield.setMustInput(false);
		}
		boolean isVisibleLevel = EvalObjUtils
				.requireLevelAndScoreParam("isVisibleLevel");
		DynamicObject sumperflevel = assessForm
				.getDynamicObject("sumperflevel");
		if (Objects.isNull(sumperflevel) || !isVisibleLevel) {
			combofield.setMustInput(false);
			this.getView().setVisible(Boolean.FALSE, new String[] { "levelfield" });
			pageCache.put("levelVisibleFlag", "1");
			return;
		}
		DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY
				.loadSingle(sumperflevel.getPkValue());
		genaratePerfLevelSelect(sumPerfLevel);
	}

	/**
	 * Prefills the score only when modifying (operation "2") a single object (evalCount "1") with
	 * a known sscore. The score is rounded like user input. Scaletype "10" rounds up, "20" rounds
	 * down, and anything else rounds half up. For example, 87.456 with numaccuracy "1" becomes
	 * 87.5, 87.4 and 87.5 respectively.
	 */
	private void setPageInitScore() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String operationType = (String) parameter
				.getCustomParam("operationType");
		if (StringUtils.isEmpty(operationType)) {
			return;
		}
		if (!StringUtils.equals(operationType, "2")) {
			return;
		}
		String evalCount = (String) parameter.getCustomParam("evalCount");
		BigDecimal sscore = (BigDecimal) parameter.getCustomParam("sscore");

		if (StringUtils.isEmpty(evalCount)
				|| !StringUtils.equals(evalCount, "1") || Objects.isNull(sscore)) {
			return;
		}
		IPageCache pageCache = this.getView().getPageCache();
		String numaccuracy = pageCache.get("numaccuracy");
		String scaletype = pageCache.get("scaletype");
		if (StringUtils.isNotEmpty(numaccuracy)) {
			sscore = sscore.setScale(Integer.parseInt(numaccuracy),
					StringUtils.equals(scaletype, "10") ? BigDecimal.ROUND_UP
							: (StringUtils.equals(scaletype, "20")
									? BigDecimal.ROUND_DOWN
									: BigDecimal.ROUND_HALF_UP));
		}
		this.getView().getModel().setValue("scorefield", sscore);
	}

	/**
	 * Builds the level combo from the level table's entries, using each entry's primary key as
	 * both id and value and its levelname as caption.
	 */
	private void genaratePerfLevelSelect(DynamicObject sumPerfLevel) {
		DynamicObjectCollection entryentity = sumPerfLevel
				.getDynamicObjectCollection("entryentity");
		if (CollectionUtils.isEmpty(entryentity)) {
			return;
		}
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String operationType = (String) parameter
				.getCustomParam("operationType");
		String evalCount = (String) parameter.getCustomParam("evalCount");
		String slevel = (String) parameter.getCustomParam("slevel");
		BigDecimal sscore = (BigDecimal) parameter.getCustomParam("sscore");
		List<ComboItem> combos = new ArrayList<>(10);
		String defultLevelPk = null;
		for (DynamicObject entry : entryentity) {
			ComboItem item = new ComboItem();
			item.setId(String.valueOf(entry.getPkValue()));
			// slevel is compared with the entry's seq, not its key. If several entries share that
			// seq, the last match wins because the loop never breaks.
			String seq = entry.getString("seq");
			if (StringUtils.isNotEmpty(slevel)
					&& StringUtils.equals(seq, slevel)) {
				defultLevelPk = String.valueOf(entry.getPkValue());
			}
			item.setCaption(new LocaleString(entry.getString("levelname")));
			item.setValue(String.valueOf(entry.getPkValue()));
			combos.add(item);
		}

		ComboEdit comboEdit = this.getControl("levelfield");
		comboEdit.setComboItems(combos);

		boolean isInitLevel = EvalObjUtils
				.requireLevelAndScoreParam("isInitLevel");
		// With the isInitLevel parameter off, the combo is filled but no level is preselected.
		if (!isInitLevel) {
			return;
		}

		// 单个评估对象且有默认等级时才回显
		if (StringUtils.isNotEmpty(evalCount)
				&& StringUtils.equals(evalCount, "1") && StringUtils.isNotEmpty(defultLevelPk)) {
			this.getModel().setValue("levelfield", defultLevelPk);
			return;
		}
		// Otherwise the level is derived from sscore. This covers a multi-object call or an slevel
		// that matched no entry, and it needs a cached mapping and a known score. For example,
		// evalCount "3" with sscore 90 and isMappinng "1" selects the level that requireLevelPk
		// returns for 90.
		IPageCache pageCache = this.getView().getPageCache();
		String isMappinng = pageCache.get("isMappinng");
		if ("0".equals(isMappinng)||Objects.isNull(sscore)) {
			return;
		}
		
		String levelPk = ASSESS_FORM_DOMAIN_SERVICE.requireLevelPk(Long.parseLong(pageCache.get("assessFormId")), sscore);
		this.getView().getModel().setValue("levelfield", levelPk);
		
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		String operateKey = ((AbstractOperate) source).getOperateKey();

		IPageCache pageCache = this.getView().getPageCache();
		String levelVisibleFlag = pageCache.get("levelVisibleFlag");

		boolean isValidateLevel = EvalObjUtils
				.requireLevelAndScoreParam("isValidateLevel");

		switch (operateKey) {
		case "donothing_comfire":
			boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
			if(!actPerm) {
				args.setCancel(true);
				return;
			}

			if (!this.checkScore(levelVisibleFlag)) {
				args.setCancel(true);
				return;
			}

			// The level is tip-checked as required only while it is visible and the
			// isValidateLevel parameter is on. Otherwise only the score is tip-checked.
			if ((StringUtils.isNotEmpty(levelVisibleFlag)
					&& StringUtils.equals(levelVisibleFlag, "1"))
					|| !isValidateLevel) {
				if (!this.checkCalcMustInput("scorefield")) {
					args.setCancel(true);	
				}					
			} else {
				if (!this.checkCalcMustInput("scorefield", "levelfield")) {
					args.setCancel(true);
				}
			}

			break;
		default:
			break;
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey) {
		case "donothing_comfire":
			this.returnData2ParentPage();
			break;
		default:
			break;
		}
	}

	/**
	 * In modify mode, nothing is returned unless propertyChanged recorded a change ("1"). A
	 * missing or "0" flag counts as unchanged.
	 */
	private void returnData2ParentPage() {
		IPageCache pageCache = this.getView().getPageCache();
		String dataChanged = pageCache.get("dataChanged");

		FormShowParameter parameter = this.getView().getFormShowParameter();
		String operationType = (String) parameter.getCustomParam("operationType");
		if (HRStringUtils.equals("2", operationType)
				&& (HRStringUtils.isEmpty(dataChanged) || HRStringUtils.equals("0", dataChanged))) {
			return;
		}

		BigDecimal score = (BigDecimal) this.getModel().getValue("scorefield");
		String level = (String) this.getModel().getValue("levelfield");
		Object reason = this.getModel().getValue("reason");
		JSONObject resultData = new JSONObject();
		resultData.put("score", score);
		// The selected combo value is a level key, but the parent receives that level's seq, the
		// same kind of value it passes in as slevel. An empty selection is sent as "".
		level = StringUtils.isEmpty(level) ? "" : this.requireSeqByLevelPK(
				Long.parseLong(pageCache.get("assessFormId")), level);
		resultData.put("level", level);
		resultData.put("reason", reason);
		this.getView().returnDataToParent(resultData);
	}

	/**
	 * Reloads the form and its level table to turn a level key back into its seq. It returns ""
	 * when the form has no level table, the table has no entries, or no entry key matches.
	 */
	private String requireSeqByLevelPK(Long assessFormId, String level) {
		String seq = "";
		DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE
				.queryAssessFormByPk(assessFormId);
		DynamicObject sumperflevel = assessForm
				.getDynamicObject("sumperflevel");
		if (Objects.isNull(sumperflevel)) {
			return seq;
		}
		DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY
				.loadSingle(sumperflevel.getPkValue());
		DynamicObjectCollection entryentity = sumPerfLevel
				.getDynamicObjectCollection("entryentity");
		if (CollectionUtils.isEmpty(entryentity)) {
			return seq;
		}

		for (DynamicObject entry : entryentity) {
			String entryPk = String.valueOf(entry.getPkValue());
			if (StringUtils.isNotEmpty(level)
					&& StringUtils.equals(level, entryPk)) {
				seq = entry.getString("seq");
				break;
			}
		}
		return seq;
	}

	/**
	 *
	 * @Description 缓存分值相关的范围值数据
	 *
	 */
	private void setScoreRange2PageCache(DynamicObject assessForm) {
		IPageCache pageCache = this.getView().getPageCache();

		String numaccuracy = assessForm.getString("numaccuracy");
		pageCache.put("numaccuracy", numaccuracy);

		String scaletype = assessForm.getString("scaletype");
		pageCache.put("scaletype", scaletype);

		DynamicObject scoresystem = assessForm
				.getDynamicObject("scoresystem");
		String evaSumLimit = assessForm.getString("evasumlimit");
		String limitmaxscore = assessForm.getString("limitmaxscore");
		String limitminscore = assessForm.getString("limitminscore");
		pageCache.put("evaSumLimit", evaSumLimit);
		pageCache.put("assessFormId", assessForm.getPkValue().toString());
		if (HRStringUtils.isEmpty(evaSumLimit) && Objects.isNull(scoresystem)) {
			this.setDefualtScoreRange();
			return;
		}
		// An empty limit mode with a score system, or the SUM_LIMIT mode, uses the score system's
		// own bounds. APPOINT_SUM_LIMIT uses the form's limitminscore and limitmaxscore. The first
		// three branches return, so the extension call at the end runs only for NOT_LIMIT or a
		// mode that matches none of them.
		if (HRStringUtils.isEmpty(evaSumLimit) || HRStringUtils
				.equals(evaSumLimit, EvaSumLimit.SUM_LIMIT.getValue())) {
			pageCache.put("maxscore", scoresystem.getString("maxscore"));
			pageCache.put("minscore", scoresystem.getString("minscore"));
			return;
		} else if (HRStringUtils.equals(evaSumLimit,
				EvaSumLimit.APPOINT_SUM_LIMIT.getValue())) {
			pageCache.put("maxscore", limitmaxscore);
			pageCache.put("minscore", limitminscore);
			return;
		} else if (HRStringUtils.equals(evaSumLimit,
				EvaSumLimit.NOT_LIMIT.getValue())) {

			DynamicObjectCollection areaEntry = assessForm
					.getDynamicObjectCollection("areaconfentry");

			// NOT_LIMIT widens the score system bounds using the plus/minus config of the first
			// area entry whose areareg key is PLUS_MINUS_AREA_PK. For example, a score system of
			// 0–100 with pluslimit 10 and minuslimit -5 gives a range of -5 to 110. Without such
			// an entry, the plain score system bounds apply.
			List<DynamicObject> plusMinusList = areaEntry.stream()
					.filter(entry -> {
						return AssessRuleConstants.PLUS_MINUS_AREA_PK
								.equals(entry.getDynamicObject("areareg")
										.getPkValue());
					}).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(plusMinusList)) {
				Long areaConf = plusMinusList.get(0).getLong("areaconf");

				DynamicObject plusMinusConfigDy = ASSESS_RULE_APP_SERVICE
						.queryPlusMinusConfigByPk(areaConf);

				BigDecimal maxScore = scoresystem.getBigDecimal("maxscore")
						.add(plusMinusConfigDy.getBigDecimal("pluslimit"));
				BigDecimal minScore = scoresystem.getBigDecimal("minscore")
						.add(plusMinusConfigDy.getBigDecimal("minuslimit"));
				pageCache.put("maxscore", maxScore.toString());
				pageCache.put("minscore", minScore.toString());
			} else {
				pageCache.put("maxscore", scoresystem.getString("maxscore"));
				pageCache.put("minscore", scoresystem.getString("minscore"));
			}

		}

		ObjEvaluationUtils.ExtPointSetScope(assessForm, this.getView());

	}

	/**
	 * @Description 缓存默认的分值相关的范围值数据
	 */
	private void setDefualtScoreRange() {
		this.getView().getPageCache().put("maxscore", "0");
		this.getView().getPageCache().put("minscore", "0");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IPageCache pageCache = this.getView().getPageCache();
		String propertyName = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];

		pageCache.put("dataChanged", this.getModel().getDataChanged() ? "1" : "0");

		if ("scorefield".equals(propertyName)) {
			BigDecimal score = (BigDecimal) changeData.getNewValue();
			if (null == score) {
				return;
			}
			// A non-null score edit clears the flag that the last failed confirm check left
			// behind.
			String validateScoreFlag = pageCache.get("validateScoreFlag");
			if (StringUtils.isNotEmpty(validateScoreFlag)
					&& StringUtils.equals(validateScoreFlag, "1")) {
				pageCache.remove("validateScoreFlag");
			}
			String numaccuracy = pageCache.get("numaccuracy");
			String scaletype = pageCache.get("scaletype");
			String levelVisibleFlag = pageCache.get("levelVisibleFlag");
			// The score is rounded the same way as in setPageInitScore. For example, 88.123 with
			// numaccuracy "2" and scaletype "10" becomes 88.13.
			if (StringUtils.isNotEmpty(numaccuracy)) {
				score = score.setScale(Integer.parseInt(numaccuracy),
						StringUtils.equals(scaletype, "10")
								? BigDecimal.ROUND_UP
								: (StringUtils.equals(scaletype, "20")
										? BigDecimal.ROUND_DOWN
										: BigDecimal.ROUND_HALF_UP));
			}
			// An out-of-range value is rejected silently here. The level is not mapped and the
			// typed value is not replaced with the rounded one. The error appears only on confirm.
			boolean validateFlage = valiateScoreByScoreRange(score, true);
			if (!validateFlage) {
				return;
			}
			String isMappinng = pageCache.get("isMappinng");
			boolean isConvertLevelByScore = EvalObjUtils
					.requireLevelAndScoreParam("isConvertLevelByScore");
			// The level follows the score only with a cached mapping, the isConvertLevelByScore
			// parameter on, and the level field visible.
			if ("1".equals(isMappinng) && isConvertLevelByScore
					&& (StringUtils.isEmpty(levelVisibleFlag)
							|| !StringUtils.equals(levelVisibleFlag, "1"))) {
				String levelPk = ASSESS_FORM_DOMAIN_SERVICE.requireLevelPk(
						Long.parseLong(pageCache.get("assessFormId")),
						score);
				this.getView().getModel().setValue("levelfield", levelPk);
			}
			this.getView().getModel().setValue("scorefield", score);
		}

	}

	/**
	 * Checks that the score is filled, that a level is present when it is required and visible,
	 * and finally that the score is in range, showing a notification on the first failure.
	 */
	private boolean checkScore(String levelVisibleFlag) {
		BigDecimal score = (BigDecimal) this.getView().getModel()
				.getValue("scorefield");
		if (null == score) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请填写绩效评估得分",
							"EvaluateSetResultPlugin_7",
							"opmc-epa-formplugin"));
			return Boolean.FALSE;
		}
		String level = (String) this.getView().getModel()
				.getValue("levelfield");

		boolean isValidateLevel = EvalObjUtils
				.requireLevelAndScoreParam("isValidateLevel");
		if (isValidateLevel && (null == level)
				&& (StringUtils.isEmpty(levelVisibleFlag)
						|| !StringUtils.equals(levelVisibleFlag, "1"))) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请填写绩效评估等级",
							"EvaluateSetResultPlugin_8",
							"opmc-epa-formplugin"));
			return Boolean.FALSE;
		}

		return valiateScoreByScoreRange(score, false);
	}

	/**
	 * @param isFromChange 是否分数发生改变产生
	 */
	private boolean valiateScoreByScoreRange(BigDecimal score,
			boolean isFromChange) {
		IPageCache pageCache = this.getView().getPageCache();
		String maxscore = pageCache.get("maxscore");

		BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? BigDecimal.ZERO
				: new BigDecimal(maxscore);
		String minscore = pageCache.get("minscore");
		BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? BigDecimal.ZERO
				: new BigDecimal(minscore);
		if (score.compareTo(minscoreBig) >= 0
				&& score.compareTo(maxscoreBig) <= 0) {
			return Boolean.TRUE;
		}
		if (isFromChange) {
			return Boolean.FALSE;
		}

		pageCache.put("validateScoreFlag", "1");
		this.getView().showErrorNotification(String.format("%s%s~%s。",
				ResManager.loadKDString("“绩效评估得分”已超出可评分范围，范围：",
						"EvaluateSetResultPlugin_5",
						"opmc-epa-formplugin"),
				minscoreBig.stripTrailingZeros().toPlainString(),
				maxscoreBig.stripTrailingZeros().toPlainString()));
		return Boolean.FALSE;
	}

	/**
	 * Checks every given field rather than stopping at the first empty one, so each empty field
	 * gets its own tip. Hidden controls are skipped. Each visible field gets a tip, either an
	 * error with a message or a success tip without text.
	 */
	private boolean checkCalcMustInput(String... key) {
		FieldTip nameTip;
		boolean checkFlag = true;
		for (String string : key) {
			// 只有控件不为隐藏状态时，才进行校验
			if (!this.getControl(string).isInvisible()) {
				if (HRObjectUtils.isEmpty(this.getModel().getValue(string))) {
					nameTip = this.showValidaTip(false,
							ResManager.loadKDString("值不能为空",
									"EvaluateSetResultPlugin_6",
									"opmc-epa-formplugin"),
							string);
					checkFlag = false;
				} else {
					nameTip = this.showValidaTip(true, null, string);
				}
				this.getView().showFieldTip(nameTip);
			}

		}
		return checkFlag;
	}

	/**
	 * isHide true produces a success tip without text, and false produces a failing tip carrying
	 * msg.
	 */
	private FieldTip showValidaTip(boolean isHide, String msg, String field) {
		FieldTip fieldTip = new FieldTip();
		fieldTip.setSuccess(isHide);
		fieldTip.setFieldKey(field);
		if (!isHide) {
			fieldTip.setTip(msg);
		}
		return fieldTip;
	}

}
