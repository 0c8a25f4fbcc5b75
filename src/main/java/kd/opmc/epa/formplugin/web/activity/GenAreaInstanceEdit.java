/*
 * Drives the edit page of one general-indicator area instance opened from a parent indicator-group
 * view. It draws custom controls from the area configuration and shows either the score panel or
 * the weight panel, depending on the score calculation way passed in the show parameters. Edits of
 * area score, area weight and score system each go through a validate method first; on failure
 * that method restores the old value and sets a page-cache flag. Accepted edits are saved and
 * pushed to indicator-area records through the indicator service. Indicator deletion is split:
 * beforeDoOperation always cancels and asks for confirmation, and confirmCallBack deletes, saves
 * and refreshes.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.constants.IndicatorGroupConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 通用版区域实例编辑界面
 */
public class GenAreaInstanceEdit extends AreaInstanceEdit {

	private static final Log LOG = LogFactory.getLog(GenAreaInstanceEdit.class);

	/**
	 * 添加指标类型
	 */
	private static final String ADD_TYPE_REQ_OP = "addtypereq";
	/**
	 * Page-cache keys, one per guarded field. A value of "true" marks the next change event of
	 * that field as this class restoring an old value, so the matching validate method removes the
	 * key and returns true without running any check.
	 */
	private static final String IS_SYSTEM_SET_VALUE = "isSystemSetValue";
	private static final String IS_SYSTEM_SET_WEIGHT = "isSystemSetWeight";
	private static final String IS_SYSTEM_SET_SCORESYSTEM = "isSystemSetScoreSystem";
	// 默认区域权重最大值
	private static final int ALLWEIGHT = 100;

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		// The parent builds its controls first; the area fields are then drawn from the
		// configuration found by the "confid" custom parameter, skipping the general-edition
		// ignored fields.
		super.loadCustomControlMetas(args);

		FormShowParameter formShowParameter = (FormShowParameter) args.getSource();

		Long confId = (Long) formShowParameter.getCustomParam("confid");
		DynamicObject conf = service.queryNormalConfigByPk(confId);
		// 初始化自定义控件地区实例字段
		DrawAreaUtils.customDrawArea(args, conf, AssessTableConfConstants.GEN_IGNORE_FIELD,AssessRuleConstants.NORM_INDCTR_AREA_PK);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		FormShowParameter formShowParameter = getView().getFormShowParameter();

		// The same "confid" parameter as in loadCustomControlMetas, so the binding logic and the
		// drawn controls use one configuration record.
		Long confId = (Long) formShowParameter.getCustomParam("confid");
		// 计分方式
		String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");

		DynamicObject conf = service.queryNormalConfigByPk(confId);


