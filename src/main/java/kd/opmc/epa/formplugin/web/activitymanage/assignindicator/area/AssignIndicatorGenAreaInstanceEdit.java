/*
 * Drives the edit page of one general-area instance in indicator assignment. The area
 * configuration, the scoring standard and the score/weight mode arrive as custom parameters on the
 * form, some of them Base64-serialized. afterBindData picks the weight or the score panel and sets
 * value ranges, and it sets enable states from the forced-control flag, the flow node that last
 * saved the record and the reviewer's rights. propertyChanged checks area score and weight edits
 * against the standard's maximum, the indicator rows and sibling general-area instances from the
 * parent view, then saves. A failed check puts the old value back, and a page-cache flag lets that
 * write pass the next check unchecked.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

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

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.assessrule.enums.ForcedTypeEnum;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.GenAreaInstanceAfterBindDataService;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.GenAreaInstancePropertyChangedService;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.impl.GenAreaInstanceAfterBindDataServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.impl.GenAreaInstancePropertyChangedServiceImpl;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 实例区域编辑
 */
public class AssignIndicatorGenAreaInstanceEdit extends AssignIndicatorAreaInstanceEdit {

	private static final String ADD_TYPE_REQ_OP = "addtypereq";
	private static final String DELETE_INDICATOR = "deleteindicator";
	/**
	 * Page-cache key for a one-shot flag. It is set just before a rejected areascore is rolled
	 * back, so the propertyChanged fired by that rollback passes validation and is then cleared.
	 */
	private static final String IS_SYSTEM_SET_VALUE = "isSystemSetValue";
	/**
	 * Same one-shot flag as above, used when an areaweight edit is rolled back.
	 */
	private static final String IS_SYSTEM_SET_WEIGHT = "isSystemSetWeight";
	/**
	 * Upper bound for weights, in percent, when the weight-ratio limit mode is not active.
	 */
	private static final int ALLWEIGHT = 100;
	
	/**
	 * Used after an indicator is deleted to recompute the evaluation object's weights and
	 * indicator scores.
	 */
	private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
	/**
	 * Loads the sibling general-area instances whose scores or weights are added into the totals
	 * during validation.
	 */
	private static final ActEvalObjDetailApplicationService EVAL_OBJ_DETAIL_APPLICATION_SERVICE = ActEvalObjDetailApplicationService.getInstance();
	private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

