/*
 * Drives one evaluation area on a form. Each row of the "entryentity" grid is one indicator,
 * holding a score (soe), an optional adjustment (adjustval) on top of a base value (beforeadjust),
 * and several text fields. On load the area configuration is read through the "confid" show
 * parameter. Rows are then filled from the indicator library or from earlier tasks' evaluation
 * records, imported and merged-task indicators are appended, soe or adjustval is derived, and the
 * area result (ssr) is recomputed through ObjEvaluationUtils.calculateSSR. Property-change
 * handlers check soe and adjustval against score ranges, reset values that fall outside, and set a
 * recalculation flag in the "epa" application cache keyed by the parent page id. Many steps share
 * state through page-cache keys such as "IMPORT_GEN_INDICATOR_ID_LIST", "openReverseCache" and
 * "mergeTaskCache", so the order in which the lifecycle methods fill those keys matters.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.ActEvalIndFieldItemTipsDto;
import kd.opmc.epa.business.domain.evaluating.entity.ActEvalIndFieldTipsDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.IsValidateScoreService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.IsValidateScoreServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluteDrawEntryEntityUtils;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * 通用区域-指标评价 插件
 */
public class GenAreaEvaluationEdit extends HRDataBaseEdit implements RowClickEventListener {

	private static final Log LOGGER = LogFactory.getLog(GenAreaEvaluationEdit.class);
	/**
	 * One shared service instance for every form that uses this class. It serves the task,
	 * indicator and evaluation-record queries used during loading, merging and saving.
	 */
	private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();
	/**
	 * Category key looked up in the map built by getConfigColKeyMapByCategory. The columns listed
	 * under it become the ignored fields that loadCustomControlMetas hands to the area drawing
	 * utility.
	 */
	public static final String RAREAFIELDREG_CATEGORY_INDICATORDES = "10";
	/**
	 * Key of the Label control that shows the area title, with the weight or score suffix set by
	 * updateAndGetAreaName and the hover tips added by setTisForAreaTitle.
	 */
	public static final String AREATITLE = "areatitle";
	public static final char RANGE_GUID = '~';
	public static final char LEFT_MID = '[';
	public static final char RIGHT_MID = ']';
	public static final String NUM_STR_2 = "2";
	/**
	 * Instance field, but its value comes from the service's getInstance, so every form works with
	 * whatever object that call returns. It serves configuration and score-system lookups by id.
	 */
	private final AssessActivityApplicationService ACTIVITY_SERVICE = AssessActivityApplicationService.getInstance();
	// 初始化字段-区域
	private static final String[] AREA_INIT_FIELDS = new String[] { "actevalobj", "assessyear", "assessperiod", "activity",
			"perforg", "flowrunode", "flowrurole", "flowrutask", "flowruproc", "area" };
	// 初始化字段-区域内指标分录
	private static final String[] INDICATOR_INIT_FIELDS = new String[] { "actevalobj", "assessyear", "assessperiod", "activity",
			"perforg", "flowrunode", "flowrurole", "flowrutask", "flowruproc", "area" };
	//合并场景下区域内分录取节点、任务的字段
	private static final String[] MERGE_IND_FIELDS = new String[] {"flowrunode", "flowrurole", "flowrutask", "flowruproc"};
	// 指标评价分录界面进行赋值的字符串字段
	private static String[] SET_STRING_FIELDS = { "customfiled1", "customfiled2", "customfiled3","customfiled4","customfiled5", "qualityres", "finishdesc" };
	/**
	 * Keys copied from a previous task's finish record into matching rows by setEntryRowInitData.
	 * They are the same keys that SET_STRING_FIELDS uses when rows are filled from the indicator
	 * library.
	 */
	private static String[] SETSTRINGFIELDS_CUS = { "customfiled1", "customfiled2", "customfiled3","customfiled4","customfiled5", "qualityres", "finishdesc" };

	/**
	 * Builds the grid columns before the form is drawn. The ignored-field list is the
	 * configuration's category-"10" columns minus indctrname, weight and indctrscore. indctrscore
	 * is added back only when adjustment scoring is on and the score calc way is SUM. Example: if
	 * the configured columns are [indctrname, weight, desc] and adjustment is off, only ["desc"]
	 * is passed as ignored. Field permissions from the show parameter are passed along with it.
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);
		FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
		Long confId = (Long) formShowParameter.getCustomParam("confid");
		DynamicObject conf = this.ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
		// 获取对象类别对应的区域协议设置列(指标界面不显示指标名称、占比、得分列)
		Map<String, List<String>> areaCateMap = this.getConfigColKeyMapByCategory(conf);
		List<String> indicatorDesList = areaCateMap.get(RAREAFIELDREG_CATEGORY_INDICATORDES);
		// A configuration with no columns of that category gives null from the map. Replacing it
		// with an empty list keeps the remove and add calls below from failing.
		if (indicatorDesList == null) {
			indicatorDesList = new ArrayList<>(10);
		}
		// List.remove(Object) drops the first match and does nothing when the key is absent, so a
		// configuration without these columns passes through unchanged.
		indicatorDesList.remove("indctrname");
		indicatorDesList.remove("weight");
		indicatorDesList.remove("indctrscore");
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
		if (openReverse) {
			String scoreCalcWay = (String)formShowParameter.getCustomParam("scorecalcway");
			if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
				indicatorDesList.add("indctrscore");
			}
		}
		String[] ignoreFields = indicatorDesList.toArray(new String[indicatorDesList.size()]);
		// 区域字段的权限设置
		List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
		// 绘制区域分录
		EvaluteDrawEntryEntityUtils.customDrawArea(args, conf, ignoreFields, AssessRuleConstants.NORM_INDCTR_AREA_PK, fieldEntryEvaDtos);
	}

	/**
	 * Fills an empty soe with zero on every row, but only when the area does not allow scoring, so
	 * the saved rows carry a number instead of null. The allow flag is read from the
	 * "IS_ALLOW_EVAL_AREA" page-cache entry that initialize writes. If that entry is blank, the
	 * flag is taken from the configuration and cached. If the configuration is also missing, the
	 * flag stays true and no row is touched.
	 */
	public void updateNotAllowEvalSoeNull2Zero(){
		String isAllowEvalStr = this.getView().getPageCache().get("IS_ALLOW_EVAL_AREA");
		boolean isAllowSoe = true;
		if(!HRStringUtils.isBlank(isAllowEvalStr)){
			isAllowSoe = Boolean.parseBoolean(isAllowEvalStr);
		}else {
			Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
			DynamicObject conf = this.ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
			if(conf != null){
				isAllowSoe = conf.getBoolean("isalloweval");
				this.getView().getPageCache().put("IS_ALLOW_EVAL_AREA",String.valueOf(isAllowSoe));
			}
		}
		if(!isAllowSoe){
			// getDataEntity(true) gives the full entity including its entry rows, so rows set here
			// are the ones the save operation later sees.
			DynamicObjectCollection entryEntity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			if(entryEntity != null){
				for(DynamicObject entry : entryEntity) {
					if (entry == null) {
						continue;
					}
					Object o = entry.get("soe");
					if (o == null) {
						entry.set("soe", BigDecimal.ZERO);
					}
				}
			}
		}
	}

	/**
	 * Caches values from the configuration before any data is bound. isPartInStr is forced to
	 * "false" when the area does not allow scoring. The area weight and area score are stored as
	 * plain strings with trailing zeros removed, for example 20.00 becomes "20" and 100 becomes
	 * "100" rather than "1E+2". A missing value is stored as an empty string. When the
	 * configuration is null, none of these keys are written, and readers such as
	 * updateNotAllowEvalSoeNull2Zero fall back to querying.
	 */
	@Override
	public void initialize() {
		super.initialize();
		Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
		DynamicObject conf = this.ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
		if (conf != null) {
			boolean isPartIn = conf.getBoolean("ispartin");
			boolean isAllowEval = conf.getBoolean("isalloweval");
			if (!isAllowEval) {
				this.getView().getPageCache().put("isPartInStr", "false");
			} else {
				this.getView().getPageCache().put("isPartInStr", String.valueOf(isPartIn));
			}

			String areaName = conf.getString("areacustname");
			this.getView().getPageCache().put("IS_ALLOW_EVAL_AREA", String.valueOf(isAllowEval));
			this.getView().getPageCache().put("areaCustomerName", areaName);
			String weightStr = "";
			// The area instance supplies both the weight and the score, so a null instance leaves
			// both cache entries empty.
			DynamicObject genAreaIns = ObjEvaluationUtils.getObjGenAreaIns(this.getView());
			if (genAreaIns != null) {
				BigDecimal areaWeight = genAreaIns.getBigDecimal("areaweight");
				if (areaWeight != null) {
					weightStr = areaWeight.stripTrailingZeros().toPlainString();
				}
			}
			this.getView().getPageCache().put("areaWeightCache", weightStr);

			String areaScoreStr = "";
			if (genAreaIns != null) {
				BigDecimal areaScore = genAreaIns.getBigDecimal("areascore");
				if (areaScore != null) {
					areaScoreStr = areaScore.stripTrailingZeros().toPlainString();
				}
			}
			this.getView().getPageCache().put("areaScoreCache", areaScoreStr);
		}
	}

