/*
 * Static helpers for the evaluation-record forms of an assessment activity. They total indicator
 * scores (soe) into the form's ssr and weighted ssrec, round the totals using the form's
 * numaccuracy and scaletype parameters, and store the results in the model and the page cache. A
 * second group builds the list of must-input fields from an area configuration and
 * field-permission JSON and caches it as JSON under evalFileMustInputBo. When an operation
 * finishes, the validate methods check each entry row against that list, so
 * cacheMustInputFieldInfo has to run first. Other helpers copy the previous role's values into
 * entry rows, group indicator ids by area and task, detect changes in merged cross-node tasks, and
 * cache task weights and score ranges in the page cache; most inputs come from the form show
 * parameter's custom params.
 */
package kd.opmc.epa.formplugin.web.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IEvalScoreRange;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.EvalScoreRange;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.EvalFileMustInputBo;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluteDrawEntryEntityUtils;

public class ObjEvaluationUtils {
	private static final Log LOGGER = LogFactory.getLog(ObjEvaluationUtils.class);
	/**
	 * Application services are fetched once as singletons when the class loads and are shared by
	 * every helper that queries data.
	 */
	private static final ActivityEvaluationObjectApplicationService EVAL_OBJECT_SERVICE = ActivityEvaluationObjectApplicationService
			.getInstance();
	private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService
			.getInstance();
	/**
	 * Value of the consistentwitharea custom param meaning the form's score system is not tied to
	 * its area's; isConsistentWithArea compares against it.
	 */
	public static final String NOT_CONSISTENT_WITH_AREA = "0";

	/**
	 * 计算评估中绩效表单结果
	 */
	public static final String CACHE_CALCULATING_KEY = "calculating";

	/**
	 * 总分计算中加减分分区合计值缓存key
	 */
	public static final String CACHE_SUM_AREA_OSE_KEY = "SUM_AREA_OSE";
	/**
	 * 总分计算中最终得分分区合计值缓存key
	 */
	public static final String CACHE_SUM_AREA_OLE_KEY = "SUM_AREA_OLE";

	private static final AssessActivityApplicationService ACTIVITY_SERVICE = AssessActivityApplicationService
			.getInstance();

	/**
	 * Page-cache key that cacheBindingData sets to the string "true" or "false".
	 */
	public static final String IS_BINDING_DATA = "isBindingData";

	/**
	 * Area-field category key whose field numbers cacheMustInputFieldInfo treats as indicator
	 * description and drops from the must-input list.
	 */
	public static final String RAREAFIELDREG_CATEGORY_INDICATORDES = "10";

	/**
	 * Prefix for page-cache keys that hold a task's weight as a plain string; for example, task 42
	 * is cached under TASK_WEIGHT_42.
	 */
	public static final String TASK_WEIGHT_PREFIX = "TASK_WEIGHT_";

	//定义字段的列名
	final static String[] NORMAL_CARRY_FIELDS = {"realfinishdate" ,"qualityres" ,"finishdesc" ,"customfiled1"
		,"customfiled2" ,"customfiled3" ,"customfiled4" ,"customfiled5"};
	/**
	 * dealPreNodeCarryInfo copies these fields from the previous role's record: all eight for the
	 * normal area, these three for the plus-minus area, and only realfinishdate and customfield
	 * for the attach area.
	 */
	final static String[] ADDSUB_CARRY_FIELDS = {"realfinishdate" ,"qualityres" ,"finishdesc"};
	final static String[] ATTACH_CARRY_FIELDS = {"realfinishdate" ,"customfield"};

	/**
	 * Adds each row's soe to the starting value ssr, skipping null rows and counting a null soe as
	 * zero; a null collection returns ssr unchanged. Example: a start of 0 with rows 70, null and
	 * 15 gives 85.
	 */
	private static BigDecimal getSSROfSumCalWay(DynamicObjectCollection indEvalRecordEntry, BigDecimal ssr) {
		// 合计
		if (indEvalRecordEntry != null) {
			for (DynamicObject indEvalRecord : indEvalRecordEntry) {
				if (indEvalRecord == null) {
					continue;
				}
				BigDecimal soe = indEvalRecord.getBigDecimal("soe") == null ? BigDecimal.ZERO
						: indEvalRecord.getBigDecimal("soe");
				ssr = ssr.add(soe);
			}
		}
		return ssr;
	}

	/**
	 * 获取评估对象是否和区域保持一致
	 * 
	 * @param view
	 * @return true - 保持一致，false - 不一致
	 */

	public static boolean isConsistentWithArea(IFormView view, long areaScoreSystemId) {
		// Returns false only when consistentwitharea is "0" and the area's score-system id differs
		// from the form's scoresystem param. A missing param counts as id 0, so an area id of 0
		// with no param still counts as consistent.
		FormShowParameter formShowParameter = view.getFormShowParameter();
		Long formScoreSystemId = formShowParameter.getCustomParam("scoresystem") == null ? 0
				: (Long) formShowParameter.getCustomParam("scoresystem");
		String consistentWithArea = (String) view.getFormShowParameter().getCustomParam("consistentwitharea");
		if (NOT_CONSISTENT_WITH_AREA.equals(consistentWithArea) && areaScoreSystemId != formScoreSystemId
				.longValue()) {
			return false;
		}
		return true;
	}

	public static long getAreaScoreSystemId(DynamicObject conf) {
		// A conf without a score system yields 0.
		DynamicObject dynamicObject = conf.getDynamicObject("scoresystem");
		long scoreSystemId = 0;
		if (dynamicObject != null) {
			scoreSystemId = dynamicObject.getLong("id");
		}

		return scoreSystemId;
	}

	/**
	 * 获取生效入口实例
	 * 
	 * @param view
	 * @return 实例
	 */
	public static DynamicObject getObjGenAreaIns(IFormView view) {
		FormShowParameter formShowParameter = view.getFormShowParameter();
		// The area id comes from the area custom param and is passed to the service as it is.
		Long areaId = (Long) formShowParameter.getCustomParam("area");
		return EVAL_OBJECT_SERVICE.getObjGenAreaIns(areaId);
	}

	/**
	 * 获取评估中绩效表单字段精度
	 * 
	 * @param view
	 * @return
	 */
	public static int getScale(IFormView view) {
		String numAccuracy = (String) view.getFormShowParameter().getCustomParam("numaccuracy");
		// A blank numaccuracy falls back to 2 decimal places; a non-numeric value makes parseInt
		// throw NumberFormatException.
		if (HRStringUtils.isBlank(numAccuracy)) {
			numAccuracy = "2";
		}

		return Integer.parseInt(numAccuracy);
	}