		// 1.根据评分方式加载数据
		if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			// 权重
			getView().setVisible(Boolean.TRUE, "weightflex");
			getView().setVisible(Boolean.FALSE, "scoreflex");
			// Weight mode. Any other scorecalcway value, null included, falls to the score branch,
			// so the score panel is the default.
			setAreaWeight(conf);
		} else {
			// 分值
			getView().setVisible(Boolean.TRUE, "scoreflex");
			getView().setVisible(Boolean.FALSE, "weightflex");
			setAreaScore(conf);
		}

		// 获取基准分数
		DynamicObject scoreSystem = getScoreSystem();
		// The "scoresystem" parameter must resolve to a record here, because maxscore is read from
		// it directly and then cached as a plain string.
		BigDecimal maxScoreOfSystem = scoreSystem.getBigDecimal("maxscore");

		// validateOfIndicatorScore re-queries the score system instead of reading this cached
		// maxscore.
		getPageCache().put("maxScoreOfSystem", maxScoreOfSystem.toString());
		getPageCache().put("scorecalcway", scoreCalcWay);


		// 区域描述
		buildTips(conf.getString("description"));

		// 标题
		Map<String, Object> props = new HashMap<>(16);
		props.put("text", new LocaleString(conf.getString("areacustname")));
		// The content panel title comes from the configuration's areacustname, not from a resource
		// string.
		getView().updateControlMetadata("conentpanel", props);

		// The area score and area weight controls get their metadata rebuilt from the show
		// parameters before the model is marked unchanged.
		getView().updateControlMetadata("areascore", DrawAreaUtils.getPcScItemMap(formShowParameter));

		// 仅记录日志
		Object limitMaxRatioObj = formShowParameter.getCustomParam("limitmaxratio");
		// The limit ratio is only logged here; validateOfIndicatorWeight reads it again from the
		// show parameters.
		LOG.info("GenAreaInstanceEdit.afterBindData LIMITMAXRATIO :{}", limitMaxRatioObj);

		getView().updateControlMetadata("areaweight", DrawAreaUtils.getPcScopeItemMapFromStr(formShowParameter));

		// Values set during binding could otherwise count as user edits, so the model is marked
		// unchanged once loading is done.
		getModel().setDataChanged(false);

		// 根据是否存在指标绑定设置界面控件的显隐
		DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		// With no indicator rows, the blank placeholder shows and the grid panels hide; with at
		// least one row, the reverse.
		if(CollectionUtils.isEmpty(dynamicObjectCollection)){
			getView().setVisible(true, "blanklap");
			getView().setVisible(false, "entrylap", "flexpanelap7");
		}else{
			getView().setVisible(false, "blanklap");
			getView().setVisible(true, "entrylap", "flexpanelap7");
		}
		// 初始化工具条高度
		OperationStatus status = getView().getFormShowParameter().getStatus();
		// The spacer shows in view status or when there are no rows, and hides only when the page
		// is editable and has rows.
		if (OperationStatus.VIEW.equals(status)) {
			// 查看界面，不显示工具条
			getView().setVisible(true, "spaceflex");
		} else if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
			// 无分录表格，不显示
			getView().setVisible(true, "spaceflex");
		} else {
			getView().setVisible(false, "spaceflex");
		}
	}


	/**
	 * 构建描述
	 *
	 * @param description 描述内容
	 */
	private void buildTips(String description) {
		// An empty description hides the icon. Otherwise a hover tooltip without an icon is
		// attached, with the description placed into the localized "描述：{0}" template.
		if (StringUtils.isEmpty(description)) {
			getView().setVisible(false, "vectordesc");
		} else {
			Vector vectorDesc = (Vector) getControl("vectordesc");
			Tips tips = new Tips();
			tips.setContent(new LocaleString(ResManager.loadKDString("描述：{0}", "GenAreaInstanceEdit_0",
                    "opmc-epa-formplugin", description)));
			tips.setType("text");
			tips.setTriggerType("hover");
			tips.setShowIcon(false);
			tips.setIsConfirm(false);
			vectorDesc.addTips(tips);
		}
	}

	/**
	 * 获取评分体系
	 *
	 * @return 评分体系
	 */
	private DynamicObject getScoreSystem() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Long scoreSystemId = (Long) formShowParameter.getCustomParam("scoresystem");
		return service.queryScoreSystemById(scoreSystemId);

	}

	/**
	 * 设置分值数据范围
	 */
	private void setAreaScoreDataScope() {
		// 最低分 区域分值的最小值是0
		getModel().setValue("minareascore", 0);

		// 最高分 起初赋值和区域分值一样，然后error提示
		getModel().setValue("maxareascore", this.getModel().getValue("areascore"));
	}

	/**
	 * 设置分值
	 * @param conf 区域字段配置
	 */
	private void setAreaScore(DynamicObject conf) {
		// Forced control in the area configuration locks the whole score panel; otherwise it stays
		// editable.
		boolean isForcedControl = conf.getBoolean("isforcedcontrol");
		if (isForcedControl) {
			getView().setEnable(Boolean.FALSE, "scoreflex");
		} else {
			getView().setEnable(Boolean.TRUE, "scoreflex");
		}
	}


	/**
	 * 设置权重
	 * @param conf 区域字段配置
	 */
	private void setAreaWeight(DynamicObject conf) {

		FormShowParameter formShowParameter = getView().getFormShowParameter();

		// 一致
		String consistentWithArea = (String) formShowParameter.getCustomParam("consistentwitharea");

		boolean isForcedControl = conf.getBoolean("isforcedcontrol");
		if (isForcedControl) {
			getView().setEnable(Boolean.FALSE, "weightflex");
		} else {
			getView().setEnable(Boolean.TRUE,"weightflex");
		}

		// A consistentwitharea value of "0" shows the score-system panel with its field read-only.
		// Any other value, null included, hides the panel.
		if ("0".equals(consistentWithArea)) {
			getView().setVisible(Boolean.TRUE,"scoresystemflex");
			getView().setEnable(Boolean.FALSE,"scoresystem");
		} else {
			getView().setVisible(Boolean.FALSE,"scoresystemflex");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// The area instance id keys every updateObjIndicatorArea call in this switch.
		long areaId = getModel().getDataEntity().getLong("id");

		switch (name) {
			case "areascore":

				// 校验不通过不处理
				if (!validateOfIndicatorScore(e, name)) {
					// On failure the validate method has already shown a message and restored the
					// old value, so nothing is saved or propagated here.
					return;
				}

				// 设置分值数据范围
				setAreaScoreDataScope();

				// 保存
				invokeSaveOp();

				// Inside this case the name is always areascore, so the new value comes from the
				// first change-set entry. The min/max range was set just before the save.
				BigDecimal newScore = HRStringUtils.equals(name, "areascore") ? (BigDecimal) e.getChangeSet()[0].getNewValue() : ((BigDecimal) getModel().getValue("areascore"));

				// Passes the area constant, this instance's id, the field name and the new value,
				// so the assessed objects' area records follow the edit.
				indicatorService.updateObjIndicatorArea(AssessRuleConstants.NORM_INDCTR_AREA_PK, areaId, name, newScore);
				break;
			case "areaweight":

				// 校验不通过不处理
				if (!validateOfIndicatorWeight(e, name)) {
					return;
				}

				// 保存
				invokeSaveOp();

				// Same pattern as the score case, but without a data-range step.
				BigDecimal newWeight = HRStringUtils.equals(name, "areaweight") ? (BigDecimal) e.getChangeSet()[0].getNewValue() : ((BigDecimal) getModel().getValue("areaweight"));

				indicatorService.updateObjIndicatorArea(AssessRuleConstants.NORM_INDCTR_AREA_PK, areaId, name, newWeight);
				break;
			case "scoresystem":

				// 校验不通过不处理
				if (!validateOfScoreSystem(e)) {
					return;
				}

				// Score-system changes get no range checks, only the permission and process-state
				// checks in validateOfScoreSystem.
				invokeSaveOp();

				Object newValue = e.getChangeSet()[0].getNewValue();

				// The raw new value object is passed as is, unlike the BigDecimal casts in the
				// other cases.
				indicatorService.updateObjIndicatorArea(AssessRuleConstants.NORM_INDCTR_AREA_PK, areaId, name, newValue);
				break;
			default:
				break;
		}
	}

	/**
	 * 区域分值校验
	 *
	 * @param e    属性变更参数
	 * @param name 修改字段
	 * @return true|false
	 */
	private boolean validateOfIndicatorScore(PropertyChangedArgs e, String name) {



		// A flagged event is the revert written by this method on an earlier failure. The flag is
		// consumed once and the revert is accepted, so the caller's save runs with the restored
		// value.
		String isSystemSetValue = getPageCache().get(IS_SYSTEM_SET_VALUE);
		if (HRStringUtils.equals(isSystemSetValue, "true")) {
			getPageCache().remove(IS_SYSTEM_SET_VALUE);
			return true;
		}

		// Both values come from the change set, so the old value is the one shown before this
		// edit.
		BigDecimal newScore = HRStringUtils.equals(name, "areascore") ? (BigDecimal) e.getChangeSet()[0].getNewValue() : ((BigDecimal) getModel().getValue("areascore"));

		BigDecimal oldValue = HRStringUtils.equals(name, "areascore") ? (BigDecimal) e.getChangeSet()[0].getOldValue() : ((BigDecimal) getModel().getValue("areascore"));


		// Without the checked permission, a plain confirm with no callback listener is shown and
		// the field is reverted.
		if (!OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P")) {
			String permitem_message = ResManager.loadKDString(IndicatorGroupConstants.PERMITEM_MESSAGE,
                    "GenAreaInstanceEdit_0", "opmc-epa-formplugin");
			getView().showConfirm(permitem_message, null);
			getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
			getModel().setValue("areascore", oldValue);
			return false;
		}



		// 判断该分组对应人员是否已开启制定流程/统一派发
		Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
		// Once the group's people have a formulation process or unified distribution started, area
		// scores are frozen.
		if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
			getView().showErrorNotification(ResManager.loadKDString("该分组对应人员已经开启制定流程/统一派发，不支持编辑分值。",
                    "GenAreaInstanceEdit_1", "opmc-epa-formplugin"));
			getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
			getModel().setValue("areascore", oldValue);
			return false;
		}

		// 1.最高分要小于评分分制的基准最高分
		BigDecimal maxScoreOfSystem = getScoreSystem().getBigDecimal("maxscore");

		// The plain form without trailing zeros is only for the message; for example, a maxscore
		// of 100.00 shows as 100.
		String stripZeroVal = maxScoreOfSystem.stripTrailingZeros().toPlainString();

		// Check 1: equal to maxscore is allowed, only a larger value fails. With maxscore 100, a
		// new score of 100 passes and 100.5 fails.
		if (newScore.compareTo(maxScoreOfSystem) > 0) {
			getView().showErrorNotification(ResManager.loadKDString("区域分值应低于评分分制的“基准最高分”。",
                    "GenAreaInstanceEdit_3", "opmc-epa-formplugin"));
			getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
			getModel().setValue("areascore", oldValue);
			return false;
		}

		// 2.指标合计分值低于区域分值
		BigDecimal sumOfIndicatorScore = getSumScore(getModel(), "entryentity", "indctrscore");

		// Check 2: the indctrscore sum over the indicator rows, built by getSumScore, must not
		// exceed the new area score. Rows of 20 and 25 reject a new score of 40.
		if (sumOfIndicatorScore.compareTo(newScore) > 0) {
			getView().showErrorNotification(ResManager.loadKDString("指标合计分值需≤区域分值",
                    "GenAreaInstanceEdit_4", "opmc-epa-formplugin"));
			getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
			getModel().setValue("areascore", oldValue);
			return false;
		}

		// Other area instances come from the parent view's rows without this one, so this
		// instance's old score is left out and only the new value is added.
		DynamicObject[] genInstCollection = getOtherGenInst();
		List<BigDecimal> areaScoreList = Arrays.stream(genInstCollection).map(item -> item.getBigDecimal("areascore")).collect(Collectors.toList());

		// 3.区域分值之和 <=是基准最高分
		BigDecimal sumScore = areaScoreList.stream().reduce(newScore, BigDecimal::add);
		// Check 3: with maxscore 100 and other areas at 30 and 40, a new score of 35 totals 105
		// and fails, while 30 totals exactly 100 and passes.
		if (sumScore.compareTo(maxScoreOfSystem) > 0) {
			getView().showErrorNotification(ResManager.loadKDString("区域合计分值需≤基准最高分：{0}",
                    "GenAreaInstanceEdit_5", "opmc-epa-formplugin", stripZeroVal));
			getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
			getModel().setValue("areascore", oldValue);
			return false;
		}
		return true;
	}

	/**
	 * 区域权重校验
	 *
	 * @param e    属性变更参数
	 * @param name 修改字段
	 * @return true|false
	 */
	private boolean validateOfIndicatorWeight(PropertyChangedArgs e, String name) {


		// Same one-shot flag handling as the score validation, but with its own key, so a pending
		// score revert does not affect weight events.
		String isSystemSetValue = getPageCache().get(IS_SYSTEM_SET_WEIGHT);
		if (HRStringUtils.equals(isSystemSetValue, "true")) {
			getPageCache().remove(IS_SYSTEM_SET_WEIGHT);
			return true;
		}

		BigDecimal newWeight = HRStringUtils.equals(name, "areaweight") ? (BigDecimal) e.getChangeSet()[0].getNewValue() : ((BigDecimal) getModel().getValue("areaweight"));

		BigDecimal oldValue = HRStringUtils.equals(name, "areaweight") ? (BigDecimal) e.getChangeSet()[0].getOldValue() : ((BigDecimal) getModel().getValue("areaweight"));

		if (!OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P")) {
			String permitem_message = ResManager.loadKDString(IndicatorGroupConstants.PERMITEM_MESSAGE,
                    "GenAreaInstanceEdit_0", "opmc-epa-formplugin");
			getView().showConfirm(permitem_message, null);
			getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
			getModel().setValue("areaweight", oldValue);
			return false;
		}
		// 判断该分组对应人员是否已开启制定流程/统一派发
		Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
		if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
			getView().showErrorNotification(ResManager.loadKDString("该分组对应人员已经开启制定流程/统一派发，不可编辑权重。",
                    "GenAreaInstanceEdit_2", "opmc-epa-formplugin"));
			getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
			getModel().setValue("areaweight", oldValue);
			return false;
		}

		// Optional parameters fall back to defaults when absent or of another type: no sum limit,
		// a ratio of 100 and zero decimal places.
		Object evaSumLimitObj = this.getView().getFormShowParameter().getCustomParam("evasumlimit");
		Object limitMaxRatioObj = this.getView().getFormShowParameter().getCustomParam("limitmaxratio");
		Object numAccuracyObj = this.getView().getFormShowParameter().getCustomParam("numaccuracy");
		String evaSumLimit = "";
		BigDecimal limitMaxRatioBD = new BigDecimal(ALLWEIGHT);
		Integer numAccuracy = 0;
		if (evaSumLimitObj instanceof String) {
			evaSumLimit = (String)evaSumLimitObj;
		}
		if (limitMaxRatioObj instanceof String) {
			String limitMaxRatioStr = (String)limitMaxRatioObj;
			// An empty string keeps the default of 100. Any other string is parsed by BigDecimal,
			// which throws NumberFormatException for non-numeric text.
			if (!limitMaxRatioStr.isEmpty()) {
				limitMaxRatioBD = new BigDecimal(limitMaxRatioStr);
			}
		}
		if (numAccuracyObj instanceof Integer) {
			numAccuracy = (Integer)numAccuracyObj;
		}


		// 1.权重合计必须小于100%

		// 查看新的评估表单的权重之和是否大于设置值 大于则提示
		BigDecimal allWeightBigDecimal = new BigDecimal(ALLWEIGHT);
		// Check 1 applies only outside ratio-limit mode. Under that mode a single area may pass
		// 100 and is bounded only by the total against limitmaxratio.
		if (newWeight.compareTo(allWeightBigDecimal) > 0 && !EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
			getView().showErrorNotification(ResManager.loadKDString("区域权重不能超过100%：",
                    "GenAreaInstanceEdit_7", "opmc-epa-formplugin"));
			getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
			getModel().setValue("areaweight", oldValue);
			return false;
		}


		// 2.指标合计权重低于区域权重
		BigDecimal sumOfIndicatorWeight = getSumScore(getModel(), "entryentity",
				"weight");

		// Check 2: the indicator rows' weight sum must not exceed the new area weight. Rows of 30
		// and 40 reject a new weight of 60.
		if (sumOfIndicatorWeight.compareTo(newWeight) > 0) {
			getView().showErrorNotification(ResManager.loadKDString("指标合计权重需≤区域权重",
                    "GenAreaInstanceEdit_8", "opmc-epa-formplugin"));
			getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
			getModel().setValue("areaweight", oldValue);
			return false;
		}

		DynamicObject[] genInstCollection = getOtherGenInst();
		List<BigDecimal> areaWeightList = Arrays.stream(genInstCollection)
				.map(item -> item.getBigDecimal("areaweight")).collect(Collectors.toList());

		// 3.累计权重的校验
		BigDecimal sumWeight = areaWeightList.stream().reduce(newWeight, BigDecimal::add);

		// Ratio-limit mode example: limitmaxratio "120", numaccuracy 2, other areas at 50 and 40
		// and a new weight of 35 total 125 > 120. The message shows 120.00 through HALF_UP
		// scaling.
		if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) && sumWeight.compareTo(limitMaxRatioBD) > 0) {
			getView().showErrorNotification(ResManager.loadKDString("“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{0}%。",
                    "GenAreaInstanceEdit_9", "opmc-epa-formplugin", limitMaxRatioBD.setScale(numAccuracy, RoundingMode.HALF_UP)));
			getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
			getModel().setValue("areaweight", oldValue);
			return false;
		}

		// Other modes: the total over all such areas must stay at or below 100. Other areas at 50
		// and 30 with a new weight of 25 total 105 and fail.
		if (!EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) && sumWeight.compareTo(allWeightBigDecimal) > 0) {
			getView().showErrorNotification(ResManager.loadKDString("区域合计权重需≤100%",
                    "GenAreaInstanceEdit_10", "opmc-epa-formplugin"));
			getPageCache().put(IS_SYSTEM_SET_WEIGHT, "true");
			getModel().setValue("areaweight", oldValue);
			return false;
		}
		return true;
	}


	/**
	 * 验证评分分制
	 */
	private boolean validateOfScoreSystem(PropertyChangedArgs e) {

		String isSystemSetValue = getPageCache().get(IS_SYSTEM_SET_SCORESYSTEM);
		if (HRStringUtils.equals(isSystemSetValue, "true")) {
			getPageCache().remove(IS_SYSTEM_SET_SCORESYSTEM);
			return true;
		}


		// The old value is read before any check, so every failure path below can restore it.
		Object oldValue = e.getChangeSet()[0].getOldValue();
		if (!OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P")) {
			String permitem_message = ResManager.loadKDString(IndicatorGroupConstants.PERMITEM_MESSAGE,
                    "GenAreaInstanceEdit_0", "opmc-epa-formplugin");
			getView().showConfirm(permitem_message, null);
			getPageCache().put(IS_SYSTEM_SET_SCORESYSTEM, "true");
			getModel().setValue("scoresystem", oldValue);
			return false;
		}


		// 判断该分组对应人员是否已开启制定流程/统一派发
		Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
		if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
			getView().showErrorNotification(ResManager.loadKDString("该分组对应人员已经开启制定流程/统一派发，不可编辑评分分制。",
                    "GenAreaInstanceEdit_17", "opmc-epa-formplugin"));
			getPageCache().put(IS_SYSTEM_SET_SCORESYSTEM, "true");
			getModel().setValue("scoresystem", oldValue);
			return false;
		}
		return true;
	}


	/**
	 * 获取除了自己以外的区域实例
	 *
	 * @return 区域实例
	 */
	private DynamicObject[] getOtherGenInst() {
		// 父类的孩子节点里面有同一区域下的区域实例信息
		DynamicObjectCollection indAreaConfEntry = getView().getParentView().getModel().getDataEntity(true)
				.getDynamicObjectCollection("indareaconfentry");

		// This instance's id is excluded, so callers can add their new value without counting the
		// stored one twice.
		long currentAssInstId = this.getModel().getDataEntity().getLong("id");

		// 找出除了本身的区域实例
		Set<Long> areaInstanceIds = indAreaConfEntry.stream()
				.filter(item -> item.getDynamicObject("area").getLong("id") == AssessRuleConstants.NORM_INDCTR_AREA_PK)
				.filter(item -> item.getLong("areainstance") != currentAssInstId)
				.map(item -> item.getLong("areainstance")).collect(Collectors.toSet());

		// Only parent rows whose area is the general indicator area constant count, and duplicate
		// ids collapse in the set before the records are loaded through the service.
		return service.queryGenInstance(areaInstanceIds);
	}

	/**
	 * 获取合计数
	 *
	 * @param model  数据
	 * @param score  合计字段
	 * @param entity 分录实体标识
	 * @return sum of score
	 */
	private BigDecimal getSumScore(IDataModel model, String entity, String score) {

		// Rows are read from the given model. Null rows and rows whose key equals this page's main
		// entity key are dropped, and an empty entry sums to zero.
		DynamicObjectCollection indicatorEntry = model.getEntryEntity(entity);

		// 主单据PK值
		Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
		return indicatorEntry.stream().filter(Objects::nonNull)

				// 过滤掉自己的
				.filter(indicator -> !indicator.getPkValue().equals(pkValue))
				.map(indicator -> indicator.getBigDecimal(score))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}


	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);

		// Runs before the rows are removed, so each row's primary key can still be read.
		int[] rowIndexs = e.getRowIndexs();

		IEntryOperate entryOperate = getModel();
		// 主表ID
		long id = this.getModel().getDataEntity().getLong("id");

		// 删除分录行的所有数据，包括有序表和链接表
		for (int selectRow : rowIndexs) {

			DynamicObject entryentity = entryOperate.getEntryRowEntity("entryentity", selectRow);

			// For each row, the linked object indicator-area entries are deleted and their
			// sequences updated, keyed by the area constant, this instance's id and the row key.
			indicatorService.deleteAndUpdateSeqObjIndicatorAreaEntry(AssessRuleConstants.NORM_INDCTR_AREA_PK,
					id, (Long) entryentity.getPkValue());
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

		super.confirmCallBack(messageBoxClosedEvent);

		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
			case "DELETEROW":
				// Deletion runs only on Yes and when checkGroupActivityPermission passes. Rows
				// come from the grid's current selection at the time of the answer.
				if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult() && checkGroupActivityPermission()) {

					IEntryOperate entryOperate = getModel();
					EntryGrid entryGrid = this.getControl("entryentity");

					// 删除选中的分录行
					int[] selectRows = entryGrid.getSelectRows();
					entryOperate.deleteEntryRows("entryentity", selectRows);

					// Saves first so the group-level recalculation below works on the data without
					// the deleted rows.
					invokeSaveOp();

					// 同步更新考核对象分值和权重
					IFormView indicatorGroupView = getView().getParentView();
					// Without a parent view the group's evaluation objects are not recalculated,
					// but the operations below still run.
					if (!ObjectUtils.isEmpty(indicatorGroupView)) {
						long indicGroupId = indicatorGroupView.getModel().getDataEntity().getLong("id");
						indicatorService.updateEvalObjByIndicGroupId(indicGroupId);
					}

					// 更新指标分组下面的分值和权重
					getView().invokeOperation("donothing_deleteindicator");

					// The refresh reloads the page after the deletion and the group update.
					getView().invokeOperation("refresh");
				}
				break;
			case "closeView":
				// On Yes, the view two levels up is closed, and the action is sent to that view so
				// the close takes effect there.
				if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
					// 关闭祖父层级的View
					getView().getParentView().getParentView().close();
					getView().sendFormAction(getView().getParentView().getParentView());
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		FormOperate formOperate = (FormOperate) args.getSource();

		// Without the parent view's page cache every operation on this page is cancelled, not only
		// add and delete, and super is skipped.
		if (ObjectUtils.isEmpty(getParentViewPageCache())) {
			// 没有父级界面缓存，界面不能添加/删除指标
			args.setCancel(true);
			return;
		}

		Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");

		switch (formOperate.getOperateKey()) {
			case "addindicator":
				// Adding is blocked under the same process/distribution condition that freezes
				// score and weight edits.
				if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
					// 已开启制定流程/统一派发，提示并取消操作
					getView().showErrorNotification(ResManager.loadKDString("该分组对应人员已经开启制定流程/统一派发，不可添加指标。",
                            "GenAreaInstanceEdit_12", "opmc-epa-formplugin"));
					args.setCancel(true);
					return;
				}
				break;
			case "deleteindicator":
				if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
					// 已开启制定流程/统一派发，提示并取消操作
					getView().showErrorNotification(ResManager.loadKDString("该分组对应人员已经开启制定流程/统一派发，不可删除指标。",
                            "GenAreaInstanceEdit_13", "opmc-epa-formplugin"));
					args.setCancel(true);
					return;
				}


				IEntryOperate entryOperate = getModel();
				EntryGrid entryGrid = this.getControl("entryentity");

				// 对选中的行进行判断
				int[] selectRows = entryGrid.getSelectRows();

				// 根据指定得开关提示，指定了需要提示
				boolean flag = false;
				// Stops at the first selected row that already has object indicator-area entries.
				// The result only picks which confirmation text is shown.
				for (int selectRow : selectRows) {
					DynamicObject entryentity = entryOperate.getEntryRowEntity("entryentity",
							selectRow);

					boolean hasIndicatorArea = indicatorService.queryObjIndicatorAreaEntry(
							AssessRuleConstants.NORM_INDCTR_AREA_PK, entryentity);
					if (hasIndicatorArea) {
						flag = true;
						break;
					}
				}
				if (flag) {
					getView().showConfirm(ResManager.loadKDString("该分组已经指定给人员，则对应人员的指标也被删除，是否确认操作？",
                            "GenAreaInstanceEdit_14", "opmc-pbs-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("DELETEROW", this));
					// Both branches cancel the operation, and both confirmations report to the
					// DELETEROW case of confirmCallBack, which does the actual deletion.
					args.setCancel(true);
				} else {
					getView().showConfirm(ResManager.loadKDString("删除选中的指标后将无法恢复， 确定要删除该指标吗？",
                            "GenAreaInstanceEdit_15", "opmc-pbs-formplugin"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("DELETEROW", this));
					args.setCancel(true);
				}
				break;
			default:
				// do nothing
				break;
		}
		// Reached on the confirmation paths with cancel already set, but not after the early
		// returns above.
		super.beforeDoOperation(args);

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
	}


	/**
	 * Supplies the form id of the general-edition indicator selection page.
	 */
	@Override
	protected String getIndicatorPageId() {
		// 选择指标通用版
		return "epa_genareaindicator";
	}

	@Override
	protected Long getTaskId() {
		// 获取任务ID
		Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
		// An absent or empty taskId gives null. A string such as "123" is parsed to 123; any other
		// type is cast to Long, and an Integer would throw ClassCastException.
		if (ObjectUtils.isEmpty(taskId)) {
			return null;
		}
		long taskIdLong;
		if (taskId instanceof String) {
			taskIdLong = Long.parseLong((String) taskId);
		} else {
			taskIdLong = (Long) taskId;
		}
		return taskIdLong;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();

		// When the indicator selector closes with data, addindicator runs again with systeminvoke
		// set to "true". A null return does nothing.
		if (HRStringUtils.equals(actionId, "addindicator")) {
			if (returnData == null) {
				return;
			}

			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("systeminvoke", "true");
			this.getView().invokeOperation("addindicator", operateOption);
		}
	}
}