	/**
	 * 设置个体的一般区域的配置信息
	 * @param args 自定义控件数据
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		// The parent builds its controls first; this override then adds the general area's custom
		// fields.
		super.loadCustomControlMetas(args);
		FormShowParameter formShowParameter = (FormShowParameter) args.getSource();

		// 一般区域配置相关信息
		DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) formShowParameter
				.getCustomParam("conf"));

		// 获取字段权限设置
		List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);

		// Passes the general-indicator area key, the fields this area ignores and the per-field
		// permission settings, so the drawn controls match both the area configuration and the
		// user's field rights.
		DrawAreaUtils.customDrawAreaOfAssignIndicatorNoIsPreAll(args, conf,
																AssessTableConfConstants.GEN_IGNORE_FIELD,
																AssessRuleConstants.NORM_INDCTR_AREA_PK, fieldEntryEvaDtos);
	}

	/**
	 * 一般区域实例编辑页面 绑定数据
	 *
	 * @param e 事件对象
	 */
	@Override
	public void afterBindData(EventObject e) {
		// The parent binding runs first, so every visibility and enable change below is applied on
		// top of it.
		super.afterBindData(e);
		// 设置自定义控件中权重，评分等的采集范围
        FormShowParameter formShowParameter = getView().getFormShowParameter();
       	// 当前区域实例关联的一般区域配置 conf
		DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) formShowParameter
				.getCustomParam("conf"));

		// 获取字段权限设置
		List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
		// Mandatory-field marking uses the same conf and permission settings as the control
		// drawing, so the two stay consistent.
		checkMustInput(getView(), conf, AssessRuleConstants.NORM_INDCTR_AREA_PK, fieldEntryEvaDtos);

		// The allow-evaluation flag is copied from the configuration onto the instance. It is
		// later forwarded to the type-requirement dialog.
		boolean isAllowEval = conf.getBoolean("isalloweval");
		// 区域实例是否允许评估
		getModel().setValue("isalloweval", isAllowEval);
		// 权重/评分维度
		String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");
		// Cached for later requests on this page; the local variable exists only during this call.
		getPageCache().put("scorecalcway", scoreCalcWay);

		// 配置区域的区域分值的信息
		loadScoreInfo(conf);
        // taskId stays null when there is no parent view, and then the locking blocks below are
        // skipped.
        Object taskId=null;
        if (!ObjectUtils.isEmpty(getView().getParentView())) {
            taskId = getView().getParentView().getFormShowParameter().getCustomParam("taskId");
        }
        DynamicObject entity = getModel().getDataEntity();
        String currentNodeId = getView().getParentView().getPageCache().get("currentNodeId");
        String nodeId = entity.getString("areaflowrunode");
        // Only the weight mode shows the weight panel; any other scorecalcway value falls through
        // to the score panel.
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            //如果权重评价驱动为权重，展示权重面板，隐藏评分面板
            getView().setVisible(Boolean.TRUE, new String[] { "weightflex" });
            getView().setVisible(Boolean.FALSE, new String[] { "scoreflex" });
            // 区域权重的配置相关信息
            setAreaWeight(conf);
            if(!ObjectUtils.isEmpty(taskId)){
                BigDecimal bigDecimal = entity.getBigDecimal("areaweight");
                String nodeTypeId = getView().getParentView().getPageCache().get("nodeTypeId");
                boolean isEdit = HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT))&&super.isReviewerCanEdit();
                // Locks the area weight only when all of these hold: a task exists, the weight is
                // non-zero, the record was saved at another flow node, and the user is not an
                // editing reviewer at an indicator-audit node. Example: weight 20, saved at node
                // A, current node B, non-audit node gives a disabled field.
                if(bigDecimal.compareTo(BigDecimal.ZERO) != 0 && !HRStringUtils.equals(currentNodeId, nodeId) && !isEdit){
                    getView().setEnable(Boolean.FALSE, new String[]{"areaweight"});
                }
            }
        } else {
            //否则展示评分面板，隐藏权重面板
            getView().setVisible(Boolean.TRUE, new String[] { "scoreflex" });
            getView().setVisible(Boolean.FALSE, new String[] { "weightflex" });
            // 配置区域的区域分值的信息
            setAreaScore(conf);
            if(!ObjectUtils.isEmpty(taskId)){
                BigDecimal bigDecimal = entity.getBigDecimal("areascore");
                String nodeTypeId = getView().getParentView().getPageCache().get("nodeTypeId");
                boolean isEdit = HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT))&&super.isReviewerCanEdit();
                // Same locking rule as the weight branch, applied to a non-zero area score.
                if(bigDecimal.compareTo(BigDecimal.ZERO) != 0 && !HRStringUtils.equals(currentNodeId, nodeId) && !isEdit){
                    getView().setEnable(Boolean.FALSE, new String[]{"areascore"});
                }
            }
        }
		// The standard's maximum is cached as a string so later logic on this page can read it
		// without deserializing again.
		DynamicObject scoreSystem = getScoreSystem();
		// 带出评价规则中设置的评分标准中的满分的基准值：
		BigDecimal maxScoreOfSystem= scoreSystem.getBigDecimal("maxscore");
		// 赋值到pageCache
		getPageCache().put("maxScoreOfSystem",maxScoreOfSystem.toString());
		// 显示区域的描述信息
		getModel().setValue("description", conf.get("description"));
		// 最少评估多少分
		getView().updateControlMetadata("minevalscore", DrawAreaUtils.getPcScItemMap(formShowParameter));
		// 最多评估多少分
		getView().updateControlMetadata("maxevalscore", DrawAreaUtils.getPcScItemMap(formShowParameter));
		// 区域分
		getView().updateControlMetadata("areascore", DrawAreaUtils.getPcScItemMap(formShowParameter));
		// 权重
		getView().updateControlMetadata("areaweight", DrawAreaUtils.getPcScopeItemMap(formShowParameter));
		// Clears the dirty flag raised by the setValue calls above, so opening the page does not
		// count as a user change.
		getModel().setDataChanged(false);
		// 添加类型要求编辑控制
		int size = getModel().getEntryEntity("indreqentity").size();
		// The type-requirement panel is shown only when the instance already has requirement rows.
		getView().setVisible(size != 0, new String[] { "areaindtypereqpanelap" });
		// Runs after the branch-specific enable settings above and can override them, both by
		// locking values saved at another node and by re-enabling fields for reviewers.
		setAreaEdit(conf);
		//设置描述提示
		if(HRStringUtils.isEmpty(entity.getString("description"))){
			getView().setVisible(false, new String[]{"descriptiontips"});
		}else {
			String tips = ResManager.loadKDString("描述：{0}", "AssignIndicatorGenAreaInstanceEdit_0",
					"opmc-epa-formplugin", entity.getString("description"));
			ShowConfigTipsUtils.setPanelOrControlTips(getView(), "descriptiontips", tips, false);
		}
		
		// 根据是否有指标切换空白面板与指标分录的显示
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		// With no indicator rows, the blank placeholder is shown instead of the entry grid and its
		// toolbar panel.
		if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
			this.getView().setVisible(true, "blanklap");
			this.getView().setVisible(false, "entrylap", "flexpanelap7");
		} else {
			this.getView().setVisible(false, "blanklap");
			this.getView().setVisible(true, "entrylap", "flexpanelap7");
		}
		// 绑定数据后的扩展点
		GenAreaInstanceAfterBindDataService genAreaInstanceAfterBindDataService = new GenAreaInstanceAfterBindDataServiceImpl();
		// Registers the after-bind extension point, with the built-in implementation as the
		// default; a replacement plugin, if one exists, runs with the same event and view.
		HRPluginProxy<GenAreaInstanceAfterBindDataService> pluginProxy = HRPlugInProxyFactory.create(genAreaInstanceAfterBindDataService, GenAreaInstanceAfterBindDataService.class, "kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.GenAreaInstanceAfterBindDataService#afterBindData", null);
		pluginProxy.callReplaceIfPresent(service -> service.afterBindData(e, this.getView()));
	}

	/**
	 * 设置个体的一般区域的配置信息
	 * 设置区域的enable
	 * @param conf 一般区域的配置
	 */
	private void setAreaEdit(DynamicObject conf) {
		// Decides final editability of the area score or weight from the flow node, the
		// forced-control flag and the reviewer's rights.
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// 获取评分的评估维度还是权重的评估维度
		String scoreCalcWay = (String) formShowParameter.getCustomParam("scorecalcway");
		DynamicObject dynamicObject = getModel().getDataEntity();
		String currentNodeId = this.getView().getParentView().getPageCache().get("currentNodeId");
		// A record counts as added at the current node when areaflowrunode is 0, meaning it was
		// never stamped by a save, or when it equals the parent's current node id.
		boolean isCurrentNodeAdd = HRObjectUtils.equals(dynamicObject.getLong("areaflowrunode"), 0L) || HRStringUtils.equals(dynamicObject.getString("areaflowrunode"), currentNodeId);
		String nodeTypeId = getView().getParentView().getPageCache().get("nodeTypeId");
		boolean isEdit = HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT))&&super.isReviewerCanEdit();
		// Values entered at an earlier node are locked if non-zero; a zero value stays editable so
		// it can still be filled in.
		if(!isCurrentNodeAdd) {
			BigDecimal zero = BigDecimal.ZERO;
			if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
				BigDecimal bigDecimal = dynamicObject.getBigDecimal("areaweight");
				if (!HRObjectUtils.isEmpty(bigDecimal) && bigDecimal.compareTo(zero) != 0) {
					getView().setEnable(Boolean.FALSE, new String[]{"areaweight"});
				}
			} else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
				BigDecimal bigDecimal = dynamicObject.getBigDecimal("areascore");
				if (!HRObjectUtils.isEmpty(bigDecimal) && bigDecimal.compareTo(zero) != 0) {
					getView().setEnable(Boolean.FALSE, new String[]{"areascore"});
				}
			}
		}
		// Without forced control, an editing reviewer at an indicator-audit node gets the field
		// back even if it was locked above; the order of these two blocks matters.
		boolean isForcedControl = conf.getBoolean("isforcedcontrol");
		if(!isForcedControl && isEdit) {
			if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
				getView().setEnable(Boolean.TRUE, new String[]{"areaweight"});
			} else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
				getView().setEnable(Boolean.TRUE, new String[]{"areascore"});
			}
		}
	}

	/**
	 * 设置区域的评分信息
	 * @param conf 一般区域配置
	 */
	private void setAreaScore(DynamicObject conf) {
		// Forced control locks the whole score panel, not just the single field.
		boolean isForcedControl = conf.getBoolean("isforcedcontrol");
		// 区域评分相关展示设置
		if (isForcedControl) {
			getView().setEnable(Boolean.FALSE, new String[] { "scoreflex" });
		} else {
			getView().setEnable(Boolean.TRUE, new String[] { "scoreflex" });
		}
	}

	/**
	 * 设置该区域的权重的展示形式
	 *
	 * @param conf 一般区域配置
	 */
	private void setAreaWeight(DynamicObject conf) {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// 获取权重评估结果单据是否与首页评价配置一致，
		String consistentWithArea = (String) formShowParameter.getCustomParam("consistentwitharea");
		// Forced control likewise locks the whole weight panel.
		boolean isForcedControl = conf.getBoolean("isforcedcontrol");
		// 区域权重相关展示设置
		if (isForcedControl) {
			getView().setEnable(Boolean.FALSE, new String[] { "weightflex" });
		} else {
			getView().setEnable(Boolean.TRUE, new String[] { "weightflex" });
		}
		// consistentwitharea 为 "0" 时展示评分标准（只读）
		if ("0".equals(consistentWithArea)) {
			getView().setVisible(Boolean.TRUE, new String[] { "scoresystemflex" });
			getView().setEnable(Boolean.FALSE, new String[] { "scoresystem" });
		} else {
			// 否则不展示评分标准
			getView().setVisible(Boolean.FALSE, new String[] { "scoresystemflex" });
		}
	}

	/**
	 * 配置区域的分值信息
	 * 1. 带出评价规则中设置评分选择的评分标准中设置的满分的基准值
	 * 2. 带出评价规则中设置评分选择的评分标准中设置的最低分值
	 * 3. 带出当前 area 对应的区域配置中设置的分值大小
	 *
	 * @param conf 一般区域配置
	 */
	private void loadScoreInfo(DynamicObject conf) {
		// 1. 获取评估规则中设置的评分标准
		DynamicObject scoreSystem = getScoreSystem();
		// 设置自定义控件的值范围以及实体页面相关的限制值
		setAreaScoreDataScope(conf, scoreSystem);
		// The area-score control is limited to 0 through maxlimit. maxlimit is read back from the
		// model, so setAreaScoreDataScope must run first to write it.
		Map<String, Object> dataScope = new HashMap<>(16);
		dataScope.put("min", new BigDecimal("0.0000"));
		dataScope.put("max", getModel().getValue("maxlimit"));
		Map<String, Object> itemMap = new HashMap<>(16);
		itemMap.put("item", dataScope);
		// 设置区域的分值
		getView().updateControlMetadata("areascore", itemMap);
	}

	/**
	 * 获取评价规则中设置评分选择的评分标准
	 * @return 评价规则中设置的评分标准
	 */
	private DynamicObject getScoreSystem() {
		// The scoring standard is deserialized again on every call rather than cached, so callers
		// always get a fresh object.
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// 个体的区域实例对应的评分标准数据的 dto
		return (DynamicObject) SerializationUtils
				.deSerializeFromBase64((String) formShowParameter.getCustomParam("scoreSystemObj"));
	}

	/**
	 * 设置自定义控件中数据范围
	 *
	 * @param conf 一般区域配置
	 * @param scoreSystem 评分标准对象
	 */
	private void setAreaScoreDataScope(DynamicObject conf, DynamicObject scoreSystem) {
		// Writes the allowed bounds and mirrors the current area score into maxareascore.
		// propertyChanged calls this again after a valid score edit, which keeps the mirror
		// current.
		getModel().setValue("minlimit", getMinLimit(conf, scoreSystem));
		getModel().setValue("maxlimit", getMaxLimit(conf, scoreSystem));
		// 带出评分标准中的最低分值
		getModel().setValue("minareascore", scoreSystem.getBigDecimal("minscore"));
		// 最高分 = 区域分
		getModel().setValue("maxareascore", getModel().getValue("areascore"));
	}

	/**
	 * 带出评价规则中设置的评分选择的评分标准中设置的满分的基准值：
	 * <p>
	 * 当区域的配置中没有配置强制控制的选项的时候，区域的最高分为评分标准中得满分
	 * <p>
	 * 当区域的配置中配置了强制控制，并且强制控制的类型为最低限制：
	 * 最高得分为 评分标准中满分的基准值；
	 * <p>
	 * 当区域的配置中配置了强制控制，并且强制控制的类型为最高限制：
	 * 最高得分为 区域配置中的分值的大小
	 *
	 * @param conf 一般区域配置
	 * @param scoreSystem 评分标准对象
	 */
	private BigDecimal getMaxLimit(DynamicObject conf, DynamicObject scoreSystem) {
		// 带出评分标准中满分的基准值
		BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore");
		// Stays 0 when forced control is on but forcedtype matches neither limit type. Example:
		// forced MAX_LIMIT with a configured area score of 30 gives maxlimit 30; no forced control
		// with a standard maximum of 100 gives 100.
		BigDecimal maxLimit = new BigDecimal(0);
		// 是否强制控制
		boolean isForcedControl = conf.getBoolean("isforcedcontrol");
		// 默认，最高得分为 评估规则设置中的 评分基准值
		if (!isForcedControl) {
			// 获取评分基准值
			 maxLimit = maxScore;
		} else if (HRStringUtils.equals((String) getModel().getValue("forcedtype"), ForcedTypeEnum.MIN_LIMIT.getValue())){
			// 最低限制时，最高得分为评分基准值
			 maxLimit = maxScore;
		} else if (HRStringUtils.equals((String) getModel().getValue("forcedtype"), ForcedTypeEnum.MAX_LIMIT.getValue())) {
			// 当强制限制为最高限制的时候：最高得分为区域配置的分值
			 maxLimit =  conf.getBigDecimal("areascore");
		}
		// forcedtype is read from the instance model, while the area score comes from conf, so the
		// two can come from different sources.
		return maxLimit;
	}

	/**
	 * 带出评价规则中设置的评分选择的评分标准中设置的最低分值：
	 * <p>
	 * - 当区域的配置中没有配置强制控制的选项的时候，区域的最低分为评分标准中得最低分
	 * <p>
	 * - 当区域的配置中配置了强制控制，并且强制控制的类型为最低限制，区域的最低分为区域配置中的分值
	 * <p>
	 * - 当区域的配置中配置了强制控制，并且强制控制的类型为最高限制，最低分为评分标准中得最低分
	 *
	 * @param conf 一般区域配置
	 * @param scoreSystem 评分标准对象
	 */
	private BigDecimal getMinLimit(DynamicObject conf, DynamicObject scoreSystem) {
		// 带出评分标准中的最低分值
		BigDecimal minScore = scoreSystem.getBigDecimal("minscore");
		// Also stays 0 when forced control is on and forcedtype matches neither limit. Example:
		// forced MIN_LIMIT with a configured area score of 30 gives minlimit 30; MAX_LIMIT falls
		// back to the standard's minimum score.
		BigDecimal minLimit = new BigDecimal(0);
		boolean isForcedControl = conf.getBoolean("isforcedcontrol");
		// 默认：最低分为评价标准汇总的最低分
		if (!isForcedControl) {
			minLimit = minScore;
		} else if (HRStringUtils.equals((String) getModel().getValue("forcedtype"), ForcedTypeEnum.MIN_LIMIT.getValue())) {
			minLimit = conf.getBigDecimal("areascore");
		} else if (HRStringUtils.equals((String) getModel().getValue("forcedtype"), ForcedTypeEnum.MAX_LIMIT.getValue())) {
			minLimit = minScore;
		}
		// The minimum follows the configured area score only under MIN_LIMIT; in every other
		// matched case it is the standard's minimum score.
		return minLimit;
	}


	/**
	 * 属性监听
	 *
	 * @param args 属性改变参数
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {

		// The property-change extension point runs before the built-in handling.
		GenAreaInstancePropertyChangedService genAreaInstancePropertyChangedService = new GenAreaInstancePropertyChangedServiceImpl();
		HRPluginProxy<GenAreaInstancePropertyChangedService> pluginProxy = HRPlugInProxyFactory.create(genAreaInstancePropertyChangedService, GenAreaInstancePropertyChangedService.class, "kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.GenAreaInstancePropertyChangedService#propertyChanged", null);
		List<Boolean> booleans = pluginProxy.callReplaceIfPresent(service -> service.propertyChanged(args, this.getView()));
		// If the extension's first result is true, the event counts as handled and default
		// validation and saving are skipped; an empty result list falls through.
		if (!booleans.isEmpty() && booleans.get(0)){
			return;
		}

		String name = args.getProperty().getName();
		switch (name) {
			case "areascore":
				// After a valid score edit, the limits and maxareascore are recomputed from the
				// new value and the instance is saved straight away through the inherited save
				// helper.
				if (validateOfIndicatorScore(args,name)) {
					FormShowParameter formShowParameter = getView().getFormShowParameter();
					// 当前区域实例关联的一般区域配置 conf
					DynamicObject conf = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) formShowParameter
							.getCustomParam("conf"));
					setAreaScoreDataScope(conf, getScoreSystem());
					invokeSaveOp();
				}
				break;
			case "areaweight":
				// A valid weight edit is saved at once; no data-scope refresh applies to weights.
				if(validateOfIndicatorWeight(args,name)) {
					invokeSaveOp();
				}
				break;
		}
	}


	/**
	 * 区域的分值需要大于等于下属的所有的指标分值之和
	 * 区域的分值不能大于评分标准中的基准最高分
	 *
	 * @return 是否校验通过
	 */
	private boolean validateOfIndicatorScore(PropertyChangedArgs args,String name) {
		// A pending flag means this change is the rollback written by an earlier rejection, so it
		// is accepted and the flag is consumed.
		String isSystemSetValue = getPageCache().get(IS_SYSTEM_SET_VALUE);
		if (HRStringUtils.equals(isSystemSetValue,"true")) {
			getPageCache().remove(IS_SYSTEM_SET_VALUE);
			return true;
		}
		// 最新修改的区域分值
		BigDecimal newScore = HRStringUtils.equals(name,"areascore") ?
				(BigDecimal)args.getChangeSet()[0].getNewValue() : (BigDecimal)getModel().getValue("areascore");
		// 原始的区域分值
		BigDecimal oldValue = HRStringUtils.equals(name, "areascore") ?
        (BigDecimal)args.getChangeSet()[0].getOldValue() : (BigDecimal)getModel().getValue("areascore");
		// 评分标准中满分的基准值
		BigDecimal maxScoreOfSystem= getScoreSystem().getBigDecimal("maxscore");
		// Used only in messages: for example, a maximum of 100.0000 is shown as "100".
		String stripZeroVal = maxScoreOfSystem.stripTrailingZeros().toPlainString();
		// First check: the area score cannot exceed the standard's maximum score.
		if (newScore.compareTo(maxScoreOfSystem) > 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("区域分值不能超过评分分制的基准最高分：{0}。",
					"AssignIndicatorGenAreaInstanceEdit_1", "opmc-epa-formplugin", new Object[]{stripZeroVal}));
			getPageCache().put(IS_SYSTEM_SET_VALUE,"true");
			getModel().setValue("areascore", oldValue);
			return false;
		}
		// 获取下属的所有的指标的分值之和
		BigDecimal sumOfIndicatorScore = getSumScore(getModel(),"indctrscore");

		// Second check: the area must hold all of its indicators. Example: indicators 20 and 30
		// sum to 50, so a new area score of 40 is rejected and the old value is restored.
		if (sumOfIndicatorScore.compareTo(newScore) > 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("指标合计分值需≤区域分值",
					"AssignIndicatorGenAreaInstanceEdit_2", "opmc-epa-formplugin", new Object[0]));
			getPageCache().put(IS_SYSTEM_SET_VALUE,"true");
			getModel().setValue("areascore", oldValue);
			return false;
		}
		// 取本次实例下面的所有的相同一般区域配置的实例查询出来
		DynamicObject[] genInstCollection = getOtherGenInst();
		List<BigDecimal> areaScoreList = Arrays.stream(genInstCollection).map(item -> item.getBigDecimal("areascore")).collect(Collectors.toList());
		// Third check: the reduction starts from the new score and adds the sibling instances'
		// scores. Example: new 40, siblings 30 and 25 give 95, which passes against a maximum of
		// 100.
		BigDecimal sumScore = areaScoreList.stream().reduce(newScore, BigDecimal::add);
		if(sumScore.compareTo(maxScoreOfSystem) > 0){
			this.getView().showErrorNotification(ResManager.loadKDString("区域合计分值需≤基准最高分：{0}。",
					"AssignIndicatorGenAreaInstanceEdit_3", "opmc-epa-formplugin", new Object[]{stripZeroVal}));
			getPageCache().put(IS_SYSTEM_SET_VALUE,"true");
			getModel().setValue("areascore", oldValue);
			return false;
		}
		return true;
	}

	/**
	 * 计算已有的指标的分值之和
	 *
	 * @param model 当前的数据模型
	 * @param score 获取得分的字段
	 * @return 指标分值之和
	 */
	private BigDecimal getSumScore(IDataModel model, String score) {
		// Adds the given field over the indicator entry and returns ZERO when there are no rows;
		// null rows are skipped.
		DynamicObjectCollection indicatorEntry = model.getEntryEntity("entryentity");
		// The instance key is taken from this form's own model, and rows sharing it are left out
		// of the sum.
		Long pkValue = (Long) getModel().getDataEntity().getPkValue();
		// 排除主键与当前区域实例相同的行，然后累加
		return indicatorEntry.stream().filter(Objects::nonNull)
			.filter(indicator -> !indicator.getPkValue().equals(pkValue))
			.map(indicator -> indicator.getBigDecimal(score)).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * 检测区域的权重是否大于等于下属的所有的指标权重之和
	 * 非权重比例限制时，区域的权重不能大于100%
	 *
	 * @return 是否校验通过
	 */
	private boolean validateOfIndicatorWeight(PropertyChangedArgs args,String name) {
		// Consumes the rollback flag in the same way as the score validation.
		String isSystemSetValue = getPageCache().get(IS_SYSTEM_SET_WEIGHT);
		if (HRStringUtils.equals(isSystemSetValue,"true")){
			getPageCache().remove(IS_SYSTEM_SET_WEIGHT);
			return true;
		}
		// 当前区域的最新的权重值
		BigDecimal newWeight = HRStringUtils.equals(name,"areaweight") ?
				(BigDecimal)args.getChangeSet()[0].getNewValue() : (BigDecimal)getModel().getValue("areaweight");
		// 当前区域的原始权重值
        BigDecimal oldValue = HRStringUtils.equals(name,"areaweight") ?
                (BigDecimal)args.getChangeSet()[0].getOldValue() : (BigDecimal)getModel().getValue("areaweight");
		// 从参数配置中获取限制类型
		Object evaSumLimitObj = getView().getFormShowParameter().getCustomParam("evasumlimit");
		// 从参数配置中获取限制最大比例
		Object limitMaxRatioObj = getView().getFormShowParameter().getCustomParam("limitmaxratio");
		// 取小数精度位
		Object numAccuracyObj = getView().getFormShowParameter().getCustomParam("numaccuracy");
		// 限制类型
		String evaSumLimit = "";
		// 限制最大比例
		BigDecimal limitMaxRatioBD = new BigDecimal(ALLWEIGHT);
		// 小数精度位
		Integer numAccuracy = 0;
		// Each custom parameter is used only when it has the expected type. Otherwise the limit
		// type stays empty, the ratio stays 100 (also when it is an empty string) and the
		// precision stays 0.
		if(evaSumLimitObj instanceof  String){
			evaSumLimit = (String) evaSumLimitObj;
		}
		if(limitMaxRatioObj instanceof  String){
			String limitMaxRatioStr = (String) limitMaxRatioObj;
			if(!limitMaxRatioStr.isEmpty()){
				limitMaxRatioBD = new BigDecimal((String) limitMaxRatioObj);
			}
		}
		if(numAccuracyObj instanceof  Integer){
			numAccuracy = (Integer) numAccuracyObj;
		}
		// 权重比例限制时，不校验单个区域权重的100%上限
		if(newWeight.compareTo(new BigDecimal(ALLWEIGHT)) > 0
				&& !EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
			this.getView().showErrorNotification(ResManager.loadKDString("区域权重不能超过100%：",
					"AssignIndicatorGenAreaInstanceEdit_4", "opmc-epa-formplugin", new Object[0]));
			getPageCache().put(IS_SYSTEM_SET_WEIGHT,"true");
			// 设置权重为原始权重值
			getModel().setValue("areaweight", oldValue);
			return false;
		}
		// The indicators' own weights must not add up to more than the new area weight.
		BigDecimal sumOfIndicatorWeight = getSumScore(getModel(),"weight");
		if(sumOfIndicatorWeight.compareTo(newWeight) > 0){
			this.getView().showErrorNotification(ResManager.loadKDString("指标合计权重需≤区域权重",
					"AssignIndicatorGenAreaInstanceEdit_5", "opmc-epa-formplugin", new Object[0]));
			getPageCache().put(IS_SYSTEM_SET_WEIGHT,"true");
			getModel().setValue("areaweight", oldValue);
			return false;
		}
		// 取本次实例下面的所有的相同一般区域配置的实例查询出来
		DynamicObject[] genInstCollection = getOtherGenInst();
		List<BigDecimal> areaWeightList = Arrays.stream(genInstCollection).map(item -> item.getBigDecimal("areaweight")).collect(Collectors.toList());
		// 最终计算的合计的权重
		BigDecimal sumWeight = areaWeightList.stream().reduce(newWeight, BigDecimal::add);
		// 如果是权重比例限制，则小于等于限制最大比例即可
		if(EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) && sumWeight.compareTo(limitMaxRatioBD)>0){
			this.getView().showErrorNotification(ResManager.loadKDString("“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{0}%。",
					"AssignIndicatorGenAreaInstanceEdit_6", "opmc-epa-formplugin", new Object[]{limitMaxRatioBD.setScale(numAccuracy, RoundingMode.HALF_UP)}));
			getPageCache().put(IS_SYSTEM_SET_WEIGHT,"true");
			getModel().setValue("areaweight", oldValue);
			return false;
		}else if(!EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) && sumWeight.compareTo(new BigDecimal(ALLWEIGHT))>0){
			// 否则不能大于100%
			this.getView().showErrorNotification(ResManager.loadKDString("指标合计权重不允许大于100%",
					"AssignIndicatorGenAreaInstanceEdit_7", "opmc-epa-formplugin", new Object[]{limitMaxRatioBD.setScale(numAccuracy, RoundingMode.HALF_UP)}));
			getPageCache().put(IS_SYSTEM_SET_WEIGHT,"true");
			getModel().setValue("areaweight", oldValue);
			return false;
		}
		return true;
	}

	/**
	 * 取该一般区域下的其他的一般区域的实例数据
	 * @return 所有的一般区域
	 */
	private DynamicObject[] getOtherGenInst() {
		// 取到父页面中的 areaentry 基本数据
		DynamicObjectCollection indAreaConfEntry = this.getView().getParentView().getModel().getDataEntity(true)
				.getDynamicObjectCollection("areaentry");
		// 取本次区域实例的id
		long currentAssInstId = getModel().getDataEntity().getLong("id");
		// 取本次实例下面的所有的相同一般区域配置的实例查询出来
		Set<Long> areaInstanceIds = indAreaConfEntry.stream()
				// 获取一般区域
				.filter(item -> item.getDynamicObject("areareg").getLong("id") == AssessRuleConstants.NORM_INDCTR_AREA_PK)
				.filter(item -> item.getLong("areains") != currentAssInstId)
				.map(item -> item.getLong("areains")).collect(Collectors.toSet());
		// The sibling instances are loaded by id so that their saved score and weight can be
		// totalled.
		return EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryGenInstance(areaInstanceIds);
	}

	/**
	 * 界面操作后的逻辑处理
	 *
	 * @param args 事件对象
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Reacts to operations after they have run; the parent's handling comes first.
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey) {
			// Opens the modal for adding indicator type requirements.
			case ADD_TYPE_REQ_OP :
				showAddIndicatorRequireView();
				break;
			// Saving again after a row delete stores the shortened entry.
			case "deleteentry":
				invokeSaveOp();
				break;
			case DELETE_INDICATOR:
				// 当删除指标的时候，需要重新计算指标的权重和分值
				Long objId = (Long) getView().getFormShowParameter().getCustomParam("obj_id");
				// The object's weights and indicator scores are recomputed from the obj_id
				// parameter before saving, and the refresh then reloads the recomputed values into
				// the view.
				APP_SERVICE.updateWeightAndIndctrScore(objId);
				invokeSaveOp();
				getView().invokeOperation("refresh");
				break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();

		// 保存前记录当前流程节点
		if(HRStringUtils.equals("save",operateKey)) {
			String currentNodeId = this.getView().getParentView().getPageCache().get("currentNodeId");
			getModel().setValue("areaflowrunode", currentNodeId);
		}
	}

	/**
	 * Supplies the indicator assignment form id used by the inherited logic.
	 */
	@Override
	protected String getIndicatorPageId() {
		return "epa_genareaind_assign";
	}

	@Override
	protected Long getTaskId() {
		Object taskId = getView().getFormShowParameter().getCustomParam("taskId");
		// null or empty taskId gives null. A String is parsed, so "123" gives 123; any other type
		// is cast to Long.
		if (ObjectUtils.isEmpty(taskId)) {
			return null;
		}else{
			long aLong;
			if(taskId instanceof String){
				aLong = Long.parseLong((String) taskId);
			}else{
				aLong = (Long) taskId;
			}
			return aLong;
		}
	}



	/**
	 * 添加指标类型要求视图
	 */
	private void showAddIndicatorRequireView() {
		// Opens a new requirement form as a modal. The close callback key equals the form id, and
		// the dialog receives the instance key, the allow-evaluation flag and the current
		// requirement row count.
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("epa_genareaindreq_assign");
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "epa_genareaindreq_assign"));
		showParameter.setCustomParam("instanceid", getModel().getDataEntity().getPkValue());
		showParameter.setCustomParam("isAllowEval", getModel().getValue("isalloweval"));
		int size = getModel().getEntryEntity("indreqentity").size();
		showParameter.setCustomParam("indReqSize", size);
		showParameter.setHasRight(true);
		getView().showForm(showParameter);
	}
}