	/**
	 * 计算并更新SSR值
	 * 
	 * @param view           表单
	 * @param taskWeight     绩效表单所属节点权重
	 * @param isCalculateOse 是否计算加减分
	 */
	public static void calculateSSR(IFormView view, BigDecimal taskWeight, boolean isCalculateOse) {
		// A null total is treated as zero, so the rounding below always has a value.
		BigDecimal ssr = caluateSSR(view);
		if (ssr == null) {
			ssr = BigDecimal.ZERO;
		}
		String scaleTypeStr = (String) view.getFormShowParameter().getCustomParam("scaletype");
		int scale = getScale(view);
		// The scaletype param is mapped through ScalaTypeEnum to the int rounding mode that
		// setScale takes.
		int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
		// The isPartInStr page-cache value decides the path: anything other than "true" stores
		// only the rounded ssr, while "true" also derives the weighted ssrec and, when
		// isCalculateOse is set, asks the parent to recalculate plus-minus points.
		String isPartInStr = view.getPageCache().get("isPartInStr");
		LOGGER.info("caluate ssr isPartInStr:{}",isPartInStr);
		if (!HRStringUtils.equals(isPartInStr, "true")) {
			ssr = ssr.setScale(scale, scaleType);
			view.getModel().setValue("ssr", ssr);
			view.updateView("ssr");
			// Both cache keys receive the same rounded ssr as a plain string, such as 85.50 rather
			// than scientific notation.
			view.getPageCache().put("ssrCacheValue", ssr.toPlainString());
			view.getPageCache().put("SSR_SCORE_AFTERBING", ssr.toPlainString());
			return;
		}
		// ssrec = 任务权重 * 节点权重 * 角色权重 * ssr
		BigDecimal nodeWeight = view.getModel().getDataEntity().getDynamicObject("flowrunode")
				.getBigDecimal("nodeweight");
		BigDecimal roleWeight = view.getModel().getDataEntity().getDynamicObject("flowrurole")
				.getBigDecimal("roleweight");
		// Node and role weights are percentages, divided by 100 to 10 places with rounding mode 4
		// (half up). Example: task weight 0.5, node weight 60, role weight 50 and ssr 80 give 0.5
		// × 0.6 × 0.5 × 80 = 12, which is then rounded to the form scale. The flowrunode and
		// flowrurole references and their weights must be set.
		BigDecimal ssrEc = taskWeight.multiply(nodeWeight.divide(new BigDecimal("100"), 10, 4))
				.multiply(roleWeight.divide(new BigDecimal("100"), 10, 4)).multiply(ssr);
		ssrEc = ssrEc.setScale(scale, scaleType);
		view.getModel().setValue("ssrec", ssrEc);
		ssr = ssr.setScale(scale, scaleType);
		view.getModel().setValue("ssr", ssr);
		view.updateView("ssr");
		view.getPageCache().put("ssrCacheValue", ssr.toPlainString());
		view.getPageCache().put("SSR_SCORE_AFTERBING", ssr.toPlainString());
		// 计算加减分
		if (isCalculateOse) {
			// Runs calculateose on the parent view with ishasright set, then sendFormAction
			// forwards the parent's resulting view actions with this view's response.
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", "true");
			view.getParentView().invokeOperation("calculateose", option);
			view.sendFormAction(view.getParentView());
		}
	}

	/**
	 * 计算并返回SSR值
	 * 
	 * @param view
	 * @return
	 */
	public static BigDecimal caluateSSR(IFormView view) {
		// SSR --> ∑(普通区分指)得分（SOE）
		DynamicObjectCollection indEvalRecordEntry = view.getModel().getEntryEntity("entryentity");
		BigDecimal ssr;
		// The general-area form epa_genarearecord totals by the configured score calc way and then
		// rescales to the area's score system; every other form simply sums soe, counting a null
		// soe as zero.
		if (HRStringUtils.equals(view.getFormShowParameter().getFormId(), "epa_genarearecord")) {
			ssr = calculateGenSsrcal(view, indEvalRecordEntry);
			ssr = scoreSystemExchange(view, ssr);
		} else {
			ssr = indEvalRecordEntry.stream().map(indEvalRecord -> {
				return indEvalRecord.getBigDecimal("soe") == null ? BigDecimal.ZERO
						: indEvalRecord.getBigDecimal("soe");
			}).reduce(BigDecimal.ZERO, BigDecimal::add);
		}

		return ssr;
	}