	/**
	 * Builds the rows for a new record. The order is: copy header fields from show parameters,
	 * create indicator rows, set beforeadjust, append imported indicators and lock them, derive
	 * soe or adjustval, zero-fill soe where scoring is not allowed, then compute ssr. beforeadjust
	 * has to be filled before calculateAfterJustVal, because that method computes soe as
	 * beforeadjust plus adjustval.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Sets the data-binding flag to true; afterBindData sets it back to false in its finally
		// block.
		ObjEvaluationUtils.cacheBindingData(this.getView(),true);

		FormShowParameter parameter = this.getView().getFormShowParameter();
		// Only parameters that are present are written, so header fields without a show parameter
		// keep their model defaults.
		for (String initField : AREA_INIT_FIELDS) {
			Object fieldValue = parameter.getCustomParam(initField);
			if (fieldValue != null) {
				this.getModel().setValue(initField, fieldValue);
			}
		}
		Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
		DynamicObject conf = this.ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
		this.initIndicatorEntry(parameter, conf);
		initBeforeAdjustVal(conf);
		this.addImportIndicators();
		notEditImpIndicators();
		this.calculateAfterJustVal(conf);
		this.updateNotAllowEvalSoeNull2Zero();
		// Task weight comes from the "flowrutask" parameter. This load-time call passes false, as
		// the other load-time calls in this class do, while user edits outside cross evaluation
		// pass true.
		ObjEvaluationUtils.calculateSSR(this.getView(), APP_SERVICE.queryTaskWeight((Long) parameter.getCustomParam("flowrutask")), false);
		// Marks that the new-record path has run once on this page.
		getView().getPageCache().put("isFirstLoad", "true");
	}

	/**
	 * Builds the score-limit tips, but only when the area allows scoring. In WEIGHT mode there is
	 * a single line with the range of either the form's score system or the area's own, chosen by
	 * isConsistentWithArea. In SUM mode there is one line per row ranging from 0 to the
	 * indicator's indctrscore. For example, with two decimals from setScaleTypeOfFormSetting, an
	 * indicator scored 30 shows "[0.00 ~ 30.00]". The list is stored as JSON under
	 * "actEvalIndFieldTips". It is attached to the soe column only when adjustment is off, because
	 * with adjustment on soe is derived, not typed.
	 */
	public void putTipsForSoe(DynamicObject conf){
		boolean isAllowEval = conf.getBoolean("isalloweval");
		if(isAllowEval) {
			ActEvalIndFieldTipsDto actEvalIndFieldTipsDto = new ActEvalIndFieldTipsDto();
			actEvalIndFieldTipsDto.setTitle(ResManager.loadKDString("分数限制", "GenAreaEvaluationEdit_0", "opmc-epa-formplugin", new Object[0]));
			String scoreCalcWay = (String)getView().getFormShowParameter().getCustomParam("scorecalcway");
			List<ActEvalIndFieldItemTipsDto> tipsList = new ArrayList<>(10);
			if(ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
				// When the form and area score systems agree, the form's score system (from the
				// "scoresystem" show parameter) supplies the range; otherwise the area's score
				// system is queried by its id.
				boolean consistentWithArea = ObjEvaluationUtils.isConsistentWithArea(getView(), ObjEvaluationUtils.getAreaScoreSystemId(conf));
				if (consistentWithArea) {
					DynamicObject scoreSystem = this.getScoreSystem();
					tipsList = getScoreTipsContent(scoreSystem);
				} else {
					DynamicObject areaScoreSystem = this.ACTIVITY_SERVICE.queryScoreSystemById(ObjEvaluationUtils.getAreaScoreSystemId(conf));
					tipsList = getScoreTipsContent(areaScoreSystem);
				}
			}else if(ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)){
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = new ArrayList<>(10);
				for(DynamicObject dynamicObject : entryEntity) {
					// A missing indicator score is treated as 0, which gives a "[0 ~ 0]" range for
					// that row.
					BigDecimal indicatorScore = dynamicObject.getBigDecimal("indicator.indctrscore")==null?BigDecimal.ZERO:dynamicObject.getBigDecimal("indicator.indctrscore");
					String name = dynamicObject.getString("indicator.indctrname");
					indicatorScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),indicatorScore);
					String maxStr = indicatorScore.toPlainString();
					BigDecimal zero = BigDecimal.ZERO;
					zero = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),zero);
					ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto = new ActEvalIndFieldItemTipsDto(name, String.format("[%s ~ %s]", zero.toPlainString(), maxStr));
					actEvalIndFieldItemTipsDtos.add(actEvalIndFieldItemTipsDto);
				}
				tipsList = actEvalIndFieldItemTipsDtos;
			}
			actEvalIndFieldTipsDto.setActEvalIndFieldItemTipsList(tipsList);
			this.getView().getPageCache().put("actEvalIndFieldTips", JSON.toJSONString(actEvalIndFieldTipsDto));
			boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
			if(!openReverse) {
				setFieldTips(actEvalIndFieldTipsDto, "soe");
			}
		}
	}

	/**
	 * Turns a tips DTO into a hover tip on one grid column. Each item becomes a "name : value"
	 * line. The title is chosen by column key: "soe" gets the score-limit title, "adjustval" gets
	 * the scoring-range title, and any other key gets no title. A null DTO or a null item list
	 * leaves the column unchanged.
	 */
	private void setFieldTips(ActEvalIndFieldTipsDto actEvalIndFieldTipsDto,String fieldKey){
		if(actEvalIndFieldTipsDto == null){
			return;
		}
		StringBuilder content = new StringBuilder();
		List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = actEvalIndFieldTipsDto.getActEvalIndFieldItemTipsList();
		if(actEvalIndFieldItemTipsDtos != null){
			for(ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto : actEvalIndFieldItemTipsDtos){
				String name = actEvalIndFieldItemTipsDto.getName();
				String value = actEvalIndFieldItemTipsDto.getValue();
				content.append(name).append(" : ").append(value).append("\n");
			}
			EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
			Tips tips = new Tips();
			if(HRStringUtils.equals(fieldKey,"soe")){
				tips.setTitle(new LocaleString(ResManager.loadKDString("分数限制", "GenAreaEvaluationEdit_0", "opmc-epa-formplugin", new Object[0])));
			}else if(HRStringUtils.equals(fieldKey,"adjustval")){
				tips.setTitle(new LocaleString(ResManager.loadKDString("评分范围", "GenAreaEvaluationEdit_1", "opmc-epa-formplugin", new Object[0])));
			}
			tips.setTriggerType("hover");
			tips.setType("text");
			tips.setContent(new LocaleString(content.toString()));
			tips.setIconClassName("kdfont kdfont-guanlianxinxi");
			tips.setPlace("right");
			// The tip is stored as the "tips" column property of the entry grid, so it applies to
			// the whole column, not to one row.
			entryGrid.setColumnProperty(fieldKey, "tips", tips);
		}
	}

	/**
	 * Makes a single tip line covering all indicators from a score system's range. A missing min
	 * or max counts as 0, and both bounds are scaled by the form's setting before formatting. For
	 * example, min 0 and max 100 give "[0 ~ 100]" at scale 0. The score system passed in must be
	 * non-null.
	 */
	private List<ActEvalIndFieldItemTipsDto> getScoreTipsContent(DynamicObject scoreSystem){
		List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = new ArrayList<>(10);
		BigDecimal minScore = scoreSystem.getBigDecimal("minscore")==null?BigDecimal.ZERO:scoreSystem.getBigDecimal("minscore");
		BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore")==null?BigDecimal.ZERO:scoreSystem.getBigDecimal("maxscore");
		minScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),minScore);
		String minStr = minScore.toPlainString();
		maxScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),maxScore);
		String maxStr = maxScore.toPlainString();
		String msgTips = ResManager.loadKDString("所有指标评分范围", "GenAreaEvaluationEdit_2", "opmc-epa-formplugin", new Object[0]);
		ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto = new ActEvalIndFieldItemTipsDto(msgTips, String.format("[%s ~ %s]", minStr, maxStr));
		actEvalIndFieldItemTipsDtos.add(actEvalIndFieldItemTipsDto);
		return actEvalIndFieldItemTipsDtos;
	}

	/**
	 * Runs before data is shown. It sets the binding flag, as afterCreateNewData does, and freezes
	 * the leading columns.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		ObjEvaluationUtils.cacheBindingData(this.getView(),true);
		this.freezeEntryCol();
	}

	/**
	 * Marks the name, weight, indicator-score and base-value columns as fixed so they stay in view
	 * while the grid scrolls sideways. Nothing happens if the grid control is absent.
	 */
	private void freezeEntryCol() {
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
		if (entryGrid != null) {
			entryGrid.setColumnProperty("indctrname", "isFixed", true);
			entryGrid.setColumnProperty("weight", "isFixed", true);
			entryGrid.setColumnProperty("indctrscore", "isFixed", true);
			entryGrid.setColumnProperty("beforeadjust", "isFixed", true);
		}
	}

	/**
	 * Main load sequence after data is bound. It sets the title and panels, caches must-input
	 * information, fills the area score bounds and node/role weights, stamps merge-row fields,
	 * adds merged and imported indicators, applies values carried from the previous node, then
	 * derives base, soe and adjustval, colors and locks rows, computes ssr and sets up tips. Any
	 * exception is logged and rethrown. The finally block always clears the binding flag so later
	 * edits are not treated as part of loading.
	 */
	@Override
	public void afterBindData(EventObject e) {
		try {
			super.afterBindData(e);
			this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
			final FormShowParameter parameter = this.getView().getFormShowParameter();
			Long confId = (Long) getView().getFormShowParameter().getCustomParam("confid");
			DynamicObject conf = this.ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
			//设置区域标题、标度组分制控件及面板显示
			this.setConfigFieldInfo(conf);
			IFormView view = this.getView();
			// The area name is built again here, not reused from setConfigFieldInfo, because the
			// must-input cache below needs the returned string.
			String areaName = this.updateAndGetAreaName(conf);
			boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
			// Later readers that have no configuration use this cached flag, namely
			// initAdjustCellColor(null) and updateEntrySoeScoreForImp.
			this.getView().getPageCache().put("openReverseCache", String.valueOf(openReverse));
			//缓存必录字段信息
			ObjEvaluationUtils.cacheMustInputFieldInfo(view, conf, areaName, AreaRegEnum.NORM_INDCTR_AREA,openReverse);
			// The minimum comes from the form's score system. The maximum comes from the area's
			// areascore and is set only when an area is bound.
			this.getModel().setValue("minareascore", this.getScoreSystem().getBigDecimal("minscore"));
			DynamicObject areaDy = this.getModel().getDataEntity().getDynamicObject("area");
			if(areaDy != null)
			this.getModel().setValue("maxareascore", areaDy.get("areascore"));
			this.getModel().setValue("nodeweight", this.getModel().getDataEntity().get("flowrunode.nodeweight"));
			this.getModel().setValue("roleweight", this.getModel().getDataEntity().get("flowrurole.roleweight"));
			this.setInitEntryFields();
			OperationStatus status = parameter.getStatus();
			// Entries can be edited in every status except VIEW.
			this.getView().setEnable((status == OperationStatus.VIEW) ? Boolean.FALSE : Boolean.TRUE, new String[] { "entryentity" });
			// Merged indicators are appended first. doInitForMerge then fills only the merged rows
			// that have no evaluation record yet.
			this.addMergeIndicators();
			this.doInitForMerge(conf);

			Long taskId = (Long) getView().getFormShowParameter().getCustomParam("flowrutask");
			DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
			//处理上节点携带的信息
			ObjEvaluationUtils.dealPreNodeCarryInfo(this.getView(), status, taskId, AreaRegEnum.NORM_INDCTR_AREA,conf);
			// Imported indicators go in after carried values, so they are added only where no row
			// exists yet, and they are locked straight after.
			this.addImportIndicators();
			this.notEditImpIndicators();

			// Copies weight and score from each indicator into the row as plain text before any
			// derivation runs.
			this.changeWeightAndScore();

			// Base values must be in place before calculateAfterJustVal derives soe or adjustval
			// from them.
			this.initBeforeAdjustVal(conf);

			this.calculateAfterJustVal(conf);

			this.initAdjustCellColor(conf);

			Map<String, Object> map = new HashMap<>(16);
			map.put("columnResizeMode", "preset");
			// Sets the entry grid's column resize mode to "preset" through its control metadata.
			this.getView().updateControlMetadata("entryentity", map);
			ObjEvaluationUtils.calculateSSR(this.getView(), APP_SERVICE.queryTaskWeight(taskId), false);
			// The ssr just computed is cached as the baseline value right after binding.
			this.cacheSsrData();
			//显示指标分数限制或评分范围的提示文本
			this.putTipsForSoe(conf);
			// Tips are built after the rows exist, because SUM and CUSTOM tips read each row's
			// indicator bounds.
			this.putTipsForAdjustVal(conf);
			//标度组分制：显示提示文本
			this.showSsrTips(conf);
			//设置指标不可编辑
			this.setNotEditRowOfCross();
			//设置页面加载完成
			getView().getPageCache().put("page_load_finished_key", "true");

			//新增或任务未回退时，首次计算分数
			boolean isrollbacked = taskObj.getBoolean("isrollbacked");
			// The first score calculation runs for a new record, or for any task that has not been
			// rolled back, so a rolled-back task in edit mode keeps its stored scores.
			if(status == OperationStatus.ADDNEW||!isrollbacked){
				ObjEvaluationUtils.calculateScoreFirst(getView());
			}

			// Tells a multi-area parent form whether every row in this area is an imported
			// indicator.
			this.cacheIsAllImportIndicators(conf);

			// The area opens expanded: the grid and the collapse icon are shown and the expand
			// icon is hidden.
			this.getView().setVisible(Boolean.FALSE, new String[] { "expandvector" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "entryentity", "collapsevector" });
		}catch (Exception execp){
			LOGGER.error(execp.getMessage(), execp);
			throw execp;
		}finally {
			ObjEvaluationUtils.cacheBindingData(this.getView(),false);
		}
	}

	/**
	 * Used only in cross evaluation with more than one merged task. "mergeTaskInds" is JSON shaped
	 * as {taskId: {areaId: [indicatorIds]}}. For this area, indicator ids are gathered per task,
	 * ids that already have evaluation records are removed, and the remainder are filled through
	 * initIndicatorEntryForMerge. Example: task A lists [1, 2, 3] and records exist for [2], so
	 * rows 1 and 3 are initialized from task A's data.
	 */
	private void doInitForMerge(DynamicObject conf){
		if(isCrossMerge()){
			String mergeTaskIndsStr = (String)this.getView().getFormShowParameter().getCustomParam("mergeTaskInds");
			Map<Long, List<Long>> taskIndMap = new HashMap<>(16);
			if(HRStringUtils.isNotEmpty(mergeTaskIndsStr)){
				Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);
				if(mergeTaskInds != null){
					Long areaId = (Long)this.getView().getFormShowParameter().getCustomParam("area");
					for (Map.Entry<Long, Map<Long, List<Long>>> entry : mergeTaskInds.entrySet()) {
						if(entry == null){
							continue;
						}
						Long taskId = entry.getKey();
						Map<Long, List<Long>> areaIndMap = entry.getValue();
						// Entries without a task id or without any area map are skipped, so the
						// task is not queried.
						if(taskId != null && areaIndMap != null && !areaIndMap.isEmpty()){
							List<Long> indicatorList = areaIndMap.get(areaId);
							if(indicatorList != null && !indicatorList.isEmpty()){
								// If a task key appears more than once, its indicator lists are
								// merged instead of replaced.
								List<Long> inds = taskIndMap.get(taskId)==null?new ArrayList<>(10):taskIndMap.get(taskId);
								inds.addAll(indicatorList);
								taskIndMap.put(taskId,inds);
							}
						}
					}
				}
			}
			Long areaId = (Long) this.getView().getFormShowParameter().getCustomParam("area");
			// Returns, per task, the indicators in this area that already have an evaluation
			// record. Those rows keep their saved values.
			Map<Long, List<Long>> hasTaskRecordMap = APP_SERVICE.queryEvalRecord(AreaRegEnum.NORM_INDCTR_AREA,areaId, taskIndMap);
			for (Map.Entry<Long, List<Long>> entry : taskIndMap.entrySet()) {
				if(entry == null){
					continue;
				}
				Long taskIdKey = entry.getKey();
				List<Long> indList = entry.getValue();
				if(taskIdKey != null && indList != null && !indList.isEmpty()){
					//删除已评价了的关联指标
					if(hasTaskRecordMap != null){
						List<Long> hasRecordIndList = hasTaskRecordMap.get(taskIdKey);
						if(hasRecordIndList != null) {
							// removeAll changes the list held in taskIndMap in place. Later code
							// sees only the indicators that still need initializing.
							indList.removeAll(hasRecordIndList);
						}
					}
					if(!indList.isEmpty()){
						this.initIndicatorEntryForMerge(conf,areaId,taskIdKey,indList);
					}
				}
			}
		}
	}

	/**
	 * In the merge case, sets each row's "ind"-prefixed header fields. Node, role, task and
	 * process come from the task that owns the row's indicator, and the other fields come from the
	 * show parameters. The row fields are written only when the form is opened in ADDNEW status.
	 * "mergeTaskCache" is set when more than one task is merged; beforeDoOperation reads it to
	 * choose the merged save path.
	 */
	private void setInitEntryFields(){
		IFormView view = this.getView();
		IPageCache pageCache = this.getView().getPageCache();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		String mergeTaskIdsStr = (String)formShowParameter.getCustomParam("mergeTaskIds");
		String mergeTaskIndsStr = (String)formShowParameter.getCustomParam("mergeTaskInds");
		Long areaInsId = (Long)formShowParameter.getCustomParam("area");
		if(HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)){
			List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
			Map<Long, Map<String, Object>> taskMap = APP_SERVICE.queryTaskMap(mergeTaskIds);
			Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);
			//若为合并岗位，走关联指标时，获取关联指标在哪个任务里
			Map<Long, Long> indTaskMap = new HashMap<>(10);
			if(mergeTaskIds.size() > 1){
				pageCache.put("mergeTaskCache", "true");
			}
			for(int j = 0;j < mergeTaskIds.size();j++){
				Long taskItemId = mergeTaskIds.get(j);
				Map<Long, List<Long>> areaRegIndicaItemMap = mergeTaskInds.get(taskItemId);
				// Builds an indicator-to-task map. If two tasks list the same indicator, the later
				// task in mergeTaskIds wins. For example, A=[7] and B=[7] map 7 to B.
				if(areaRegIndicaItemMap.containsKey(areaInsId)){
					List<Long> areaIndItemList = areaRegIndicaItemMap.get(areaInsId);
					for(Long indId : areaIndItemList){
						indTaskMap.put(indId,taskItemId);
					}
				}
			}
			if(formShowParameter.getStatus() == OperationStatus.ADDNEW){
				DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
				for(int i = 0;i < entryEntity.size();i++){
					Long indId = entryEntity.get(i).getLong("indicator.id");
					Long indTaskId;
					// With only one merged task, every row belongs to it, so the map lookup is
					// skipped.
					if(mergeTaskIds.size() > 1){
						indTaskId = indTaskMap.get(indId);
					}else{
						indTaskId = mergeTaskIds.get(0);
					}
					Map<String, Object> taskInfoMap = taskMap.get(indTaskId);
					for (String initField : INDICATOR_INIT_FIELDS) {
						if(Arrays.asList(MERGE_IND_FIELDS).contains(initField)){
							Object fieldValue = taskInfoMap.get(initField);
							if (fieldValue != null) {
								// The row field name is the header name with "ind" in front, for
								// example "indflowrunode".
								view.getModel().setValue("ind" + initField, fieldValue, i);
							}
						}else{
							Object fieldValue = formShowParameter.getCustomParam(initField);
							if (fieldValue != null) {
								view.getModel().setValue("ind" + initField, fieldValue, i);
							}
						}
					}
					// Fills the creator and create-time fields for row i.
					ObjEvaluationUtils.setCreateInfo(view,i);
				}
			}
		}
	}

	/**
	 * Locks every row whose "iscanedit" flag is false, so indicators that cannot be edited in
	 * cross evaluation stay read-only. It runs after loading, after every adjustval change and
	 * after a merged save, so the locks are applied again each time. Rows with a null entry are
	 * skipped.
	 */
	private void setNotEditRowOfCross(){
		List<Integer> canNotEditIndexList = new ArrayList<>(10);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if(entryEntity != null){
			for(int i = 0;i < entryEntity.size();i++){
				DynamicObject entry = entryEntity.get(i);
				if(entry != null){
					boolean crossCanEdit = entry.getBoolean("iscanedit");
					if(!crossCanEdit){
						canNotEditIndexList.add(i);
					}
				}
			}
			if (!canNotEditIndexList.isEmpty()) {
				LOGGER.info("setNotEditRowOfCross canNotEditIndexList：{}",canNotEditIndexList.toString());
				int[] notEditIndexArr = new int[canNotEditIndexList.size()];
				for (int i = 0; i < canNotEditIndexList.size(); i++) {
					notEditIndexArr[i] = canNotEditIndexList.get(i);
				}
				EntryGrid grid = (EntryGrid)this.getControl("entryentity");
				grid.setRowLock(true, notEditIndexArr);
			}
		}
	}

	/**
	 * Publishes whether every row in this area is an imported indicator. The result goes into the
	 * grandparent view's page cache under "isAllImportIndicators_<confId>", and only when the
	 * grandparent entity is "epa_actevalobj_eval_multi". Only counts are compared: 3 rows and 3
	 * imported ids give "true". In cross evaluation the import list is empty, so the result is
	 * "true" only when the grid has no rows.
	 */
	private void cacheIsAllImportIndicators(DynamicObject conf){
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		List<Long> importIndicators = this.getImportIndicators();
		if(entryEntity != null && importIndicators != null){
			IFormView parentViews = this.getView().getParentView().getParentView();
			String entityId = parentViews.getEntityId();
			if(HRStringUtils.equals(entityId,"epa_actevalobj_eval_multi")){
				String confId = conf.getString("id");
				if(entryEntity.size() == importIndicators.size()){
					parentViews.getPageCache().put("isAllImportIndicators_"+confId,"true");
				}else {
					parentViews.getPageCache().put("isAllImportIndicators_"+confId,"false");
				}
			}
		}
	}

	/**
	 * Locks the rows whose indicator is imported and gives them a light grey background, because
	 * their score comes from the import and not from user entry. It then reapplies the adjust
	 * colors using the cached flag, since no configuration is passed. propertyChanged calls it
	 * again after soe and adjustval edits so the locks and colors stay in place.
	 */
	private void notEditImpIndicators(){
		EntryGrid grid = (EntryGrid)this.getControl("entryentity");
		List<Long> importIndicators = this.getImportIndicators();
		List<Integer> impRowIndexList = new ArrayList<>(10);
		if(importIndicators != null){
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			if(entryEntity != null){
				for(int i = 0;i < entryEntity.size();i++){
					DynamicObject dynamicObject = entryEntity.get(i);
					if(dynamicObject != null){
						long indicatorId = dynamicObject.getLong("indicator.id");
						// Indicator id 0 means the row has no indicator; such rows are never
						// treated as imported.
						if(indicatorId != 0 && importIndicators.contains(indicatorId)){
							impRowIndexList.add(i);
						}
					}
				}
			}
		}
		if(!impRowIndexList.isEmpty()){
			LOGGER.info("notEditImpIndicators {}",impRowIndexList.toString());
			int[] rowsArr = new int[impRowIndexList.size()];
			for(int i = 0;i < impRowIndexList.size();i++){
				rowsArr[i] = impRowIndexList.get(i);
			}
			grid.setRowLock(true,rowsArr);
			grid.setRowBackcolor("#F5F5F5",rowsArr);
		}
		this.initAdjustCellColor(null);
	}

	/**
	 * Runs only when adjustment scoring is on, and keeps soe = beforeadjust + adjustval on every
	 * row. For an imported row soe is fixed, so adjustval is derived: base 100 with soe 92 gives
	 * adjustval -8. For any other row soe is derived: base 100 with adjustval 5 gives soe 105. ssr
	 * is then recomputed and the grid refreshed.
	 */
	private void calculateAfterJustVal(DynamicObject conf){
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
		if(openReverse){
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			if(entryEntity != null){
				List<Long> importIndicators = this.getImportIndicators();
				for(DynamicObject entry : entryEntity){
					long indicatorId = entry.getLong("indicator.id");
					// In cross evaluation getImportIndicators returns an empty list, so every row
					// takes the branch that derives soe.
					if(indicatorId != 0 && importIndicators.contains(indicatorId)){
						BigDecimal beforeAdjust = entry.getBigDecimal("beforeadjust")==null?BigDecimal.ZERO:entry.getBigDecimal("beforeadjust");
						BigDecimal soe = entry.getBigDecimal("soe")==null?BigDecimal.ZERO:entry.getBigDecimal("soe");
						entry.set("adjustval",soe.subtract(beforeAdjust));
					}else{
						BigDecimal beforeAdjust = entry.getBigDecimal("beforeadjust")==null?BigDecimal.ZERO:entry.getBigDecimal("beforeadjust");
						BigDecimal adjustVal = entry.getBigDecimal("adjustval")==null?BigDecimal.ZERO:entry.getBigDecimal("adjustval");
						entry.set("soe",beforeAdjust.add(adjustVal));
					}
				}
				FormShowParameter parameter = this.getView().getFormShowParameter();
				ObjEvaluationUtils.calculateSSR(this.getView(), APP_SERVICE.queryTaskWeight((Long) parameter.getCustomParam("flowrutask")), false);
				getView().updateView("entryentity");
			}
		}
	}

	/**
	 * Builds the adjust-range tips, only when adjustment is on. NORMAL uses one range for all
	 * indicators, taken from the configuration's lowerscore and upperscore. CUSTOM gives one line
	 * per row, taken from the indicator's minevalscore and maxevalscore. For any other adjust type
	 * the DTO has only a title and no items, so setFieldTips leaves the column as it is. The DTO
	 * is stored under "adjustScoreTips" and attached to the adjustval column.
	 */
	private void putTipsForAdjustVal(DynamicObject conf){
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
		if(openReverse) {
			ActEvalIndFieldTipsDto actEvalIndFieldTipsDto = new ActEvalIndFieldTipsDto();
			String titleTips = ResManager.loadKDString("评分范围", "GenAreaEvaluationEdit_1", "opmc-epa-formplugin", new Object[0]);
			actEvalIndFieldTipsDto.setTitle(titleTips);
			String adjustType = conf.getString("adjusttype")==null?"":conf.getString("adjusttype");
			if(AdjustTypeEnum.NORMAL.getValue().equals(adjustType)){
				BigDecimal upperScore = conf.getBigDecimal("upperscore")==null?BigDecimal.ZERO:conf.getBigDecimal("upperscore");
				BigDecimal lowerScore = conf.getBigDecimal("lowerscore")==null?BigDecimal.ZERO:conf.getBigDecimal("lowerscore");
				upperScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),upperScore);
				lowerScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),lowerScore);
				List<ActEvalIndFieldItemTipsDto> fieldItemTipsDtos = new ArrayList<>(10);
				String msgTips = ResManager.loadKDString("所有指标评分范围", "GenAreaEvaluationEdit_2", "opmc-epa-formplugin", new Object[0]);
				ActEvalIndFieldItemTipsDto itemTipsDto = new ActEvalIndFieldItemTipsDto(msgTips,String.format("[%s ~ %s]",lowerScore.toPlainString(),upperScore.toPlainString()));
				fieldItemTipsDtos.add(itemTipsDto);
				actEvalIndFieldTipsDto.setActEvalIndFieldItemTipsList(fieldItemTipsDtos);
			}else if(AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)){
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = new ArrayList<>(10);
				for(DynamicObject dynamicObject : entryEntity) {
					BigDecimal maxEvalScore = dynamicObject.getBigDecimal("indicator.maxevalscore")==null?BigDecimal.ZERO:dynamicObject.getBigDecimal("indicator.maxevalscore");
					BigDecimal minEvalScore = dynamicObject.getBigDecimal("indicator.minevalscore")==null?BigDecimal.ZERO:dynamicObject.getBigDecimal("indicator.minevalscore");
					String name = dynamicObject.getString("indicator.indctrname");
					maxEvalScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),maxEvalScore);
					minEvalScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),minEvalScore);
					ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto = new ActEvalIndFieldItemTipsDto(name, String.format("[%s ~ %s]",minEvalScore.toPlainString(),maxEvalScore.toPlainString()));
					actEvalIndFieldItemTipsDtos.add(actEvalIndFieldItemTipsDto);
				}
				actEvalIndFieldTipsDto.setActEvalIndFieldItemTipsList(actEvalIndFieldItemTipsDtos);
			}
			this.getView().getPageCache().put("adjustScoreTips",JSON.toJSONString(actEvalIndFieldTipsDto));
			setFieldTips(actEvalIndFieldTipsDto, "adjustval");
		}
	}

	/**
	 * Sets the base value each adjustment is applied to, only when adjustment is on. In WEIGHT
	 * mode every row gets the same maximum score. That maximum comes from the configuration's own
	 * score system when it differs from the form's, and from the form's score system otherwise.
	 * For example, a form maximum of 100 makes every base 100. In any other mode each row gets its
	 * indicator's indctrscore, so a score of 30 gives a base of 30.
	 */
	public void initBeforeAdjustVal(DynamicObject conf){
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
		if(openReverse){
			String scoreCalcWay = (String)getView().getFormShowParameter().getCustomParam("scorecalcway");
			if(ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)){
				long scoreSystemId = ObjEvaluationUtils.getAreaScoreSystemId(conf);
				if (!ObjEvaluationUtils.isConsistentWithArea(getView(), scoreSystemId)) {
					DynamicObject areaScoreSystem = conf.getDynamicObject("scoresystem");
					// If the configuration has no score system of its own, the rows keep whatever
					// base they already had.
					if(areaScoreSystem != null) {
						BigDecimal areaMaxScore = areaScoreSystem.getBigDecimal("maxscore");
						this.setBeforeAdjustVal(areaMaxScore);
					}
				}else {
					DynamicObject scoreSystem = this.getScoreSystem();
					BigDecimal formMaxScore = scoreSystem.getBigDecimal("maxscore");
					this.setBeforeAdjustVal(formMaxScore);
				}
			}else{
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				if (entryEntity != null) {
					for (DynamicObject entry : entryEntity) {
						if (entry == null) {
							continue;
						}
						DynamicObject indicator = entry.getDynamicObject("indicator");
						if (indicator != null) {
							BigDecimal indctrScore = indicator.getBigDecimal("indctrscore")==null?BigDecimal.ZERO:indicator.getBigDecimal("indctrscore");
							entry.set("beforeadjust", indctrScore);
						}
					}
					this.getView().updateView("entryentity");
				}
			}
		}
	}

	/**
	 * Gives every row the same base value, with null treated as 0, then refreshes the grid.
	 */
	public void setBeforeAdjustVal(BigDecimal val){
		if(val == null){
			val = BigDecimal.ZERO;
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if(entryEntity != null){
			for(DynamicObject dynamicObject : entryEntity){
				if(dynamicObject == null ){
					continue;
				}
				dynamicObject.set("beforeadjust",val);
			}
			this.getView().updateView("entryentity");
		}
	}

	/**
	 * Copies each indicator's weight and indctrscore into the row as plain strings with trailing
	 * zeros removed, so 25.00 shows as "25". A missing value becomes "0". Rows without an
	 * indicator are left as they are.
	 */
	private void changeWeightAndScore() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject dynamicObject : entryEntity) {
			if (dynamicObject == null) {
				continue;
			}
			DynamicObject indicator = dynamicObject.getDynamicObject("indicator");
			if (indicator != null) {
				BigDecimal weight = indicator.getBigDecimal("weight") == null ? BigDecimal.ZERO : indicator.getBigDecimal("weight");
				BigDecimal indctrScore = indicator.getBigDecimal("indctrscore") == null ? BigDecimal.ZERO : indicator.getBigDecimal("indctrscore");
				dynamicObject.set("weight", weight.stripTrailingZeros().toPlainString());
				dynamicObject.set("indctrscore", indctrScore.stripTrailingZeros().toPlainString());
			}
		}
		this.getView().updateView("entryentity");
	}

	/**
	 * 设置区域标题及提示、标度组分制控件，并控制分数相关面板的显示
	 */
	private void setConfigFieldInfo(DynamicObject conf) {
		// The same title text is built again by afterBindData, so title and tips always come from
		// one configuration.
		String areaName = this.updateAndGetAreaName(conf);
		setTisForAreaTitle(conf, areaName);

		// 标度组分制 提示文本
		this.getView().updateControlMetadata("ssr", DrawAreaUtils.getPcScItemMap(getView().getFormShowParameter()));
		this.getView().updateControlMetadata("ssrec", DrawAreaUtils.getPcScItemMap(getView().getFormShowParameter()));
		//按是否允许评分控制分数相关面板的显示
		boolean isAllowEval = conf.getBoolean("isalloweval");
		// Without scoring permission, the ssr, area-score, node/role and ssrec panels are all
		// hidden.
		this.getView().setVisible(isAllowEval, new String[] { "ssrap" ,"areascoreap","noderoleap","ssrecap"});
	}

	/**
	 * Shows the ssr tips label only in WEIGHT mode and only when the configuration's score system
	 * differs from the form's. In every other case the label is hidden.
	 */
	public void showSsrTips(DynamicObject conf){
		String scoreCalcWay = (String)getView().getFormShowParameter().getCustomParam("scorecalcway");
		if(ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			long scoreSystemId = ObjEvaluationUtils.getAreaScoreSystemId(conf);
			if (!ObjEvaluationUtils.isConsistentWithArea(getView(), scoreSystemId)) {
				getView().setVisible(true,new String[]{"ssrtipslabellap"});
			}else{
				getView().setVisible(false,new String[]{"ssrtipslabellap"});
			}
		}else{
			getView().setVisible(false,new String[]{"ssrtipslabellap"});
		}
	}

	/**
	 * Adds a hover tip to the area title. The tip can hold a description line, and in WEIGHT mode,
	 * when the configuration's score system differs from the form's, a line naming that score
	 * system. The two lines are separated by a newline. No tip is added when neither part has
	 * text. The area name is cached under "genAreaTitleCacheKey" in every case.
	 */
	public void setTisForAreaTitle(DynamicObject conf, String areaName) {
		boolean isShowTips = false;
		StringBuilder tipsBuilder = new StringBuilder();
		String description = conf.getString("description");
		if(!HRStringUtils.isBlank(description)) {
			isShowTips = true;
			String descTit = ResManager.loadKDString("描述：", "GenAreaEvaluationEdit_3", "opmc-epa-formplugin", new Object[0]);
			tipsBuilder.append(descTit).append(description);
		}
		this.getView().getPageCache().put("genAreaTitleCacheKey", areaName);
		String scoreCalcWay = (String)getView().getFormShowParameter().getCustomParam("scorecalcway");
		if(ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			long scoreSystemId = ObjEvaluationUtils.getAreaScoreSystemId(conf);
			if (!ObjEvaluationUtils.isConsistentWithArea(getView(), scoreSystemId)) {
				String scoreSystemName = conf.getString("scoresystem.name");
				if (!HRStringUtils.isBlank(scoreSystemName)) {
					isShowTips = true;
					String descTit = ResManager.loadKDString("区域分制：", "GenAreaEvaluationEdit_4", "opmc-epa-formplugin", new Object[0]);
					// A newline is added only when a description was written first, so a lone
					// score-system line has no blank line above it.
					if (tipsBuilder != null && !HRStringUtils.isBlank(tipsBuilder.toString())) {
						tipsBuilder.append("\n");
					}
					tipsBuilder.append(descTit).append(scoreSystemName);
				}
			}
		}
		if(isShowTips){
			Tips tips = new Tips();
			tips.setTriggerType("hover");
			tips.setType("text");
			tips.setIconClassName("kdfont kdfont-guanlianxinxi");
			tips.setContent(new LocaleString(tipsBuilder.toString()));
			tips.setPlace("right");
			Label titleLable = (Label)this.getControl(AREATITLE);
			titleLable.addTips(tips);
		}
	}

	/**
	 * Sets the title to the configuration's custom area name, plus a suffix when not in cross
	 * evaluation. In WEIGHT mode with "weightDisplay" set to "display", the area weight is added
	 * as a percentage. In SUM mode the area score is added in brackets. Example: a name with
	 * weight 20.00 becomes "name(20%)", and a SUM area score of 30.0 gives "name(30)". Cross
	 * evaluation shows the bare name. The title string is also returned.
	 */
	public String updateAndGetAreaName(DynamicObject conf) {
		//更新标题
		Label titleLable = (Label) this.getControl(AREATITLE);
		String areaCustName = conf.getString("areacustname");
		StringBuilder areaNameBuilder = new StringBuilder();
		areaNameBuilder.append(areaCustName);
		if(!this.isCrossEval()) {
			String scoreCalcWay = (String)getView().getFormShowParameter().getCustomParam("scorecalcway");
			String weightDisplay = (String)getView().getFormShowParameter().getCustomParam("weightDisplay");
			if(ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) && "display".equals(weightDisplay)) {
				DynamicObject genAreaIns = ObjEvaluationUtils.getObjGenAreaIns(this.getView());
				if(genAreaIns != null){
					BigDecimal areaWeight = genAreaIns.getBigDecimal("areaweight");
					if(areaWeight != null){
						String plainString = areaWeight.stripTrailingZeros().toPlainString();
						areaNameBuilder.append('(').append(plainString).append('%').append(')');
					}
				}
			}else if(ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)){
				DynamicObject genAreaIns = ObjEvaluationUtils.getObjGenAreaIns(this.getView());
				if(genAreaIns != null){
					BigDecimal areascore = genAreaIns.getBigDecimal("areascore");
					if(areascore != null){
						String plainString = areascore.stripTrailingZeros().toPlainString();
						areaNameBuilder.append('(').append(plainString).append(')');
					}
				}
			}
		}
		String areaName = areaNameBuilder.toString();
		titleLable.setText(areaName);
		return areaName;
	}

	/**
	 * Only the first change in the change set is handled. soe and adjustval edits are validated
	 * and recalculated, then locks and colors are reapplied. A qualityres change is validated by
	 * NumberValidateUtils. A direct ssr change only refreshes the cached ssr.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		switch (name) {
			case "soe":
				doSoeChangeEvent(changeData);
				notEditImpIndicators();
				break;
			case "qualityres":
				NumberValidateUtils.opValidateEntryQualityRes(this.getView(), changeData);
				break;
			case "ssr":
				//缓存标度组分制
				cacheSsrData();
				break;
			case "adjustval":
				doAdjustValChangeEvent(changeData);
				notEditImpIndicators();
				this.setNotEditRowOfCross();
				break;
			default:
				break;
		}
	}

	/**
	 * Colors each row's soe cell by comparing it with beforeadjust, only when adjustment is on.
	 * When conf is null, a cached "openReverseCache" of "true" turns coloring on, which is how
	 * callers without a configuration reach it. Null base or soe count as 0. The flag is written
	 * back to the cache each time coloring runs.
	 */
	private void initAdjustCellColor(DynamicObject conf){
		boolean openReverse = ObjEvaluationUtils.isOpenAdjustScore(conf);
		if(conf == null) {
			String openReverseStr = this.getView().getPageCache().get("openReverseCache");
			if("true".equals(openReverseStr)){
				openReverse = true;
			}
		}
		if(openReverse) {
			this.getView().getPageCache().put("openReverseCache", String.valueOf(openReverse));
			EntryGrid grid = (EntryGrid) this.getControl("entryentity");
			List<CellStyle> cellStyles = new ArrayList<>(10);
			DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
			if(entity != null){
				for(int i = 0;i < entity.size();i++) {
					DynamicObject rowObj = entity.get(i);
					if(rowObj != null) {
						BigDecimal beforeAdjust = rowObj.getBigDecimal("beforeadjust")==null?BigDecimal.ZERO:rowObj.getBigDecimal("beforeadjust");
						BigDecimal soe = rowObj.getBigDecimal("soe")==null?BigDecimal.ZERO:rowObj.getBigDecimal("soe");
						cellStyles.add(adjustCellStyle(i,beforeAdjust,soe));
					}
				}
				if(!cellStyles.isEmpty()) {
					grid.setCellStyle(cellStyles);
				}
			}
		}
	}

	/**
	 * Builds the soe cell style for one row. One foreground color is used when soe is below the
	 * base, another when it is above, and none when they are equal. Example: base 100 with soe 95
	 * takes the first color, and soe 105 takes the second.
	 */
	private CellStyle adjustCellStyle(int rowIndex,BigDecimal beforeAdjust,BigDecimal soe){
		beforeAdjust = beforeAdjust == null?BigDecimal.ZERO:beforeAdjust;
		soe = soe == null?BigDecimal.ZERO:soe;
		CellStyle cellStyle = new CellStyle();
		cellStyle.setFieldKey("soe");
		cellStyle.setRow(rowIndex);
		if(beforeAdjust.compareTo(soe) > 0){
			cellStyle.setForeColor("#D80C1E");
		}else if(beforeAdjust.compareTo(soe) < 0) {
			cellStyle.setForeColor("#19994D");
		}
		return cellStyle;
	}

	/**
	 * Applies an adjustval edit only if it passes validation. A failed check has already reset the
	 * row inside validDateAdjustVal.
	 */
	private void doAdjustValChangeEvent(ChangeData changeData){
		boolean pass = this.validDateAdjustVal(changeData);
		if(pass) {
			BigDecimal adjustVal = (BigDecimal) changeData.getNewValue();
			BigDecimal beforeAdjustVal = (BigDecimal) this.getView().getModel().getValue("beforeadjust", changeData.getRowIndex());
			this.setAfterAdjustValAndSetCellStyle(beforeAdjustVal, adjustVal, changeData.getRowIndex());
		}
	}

	/**
	 * Writes soe = base + adjustment for one row, with null treated as 0. Example: base 100 and
	 * adjustment -5 give soe 95. The soe write is wrapped in beginInit/endInit, and the row view
	 * is refreshed explicitly afterwards. The "epa" cache flag for the parent page is set to
	 * "true" before ssr is recomputed. In cross evaluation it is set back to "false" right after;
	 * otherwise the calculation runs with true and the flag stays set. If anything fails, the flag
	 * is reset to "false". The soe cell color is updated last.
	 */
	public void setAfterAdjustValAndSetCellStyle(BigDecimal beforeAdjustVal,BigDecimal adjustVal,int rowIndex){
		if(adjustVal == null){
			adjustVal = BigDecimal.ZERO;
		}
		if(beforeAdjustVal == null){
			beforeAdjustVal = BigDecimal.ZERO;
		}
		BigDecimal newSoe = beforeAdjustVal.add(adjustVal);
		this.getModel().beginInit();
		this.getView().getModel().setValue("soe", newSoe,rowIndex);
		this.getModel().endInit();
		this.getView().updateView("entryentity",rowIndex);
		try {
			String parentPageId = this.getView().getParentView().getPageId();
			IHRAppCache epaCache = HRAppCache.get("epa");
			epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "true");
			Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
			if(isCrossEval()){
				ObjEvaluationUtils.calculateSSR(this.getView(), APP_SERVICE.queryTaskWeight(taskId), false);
				epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
			}else{
				ObjEvaluationUtils.calculateSSR(this.getView(), APP_SERVICE.queryTaskWeight(taskId), true);
			}
		}catch(Exception ee){
			LOGGER.error(ee.getMessage(), ee);
			String parentPageId = this.getView().getParentView().getPageId();
			IHRAppCache epaCache = HRAppCache.get("epa");
			epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
		}
		List<CellStyle> cellStyles = new ArrayList<>(10);
		CellStyle cellStyle = adjustCellStyle(rowIndex,beforeAdjustVal, newSoe);
		cellStyles.add(cellStyle);
		EntryGrid grid = (EntryGrid)this.getControl("entryentity");
		grid.setCellStyle(cellStyles);
	}

	/**
	 * Handles a typed soe. The "epa" cache flag for the parent page is set to "true". If the value
	 * fails the range check, the flag is reset to "false" and nothing is recomputed. Otherwise ssr
	 * is recomputed with a task weight read through the page cache. As with adjustments, cross
	 * evaluation resets the flag straight away. Any exception is logged and the flag is reset.
	 */
	private void doSoeChangeEvent(ChangeData changeData){
		try {
			String parentPageId = this.getView().getParentView().getPageId();
			IHRAppCache epaCache = HRAppCache.get("epa");
			epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "true");
			boolean pass = this.validDateSoeRange(changeData);
			if (!pass) {
				epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
				return;
			} else {
				final Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
				LOGGER.info("caluate ssr taskid:{}",taskId);
				IPageCache pageCache = this.getPageCache();
				IPageCache pageCache1 = this.getView().getPageCache();
				LOGGER.info("caluate ssr pageCache:{}",pageCache);
				LOGGER.info("caluate ssr pageCache1:{}",pageCache1);
				if(isCrossEval()){
					ObjEvaluationUtils.calculateSSR(this.getView(), ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId), false);
					epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
				}else{
					ObjEvaluationUtils.calculateSSR(this.getView(), ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId), true);
				}
			}
		}catch (Exception exce){
			LOGGER.error(exce.getMessage(), exce);
			String parentPageId = this.getView().getParentView().getPageId();
			IHRAppCache epaCache = HRAppCache.get("epa");
			epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
		}
	}

	/**
	 * 缓存 标度组分制
	 */
	private void cacheSsrData() {
		// A missing ssr is stored as "0". Two keys receive the same text, and both are written
		// again after each direct ssr edit.
		BigDecimal ssr = this.getModel().getDataEntity().getBigDecimal("ssr");
		if (ssr == null) {
			ssr = BigDecimal.ZERO;
		}
		this.getView().getPageCache().put("SSR_SCORE_AFTERBING", ssr.toPlainString());
		this.getView().getPageCache().put("ssrCacheValue", ssr.toPlainString());
	}

	/**
	 * 是否校验分数限制
	 */
	public boolean isValidateScore(IFormView view){
		// The built-in implementation is wrapped in an extension-point proxy. callReplaceIfPresent
		// returns results from registered replacements. The first result decides; with no results,
		// validation stays on.
		IsValidateScoreService isValidateScoreService = new IsValidateScoreServiceImpl();
		HRPluginProxy<IsValidateScoreService> proxy = HRPlugInProxyFactory.create(isValidateScoreService,
				IsValidateScoreService.class, "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.IsValidateScoreService#isValidateScore",
				(PluginFilter) null);
		List<Boolean> booleans = proxy.callReplaceIfPresent((service) -> service.isValidateScore(view));
		if(booleans != null && booleans.size() > 0){
			return booleans.get(0);
		}else{
			return true;
		}
	}

	/**
	 * 校验调整值范围（表格单元格校验）
	 */
	public boolean validDateAdjustVal(ChangeData changeData) {
		// When the extension point turns validation off, any adjustment is accepted.
		if(!this.isValidateScore(getView())){
			return true;
		}
		BigDecimal newScore = (BigDecimal)changeData.getNewValue();
		// A missing confid is replaced with id 0 before the configuration query.
		Long confId = this.getView().getFormShowParameter().getCustomParam("confid") == null ? 0L : (Long) this.getView().getFormShowParameter().getCustomParam("confid");
		DynamicObject conf = this.ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
		if(conf != null){
			String adjustType = conf.getString("adjusttype")==null?"":conf.getString("adjusttype");
			// NORMAL uses one inclusive range from the configuration, and null input also counts
			// as outside it. Example: with range -10 to 10, input 15 shows a tip with the scaled
			// bounds and resets adjustval to 0, because 0 lies in the range. The row's soe is then
			// recomputed from its base. CUSTOM does the same with the indicator's own range. Any
			// other adjust type, or a missing configuration, accepts the value.
			if(AdjustTypeEnum.NORMAL.getValue().equals(adjustType)) {
				BigDecimal lowerScore = conf.getBigDecimal("lowerscore")==null?BigDecimal.ZERO:conf.getBigDecimal("lowerscore");
				BigDecimal upperScore = conf.getBigDecimal("upperscore")==null?BigDecimal.ZERO:conf.getBigDecimal("upperscore");
				if( newScore == null || newScore.compareTo(lowerScore) < 0 || newScore.compareTo(upperScore) > 0) {
					lowerScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),lowerScore);
					upperScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),upperScore);
					this.getView().showTipNotification(ResManager.loadKDString("请在{0}~{1}范围内评分。", "GenAreaEvaluationEdit_5", "opmc-epa-formplugin", new Object[]{lowerScore.toPlainString(),upperScore.toPlainString()}));
					DynamicObject entryRowEntity = this.getView().getModel().getEntryRowEntity("entryentity", changeData.getRowIndex());
					DynamicObject indicator = entryRowEntity.getDynamicObject("indicator");
					BigDecimal initAdjustVal = this.getInitAdjustVal(conf,indicator);
					// The reset adjustval is written inside beginInit/endInit, and soe is then
					// recomputed directly.
					this.getModel().beginInit();
					this.getView().getModel().setValue("adjustval", initAdjustVal,changeData.getRowIndex());
					this.getModel().endInit();
					BigDecimal beforeAdjustVal = (BigDecimal) this.getView().getModel().getValue("beforeadjust", changeData.getRowIndex());
					this.setAfterAdjustValAndSetCellStyle(beforeAdjustVal,initAdjustVal,changeData.getRowIndex());
					return false;
				}
			}else if(AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)){
				DynamicObject entryRowEntity = this.getView().getModel().getEntryRowEntity("entryentity", changeData.getRowIndex());
				BigDecimal maxevalScore = entryRowEntity.getBigDecimal("indicator.maxevalscore")==null?BigDecimal.ZERO:entryRowEntity.getBigDecimal("indicator.maxevalscore");
				BigDecimal minevalScore = entryRowEntity.getBigDecimal("indicator.minevalscore")==null?BigDecimal.ZERO:entryRowEntity.getBigDecimal("indicator.minevalscore");
				if( newScore == null || newScore.compareTo(minevalScore) < 0 || newScore.compareTo(maxevalScore) > 0) {
					minevalScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),minevalScore);
					maxevalScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(),maxevalScore);
					this.getView().showTipNotification(ResManager.loadKDString("请在{0}~{1}范围内评分。", "GenAreaEvaluationEdit_5", "opmc-epa-formplugin", new Object[]{minevalScore.toPlainString(),maxevalScore.toPlainString()}));
					DynamicObject indicator = entryRowEntity.getDynamicObject("indicator");
					BigDecimal initAdjustVal = this.getInitAdjustVal(conf,indicator);
					this.getModel().beginInit();
					this.getView().getModel().setValue("adjustval", initAdjustVal,changeData.getRowIndex());
					this.getModel().endInit();
					BigDecimal beforeAdjustVal = (BigDecimal) this.getView().getModel().getValue("beforeadjust", changeData.getRowIndex());
					this.setAfterAdjustValAndSetCellStyle(beforeAdjustVal,initAdjustVal,changeData.getRowIndex());
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the previous adjustment if it lies within the bounds, and otherwise the initial
	 * value for that range. A missing old value counts as 0.
	 */
	private BigDecimal getOldAdjustVal(ChangeData changeData, BigDecimal lowerScore, BigDecimal upperScore) {
		BigDecimal oldValue = changeData.getOldValue()==null?BigDecimal.ZERO:(BigDecimal)changeData.getOldValue();
		if(oldValue.compareTo(lowerScore) < 0 || oldValue.compareTo(upperScore) > 0) {
			oldValue = this.getInitAdjustVal(lowerScore, upperScore);
		}
		return oldValue;
	}

	/**
	 * Gives the starting adjustment for a range: 0 when the range contains 0, otherwise the upper
	 * bound. Null bounds count as 0. Examples: [-10, 10] gives 0, [5, 20] gives 20, and [-20, -5]
	 * gives -5.
	 */
	public BigDecimal getInitAdjustVal(BigDecimal lowerScore,BigDecimal upperScore){
		if(lowerScore == null){
			lowerScore = BigDecimal.ZERO;
		}
		if(upperScore == null){
			upperScore = BigDecimal.ZERO;
		}
		if ((BigDecimal.ZERO).compareTo(lowerScore) >= 0 && upperScore.compareTo(BigDecimal.ZERO) >= 0) {
			return BigDecimal.ZERO;
		}
		return upperScore;
	}

	/**
	 * True only when the "evasumlimit" show parameter equals APPOINT_SUM_LIMIT. getDefaultSoe then
	 * gives no default score.
	 */
	private boolean isTurnOnOverLimit(){
		String evasumlimit = (String)getView().getFormShowParameter().getCustomParam("evasumlimit");
		if(EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(evasumlimit)){
			return true;
		}
		return false;
	}

	/**
	 * Checks a typed soe. With adjustment on, soe is derived, so the check always passes. In
	 * WEIGHT mode the range is the form's or the area's score system. In SUM mode it is 0 to the
	 * row's indicator score. A failure resets soe to the default score. With any other calc way
	 * the result is false, so doSoeChangeEvent skips recalculation.
	 */
	public boolean validDateSoeRange(ChangeData changeData) {
		Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
		DynamicObject conf = this.ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
		BigDecimal newScore = (BigDecimal)changeData.getNewValue();
		if(ObjEvaluationUtils.isOpenAdjustScore(conf)){
			return true;
		}
		boolean isValid = false;
		String scoreCalcWay = (String)getView().getFormShowParameter().getCustomParam("scorecalcway");
		if(ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			boolean consistentWithArea = ObjEvaluationUtils.isConsistentWithArea(getView(), ObjEvaluationUtils.getAreaScoreSystemId(conf));
			if (consistentWithArea) {
				isValid = checkScoreIsInScoreSystem(newScore, this.getScoreSystem());
				resetSoeData(conf,changeData,isValid);
			} else {//仅区域分制
				DynamicObject areaScoreSystem = this.ACTIVITY_SERVICE.queryScoreSystemById(ObjEvaluationUtils.getAreaScoreSystemId(conf));
				isValid = checkScoreIsInScoreSystem(newScore, areaScoreSystem);
				resetSoeData(conf,changeData,isValid);
			}
		}else if(ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)){
			DynamicObject entryRowEntity = this.getView().getModel().getEntryRowEntity("entryentity", changeData.getRowIndex());
			BigDecimal indicatorScore = entryRowEntity.getBigDecimal("indicator.indctrscore")==null?BigDecimal.ZERO:entryRowEntity.getBigDecimal("indicator.indctrscore");
			isValid = isScoreValid(newScore, BigDecimal.ZERO, indicatorScore);
			resetSoeData(conf,changeData,isValid);
		}
		return isValid;
	}

	/**
	 * Writes the default score back into the row after a failed check. The default can be null,
	 * which clears the cell.
	 */
	public void resetSoeData(DynamicObject conf,ChangeData changeData,boolean isValid){
		if(!isValid) {
			BigDecimal defaultSoe = this.getDefaultSoe(conf);
			this.getView().getModel().setValue("soe", defaultSoe, changeData.getRowIndex());
		}
	}

	/**
	 * Bounds are inclusive, and null counts as valid so a cleared cell is accepted. Example: with
	 * range [0, 30], 31 fails and a tip is shown; the bounds in that tip are printed without the
	 * form's scaling. The extension point can switch the check off.
	 */
	public boolean isScoreValid(BigDecimal newValue,BigDecimal minScore,BigDecimal maxScore){
		if(!this.isValidateScore(getView())){
			return true;
		}
		if(newValue == null){
			return true;
		}
		boolean isValid = true;
		if(newValue.compareTo(maxScore) > 0 || newValue.compareTo(minScore) < 0) {
			isValid = false;
			getView().showTipNotification(ResManager.loadKDString("请在{0}~{1}范围内评分。", "GenAreaEvaluationEdit_5", "opmc-epa-formplugin", new Object[]{minScore, maxScore}));
		}
		return isValid;
	}

	/**
	 * Reads the range from a score system, with null bounds counted as 0. A null score system
	 * accepts any value.
	 */
	public boolean checkScoreIsInScoreSystem(BigDecimal newValue,DynamicObject formScoreSystem){
		if(formScoreSystem != null ){
			BigDecimal minScore = formScoreSystem.getBigDecimal("minscore")==null?BigDecimal.ZERO:formScoreSystem.getBigDecimal("minscore");
			BigDecimal maxScore = formScoreSystem.getBigDecimal("maxscore")==null?BigDecimal.ZERO:formScoreSystem.getBigDecimal("maxscore");
			return isScoreValid(newValue, minScore, maxScore);
		}
		return true;
	}

	/**
	 * Prepares the record before save. The steps are: refresh imported scores, stamp each row's
	 * modify time, drop imported rows (they are not saved with the area), zero-fill null adjustval
	 * and soe, then branch. When "mergeTaskCache" is set, the record is saved through the service
	 * and the platform save is cancelled. Otherwise, in EDIT status, the record and every row are
	 * marked dirty so their fields are written.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final AbstractOperate source = (AbstractOperate)args.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey){
			case "save":
				// A save flagged BACKEN_SAVE first recomputes ssr with the task weight read
				// through the page cache.
				final String backenSave = source.getOption().getVariableValue("BACKEN_SAVE","false");
				if ("true".equals(backenSave)) {
					Long taskId = (Long) getView().getFormShowParameter().getCustomParam("flowrutask");
					BigDecimal taskWeight = ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId);
					ObjEvaluationUtils.repeatCaluateSsr(this.getView(), taskWeight);
				}
				final List<Long> genImportIndicators = this.getGenImportIndicators();
				// Imported scores are refreshed before the rows are removed, so a changed import
				// can still affect ssr.
				this.updateEntrySoeScoreForImp(genImportIndicators);
				DynamicObjectCollection recordEntry = this.getModel().getEntryEntity("entryentity");
				List<Integer> notSaveEntryRowList = new ArrayList<>(10);
				// All rows share one timestamp, so one save gives them the same modify time.
				Date curDate = new Date();
				if (recordEntry != null) {
					for (int i = 0; i < recordEntry.size(); i++) {
						DynamicObject dynamicObject = recordEntry.get(i);
						if (dynamicObject != null && dynamicObject.getLong("indicator.id") != 0) {
							dynamicObject.set("indmodifytime", curDate);
							long indCatorId = dynamicObject.getLong("indicator.id");
							//导入指标不随区域保存，从分录中删除
							if (genImportIndicators.contains(indCatorId) && indCatorId != 0) {
								notSaveEntryRowList.add(i);
							}
						}
					}
					if (!notSaveEntryRowList.isEmpty()) {
						int[] notDelArr = new int[notSaveEntryRowList.size()];
						for (int i = 0; i < notSaveEntryRowList.size(); i++) {
							notDelArr[i] = notSaveEntryRowList.get(i);
						}
						// Row indexes were collected in ascending order and are deleted in a
						// single call.
						this.getModel().deleteEntryRows("entryentity", notDelArr);
					}
				}
				// Null adjustval becomes 0 on non-imported rows, and then null soe becomes 0 if
				// scoring is not allowed.
				this.soeOrAdjustValNull2Zero();
				this.updateNotAllowEvalSoeNull2Zero();

				String mergeTaskCache = this.getView().getPageCache().get("mergeTaskCache");
				// A merged save bypasses the platform save. The service writes the area record for
				// each task, the grid is refreshed, colors and row locks are reapplied, and the
				// parent form is sent an action. The save is cancelled even when the merge
				// parameters are missing.
				if(!HRStringUtils.isEmpty(mergeTaskCache)){
					FormShowParameter formShowParameter = this.getView().getFormShowParameter();
					DynamicObject genAreaRecordObj = this.getModel().getDataEntity(Boolean.TRUE);
					String mergeTaskIdsStr = (String)formShowParameter.getCustomParam("mergeTaskIds");
					String mergeTaskIndsStr = (String)formShowParameter.getCustomParam("mergeTaskInds");
					if(HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)){
						List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
						Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);
						String scoreCalcWay = (String)this.getView().getFormShowParameter().getCustomParam("scorecalcway");
						APP_SERVICE.saveMergeGenAreaRecord(genAreaRecordObj,scoreCalcWay);
						this.getView().updateView("entryentity");
						Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
						DynamicObject conf = this.ACTIVITY_SERVICE.queryNormalConfigByPk(confId);
						this.initAdjustCellColor(conf);
						this.setNotEditRowOfCross();
						IFormView parentView = this.getView().getParentView();
						parentView.sendFormAction(this.getView());
					}
					args.setCancel(true);
					return;
				}
				OperationStatus status = this.getView().getFormShowParameter().getStatus();
				// Integer.MAX_VALUE widened to long is a mask with the low 31 bits set. It marks
				// the header and every row as dirty and business-changed, and each row's modify
				// time is refreshed.
				if (OperationStatus.EDIT == status) {
					long max = Integer.MAX_VALUE;
					DynamicObject dataEntity = this.getModel().getDataEntity(true);
					dataEntity.getDataEntityState().setDirtyFlags(new long[]{max});
					dataEntity.getDataEntityState().setBizChangeFlags(new long[]{max});
					DynamicObjectCollection dataColls = dataEntity.getDynamicObjectCollection("entryentity");
					Date currDate = new Date();
					for (int i = 0; i < dataColls.size(); i++) {
						DynamicObject dynamicObject = dataColls.get(i);
						dynamicObject.set("indmodifytime", currDate);
						dynamicObject.getDataEntityState().setDirtyFlags(new long[]{max});
						dynamicObject.getDataEntityState().setBizChangeFlags(new long[]{max});
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Sets the soe of each imported row to its current iecs value, with null iecs counted as 0.
	 * With adjustment on, adjustval becomes iecs minus base, keeping soe = base + adjustval. ssr
	 * is recomputed, and the parent form notified, only if at least one soe actually changed.
	 * Example: soe 80 and iecs 85 trigger a recompute, while 85 and 85 do not.
	 */
	private void updateEntrySoeScoreForImp(List<Long> genImportIndicators){
		if(genImportIndicators == null || genImportIndicators.isEmpty()){
			return;
		}
		final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long areaId = (Long)formShowParameter.getCustomParam("area");
		final DynamicObject[] genIndicators = APP_SERVICE.queryIndicatorForGen(areaId);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		String openReverse = this.getView().getPageCache().get("openReverseCache");
		boolean isUpdateAreaScore = false;
		for(DynamicObject genIndicatorOfImp : genIndicators){
			if(genIndicatorOfImp == null || genIndicatorOfImp.getPkValue() == null || genIndicatorOfImp.getLong("id") == 0){
				continue;
			}
			final Long pkValue = (Long) genIndicatorOfImp.getPkValue();
			BigDecimal iecs = genIndicatorOfImp.getBigDecimal("iecs")==null?BigDecimal.ZERO:genIndicatorOfImp.getBigDecimal("iecs");
			if(entryEntity != null){
				for(DynamicObject entry : entryEntity){
					if(entry == null){
						continue;
					}
					long indId = entry.getLong("indicator.id");
					// Imported indicators with no matching row are ignored.
					if(indId != 0&& pkValue != null && indId == pkValue){
						BigDecimal curSoe = entry.getBigDecimal("soe")==null?BigDecimal.ZERO:entry.getBigDecimal("soe");
						if(!isUpdateAreaScore && iecs.compareTo(curSoe) != 0){
							isUpdateAreaScore = true;
						}
						entry.set("soe",iecs);
						if("true".equals(openReverse)){
							BigDecimal beforeAdjust = entry.getBigDecimal("beforeadjust")==null?BigDecimal.ZERO:entry.getBigDecimal("beforeadjust");
							BigDecimal soe = iecs;
							entry.set("adjustval",soe.subtract(beforeAdjust));
						}
					}
				}
			}
		}
		if(isUpdateAreaScore) {
			Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
			if(isCrossEval()){
				ObjEvaluationUtils.calculateSSR(this.getView(), ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId), false);
			}else{
				ObjEvaluationUtils.calculateSSR(this.getView(), ObjEvaluationUtils.queryTaskWeight(this.getPageCache(), taskId), true);
			}
			this.getView().updateView("entryentity");
			IFormView parentView = this.getView().getParentView();
			parentView.sendFormAction(this.getView());
		}
	}

	/**
	 * Returns the cached import list when it has entries, and otherwise falls back to
	 * getImportIndicators, which may query and fill the cache.
	 */
	public List<Long> getGenImportIndicators(){
		String indicatorIds = this.getView().getPageCache().get("IMPORT_GEN_INDICATOR_ID_LIST");
		if(HRStringUtils.isBlank(indicatorIds)){
			return this.getImportIndicators();
		}
		List<Long> list = JSON.parseArray(indicatorIds, Long.class);
		if(list == null || list.isEmpty()){
			list = this.getImportIndicators();
		}
		return list;
	}

	/**
	 * Returns the ids of imported indicators for this area. In cross evaluation it always returns
	 * an empty list and does not touch the cache. Otherwise a non-empty cached list is returned.
	 * If there is none, the service is queried and the result, possibly "[]", is cached. A cached
	 * empty list leads to a new query on each call.
	 */
	private List<Long> getImportIndicators(){
		boolean crossEval = isCrossEval();
		final List<Long> importIndicators = new ArrayList<>(10);
		if(!crossEval) {
			String indicatorIds = this.getView().getPageCache().get("IMPORT_GEN_INDICATOR_ID_LIST");
			List<Long> list = JSON.parseArray(indicatorIds, Long.class);
			if(list != null && !list.isEmpty()){
				return list;
			}
			final Long areaId = (Long) this.getView().getFormShowParameter().getCustomParam("area");
			final DynamicObject[] genIndicators = APP_SERVICE.queryIndicatorForGen(areaId);
			if(genIndicators != null){
				for(DynamicObject genIndicator: genIndicators) {
					if(genIndicator != null && genIndicator.getPkValue() != null && genIndicator.getLong("id")!=0) {
						//导入指标，soe由区域直接带出
						importIndicators.add((Long) genIndicator.getPkValue());
					}
				}
			}
			this.getView().getPageCache().put("IMPORT_GEN_INDICATOR_ID_LIST", JSON.toJSONString(importIndicators));
		}
		return importIndicators;
	}

	/**
	 * Sets a null adjustval to 0 on every row except imported ones, whose values come from the
	 * import.
	 */
	private void soeOrAdjustValNull2Zero() {
		LOGGER.info("**soeOrAdjustValNull2Zero dataloaded:{}", this.getView().getModel().isDataLoaded());
		DynamicObjectCollection recordEntry = this.getView().getModel().getEntryEntity("entryentity");
		if (recordEntry != null) {
			List<Long> genImportIndicators = this.getGenImportIndicators();
			for (DynamicObject dynamicObject : recordEntry) {
				if (dynamicObject != null) {
					long indCatorId = dynamicObject.getLong("indicator.id");
					if (indCatorId != 0 && genImportIndicators.contains(indCatorId)) {
						continue;
					}
					BigDecimal adjustval = dynamicObject.getBigDecimal("adjustval");
					if (adjustval == null) {
						dynamicObject.set("adjustval", BigDecimal.ZERO);
					}
				}
			}
		}
	}

	/**
	 * After an operation: "syncindicator" syncs indicator data from the rows, excluding imported
	 * ones. "submitvalid" checks the area's must-enter fields, skipping imported indicators.
	 * "save" refreshes the view, notifies the parent form, and hides the success message when the
	 * save succeeded.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey) {
			case "syncindicator":
				DynamicObjectCollection recordEntry = this.getModel().getEntryEntity("entryentity");
				APP_SERVICE.syncIndicatorInfo(recordEntry,AreaRegEnum.NORM_INDCTR_AREA,this.getGenImportIndicators());
				break;
			case "submitvalid":
				List<Long> genImportIndicators = this.getGenImportIndicators();
				ObjEvaluationUtils.validateAreaMustEnterFieldOfGen(this.getView(),args,genImportIndicators);
				break;
			case "save":
				this.getView().updateView();
				this.getView().updateView("entryentity");
				IFormView parentView = this.getView().getParentView();
				parentView.sendFormAction(this.getView());
				OperationResult operationResult = args.getOperationResult();
				if (operationResult != null && operationResult.isSuccess()) {
					operationResult.setShowMessage(false);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 注册监听器
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		// Row clicks on the entry grid open the indicator detail through entryRowClick.
		entryGrid.addRowClickListener((RowClickEventListener) this);
		// The two icons toggle the grid between collapsed and expanded.
		this.addClickListeners(new String[] { "collapsevector", "expandvector" });
	}

	@Override
	public void click(EventObject evt) {
		// Collapsing hides the grid and the collapse icon and shows the expand icon; expanding
		// does the reverse.
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
			case "collapsevector":
				this.getView().setVisible(Boolean.FALSE, new String[] { "entryentity", "collapsevector" });
				this.getView().setVisible(Boolean.TRUE, new String[] { "expandvector" });
				break;
			case "expandvector":
				this.getView().setVisible(Boolean.TRUE, new String[] { "entryentity", "collapsevector" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "expandvector" });
				break;
			default:
				break;
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Stores the configuration id in the parent's page cache before showing the detail, so the
		// detail view can find the configuration. The detail opens only for clicks on the
		// "entryentity" grid.
		final EntryGrid entryGrid = (EntryGrid) evt.getSource();
		Long confId = (Long) getView().getFormShowParameter().getCustomParam("confid");
		String areaMarker = (String)this.getView().getFormShowParameter().getCustomParam("areaMarker");
		this.getView().getParentView().getPageCache().put("confId", confId.toString());
		if (HRStringUtils.equals("entryentity", entryGrid.getKey())) {
			final IFormView view = this.getView();
			final AreaRegEnum indctrArea = AreaRegEnum.NORM_INDCTR_AREA;
			IndicatorDetailUtils.showIndicatorDetail(entryGrid,view, indctrArea, areaMarker);
		}
	}

	/**
	 * 合并场景：查询任务下的指标，并设置分录中对应指标的初始化值
	 *
	 * （1）首节点首角色取指标库的值
	 * （2）否则取上个任务的指标评价结果
	 */
	public void initIndicatorEntryForMerge(DynamicObject conf, Long areaId, Long taskId,List<Long> crossIndicatorIds) {
		// Fills merged rows that already exist; it does not add rows. For the first node and role,
		// values come from the indicator library. Otherwise they come from previous evaluation
		// records.
		boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);
		DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaId, AreaRegEnum.NORM_INDCTR_AREA,this.isCrossEval(),crossIndicatorIds);
		if (firstNodeAndRole) {
			this.setEntryRowDataFromInd(indicatorDys,conf);
		} else {
			Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
			Map<Long, DynamicObject> indEvalScoreRecordMap = new HashMap<>(16);
			// Outside cross evaluation, when the previous role node is also not cross, the records
			// come from the previous role's last task. In all other cases cross records are read
			// by task. Cross evaluation uses the given ids, and the other case uses the ids of the
			// indicators just queried.
			if(!this.isCrossEval() && !ObjEvaluationUtils.isPreRoleNodeIsCross(this.getView(),taskId)) {
				indEvalRecordMap = APP_SERVICE.queryIndicatorEvalRecordOfPreRoleLastTask(taskId, AreaRegEnum.NORM_INDCTR_AREA);
				indEvalScoreRecordMap = APP_SERVICE.queryIndicatorEvalScoreRecordOfPreRoleLastTask(taskId, AreaRegEnum.NORM_INDCTR_AREA);
			}else{
				Map<Long, List<Long>> taskMap = new HashMap<>(16);
				if(this.isCrossEval()){
					taskMap.put(taskId, crossIndicatorIds);
				}else{
					List<Long> indicatorIdList = new ArrayList<>(10);
					if(indicatorDys != null){
						for(DynamicObject indicatorDy : indicatorDys){
							if(indicatorDy == null || indicatorDy.getPkValue() == null || indicatorDy.getLong("id") == 0){
								continue;
							}
							long indicatorDyPkValue = indicatorDy.getLong("id");
							indicatorIdList.add(indicatorDyPkValue);
						}
					}
					taskMap.put(taskId, indicatorIdList);
				}
				IndicatorEvalRecordBo evalRecordBo = APP_SERVICE.queryPreTaskCrossEvalRecord(taskMap, AreaRegEnum.NORM_INDCTR_AREA);
				if (evalRecordBo != null) {
					indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
					indEvalScoreRecordMap = evalRecordBo.getScoreEvalRecordMap();
				}
			}
			this.setEntryRowInitData(indicatorDys,indEvalRecordMap,indEvalScoreRecordMap,conf);
		}
	}

	/**
	 * True only when the "isCrossEvaluate" show parameter is Boolean true; a missing parameter
	 * means false.
	 */
	public boolean isCrossEval(){
		Boolean isCrossEvaluate = (Boolean)this.getView().getFormShowParameter().getCustomParam("isCrossEvaluate");
		if(isCrossEvaluate != null && isCrossEvaluate){
			return true;
		}
		return false;
	}

	/**
	 * True only for cross evaluation in which "mergeTaskIds" parses to more than one task id.
	 */
	private boolean isCrossMerge(){
		if(this.isCrossEval()){
			String mergeTaskIdsStr = (String)this.getView().getFormShowParameter().getCustomParam("mergeTaskIds");
			if(HRStringUtils.isNotEmpty(mergeTaskIdsStr)){
				List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
				if(mergeTaskIds != null && mergeTaskIds.size() > 1){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 根据区域id查询对应的目标因子，因子作为区域内指标库，并将其填充到分录中
	 *
	 * （1）获取区域内指标评价结果 eval_record
	 * （2）获取上个任务的指标最终评价结果final_eval_record
	 * （3）根据指标库设置分录初始化值
	 *
	 * @param parameter
	 */
	private void initIndicatorEntry(FormShowParameter parameter,DynamicObject conf) {
		// First-load row creation. With merge parameters and more than one task in
		// "mergeTaskInds", the area's indicators are collected for every task, and the current
		// task's indicators are also kept as crossIndicatorIds. With a single task, only the
		// current task's indicators are used. Indicators are queried with those ids, which is an
		// empty list when there is no merge. Rows then come from the library for the first node
		// and role, or else from previous evaluation records.
		IPageCache pageCache = this.getPageCache();
		Long areaId = (Long) parameter.getCustomParam("area");
		Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
		List<Long> crossIndicatorIds = new ArrayList<>(10);
		String mergeTaskIdsStr = (String)this.getView().getFormShowParameter().getCustomParam("mergeTaskIds");
		String mergeTaskIndsStr = (String)this.getView().getFormShowParameter().getCustomParam("mergeTaskInds");
		Map<Long, List<Long>> taskMap = new HashMap<>(16);
		if(HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)){
			List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
			Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);
			if(mergeTaskInds.size() > 1) {
				// This key is also read at save time to choose the merged save path.
				pageCache.put("mergeTaskCache", "true");
				for (int j = 0; j < mergeTaskIds.size(); j++) {
					Long taskItemId = mergeTaskIds.get(j);
					Map<Long, List<Long>> areaRegIndicaItemMap = mergeTaskInds.get(taskItemId);
					if (areaRegIndicaItemMap.containsKey(areaId)) {
						List<Long> areaIndItemList = areaRegIndicaItemMap.get(areaId);
						if (areaIndItemList != null) {
							// Only the current task's indicators narrow the indicator query, while
							// taskMap keeps every task for the cross-record lookup.
							if (taskItemId.equals(taskId)) {
								crossIndicatorIds.addAll(areaIndItemList);
							}
							List<Long> indicatorIds = taskMap.get(taskItemId) == null ? new ArrayList<>(10) : taskMap.get(taskItemId);
							indicatorIds.addAll(areaIndItemList);
							taskMap.put(taskItemId, indicatorIds);
						}
					}
				}
			}else{
				Map<Long, List<Long>> areaIndicaMap = mergeTaskInds.get(taskId);
				List<Long> areaIndItemList = areaIndicaMap.get(areaId);
				if (areaIndItemList != null) {
					crossIndicatorIds.addAll(areaIndItemList);
				}
				taskMap.put(taskId, crossIndicatorIds);
			}
		}
		DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaId, AreaRegEnum.NORM_INDCTR_AREA,this.isCrossEval(),crossIndicatorIds);
		boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);
		if (firstNodeAndRole) {
			this.addEntryRowAndSetInitData(indicatorDys,conf);
		} else {
			Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
			Map<Long, DynamicObject> indEvalScoreRecordMap = new HashMap<>(16);
			if (!this.isCrossEval() && !ObjEvaluationUtils.isPreRoleNodeIsCross(this.getView(), taskId)) {
				indEvalRecordMap = APP_SERVICE.queryIndicatorEvalRecordOfPreRoleLastTask(taskId, AreaRegEnum.NORM_INDCTR_AREA);
				indEvalScoreRecordMap = APP_SERVICE.queryIndicatorEvalScoreRecordOfPreRoleLastTask(taskId, AreaRegEnum.NORM_INDCTR_AREA);
			} else {
				// Outside cross evaluation, taskMap is rebuilt to hold just the current task and
				// the indicators just queried, replacing any merged lists.
				if(!this.isCrossEval()){
					taskMap = new HashMap<>(16);
					List<Long> indicatorIdList = new ArrayList<>(10);
					if(indicatorDys != null){
						for(DynamicObject indicatorDy : indicatorDys){
							if(indicatorDy == null || indicatorDy.getPkValue() == null || indicatorDy.getLong("id") == 0){
								continue;
							}
							long indicatorDyPkValue = indicatorDy.getLong("id");
							indicatorIdList.add(indicatorDyPkValue);
						}
					}
					taskMap.put(taskId,indicatorIdList);
				}
				IndicatorEvalRecordBo evalRecordBo = APP_SERVICE.queryPreTaskCrossEvalRecord(taskMap, AreaRegEnum.NORM_INDCTR_AREA);
				if (evalRecordBo != null) {
					indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
					indEvalScoreRecordMap = evalRecordBo.getScoreEvalRecordMap();
				}
			}
			// Passing false blanks evaldesc in the new rows, so evaluation text is not carried
			// over from earlier tasks.
			this.addEntryRowAndSetInitData(indicatorDys, indEvalRecordMap, indEvalScoreRecordMap,conf,false);
		}
	}

	/**
	 * Refreshes existing rows from the indicator library; it adds no rows and returns at once when
	 * there are none. The text fields are copied with null turned into "", and adjustval gets its
	 * initial value. soe gets the default score, except that a default of 0 is written as null so
	 * the cell stays blank. Example: a default of 60 sets soe to 60, and a default of 0 leaves it
	 * blank.
	 */
	public void setEntryRowDataFromInd(DynamicObject[] indicatorDys,DynamicObject conf){
		DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		if(entryColl == null || entryColl.isEmpty()){
			return;
		}
		BigDecimal soeVal = this.getDefaultSoe(conf);
		if(soeVal != null && soeVal.compareTo(BigDecimal.ZERO) == 0){
			soeVal = null;
		}
		for(DynamicObject indicator : indicatorDys) {
			if(indicator == null || indicator.getPkValue() == null || indicator.getLong("id")==0) {
				continue;
			}
			long indicatorId = indicator.getLong("id");
			for (DynamicObject entry : entryColl) {
				if (entry == null) {
					continue;
				}
				long entryIndicatorId = entry.getLong("indicator.id");
				if (indicatorId == entryIndicatorId) {
					for(String setStringField : SET_STRING_FIELDS) {
						Object fieldValObj = indicator.get(setStringField) == null ? "" : indicator.get(setStringField);
						entry.set(setStringField, fieldValObj);
					}
					BigDecimal initAdjustVal = this.getInitAdjustVal(conf,indicator);
					entry.set("soe", soeVal);
					entry.set("adjustval", initAdjustVal);
					entry.set("realfinishdate",indicator.get("realfinishdate"));
				}
			}
		}
	}

	public void setEntryRowInitData(DynamicObject[] indicatorDys, Map<Long, DynamicObject> indEvalRecordMap,
									Map<Long, DynamicObject> indEvalScoreRecordMap, DynamicObject conf){
		// Refreshes existing rows from previous records. Text fields and the finish date come from
		// the finish record when one exists. Score fields are written only when a score map is
		// present. With adjustment on, adjustval is the record's value or else the initial value
		// for the range, and soe is null. Without adjustment, soe is the record's soe or null, and
		// adjustval is 0.
		boolean isNeedUpdateEntryView = false;
		boolean openAdjustScore = ObjEvaluationUtils.isOpenAdjustScore(conf);
		DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		if(entryColl == null || entryColl.isEmpty()){
			return;
		}
		String adjustType = conf.getString("adjusttype")==null?"":conf.getString("adjusttype");
		for (DynamicObject indicator : indicatorDys) {
			long indicatorId = indicator.getLong("id");
			if (indicator == null || indicator.getPkValue() == null || indicatorId == 0) {
				continue;
			}
			if (indEvalRecordMap != null) {
				DynamicObject finishRecord = indEvalRecordMap.get(indicator.getPkValue());
				if (finishRecord != null) {
					for (DynamicObject entry : entryColl) {
						if (entry == null) {
							continue;
						}
						long entryIndicatorId = entry.getLong("indicator.id");
						if (indicatorId == entryIndicatorId) {
							for(String setStringField : SETSTRINGFIELDS_CUS) {
								Object fieldValObj = finishRecord.get(setStringField) == null ? "" : finishRecord.get(setStringField);
								entry.set(setStringField, fieldValObj);
							}
							entry.set("realfinishdate",finishRecord.get("realfinishdate"));
							isNeedUpdateEntryView = true;
						}
					}
				}
			}
			Object soe = null;
			// These defaults apply to every matching row of this indicator, even when no score
			// record exists for it.
			Object adjustVal = BigDecimal.ZERO;
			if (indEvalScoreRecordMap != null) {
				DynamicObject soeRecord = indEvalScoreRecordMap.get(indicator.getPkValue());
				if(openAdjustScore){
					BigDecimal initAdjustVal = BigDecimal.ZERO;
					if(AdjustTypeEnum.NORMAL.getValue().equals(adjustType)) {
						BigDecimal lowerScore = conf.getBigDecimal("lowerscore")==null?BigDecimal.ZERO:conf.getBigDecimal("lowerscore");
						BigDecimal upperScore = conf.getBigDecimal("upperscore")==null?BigDecimal.ZERO:conf.getBigDecimal("upperscore");
						initAdjustVal = getInitAdjustVal(lowerScore, upperScore);
					}else if(AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)) {
						BigDecimal maxEvalScore = indicator.getBigDecimal("maxevalscore") == null ? BigDecimal.ZERO : indicator.getBigDecimal("maxevalscore");
						BigDecimal minEvalscore = indicator.getBigDecimal("minevalscore") == null ? BigDecimal.ZERO : indicator.getBigDecimal("minevalscore");
						initAdjustVal = getInitAdjustVal(minEvalscore, maxEvalScore);
					}
					adjustVal = initAdjustVal;
					if (soeRecord != null) {
						adjustVal = soeRecord.get("adjustval")==null?BigDecimal.ZERO:soeRecord.get("adjustval");
					}
				}else {
					if (soeRecord != null) {
						soe = soeRecord.get("soe")==null?BigDecimal.ZERO:soeRecord.get("soe");
					}
				}
				for (DynamicObject entry : entryColl) {
					if (entry == null) {
						continue;
					}
					long entryIndicatorId = entry.getLong("indicator.id");
					if (indicatorId == entryIndicatorId) {
						entry.set("adjustval", adjustVal);
						entry.set("soe",soe);
						isNeedUpdateEntryView = true;
					}
				}
			}
		}
	}

	/**
	 * Creates one new row per library indicator; ids that are null or 0 are skipped. soe gets the
	 * default score, with 0 turned into null, and adjustval gets its initial value. Null text
	 * fields become "". Rows are created inside beginInit/endInit through updateEntryData, which
	 * skips creation when there are no rows.
	 */
	public void addEntryRowAndSetInitData(DynamicObject[] indicatorDys,DynamicObject conf) {
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("indicator", new Object[0]);
		vs.addField("soe", new Object[0]);
		vs.addField("adjustval", new Object[0]);
		vs.addField("realfinishdate", new Object[0]);
		vs.addField("qualityres", new Object[0]);
		vs.addField("finishdesc", new Object[0]);
		vs.addField("customfiled1", new Object[0]);
		vs.addField("customfiled2", new Object[0]);
		vs.addField("customfiled3", new Object[0]);
		vs.addField("customfiled4", new Object[0]);
		vs.addField("customfiled5", new Object[0]);

		BigDecimal soeVal = this.getDefaultSoe(conf);
		if(soeVal != null && soeVal.compareTo(BigDecimal.ZERO) == 0){
			soeVal = null;
		}
		for (DynamicObject indicator : indicatorDys) {
			if (indicator != null && indicator.getPkValue() != null && indicator.getLong("id")!=0) {
				Object customfiled1 = indicator.get("customfiled1") == null ? "" : indicator.get("customfiled1");
				Object customfiled2 = indicator.get("customfiled2") == null ? "" : indicator.get("customfiled2");
				Object customfiled3 = indicator.get("customfiled3") == null ? "" : indicator.get("customfiled3");
				Object customfiled4 = indicator.get("customfiled4") == null ? "" : indicator.get("customfiled4");
				Object customfiled5 = indicator.get("customfiled5") == null ? "" : indicator.get("customfiled5");
				Object realfinishdate = indicator.get("realfinishdate");
				Object qualityres = indicator.get("qualityres") == null ? "" : indicator.get("qualityres");
				Object finishdesc = indicator.get("finishdesc") == null ? "" : indicator.get("finishdesc");
				BigDecimal initAdjustVal = this.getInitAdjustVal(conf,indicator);
				// Values are positional and must follow the addField order above: indicator, soe,
				// adjustval, date, quality, description, then the five custom fields.
				vs.addRow(new Object[] { indicator.getPkValue(), soeVal,initAdjustVal,realfinishdate, qualityres, finishdesc,
										 customfiled1,customfiled2,customfiled3,customfiled4,customfiled5});
			}
		}
		this.updateEntryData(vs);
	}

	/**
	 * Appends rows for merged indicators that are not in the grid yet, but only when
	 * "mergeTaskInds" holds more than one task. When an earlier evaluation record exists, its
	 * values fill the row. Otherwise the row gets header fields from the show parameters, node and
	 * task fields from the indicator's task, zero scores, empty texts, today's dates and the
	 * current user as creator and modifier. The rows are then sorted by the indicator's entryseq.
	 */
	private void addMergeIndicators(){
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long areaId = (Long)formShowParameter.getCustomParam("area");
		String mergeTaskIdsStr = (String)formShowParameter.getCustomParam("mergeTaskIds");
		String mergeTaskIndsStr = (String)formShowParameter.getCustomParam("mergeTaskInds");
		Long taskId = (Long)formShowParameter.getCustomParam("flowrutask");
		if(HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)){
			List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
			Map<Long, Map<Long, List<Long>>> mergeTaskInds = JSON.parseObject(mergeTaskIndsStr, Map.class);
			Map<Long, Map<String, Object>> taskInfoMap = APP_SERVICE.queryTaskMap(mergeTaskIds);
			List<Long> mergeIndIdList = new ArrayList<>(10);
			List<Long> mergeTaskIdList = new ArrayList<>(10);
			Map<Long,Long> indTaskMap = new HashMap<>(16);
			if(mergeTaskInds.size() > 1) {
				for(int j = 0;j < mergeTaskIds.size();j++){
					Long taskItemId = mergeTaskIds.get(j);
					mergeTaskIdList.add(taskItemId);
					Map<Long, List<Long>> areaRegIndicaItemMap = mergeTaskInds.get(taskItemId);
					if(areaRegIndicaItemMap.containsKey(areaId)){
						List<Long> areaIndItemList = areaRegIndicaItemMap.get(areaId);
						if(areaIndItemList != null) {
							mergeIndIdList.addAll(areaIndItemList);
							for(int i = 0;i < areaIndItemList.size();i++){
								indTaskMap.put(areaIndItemList.get(i),taskItemId);
							}
						}
					}
				}
				DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
				// Ids already in the grid are filtered out, so reopening the form does not
				// duplicate merged rows.
				List<Long> entryIndIdList = entry.stream().map(obj -> obj.getLong("indicator.id")).collect(Collectors.toList());
				mergeIndIdList = mergeIndIdList.stream().filter(obj -> !entryIndIdList.contains(obj)).collect(Collectors.toList());
				// Sorting the ids fixes the order in which rows are built; the final entryseq sort
				// sets the order shown on screen.
				Collections.sort(mergeIndIdList);
				if(!mergeIndIdList.isEmpty()){
					TableValueSetter vs = new TableValueSetter(new String[0]);
					vs.addField("indactevalobj", new Object[0]);
					vs.addField("indassessyear", new Object[0]);
					vs.addField("indassessperiod", new Object[0]);
					vs.addField("indactivity", new Object[0]);
					vs.addField("indperforg", new Object[0]);
					vs.addField("indflowrutask", new Object[0]);
					vs.addField("indflowrunode", new Object[0]);
					vs.addField("indflowrurole", new Object[0]);
					vs.addField("indflowruproc", new Object[0]);
					vs.addField("indarea", new Object[0]);
					vs.addField("indicator", new Object[0]);
					vs.addField("adjustval", new Object[0]);
					vs.addField("soe", new Object[0]);
					vs.addField("realfinishdate", new Object[0]);
					vs.addField("qualityres", new Object[0]);
					vs.addField("finishdesc", new Object[0]);
					vs.addField("evaldesc", new Object[0]);
					vs.addField("customfiled1", new Object[0]);
					vs.addField("customfiled2", new Object[0]);
					vs.addField("customfiled3", new Object[0]);
					vs.addField("customfiled4", new Object[0]);
					vs.addField("customfiled5", new Object[0]);
					vs.addField("iscanedit", new Object[0]);
					vs.addField("indcreator", new Object[0]);
					vs.addField("indcreatetime", new Object[0]);
					vs.addField("indmodifier", new Object[0]);
					vs.addField("indmodifytime", new Object[0]);
					Map<Long, DynamicObject> genEvalRecordMap = APP_SERVICE.queryEvalRecordByTaskIdsAndIndIds(AreaRegEnum.NORM_INDCTR_AREA,mergeTaskIdList,mergeIndIdList);
					Long userId = RequestContext.get().getCurrUserId();
					for(int i = 0;i < mergeIndIdList.size();i++){
						Long indId = mergeIndIdList.get(i);
						DynamicObject evalObj = genEvalRecordMap.get(indId);
						if(evalObj != null){
							Long actEvalObjId = evalObj.getLong("actevalobj");
							int assessYear = evalObj.getInt("assessyear");
							String assessPeriod = evalObj.getString("assessperiod");
							Long activityId = evalObj.getLong("activity");
							Long perforgId = evalObj.getLong("perforg");
							Long flowrutaskId = evalObj.getLong("flowrutask.id");
							Long flowrunodeId = evalObj.getLong("flowrunode.id");
							Long flowruroleId = evalObj.getLong("flowrurole.id");
							Long flowruprocId = evalObj.getLong("flowruproc");
							Long areaInsId = evalObj.getLong("area");
							BigDecimal adjustval = evalObj.getBigDecimal("adjustval");
							BigDecimal soe = evalObj.getBigDecimal("soe");
							Date realFinishDate = evalObj.getDate("realfinishdate");
							String qualityRes = evalObj.getString("qualityres");
							ILocaleString finishDes = evalObj.getLocaleString("finishdesc");
							ILocaleString evalDesc = evalObj.getLocaleString("evaldesc");
							ILocaleString customfiled1 = evalObj.getLocaleString("customfiled1");
							ILocaleString customfiled2 = evalObj.getLocaleString("customfiled2");
							ILocaleString customfiled3 = evalObj.getLocaleString("customfiled3");
							ILocaleString customfiled4 = evalObj.getLocaleString("customfiled4");
							ILocaleString customfiled5 = evalObj.getLocaleString("customfiled5");
							Boolean iscanedit = evalObj.getBoolean("iscanedit");
							Long creator = evalObj.getLong("creator.id");
							Date createTime = evalObj.getDate("createtime");
							Long modifier = evalObj.getLong("modifier.id");
							Date modifyTime = evalObj.getDate("modifytime");
							vs.addRow(new Object[] {actEvalObjId,assessYear,assessPeriod,activityId,perforgId,flowrutaskId,
													flowrunodeId,flowruroleId,flowruprocId,areaInsId,indId,adjustval,
													soe,realFinishDate,qualityRes,finishDes,evalDesc,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5,
													iscanedit,creator,createTime,modifier,modifyTime});
						} else{
							// No record exists yet. The indicator's owning task supplies the node,
							// role, task and process ids for the new row.
							Long taskItemId = indTaskMap.get(indId);
							Map<String, Object> taskMap = taskInfoMap.get(taskItemId);
							Long actEvalObjId = (Long) formShowParameter.getCustomParam("actevalobj");
							int assessYear = (Integer) formShowParameter.getCustomParam("assessyear");
							String assessPeriod = (String) formShowParameter.getCustomParam("assessperiod");
							Long activityId = (Long) formShowParameter.getCustomParam("activity");
							Object perforgId = formShowParameter.getCustomParam("perforg");
							Long flowrutaskId = (Long) taskMap.get("flowrutask");
							Long flowrunodeId = (Long) taskMap.get("flowrunode");
							Long flowruroleId = (Long) taskMap.get("flowrurole");
							Long flowruprocId = (Long) taskMap.get("flowruproc");
							Long areaInsId = (Long) formShowParameter.getCustomParam("area");
							BigDecimal adjustval = BigDecimal.ZERO;
							BigDecimal soe = BigDecimal.ZERO;
							Date realFinishDate = new Date();
							String qualityRes = "";
							ILocaleString finishDes = new LocaleString("");
							ILocaleString evalDesc = new LocaleString("");
							ILocaleString customfiled1 = new LocaleString("");
							ILocaleString customfiled2 = new LocaleString("");
							ILocaleString customfiled3 = new LocaleString("");
							ILocaleString customfiled4 = new LocaleString("");
							ILocaleString customfiled5 = new LocaleString("");
							Boolean iscanedit = true;
							Long creator = userId;
							Date createTime = new Date();
							Long modifier = userId;
							Date modifyTime = new Date();
							vs.addRow(new Object[] {actEvalObjId,assessYear,assessPeriod,activityId,perforgId,flowrutaskId,
												flowrunodeId,flowruroleId,flowruprocId,areaInsId,indId,adjustval,
												soe,realFinishDate,qualityRes,finishDes,evalDesc,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5,
												iscanedit,creator,createTime,modifier,modifyTime});
						}
					}
					int count = vs.getCount();
					if (count > 0) {
						AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
						OperationStatus status = this.getView().getFormShowParameter().getStatus();
						// In VIEW status rows are created inside beginInit/endInit; in other
						// statuses they are created directly.
						if (OperationStatus.VIEW == status) {
							model.beginInit();
							model.batchCreateNewEntryRow("entryentity", vs);
							model.endInit();
						} else {
							model.batchCreateNewEntryRow("entryentity", vs);
						}
						this.getView().updateView("entryentity");
					}
					DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
					if(entryColl != null) {
						// Rows are ordered by their indicator's entryseq. A null row compares
						// equal to everything.
						entryColl.sort((o1, o2) -> {
							if(o1 != null && o2 != null) {
								int seq1 = o1.getInt("indicator.entryseq");
								int seq2 = o2.getInt("indicator.entryseq");
								return Integer.compare(seq1, seq2);
							}else{
								return 0;
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Only outside cross evaluation, appends a row for each imported indicator of this area that
	 * has no row yet. The new row's soe is the indicator's iecs, with null counted as 0, and its
	 * texts come from the import. The id list written to the cache includes imported indicators
	 * that already had rows. It is cached only when at least one row was added; otherwise
	 * getImportIndicators fills it later. Rows are re-sorted by entryseq even when none were
	 * added.
	 */
	public void addImportIndicators(){
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long areaId = (Long)formShowParameter.getCustomParam("area");
		boolean crossEval = this.isCrossEval();
		if(!crossEval){
			List<Long> importIndicators = new ArrayList<>(10);
			final DynamicObject[] genIndicators = APP_SERVICE.queryIndicatorForGen(areaId);
			if(genIndicators != null && genIndicators.length > 0){
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				Set<Long> existsIndicatorIdSet = new HashSet<>(16);
				for(DynamicObject object : entryEntity){
					if(object == null){
						continue;
					}
					long indId = object.getLong("indicator.id");
					existsIndicatorIdSet.add(indId);
				}
				TableValueSetter vs = new TableValueSetter(new String[0]);
				vs.addField("indicator", new Object[0]);
				vs.addField("soe", new Object[0]);
				vs.addField("realfinishdate", new Object[0]);
				vs.addField("qualityres", new Object[0]);
				vs.addField("finishdesc", new Object[0]);
				vs.addField("customfiled1", new Object[0]);
				vs.addField("customfiled2", new Object[0]);
				vs.addField("customfiled3", new Object[0]);
				vs.addField("customfiled4", new Object[0]);
				vs.addField("customfiled5", new Object[0]);
				for(DynamicObject genIndicatorOfImp : genIndicators){
					if(genIndicatorOfImp == null || genIndicatorOfImp.getPkValue() == null || genIndicatorOfImp.getLong("id")==0){
						continue;
					}
					final Long pkValue = (Long) genIndicatorOfImp.getPkValue();
					importIndicators.add(pkValue);
					BigDecimal iecs = genIndicatorOfImp.getBigDecimal("iecs")==null?BigDecimal.ZERO:genIndicatorOfImp.getBigDecimal("iecs");
					if(!existsIndicatorIdSet.contains(pkValue)){
						Object customfiled1 = genIndicatorOfImp.get("customfiled1") == null ? "" : genIndicatorOfImp.get("customfiled1");
						Object customfiled2 = genIndicatorOfImp.get("customfiled2") == null ? "" : genIndicatorOfImp.get("customfiled2");
						Object customfiled3 = genIndicatorOfImp.get("customfiled3") == null ? "" : genIndicatorOfImp.get("customfiled3");
						Object customfiled4 = genIndicatorOfImp.get("customfiled4") == null ? "" : genIndicatorOfImp.get("customfiled4");
						Object customfiled5 = genIndicatorOfImp.get("customfiled5") == null ? "" : genIndicatorOfImp.get("customfiled5");
						Object realfinishdate = genIndicatorOfImp.get("realfinishdate");
						Object qualityres = genIndicatorOfImp.get("qualityres") == null ? "" : genIndicatorOfImp.get("qualityres");
						Object finishdesc = genIndicatorOfImp.get("finishdesc") == null ? "" : genIndicatorOfImp.get("finishdesc");
						vs.addRow(new Object[]{pkValue,iecs,realfinishdate,qualityres,finishdesc,
						customfiled1,customfiled2,customfiled3,customfiled4,customfiled5});
					}
				}
				int count = vs.getCount();
				if (count > 0) {
					// Rows are created inside beginInit/endInit only in VIEW status, matching
					// addMergeIndicators.
					this.getView().getPageCache().put("IMPORT_GEN_INDICATOR_ID_LIST", JSON.toJSONString(importIndicators));
					AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
					OperationStatus status = this.getView().getFormShowParameter().getStatus();
					if (OperationStatus.VIEW == status) {
						model.beginInit();
						model.batchCreateNewEntryRow("entryentity", vs);
						model.endInit();
					} else {
						model.batchCreateNewEntryRow("entryentity", vs);
					}
					this.getView().updateView("entryentity");
				}
			}
			DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			if(entryColl != null) {
				entryColl.sort((o1, o2) -> {
					if(o1 != null && o2 != null) {
						int seq1 = o1.getInt("indicator.entryseq");
						int seq2 = o2.getInt("indicator.entryseq");
						return Integer.compare(seq1, seq2);
					}else{
						return 0;
					}
				});
			}
		}
	}

	/**
	 * Gives the starting adjustment for one indicator. It is 0 unless adjustment is on. NORMAL
	 * uses the configuration's range and CUSTOM the indicator's own range, both through the range
	 * rule in the overload above. Example: CUSTOM with min 5 and max 20 gives 20.
	 */
	private BigDecimal getInitAdjustVal(DynamicObject conf,DynamicObject indicator){
		BigDecimal initAdjustVal = BigDecimal.ZERO;
		boolean openAdjustScore = ObjEvaluationUtils.isOpenAdjustScore(conf);
		if(openAdjustScore) {
			String adjustType = conf.getString("adjusttype")==null?"":conf.getString("adjusttype");
			if(AdjustTypeEnum.NORMAL.getValue().equals(adjustType)){
				BigDecimal lowerScore = conf.getBigDecimal("lowerscore")==null?BigDecimal.ZERO:conf.getBigDecimal("lowerscore");
				BigDecimal upperScore = conf.getBigDecimal("upperscore")==null?BigDecimal.ZERO:conf.getBigDecimal("upperscore");
				initAdjustVal = getInitAdjustVal(lowerScore, upperScore);
			}else if(AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)){
				BigDecimal maxEvalScore = indicator.getBigDecimal("maxevalscore")==null?BigDecimal.ZERO:indicator.getBigDecimal("maxevalscore");
				BigDecimal minEvalscore = indicator.getBigDecimal("minevalscore")==null?BigDecimal.ZERO:indicator.getBigDecimal("minevalscore");
				initAdjustVal = getInitAdjustVal(minEvalscore, maxEvalScore);
			}
		}
		return initAdjustVal;
	}

	/**
	 * Returns the lowest default score, cached under "LowLimitSoeValueCache". The first value
	 * computed is kept for the whole page even if the flag passed later differs. The score system
	 * is the form's when consistentWithArea is true and the area's otherwise. If the score system
	 * is missing, the result is 0.
	 */
	private BigDecimal getLowLimitSoe(DynamicObject conf,boolean consistentWithArea) {
		BigDecimal lowLimitSoe = BigDecimal.ZERO;
		String LowLimitSoeValueCache = this.getView().getPageCache().get("LowLimitSoeValueCache");
		if(!HRStringUtils.isBlank(LowLimitSoeValueCache)){
			lowLimitSoe = new BigDecimal(LowLimitSoeValueCache);
			return lowLimitSoe;
		}
		if (consistentWithArea) {
			DynamicObject scoreSystem = this.getScoreSystem();
			if(scoreSystem != null) {
				lowLimitSoe = this.getSoeFromScoreSys(scoreSystem);
			}
		} else {
			DynamicObject areaScoreSystem = this.ACTIVITY_SERVICE.queryScoreSystemById(ObjEvaluationUtils.getAreaScoreSystemId(conf));
			if(areaScoreSystem != null) {
				lowLimitSoe = this.getSoeFromScoreSys(areaScoreSystem);
			}
		}
		this.getView().getPageCache().put("LowLimitSoeValueCache",lowLimitSoe.toPlainString());
		return lowLimitSoe;
	}

	/**
	 * Returns 0 when the score system's range contains zero, and otherwise its minimum. Null
	 * bounds count as 0. Examples: [0, 100] gives 0, [-5, 5] gives 0, and [60, 100] gives 60.
	 */
	private BigDecimal getSoeFromScoreSys(DynamicObject scoreSystem){
		BigDecimal lowLimitSoe = BigDecimal.ZERO;
		if(scoreSystem != null){
			BigDecimal minScore = scoreSystem.getBigDecimal("minscore")==null?BigDecimal.ZERO:scoreSystem.getBigDecimal("minscore");
			BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore")==null?BigDecimal.ZERO:scoreSystem.getBigDecimal("maxscore");
			if ((BigDecimal.ZERO).compareTo(minScore) >= 0 && maxScore.compareTo(BigDecimal.ZERO) >= 0) {
				lowLimitSoe = BigDecimal.ZERO;
			}else{
				lowLimitSoe = minScore;
			}
		}
		return lowLimitSoe;
	}

	/**
	 * Gives the default score used when rows are created or a score is reset. There is a value
	 * only in WEIGHT mode with no appointed sum limit; it is then the low limit of the chosen
	 * score system. Every other case returns null. Example: WEIGHT mode, no limit, and score
	 * system [60, 100] give 60.
	 */
	public BigDecimal getDefaultSoe(DynamicObject conf) {
		boolean isWeightCal = false;
		String scoreCalcWay = (String)getView().getFormShowParameter().getCustomParam("scorecalcway");
		if(ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
			isWeightCal = true;
		}
		boolean turnOnOverLimit = this.isTurnOnOverLimit();
		//未开启超出上下限范围时，获取默认值 分数值
		if (!turnOnOverLimit && isWeightCal) {
			boolean consistentWithArea = this.getConsistentWithArea(conf);
			return this.getLowLimitSoe(conf,consistentWithArea);
		}
		return null;
	}

	/**
	 * Caches isConsistentWithArea as "true" or "false". A blank or any other cached text leads to
	 * a fresh calculation, which is stored again.
	 */
	private boolean getConsistentWithArea(DynamicObject conf){
		String consistentWithAreaCache = this.getView().getPageCache().get("consistentWithAreaCache");
		boolean consistentWithArea = false;
		if(!HRStringUtils.isBlank(consistentWithAreaCache)){
			if("true".equals(consistentWithAreaCache)){
				consistentWithArea = true;
			}else if("false".equals(consistentWithAreaCache)){
				consistentWithArea = false;
			}else {
				consistentWithArea = ObjEvaluationUtils.isConsistentWithArea(getView(), ObjEvaluationUtils.getAreaScoreSystemId(conf));
				this.getView().getPageCache().put("consistentWithAreaCache",String.valueOf(consistentWithArea));
			}
		}else {
			consistentWithArea = ObjEvaluationUtils.isConsistentWithArea(getView(), ObjEvaluationUtils.getAreaScoreSystemId(conf));
			this.getView().getPageCache().put("consistentWithAreaCache",String.valueOf(consistentWithArea));
		}
		return consistentWithArea;
	}

	/**
	 * Creates rows from previous records without duplicates; addedIndicatorIdList skips an
	 * indicator id that was already added. Text fields come from the finish record. The scores
	 * follow the rule in setEntryRowInitData: with adjustment, adjustval comes from the record or
	 * the initial value; otherwise soe comes from the record. evaldesc is kept only when
	 * isCarryEvalDesc is true, and null counts as false.
	 */
	public void addEntryRowAndSetInitData(DynamicObject[] indicatorDys, Map<Long, DynamicObject> indEvalRecordMap,
										  Map<Long, DynamicObject> indEvalScoreRecordMap,DynamicObject conf,Boolean isCarryEvalDesc) {
		if(isCarryEvalDesc == null){
			isCarryEvalDesc = false;
		}
		boolean openAdjustScore = ObjEvaluationUtils.isOpenAdjustScore(conf);
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("indicator", new Object[0]);
		vs.addField("adjustval", new Object[0]);
		vs.addField("soe", new Object[0]);
		vs.addField("realfinishdate", new Object[0]);
		vs.addField("qualityres", new Object[0]);
		vs.addField("finishdesc", new Object[0]);
		vs.addField("customfiled1", new Object[0]);
		vs.addField("customfiled2", new Object[0]);
		vs.addField("customfiled3", new Object[0]);
		vs.addField("customfiled4", new Object[0]);
		vs.addField("customfiled5", new Object[0]);
		vs.addField("evaldesc", new Object[0]);

		String adjustType = conf.getString("adjusttype")==null?"":conf.getString("adjusttype");
		List<Long> addedIndicatorIdList = new ArrayList<>(10);
		for (DynamicObject indicator : indicatorDys) {
			long indicatorId = indicator.getLong("id");
			// Ids that are null or 0 and repeated ids are all skipped before any row values are
			// read.
			if (indicator != null && indicator.getPkValue() != null && indicatorId != 0 && !addedIndicatorIdList.contains(indicatorId)) {
				addedIndicatorIdList.add(indicatorId);
				Object soe = null;
				Object adjustVal = BigDecimal.ZERO;
				Object realfinishdate = null;
				Object qualityres = "";
				Object finishdesc = "";
				Object customfiled1 = "";
				Object customfiled2 = "";
				Object customfiled3 = "";
				Object customfiled4 = "";
				Object customfiled5 = "";
				Object evaldesc = "";
				if (indEvalRecordMap != null) {
					DynamicObject finishRecord = indEvalRecordMap.get(indicator.getPkValue());
					if (finishRecord != null) {
						realfinishdate = finishRecord.get("realfinishdate");
						qualityres = finishRecord.get("qualityres") == null ? "" : finishRecord.get("qualityres");
						finishdesc = finishRecord.get("finishdesc") == null ? "" : finishRecord.get("finishdesc");
						customfiled1 = finishRecord.get("customfiled1") == null ? "" : finishRecord.get("customfiled1");
						customfiled2 = finishRecord.get("customfiled2") == null ? "" : finishRecord.get("customfiled2");
						customfiled3 = finishRecord.get("customfiled3") == null ? "" : finishRecord.get("customfiled3");
						customfiled4 = finishRecord.get("customfiled4") == null ? "" : finishRecord.get("customfiled4");
						customfiled5 = finishRecord.get("customfiled5") == null ? "" : finishRecord.get("customfiled5");
						evaldesc = finishRecord.get("evaldesc") == null ? "" : finishRecord.get("evaldesc");
					}
				}
				if (indEvalScoreRecordMap != null) {
					DynamicObject soeRecord = indEvalScoreRecordMap.get(indicator.getPkValue());
					if(openAdjustScore){
						BigDecimal initAdjustVal = BigDecimal.ZERO;
						if(AdjustTypeEnum.NORMAL.getValue().equals(adjustType)) {
							BigDecimal lowerScore = conf.getBigDecimal("lowerscore")==null?BigDecimal.ZERO:conf.getBigDecimal("lowerscore");
							BigDecimal upperScore = conf.getBigDecimal("upperscore")==null?BigDecimal.ZERO:conf.getBigDecimal("upperscore");
							initAdjustVal = getInitAdjustVal(lowerScore, upperScore);
						}else if(AdjustTypeEnum.CUSTOM.getValue().equals(adjustType)) {
							BigDecimal maxEvalScore = indicator.getBigDecimal("maxevalscore") == null ? BigDecimal.ZERO : indicator.getBigDecimal("maxevalscore");
							BigDecimal minEvalscore = indicator.getBigDecimal("minevalscore") == null ? BigDecimal.ZERO : indicator.getBigDecimal("minevalscore");
							initAdjustVal = getInitAdjustVal(minEvalscore, maxEvalScore);
						}
						adjustVal = initAdjustVal;
						if (soeRecord != null) {
							adjustVal = soeRecord.get("adjustval")==null?BigDecimal.ZERO:soeRecord.get("adjustval");
						}
					}else {
						if (soeRecord != null) {
							soe = soeRecord.get("soe")==null?BigDecimal.ZERO:soeRecord.get("soe");
						}
					}
				}
				if(!isCarryEvalDesc){
					evaldesc = "";
				}
				vs.addRow(new Object[] { indicator.getPkValue(), adjustVal,soe,realfinishdate, qualityres, finishdesc, customfiled1,
										 customfiled2,customfiled3,customfiled4,customfiled5,evaldesc});
			}
		}
		this.updateEntryData(vs);
	}

	/**
	 * Creates all prepared rows in one batch inside beginInit/endInit and refreshes the grid. An
	 * empty setter changes nothing.
	 */
	private void updateEntryData(TableValueSetter vs){
		int count = vs.getCount();
		if (count > 0) {
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			model.beginInit();
			model.batchCreateNewEntryRow("entryentity", vs);
			model.endInit();
			this.getView().updateView("entryentity");
		}
	}

	/**
	 * Creates one row per indicator from a last-role record map. A row's soe is carried over only
	 * when lastRoleConfig exists and its isscorenext is true; otherwise it is 0. Indicators
	 * without a record get null soe and empty texts. Rows are created even when the list is empty.
	 */
	public void addEntryRowAndSetInitData(NodeRoleConfigBo lastRoleConfig, DynamicObject[] indicatorDys, Map<Long, DynamicObject> IndEvalRecordMap) {
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("indicator", new Object[0]);
		vs.addField("soe", new Object[0]);
		vs.addField("realfinishdate", new Object[0]);
		vs.addField("qualityres", new Object[0]);
		vs.addField("finishdesc", new Object[0]);
		for (DynamicObject indicator : indicatorDys) {
			DynamicObject indEvalRecord = IndEvalRecordMap.get(indicator.getPkValue());
			Object soe = null;
			Object realfinishdate = null;
			Object qualityres = "";
			Object finishdesc = "";
			if (indEvalRecord != null) {
				soe = lastRoleConfig == null || !lastRoleConfig.getIsscorenext() ? BigDecimal.ZERO : indEvalRecord.get("soe");
				realfinishdate = indEvalRecord.get("realfinishdate");
				qualityres = indEvalRecord.get("qualityres");
				finishdesc = indEvalRecord.get("finishdesc");
			}
			vs.addRow(new Object[] { indicator.getPkValue(), soe,realfinishdate, qualityres, finishdesc});
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
		this.getView().updateView("entryentity");
	}

	/**
	 * 按字段类别获取区域协议设置列标识列表
	 */
	public Map<String, List<String>> getConfigColKeyMapByCategory(DynamicObject conf) {
		final Map<String, List<String>> areaCateMap = new HashMap<>(16);
		// Groups each configured column's areafield.number under its areafield.category, keeping
		// configuration order and duplicates. Example: columns (a, "10"), (b, "20"), (c, "10")
		// give {"10": [a, c], "20": [b]}.
		final DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
		if (entryEntity != null) {
			for (final DynamicObject configCol : entryEntity) {
				final String fieldNumber = configCol.getString("areafield.number");
				final String fieldCategory = configCol.getString("areafield.category");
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
	 * Looks up the form's score system from the "scoresystem" show parameter; a missing parameter
	 * queries id 0.
	 */
	private DynamicObject getScoreSystem() {
		final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		final Long scoreSystemId = formShowParameter.getCustomParam("scoresystem") == null ? 0L : (Long) formShowParameter.getCustomParam("scoresystem");
		return this.ACTIVITY_SERVICE.queryScoreSystemById(scoreSystemId);
	}
}