	private static BigDecimal scoreSystemExchange(IFormView view, BigDecimal ssr) {
		// 如果绩效表单所属节点和生效入口所在值域的分数体系不一致，需要重新映射得分
		Long confId = (Long) view.getFormShowParameter().getCustomParam("confid");
		// When no area configuration exists for confid, the score is returned unchanged.
		DynamicObject areaConf = ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
		if (areaConf == null) {
			return ssr;
		}
		String scoreCalcWay = (String) view.getFormShowParameter().getCustomParam("scorecalcway");
		// 获取区域所在的值域的分数体系
		DynamicObject areaScoreSystem = areaConf.getDynamicObject("scoresystem");
		// Only the weight calc way is rescaled, and only when isConsistentWithArea reports a
		// mismatch; a missing score system or max score also leaves the score unchanged.
		if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			long scoreSystemId = ObjEvaluationUtils.getAreaScoreSystemId(areaConf);
			// 判断是否需要换算
			if (!ObjEvaluationUtils.isConsistentWithArea(view, scoreSystemId)) {
				// 重新计算分数
				FormShowParameter formShowParameter = view.getFormShowParameter();
				Long formScoreSystemId = formShowParameter.getCustomParam("scoresystem") == null ? 0
						: (Long) formShowParameter.getCustomParam("scoresystem");
				DynamicObject scoreSystem = ACTIVITY_SERVICE.queryScoreSystemById(formScoreSystemId);
				if (scoreSystem == null || areaScoreSystem == null) {
					return ssr;
				}

				// 评估中的分数体系近10分，如果生效入口所在的指标值域分数体系是100，那么评估得110分，平移之后为11
				BigDecimal areaMaxScore = areaScoreSystem.getBigDecimal("maxscore");
				BigDecimal formMaxScore = scoreSystem.getBigDecimal("maxscore");
				if (areaMaxScore == null || formMaxScore == null) {
					return ssr;
				}

				String scaleTypeStr = (String) view.getFormShowParameter().getCustomParam("scaletype");
				int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
				// Example: a weighted score of 45 with form max 5 and area max 100 becomes 45 × 5
				// / 100 = 2.25 at scale 2; the division rounds with the form's scaletype mode.
				int scale = ObjEvaluationUtils.getScale(view);
				// 计算规则：最终得分乘以表单分数体系的最大值，再除以区域所在的指标值域分数体系的最大值
				ssr = ssr.multiply(formMaxScore).divide(areaMaxScore, scale, scaleType);
			}
		}
		return ssr;
	}

	/**
	 * 统分区按计分方式汇总得分
	 * 
	 * @param view
	 * @param indEvalRecordEntry
	 * @return
	 */
	private static BigDecimal calculateGenSsrcal(IFormView view, DynamicObjectCollection indEvalRecordEntry) {
		// SSR --> ∑(普通区分指标)得分（SOE）
		BigDecimal ssr = BigDecimal.ZERO;
		// An unknown or missing scorecalcway leaves the total at zero.
		String scoreCalcWay = (String) view.getFormShowParameter().getCustomParam("scorecalcway");
		// 加权
		if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			String scaleTypeStr = (String) view.getFormShowParameter().getCustomParam("scaletype");
			if (indEvalRecordEntry != null) {
				for (DynamicObject indEvalRecord : indEvalRecordEntry) {
					if (indEvalRecord == null) {
						continue;
					}
					DynamicObject indicator = (DynamicObject) indEvalRecord.get("indicator");
					// Rows without an indicator add nothing. The weight is a percentage, so weight
					// 30 and soe 80 contribute 80 × 0.3 = 24, and a null weight or soe counts as
					// zero.
					if (indicator != null) {
						BigDecimal weight = indicator.getBigDecimal("weight") == null ? BigDecimal.ZERO
								: indicator.getBigDecimal("weight");
						BigDecimal hundred = new BigDecimal("100");
						// The percentage is rounded half up to 10 places; the running sum is left
						// unrounded, and calculateSSR rounds it later.
						BigDecimal percent = weight.divide(hundred, 10, BigDecimal.ROUND_HALF_UP);

						BigDecimal soe = indEvalRecord.getBigDecimal("soe") == null ? BigDecimal.ZERO
								: indEvalRecord.getBigDecimal("soe");
						BigDecimal soeRes = soe.multiply(percent);
						ssr = ssr.add(soeRes);
					}
				}
			}
		} else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
			// The sum way adds every row's soe without weights.
			ssr = getSSROfSumCalWay(indEvalRecordEntry, ssr);
		}
		return ssr;
	}

	/**
	 * 设置基础信息
	 * 
	 * @param view 评估对象表单
	 * @param i    分录索引
	 */
	public static void setCreateInfo(IFormView view, int i) {
		// Stamps the creator, modifier and both times on entry row i with the current user and
		// time; setInitFields calls it for every row of a new form.
		view.getModel().setValue("indcreator", RequestContext.get().getCurrUserId(), i);
		view.getModel().setValue("indmodifier", RequestContext.get().getCurrUserId(), i);
		view.getModel().setValue("indcreatetime", new Date(), i);
		view.getModel().setValue("indmodifytime", new Date(), i);
	}

	/**
	 * 设置评估对象表单初始值字段
	 * 
	 * @param view                评估对象表单
	 * @param indicatorInitFields 需要从界面取值的字段
	 */
	public static void setInitFields(IFormView view, String[] indicatorInitFields) {
		// Only a new form is initialised. For each entry row, every named custom param that is
		// present is copied into the field with the ind prefix (param x goes to indx), and a
		// missing param leaves its field as it is.
		if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
			DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
			for (int i = 0; i < entryEntity.size(); i++) {
				for (String initField : indicatorInitFields) {
					Object fieldValue = view.getFormShowParameter().getCustomParam(initField);
					if (fieldValue != null) {
						view.getModel().setValue("ind" + initField, fieldValue, i);
					}
				}
				ObjEvaluationUtils.setCreateInfo(view, i);
			}
		}
	}

	/**
	 * 校验得分
	 * 
	 * @param changeData
	 */
	public static boolean validateSoe(IFormView view, ChangeData changeData, BigDecimal scoreMax,
			BigDecimal scoreMin) {
		int rowIndex = changeData.getRowIndex();
		BigDecimal newValue = (BigDecimal) changeData.getNewValue();
		// A cleared value is not range checked.
		if(newValue == null){
			return false;
		}
		// Both bounds are inclusive: with a range of 0~100, 100 passes and 100.5 is rejected.
		if (newValue.compareTo(scoreMax) > 0|| newValue.compareTo(scoreMin) < 0) {
			// The tip tag joins the row and the value, so row 2 with 120 gives soe2120; the tag is
			// stored in the page cache after the tip is shown.
			String showTipsTag = "";
			if (newValue == null) {
				showTipsTag = "soe" + rowIndex;
			} else {
				showTipsTag = "soe" + rowIndex + newValue.toString();
			}
			String isShowTips = view.getPageCache().get(showTipsTag);
			LOGGER.info("before show tips oldValue:{}, newValue:{}", changeData.getOldValue(), newValue);
			if (HRStringUtils.equals(isShowTips, "true")) {
				view.getPageCache().remove(showTipsTag);
				view.getModel().setValue("soe", null, rowIndex);
			}
			view.showTipNotification(
					ResManager.loadKDString("评分已超出可评分范围，范围：{0}~{1}。", "ObjEvaluationUtils_0", "opmc-epa-formplugin", new Object[]{scoreMin, scoreMax}));
			view.getPageCache().put(showTipsTag, "true");
			LOGGER.info("after show tips oldValue:{}, newValue", changeData.getOldValue());
			// The rejected score is cleared from that row after the tip is shown.
			view.getModel().setValue("soe", null, rowIndex);
			return false;
		}
		return false;
	}

	/**
	 * Maps each area record form id to a list of its evaluation field names.
	 */
	private static final Map<String, String[]> EVAL_AREA_FIELDS = new HashMap<>(16);

	static {
		EVAL_AREA_FIELDS.put("epa_genarearecord",
				new String[] { "realfinishdate", "qualityres", "finishdesc", "soe", "evaldesc" });
		EVAL_AREA_FIELDS.put("epa_addsubarearecord",
				new String[] { "realfinishdate", "qualityres", "finishdesc", "soe", "evaldesc" });
		EVAL_AREA_FIELDS.put("epa_attacharearecord", new String[] { "realfinishdate" });

	}

	/**
	 * Runs the same check as validateAreaMustEnterField, but rows whose non-zero indicator id is
	 * in genImportIndicators are never flagged.
	 */
	public static boolean validateAreaMustEnterFieldOfGen(IFormView view, AfterDoOperationEventArgs args,
			List<Long> genImportIndicators) {
		return valiDateAndOperationRes(view, args, genImportIndicators);
	}

	/**
	 * 是否存在非空校验
	 * 
	 * @param view
	 * @param args
	 * @return
	 */
	public static boolean validateAreaMustEnterField(IFormView view, AfterDoOperationEventArgs args) {
		return valiDateAndOperationRes(view, args, null);
	}

	private static boolean valiDateAndOperationRes(IFormView view, AfterDoOperationEventArgs args,
			List<Long> genImportIndicators) {
		// Relies on cacheMustInputFieldInfo having cached evalFileMustInputBo; when nothing is
		// cached, no row is checked and the operation is marked successful.
		String formId = view.getFormShowParameter().getFormId();
		List<OperateErrorInfo> errorInfoList = new ArrayList<>();
		OperationResult operationResult = args.getOperationResult();
		String evalFileMustInputBoStr = view.getPageCache().get("evalFileMustInputBo");
		if (!HRStringUtils.isBlank(evalFileMustInputBoStr)) {
			EvalFileMustInputBo evalFileMustInputBo = JSON.parseObject(evalFileMustInputBoStr,
					EvalFileMustInputBo.class);
			DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
			List<String> mustInputFieldList = evalFileMustInputBo.getMustInputFieldList();
			for (DynamicObject recordDy : entryEntity) {
				boolean validate = true;
				// A row fails when any must-input field is empty according to isEmpty, unless its
				// indicator is in genImportIndicators.
				for (String fieldKey : mustInputFieldList) {
					Object value = recordDy.get(fieldKey);
					long indCatorId = recordDy.getLong("indicator.id");
					if (genImportIndicators != null && genImportIndicators.contains(indCatorId) && indCatorId != 0) {
						validate = true;
						continue;
					}
					if (isEmpty(value)) {
						validate = false;
					}
				}

				if (!validate) {
					OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
					operateErrorInfo.setLevel(ErrorLevel.Warning);
					String indctrName;
					// Attach-area rows are named by the indicator's keyactname and other rows by
					// indctrname; messages are numbered from 1 in row order.
					if (HRStringUtils.equals(formId, "epa_attacharearecord")) {
						indctrName = recordDy.getString("indicator.keyactname");
					} else {
						indctrName = recordDy.getString("indicator.indctrname");
					}
					operateErrorInfo.setMessage(ResManager.loadKDString("{0}. {1}指标存在评价项未填写", "ObjEvaluationUtils_1",
							"opmc-epa-formplugin", new Object[] { errorInfoList.size() + 1, indctrName }));
					errorInfoList.add(operateErrorInfo);
				}
			}
			// The area name is put in the result message whenever the cached object exists, even
			// when every row passes.
			operationResult.setMessage(evalFileMustInputBo.getAreaCustomerName());
		}
		// With no errors, the validate result is reset to an empty collection. Success and the
		// returned flag are both true exactly when the error list is empty, and every error is a
		// warning.
		if (ObjectUtils.isEmpty(errorInfoList)) {
			operationResult.setValidateResult(new ValidateResultCollection());
		}
		operationResult.setSuccess(ObjectUtils.isEmpty(errorInfoList));
		operationResult.setAllErrorInfo(errorInfoList);
		return ObjectUtils.isEmpty(errorInfoList);
	}

	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		// A referenced object counts as empty when its id is 0, and text when it is blank after
		// trimming; any other type, such as a BigDecimal 0 or false, is never empty.
		if (obj instanceof DynamicObject) {
			return ((DynamicObject) obj).getLong("id") == 0;
		} else if (obj instanceof String) {
			return ((String) obj).trim().equals("");
		} else if (obj instanceof OrmLocaleValue) {
			return obj.toString() == null || obj.toString().trim().equals("");
		}
		return false;
	}

	/**
	 * Builds calculating_ plus the page id; for example, page p1 gives calculating_p1.
	 */
	public static String getCalculateKey(String pageId) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(CACHE_CALCULATING_KEY).append('_').append(pageId);
		return stringBuilder.toString();
	}

	public static void cacheBindingData(IFormView view, boolean binding) {
		// A null view is ignored.
		if (view != null) {
			if (binding) {
				view.getPageCache().put(IS_BINDING_DATA, "true");
			} else {
				view.getPageCache().put(IS_BINDING_DATA, "false");
			}
		}
	}

	public static boolean isOpenAdjustScore(DynamicObject normalConf) {
		if (normalConf == null) {
			return false;
		}
		// The reversepoints flag turns on adjust-value scoring; dealPreNodeCarryInfo then carries
		// adjustval instead of soe.
		return normalConf.getBoolean("reversepoints");
	}

	public static Map<String, List<Long>> getAreaRegIndicaMap(List<Map<String, Object>> batchTaskDetaiList,
			Long taskId) {
		// Groups the indicator ids of the matching task by area reg id, stored as strings, keeping
		// duplicates. A null taskId matches only entries whose taskId is 0. Example: indicators 11
		// and 12 in area 3 give {"3": [11, 12]}.
		Map<String, List<Long>> areaRegIndicaMap = new HashMap<>(16);
		if (batchTaskDetaiList == null) {
			return areaRegIndicaMap;
		}
		if (taskId == null) {
			taskId = 0L;
		}
		for (Map<String, Object> batchTaskMap : batchTaskDetaiList) {
			if (batchTaskMap == null) {
				continue;
			}
			Long taskIdOfMap = (Long) batchTaskMap.get("taskId");
			if (taskId.equals(taskIdOfMap)) {
				DynamicObjectCollection coll = (DynamicObjectCollection) batchTaskMap.get("indicatorColl");
				if (coll != null) {
					for (DynamicObject dynamicObject : coll) {
						long indicatorId = dynamicObject.getLong("indicatorid");
						long arearegId = dynamicObject.getLong("arearegid");
						String arearegIdStr = String.valueOf(arearegId);
						List<Long> indicatorIds = areaRegIndicaMap.get(arearegIdStr);
						if (indicatorIds == null) {
							indicatorIds = new ArrayList<>(10);
						}
						indicatorIds.add(indicatorId);
						areaRegIndicaMap.put(arearegIdStr, indicatorIds);
					}
				}
			}
		}
		return areaRegIndicaMap;
	}

	public static List<ContentFieldEntryEvaDto> getPermFieldSetting(FormShowParameter formShowParameter) {
		List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = new ArrayList<>(10);
		// A blank param gives an empty list; otherwise the JSON array is parsed into DTOs.
		String fieldPermSettingJsonStr = (String) formShowParameter.getCustomParam("fieldPermSettingJsonStr");
		if (!HRStringUtils.isBlank(fieldPermSettingJsonStr)) {
			fieldEntryEvaDtos = JSON.parseArray(fieldPermSettingJsonStr, ContentFieldEntryEvaDto.class);
		}
		return fieldEntryEvaDtos;
	}

	public static void cacheMustInputFieldInfo(IFormView view, DynamicObject conf, String areaName,
			AreaRegEnum areaRegEnum, boolean openReverse) {
		// Permissions are keyed by area field id; configured fields that lack a permission entry
		// or an areafield are ignored.
		List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = getPermFieldSetting(view.getFormShowParameter());
		Map<Long, ContentFieldEntryEvaDto> filePermMap = change2Map(fieldEntryEvaDtos);
		EvalFileMustInputBo evalFileMustInputBo = new EvalFileMustInputBo();
		evalFileMustInputBo.setAreaCustomerName(areaName);

		DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
		if (entryEntity != null) {
			for (DynamicObject fieldInfo : entryEntity) {
				if (fieldInfo == null) {
					continue;
				}
				long areaFieldId = fieldInfo.getLong("areafield.id");
				ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
				if (permFileDto == null) {
					continue;
				}
				DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
				if (areaField == null) {
					continue;
				}
				String fieldKey = areaField.getString("number");
				// Form field numbers are translated through ASSESS_FORM_FILED_MAP, so the list
				// holds the entry's own field keys.
				if (EvaluteDrawEntryEntityUtils.ASSESS_FORM_FILED_MAP.containsKey(fieldKey)) {
					fieldKey = EvaluteDrawEntryEntityUtils.ASSESS_FORM_FILED_MAP.get(fieldKey);
				}
				
				// Custom fields count only when they are modifiable and other fields only when
				// they are displayed; a null flag counts as false.
				if ((fieldKey != null && fieldKey.startsWith("customfiled")) || (fieldKey != null && fieldKey.equals("customfield"))) {
					Boolean modify = (permFileDto.getFieldModifyItem() == null) ? Boolean.FALSE
							: permFileDto.getFieldModifyItem();
					if (!modify) {
						continue;
					}
				} else {
					Boolean displayItem = (permFileDto.getFieldDisplayItem() == null) ? Boolean.FALSE
							: permFileDto.getFieldDisplayItem();
					if (!displayItem) {
						continue;
					}
				}
				
				List<String> mustInputFieldList = evalFileMustInputBo.getMustInputFieldList();
				if (mustInputFieldList == null) {
					mustInputFieldList = new ArrayList<>(10);
				}
				Boolean fieldMustInputItem = (permFileDto.getFieldMustInputItem() == null) ? Boolean.FALSE
						: permFileDto.getFieldMustInputItem();
				// Only fields flagged as must-input are added, although any visible field still
				// creates the list.
				if (fieldMustInputItem) {
					mustInputFieldList.add(fieldKey);
				}
				evalFileMustInputBo.setMustInputFieldList(mustInputFieldList);
			}
		}

		// 计算区处理
		if (AreaRegEnum.NORM_INDCTR_AREA == areaRegEnum) {
			// When the normal indicator area does not allow evaluation, soe is dropped from the
			// must-input list.
			boolean isAllowEval = conf.getBoolean("isalloweval");
			if (!isAllowEval) {
				List<String> mustInputFieldList = evalFileMustInputBo.getMustInputFieldList();
				if (mustInputFieldList != null) {
					mustInputFieldList.remove("soe");
					evalFileMustInputBo.setMustInputFieldList(mustInputFieldList);
				}
			}
		}

		dealAdjustEval(openReverse, evalFileMustInputBo);

		// Indicator description fields of category 10, plus indctrname, weight and indctrscore,
		// are removed from the must-input list. Custom fields are the exception: dealCustomerField
		// takes them out of the removal list first.
		Map<String, List<String>> areaCateMap = getConfigColKeyMapByCategory(conf);
		List<String> indicatorDesList = areaCateMap.get(RAREAFIELDREG_CATEGORY_INDICATORDES);
		if (indicatorDesList == null) {
			indicatorDesList = new ArrayList<>(10);
		}
		indicatorDesList.add("indctrname");
		indicatorDesList.add("weight");
		indicatorDesList.add("indctrscore");
		dealCustomerField(indicatorDesList);
		List<String> mustInputFieldList = evalFileMustInputBo.getMustInputFieldList();
		if (mustInputFieldList == null) {
			mustInputFieldList = new ArrayList<>(10);
		}

		// removeAll drops every occurrence of each listed name.
		mustInputFieldList.removeAll(indicatorDesList);
		evalFileMustInputBo.setMustInputFieldList(mustInputFieldList);

		// The JSON stored here is what valiDateAndOperationRes parses when an operation completes.
		view.getPageCache().put("evalFileMustInputBo", JSON.toJSONString(evalFileMustInputBo));
		// 指标必填项缓存逻辑
		cacheMustInputFields(view, areaRegEnum, mustInputFieldList, conf);

	}

	private static void cacheMustInputFields(IFormView view, AreaRegEnum areaRegEnum, List<String> mustInputFieldList,
			DynamicObject conf) {
		// The list is shared with the grandparent view only when that view is the
		// epa_actevalobj_eval_multi entity and the list is not empty. The normal indicator area
		// keys it by config pk, such as NORMAREAMUST_100; other areas key it by enum name, such as
		// ATTACH_AREA_mustInputFields.
		IFormView parentsView = view.getParentView().getParentView();
		if (parentsView != null) {
			String entityId = parentsView.getEntityId();
			if (HRStringUtils.equals(entityId, "epa_actevalobj_eval_multi")) {
				if (!HRObjectUtils.isEmpty(mustInputFieldList) && mustInputFieldList.size() > 0) {
					if (HRStringUtils.equals(areaRegEnum.name(), "NORM_INDCTR_AREA")) {
						String confId = String.valueOf(conf.getPkValue());
						parentsView.getPageCache().put("NORMAREAMUST_" + confId, JSON.toJSONString(mustInputFieldList));
					} else {
						parentsView.getPageCache().put(
								areaRegEnum.name() + "_mustInputFields",
								JSON.toJSONString(mustInputFieldList));
					}
				}
			}
		}
	}

	private static void dealCustomerField(List<String> indicatorDesList) {
		for (Iterator<String> iterator = indicatorDesList.iterator(); iterator.hasNext();) {
			String fieldNum = iterator.next();
			// Removes in place, through the iterator, the names that start with customfiled or
			// equal customfield.
			if (fieldNum != null && (fieldNum.startsWith("customfiled") || fieldNum.equals("customfield"))) {
				iterator.remove();
			}

		}
	}

	private static void dealAdjustEval(boolean openReverse, EvalFileMustInputBo evalFileMustInputBo) {
		// Adds adjustval when reverse points are on and a list exists; a null list is left null.
		if (openReverse) {
			List<String> mustInputFieldList = evalFileMustInputBo.getMustInputFieldList();
			if (mustInputFieldList != null) {
				mustInputFieldList.add("adjustval");
				evalFileMustInputBo.setMustInputFieldList(mustInputFieldList);
			}
		}
	}

	private static Map<Long, ContentFieldEntryEvaDto> change2Map(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
		Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
		if (fieldEntryEvaDtos != null) {
			for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos) {
				if (fieldEntryEvaDto == null) {
					continue;
				}
				// A later DTO with the same area field id replaces the earlier one.
				filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
			}
		}
		return filePermMap;
	}

	/**
	 * 根据字段所属分类分组获取字段
	 * 
	 * @param conf
	 * @return
	 */
	public static Map<String, List<String>> getConfigColKeyMapByCategory(DynamicObject conf) {
		Map<String, List<String>> areaCateMap = new HashMap<>(16);
		DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
		if (entryEntity != null) {
			for (DynamicObject configCol : entryEntity) {
				// Rows are grouped under their field's category in config order; a row with no
				// category is stored under the null key.
				String fieldNumber = configCol.getString("areafield.number");
				String fieldCategory = configCol.getString("areafield.category");
				List<String> fieldList = areaCateMap.get(fieldCategory);
				if (fieldList == null) {
					fieldList = new ArrayList<>(10);
				}
				fieldList.add(fieldNumber);
				areaCateMap.put(fieldCategory, fieldList);
			}
		}
		return areaCateMap;
	}

	/**
	 * 前节点角色是否跨节点
	 * 
	 * @param taskId
	 * @return
	 */
	public static boolean isPreRoleNodeIsCross(IFormView view, Long taskId) {
		Boolean isCrossEvaluate = null;
		if (view != null) {
			// A "true" or "false" preRoleIsCrossNode param decides the answer without a query; any
			// other value, or a null view, falls back to the service.
			String isCrossEvaluateStr = (String) view.getFormShowParameter().getCustomParam("preRoleIsCrossNode");
			if ("true".equals(isCrossEvaluateStr)) {
				isCrossEvaluate = true;
			} else if ("false".equals(isCrossEvaluateStr)) {
				isCrossEvaluate = false;
			}
		}
		if (isCrossEvaluate == null) {
			boolean crossNodeOfPreRule = APP_SERVICE.isCrossNodeOfPreRole(taskId);
			isCrossEvaluate = crossNodeOfPreRule;
		}
		return isCrossEvaluate;
	}

	/**
	 * 触发父页面先计算总分
	 * 
	 * @param view
	 */
	public static void calculateScoreFirst(IFormView view) {
		if (view != null) {
			// Asks the parent to run caltotalscorefirst with ishasright set and forwards the
			// parent's resulting actions with this view's response; a null view does nothing.
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", "true");
			view.getParentView().invokeOperation("caltotalscorefirst", option);
			view.sendFormAction(view.getParentView());
		}
	}

	/**
	 * 按表单设置的精度及舍入方式处理数值
	 * 
	 * @param view
	 * @param val
	 * @return
	 */
	public static BigDecimal setScaleTypeOfFormSetting(IFormView view, BigDecimal val) {
		// Rounds like getScale with the scaletype mode, so 3.14159 with numaccuracy 2 and half-up
		// mode gives 3.14; null values and null views pass through unchanged.
		if (val == null) {
			return val;
		}
		if (view != null) {
			String scaleTypeStr = (String) view.getFormShowParameter().getCustomParam("scaletype");
			String numAccuracy = (String) view.getFormShowParameter().getCustomParam("numaccuracy");
			int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
			if (HRStringUtils.isBlank(numAccuracy)) {
				numAccuracy = "2";
			}
			int scale = Integer.parseInt(numAccuracy);
			return val.setScale(scale, scaleType);
		}
		return val;
	}

	public static Map<String, List<Long>> getAreaRegIndicaMap(List<Map<String, Object>> batchTaskDetaiList,
			List<Long> taskList) {
		// One map holds three kinds of key: an area reg id maps to its distinct indicator ids, a
		// task id maps to its indicator ids with duplicates kept, and an area reg id plus
		// mergeTaskIds maps to its distinct task ids. Example: task 7 with indicator 11 in area 3
		// gives "3": [11], "7": [11] and "3mergeTaskIds": [7]. Null or empty inputs give an empty
		// map.
		Map<String, List<Long>> areaRegIndicaMap = new HashMap<>(16);
		if (batchTaskDetaiList == null) {
			return areaRegIndicaMap;
		}
		if (taskList == null || taskList.size() < 1) {
			return areaRegIndicaMap;
		}
		for (Map<String, Object> batchTaskMap : batchTaskDetaiList) {
			if (batchTaskMap == null) {
				continue;
			}
			Long taskIdOfMap = (Long) batchTaskMap.get("taskId");
			if (taskList.contains(taskIdOfMap)) {
				DynamicObjectCollection coll = (DynamicObjectCollection) batchTaskMap.get("indicatorColl");
				if (coll != null) {
					for (DynamicObject dynamicObject : coll) {
						long indicatorId = dynamicObject.getLong("indicatorid");
						long arearegId = dynamicObject.getLong("arearegid");
						String arearegIdStr = String.valueOf(arearegId);
						List<Long> indicatorIds = areaRegIndicaMap.get(arearegIdStr);
						if (indicatorIds == null) {
							indicatorIds = new ArrayList<>(10);
						}
						if (!indicatorIds.contains(indicatorId)) {
							indicatorIds.add(indicatorId);
						}
						areaRegIndicaMap.put(arearegIdStr, indicatorIds);
						String taskIdStr = String.valueOf(taskIdOfMap);
						List<Long> taskIndList = areaRegIndicaMap.get(taskIdStr);
						if (taskIndList == null) {
							taskIndList = new ArrayList<>(10);
						}
						taskIndList.add(indicatorId);
						areaRegIndicaMap.put(taskIdStr, taskIndList);
						List<Long> mergeTaskIds = areaRegIndicaMap.get(arearegIdStr + "mergeTaskIds");
						if (mergeTaskIds == null) {
							mergeTaskIds = new ArrayList<>(10);
						}
						if (!mergeTaskIds.contains(taskIdOfMap)) {
							mergeTaskIds.add(taskIdOfMap);
						}
						areaRegIndicaMap.put(arearegIdStr + "mergeTaskIds", mergeTaskIds);
					}
				}
			}
		}
		return areaRegIndicaMap;
	}

	/**
	 * 重新计算SSR
	 * 
	 * @param view
	 * @param taskWeight
	 */
	public static void repeatCaluateSsr(IFormView view, BigDecimal taskWeight) {
		// Recalculates, and then triggers calculateose on the parent, only when the entry total
		// differs in value from the stored ssr. compareTo ignores scale, so a stored 80.00 and a
		// total of 80 match and nothing is written.
		BigDecimal entrySsr = caluateSSR(view) == null ? BigDecimal.ZERO : caluateSSR(view);
		BigDecimal modelSsr = view.getModel().getDataEntity(true).getBigDecimal("ssr") == null
				? BigDecimal.ZERO
				: view.getModel().getDataEntity(true).getBigDecimal("ssr");
		if (modelSsr != null && entrySsr != null && modelSsr.compareTo(entrySsr) != 0) {
			calculateSSR(view, taskWeight, true);
		}
	}

	public static BigDecimal queryTaskWeight(IPageCache pageCache, Long taskId) {
		LOGGER.info("caluate ssr taskid:{}", taskId);
		LOGGER.info("caluate ssr taskid:{}", taskId);
		// The page cache is read first. On a miss the service is queried and a non-null weight is
		// cached as a plain string, so a null weight is queried again on the next call.
		String taskWeightStr = pageCache.get(TASK_WEIGHT_PREFIX + taskId);
		LOGGER.info("caluate ssr taskWeightStr:{}", taskWeightStr);
		LOGGER.error("caluate ssr taskWeightStr:{}", taskWeightStr);
		if (!HRStringUtils.isBlank(taskWeightStr)) {
			return new BigDecimal(taskWeightStr);
		}
		BigDecimal taskWeight = APP_SERVICE.queryTaskWeight(taskId);
		if (taskWeight != null) {
			LOGGER.error("caluate ssr taskWeightStr:{}", taskWeight.toPlainString());
			pageCache.put(TASK_WEIGHT_PREFIX + taskId, taskWeight.toPlainString());
		}
		return taskWeight;
	}

	/**
	 * 获取合并的任务及其指标
	 * @return
	 */
	public static Map<Long, List<Long>> getTaskIndsOfMerge(List<Long> taskIds) {
		Map<Long, List<Long>> map = new HashMap<>(16);
		// A null or empty task list returns an empty map without calling the service.
		if (taskIds == null || taskIds.isEmpty()) {
			return map;
		}
		map = APP_SERVICE.queryTaskIndicators(taskIds);
		return map;
	}

	private static Map<String, Integer> change2TaskIndCountMap(Map<Long, List<Long>> indsMap) {
		Map<String, Integer> taskIndCountMap = new HashMap<>(16);
		if (indsMap != null) {
			for (Map.Entry<Long, List<Long>> entry : indsMap.entrySet()) {
				if (entry == null) {
					continue;
				}
				Long taskIdTmp = entry.getKey();
				List<Long> indList = entry.getValue();
				if (taskIdTmp != null && indList != null && !indList.isEmpty()) {
					for (Long indicatorId : indList) {
						if (indicatorId == null) {
							continue;
						}
						// Counts how often each task and indicator pair appears, keyed as
						// task#indicator; for example, task 5 with [9, 9, 12] gives 5#9 = 2 and
						// 5#12 = 1.
						String key = (taskIdTmp + "#" + indicatorId);
						Integer count = taskIndCountMap.get(key) == null ? 0 : taskIndCountMap.get(key);
						count += 1;
						taskIndCountMap.put(key, count);
					}
				}
			}
		}
		return taskIndCountMap;
	}

	/**
	 * 跨节点获取流程到达id情况变化
	 * @param oldTaskIndCountMapStr
	 * @param crossTaskIds
	 * @return
	 */
	public static boolean isIndicatorChangeOfCross(String oldTaskIndCountMapStr, List<Long> crossTaskIds) {
		// Compares a cached count map, in the task#indicator form that change2TaskIndCountMap
		// builds, with counts freshly queried for the cross tasks. A blank or empty old map means
		// no change and an empty new map means a change. Otherwise any old key whose count differs
		// counts as a change; keys present only in the new map are not checked.
		if (!HRStringUtils.isBlank(oldTaskIndCountMapStr)) {
			Map<String, Integer> oldTaskIndCountMap = JSON.parseObject(oldTaskIndCountMapStr, Map.class);
			Map<Long, List<Long>> indsMap = getTaskIndsOfMerge(crossTaskIds);
			Map<String, Integer> newTaskIndCountMap = change2TaskIndCountMap(indsMap);
			if (oldTaskIndCountMap == null || oldTaskIndCountMap.isEmpty()) {
				return false;
			}
			if (newTaskIndCountMap == null || newTaskIndCountMap.isEmpty()) {
				return true;
			}
			for (Map.Entry<String, Integer> entry : oldTaskIndCountMap.entrySet()) {
				if (entry == null) {
					continue;
				}
				String key = entry.getKey();
				if (key == null) {
					continue;
				}
				// 空校验，一般不会到这，加在这里是为了保险
				Integer oldCount = entry.getValue() == null ? 0 : entry.getValue();
				if (newTaskIndCountMap != null) {
					Integer newCount = newTaskIndCountMap.get(key) == null ? 0 : newTaskIndCountMap.get(key);
					if (oldCount.intValue() != newCount.intValue()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void dealPreNodeCarryInfo(IFormView view, OperationStatus status, Long taskId,
			AreaRegEnum areaRegEnum, DynamicObject conf) {
		FormShowParameter formShowParameter = view.getFormShowParameter();
		Map<Long, Boolean> taskRollbackMap = new HashMap<>(16);
		boolean isrollbacked;
		// The current task's isrollbacked flag seeds the rollback map; the first node and role has
		// no predecessor, so nothing is carried.
		DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
		isrollbacked = taskObj.getBoolean("isrollbacked");
		taskRollbackMap.put(taskId, isrollbacked);
		Boolean isCrossEvaluate = (Boolean) formShowParameter.getCustomParam("isCrossEvaluate");
		String isDealCarryInfo = (String) formShowParameter.getCustomParam("isDealCarryInfo");
		if (APP_SERVICE.isFirstNodeAndRole(taskId)) {
			return;
		}

		DynamicObjectCollection evaRecordColl = (DynamicObjectCollection) view.getModel()
				.getValue("entryentity");
		String carryFieldArr[] = null; 
		boolean isDealCarrySoe = false;
		boolean isHaveSoe = true;
		boolean openAdjustScore = false;
		if (evaRecordColl != null && evaRecordColl.size() > 0) {
			Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
			Map<Long, DynamicObject> indEvalScoreRecordMap = new HashMap<>(16);
			// The normal and plus-minus areas read the previous role's last task directly, unless
			// evaluation is cross-node, in which case the records are looked up per merged task.
			if (AreaRegEnum.NORM_INDCTR_AREA.compareTo(areaRegEnum) == 0) {
				openAdjustScore = isOpenAdjustScore(conf);
				carryFieldArr = NORMAL_CARRY_FIELDS;
				if (!isCrossEvaluate && !isPreRoleNodeIsCross(view, taskId)) {
					indEvalRecordMap = APP_SERVICE.queryIndicatorEvalRecordOfPreRoleLastTask(taskId,areaRegEnum);
					indEvalScoreRecordMap = APP_SERVICE.queryIndicatorEvalScoreRecordOfPreRoleLastTask(taskId,areaRegEnum);
				} else {
					// mergeTaskIds and mergeTaskInds arrive as JSON. When mergeTaskInds has more
					// than one task entry, each task maps to its indicator ids in this area, and
					// the rollback map is rebuilt from the merged tasks, the last one winning on a
					// duplicate id. With a single entry, the rows' own indicators are used under
					// the current task; without both params, the query receives an empty map.
					String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIds");
					String mergeTaskIndsStr = (String) formShowParameter.getCustomParam("mergeTaskInds");
					Long areaId = (Long) formShowParameter.getCustomParam("area");
					Map<Long, List<Long>> taskMap = new HashMap<>(16);
					if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
						List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
						Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);
						if (mergeTaskInds.size() > 1) {
							DynamicObject[] taskObjs = APP_SERVICE.queryTaskInfos(mergeTaskIds);
							taskRollbackMap.clear();
							taskRollbackMap = Arrays.stream(taskObjs).collect(
									Collectors.toMap(x -> x.getLong("id"), y -> y.getBoolean("isrollbacked"), (v1, v2) -> v2));
							for (int j = 0; j < mergeTaskIds.size(); j++) {
								Long taskItemId = mergeTaskIds.get(j);
								Map<Long, List<Long>> areaRegIndicaItemMap = mergeTaskInds.get(taskItemId);
								if (areaRegIndicaItemMap.containsKey(areaId)) {
									List<Long> areaIndItemList = areaRegIndicaItemMap.get(areaId);
									taskMap.put(taskItemId, areaIndItemList);
								}
							}
						} else {
							List<Long> entryIndicatorList = new ArrayList<>(10);
							for (DynamicObject evaRecord : evaRecordColl) {
								DynamicObject indicatorObj = evaRecord.getDynamicObject("indicator");
								Long pkValue = (Long) indicatorObj.getPkValue();
								entryIndicatorList.add(pkValue);
							}
							taskMap.put(taskId, entryIndicatorList);
						}
					}
					IndicatorEvalRecordBo evalRecordBo = APP_SERVICE.queryPreTaskCrossEvalRecord(taskMap,
							AreaRegEnum.NORM_INDCTR_AREA);
					if (evalRecordBo != null) {
						indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
						indEvalScoreRecordMap = evalRecordBo.getScoreEvalRecordMap();
					}
				}
			} else if (AreaRegEnum.PLUS_MINUS_AREA.compareTo(areaRegEnum) == 0) {
				carryFieldArr = ADDSUB_CARRY_FIELDS;
				if (!isCrossEvaluate && !isPreRoleNodeIsCross(view, taskId)) {
					indEvalRecordMap = APP_SERVICE.queryIndEvalRecordOfPreRoleLastTaskNotCross(taskId, areaRegEnum);
					indEvalScoreRecordMap = APP_SERVICE.queryIndEvalScoreRecordOfPreRoleLastTaskNotCross(taskId,areaRegEnum);
				} else {
					// Uses the same merged-task lookup as the normal area, but queried with this
					// area's enum.
					String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIds");
					String mergeTaskIndsStr = (String) formShowParameter.getCustomParam("mergeTaskInds");
					Long areaId = (Long) formShowParameter.getCustomParam("area");
					Map<Long, List<Long>> taskMap = new HashMap<>(16);
					if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
						List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
						Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);
						if (mergeTaskInds.size() > 1) {
							DynamicObject[] taskObjs = APP_SERVICE.queryTaskInfos(mergeTaskIds);
							taskRollbackMap.clear();
							taskRollbackMap = Arrays.stream(taskObjs).collect(
									Collectors.toMap(x -> x.getLong("id"), y -> y.getBoolean("isrollbacked"), (v1, v2) -> v2));
							for (int j = 0; j < mergeTaskIds.size(); j++) {
								Long taskItemId = mergeTaskIds.get(j);
								Map<Long, List<Long>> areaRegIndicaItemMap = mergeTaskInds.get(taskItemId);
								if (areaRegIndicaItemMap.containsKey(areaId)) {
									List<Long> areaIndItemList = areaRegIndicaItemMap.get(areaId);
									taskMap.put(taskItemId, areaIndItemList);
								}
							}
						} else {
							List<Long> entryIndicatorList = new ArrayList<>(10);
							for (DynamicObject evaRecord : evaRecordColl) {
								DynamicObject indicatorObj = evaRecord.getDynamicObject("indicator");
								Long pkValue = (Long) indicatorObj.getPkValue();
								entryIndicatorList.add(pkValue);
							}
							taskMap.put(taskId, entryIndicatorList);
						}
					}
					IndicatorEvalRecordBo evalRecordBo = APP_SERVICE.queryPreTaskCrossEvalRecord(taskMap, areaRegEnum);
					if (evalRecordBo != null) {
						indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
						indEvalScoreRecordMap = evalRecordBo.getScoreEvalRecordMap();
					}
				}
			} else if (AreaRegEnum.ATTACH_AREA.compareTo(areaRegEnum) == 0) {
				// The attach area carries no score, only its two fields from the previous role's
				// last task.
				isHaveSoe = false;
				carryFieldArr = ATTACH_CARRY_FIELDS;
				indEvalRecordMap = APP_SERVICE.queryIndEvalRecordOfPreRoleLastTaskNotCross(taskId, areaRegEnum);
			} else {
				return;
			}

			if (carryFieldArr == null) {
				return;
			}
			// A row is filled only when the previous role has a record for its indicator, the
			// row's own task is not rolled back and the row is editable; a missing copied value
			// becomes an empty string.
			for (DynamicObject evaRecord : evaRecordColl) {
				DynamicObject indicatorObj = evaRecord.getDynamicObject("indicator");
				boolean iscanedit = evaRecord.getBoolean("iscanedit");
				Long pkValue = (Long) indicatorObj.getPkValue();
				DynamicObject finishRecord = indEvalRecordMap.get(pkValue);
				if (finishRecord == null) {
					continue;
				}
				Long flowrutaskId = evaRecord.getLong("indflowrutask");
				isrollbacked = taskRollbackMap.get(flowrutaskId);
				if(isrollbacked) {
					continue;
				}
				// 当前可评价才重新携带数据
				if (iscanedit) {
					for(String carryField : carryFieldArr) {
						evaRecord.set(carryField, finishRecord.get(carryField)==null?"":finishRecord.get(carryField));
					}
					// 是否存在得分
					if (isHaveSoe) {
						DynamicObject soeRecord = indEvalScoreRecordMap.get(pkValue);
						if (soeRecord != null) {
							isDealCarrySoe = true;
							// With adjust scoring on, the previous adjustval is carried instead of
							// soe; a null score becomes zero.
							if (openAdjustScore) {
								evaRecord.set("adjustval", soeRecord.get("adjustval") == null ? BigDecimal.ZERO : soeRecord.get("adjustval"));
							} else {
								evaRecord.set("soe", soeRecord.get("soe") == null ? BigDecimal.ZERO : soeRecord.get("soe"));
							}
						}
					}
				}
			}

			// If any score was carried, ssr is recomputed with the current task weight but without
			// triggering the parent's plus-minus calculation.
			if (isDealCarrySoe) {
				calculateSSR(view, APP_SERVICE.queryTaskWeight(taskId), false);
			}
			view.updateView("entryentity");
		}
	}

	public static void dealSumAreaPreCarry(IFormView view) {
		// 携带上一个节点数据
		OperationStatus status = view.getFormShowParameter().getStatus();
		// Values are carried only in edit status and only when the current task is not rolled
		// back. The previous role's sum-area ole and eval are copied unless they are null or
		// marked $$NOTNEEDCARRY$$, and an empty value clears the field.
		if (status == OperationStatus.EDIT) {
			Long taskId = (Long) view.getFormShowParameter().getCustomParam("flowrutask");
			DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
			boolean isrollbacked = taskObj.getBoolean("isrollbacked");
			if (isrollbacked) {
				return;
			}
			DynamicObject preSumAreaObj = APP_SERVICE.querySumAreaEvalRecordOfPreRoleLastTask(taskId);
			if (preSumAreaObj != null) {
				String carryOle = preSumAreaObj.getString("ole");
				String carryEval = preSumAreaObj.getString("eval");
				if (carryOle != null && !HRStringUtils.equals("$$NOTNEEDCARRY$$", carryOle)) {
					if (HRStringUtils.isEmpty(carryOle)) {
						carryOle = null;
					}
					view.getModel().setValue("ole", carryOle);
				}
				if (carryEval != null && !HRStringUtils.equals("$$NOTNEEDCARRY$$", carryEval)) {
					if (HRStringUtils.isEmpty(carryEval)) {
						carryEval = null;
					}
					view.getModel().setValue("eval", carryEval);
				}
			}
		}
	}

	public static void ExtPointSetScope(DynamicObject assessForm, IFormView view) {
		IPageCache pageCache = view.getPageCache();
		 // 获取分数区间
	    Long activityId = (Long)view.getFormShowParameter().getCustomParam("activity");
		// The proxy resolves getEvalScoreRange through the IEvalScoreRange extension point, with
		// EvalScoreRange as the default implementation.
		HRPluginProxy<IEvalScoreRange> proxy = HRPlugInProxyFactory.create(new EvalScoreRange(), IEvalScoreRange.class,
				"kd.opmc.epa.business.domain.activitymanage.extpoint.IEvalScoreRange#getEvalScoreRange",(PluginFilter)null);
        List<Tuple<BigDecimal, BigDecimal>> tuples = proxy.callReplaceIfPresent((range) -> {
			return range.getEvalScoreRange(activityId, assessForm);
		});
        // Only the first range is used. Its bounds are cached as minscore and maxscore strings,
        // with a null bound stored as 0; when there is no range, the cache is left untouched.
        if (tuples != null && tuples.size() > 0 && tuples.get(0) != null) {
        	 pageCache.put("minscore", tuples.get(0).item1 == null ? "0" : tuples.get(0).item1.toString());
             pageCache.put("maxscore", tuples.get(0).item2 == null ? "0" : tuples.get(0).item2.toString());
        }
	}
}
