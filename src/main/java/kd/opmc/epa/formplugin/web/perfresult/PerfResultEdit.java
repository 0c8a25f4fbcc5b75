/*
 * Backs the edit form of a performance result record. When an activity is picked, the activity's
 * workflow and assessment form supply the period, score rule, scheme and level rule. From these
 * the form sets the level combo, the must-input flags and the score precision. Property changes
 * keep the three result entries (rank, overall, level) consistent: each entry has one locked
 * default-show row, rank and overall rows have unique key pairs, rank proportion is derived, and
 * the score is checked against a range. Save-like operations recheck activity uniqueness and the
 * score range, passing the out-of-range result through the shared flag scoreOutOfRange. Before
 * closing, business-changed marks are cleared on display-only fields.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.openservicehelper.permission.HRPermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.RuleGradeEntityService;
import kd.opmc.epa.business.domain.hbss.enums.CycleTypeEnum;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.DataSourceEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;

/**
 * 绩效结果表单插件类
 */
public class PerfResultEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

	/**
	 * Singleton services shared by all form instances; they are only used to query workflows,
	 * assessment forms, rule grades and plus/minus configs.
	 */
	private final static AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService
			.getInstance();
	private final static AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();

	private final static RuleGradeEntityService RULE_GRADE_ENTITY_SERVICE = RuleGradeEntityService.getInstance();
	// 获取考核活动服务类
	private final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();
	// 获取绩效结果服务类
	private final PerfResultEntityService PERF_SERVICE = PerfResultEntityService.getInstance();

	/**
	 * Set to true only by scoreCheck. beforeDoOperation resets it to false just before calling
	 * scoreCheck on save-like operations, so a value left over from a property change does not
	 * cancel a save.
	 */
	private boolean scoreOutOfRange;

	private static final String SCORE = "score";
	private static final String ASSESS_LEVEL = "assesslevel";
	private static final String RANK_NEW_ENTRY = "ranknewentry";
	private static final String RANK_DELETE_ENTRY = "rankdeleteentry";
	private static final String OVERALL_NEW_ENTRY = "overallnewentry";
	private static final String OVERALL_DELETE_ENTRY = "overalldeleteentry";
	/**
	 * Two-way pairs between an entry key and the boolean field marking that entry's default-show
	 * row. propertyChanged looks up the entry from a flag field; every other use looks up the flag
	 * field from an entry key.
	 */
	private static final Map<String, String> RELATIONSHIP_MAP = new HashMap<>();

	static {
		RELATIONSHIP_MAP.put("rankresultentity", "rankdefshow");
		RELATIONSHIP_MAP.put("rankdefshow", "rankresultentity");
		RELATIONSHIP_MAP.put("overallresultentity", "oeveralldefshow");
		RELATIONSHIP_MAP.put("oeveralldefshow", "overallresultentity");
		RELATIONSHIP_MAP.put("levelrankshow", "levelresultentity");
		RELATIONSHIP_MAP.put("levelresultentity", "levelrankshow");
	}

	/**
	 * Two-way pairs between an entry key and the detail-text field of its rows; the shown code
	 * only ever looks up entry key to detail field.
	 */
	private static final Map<String, String> DETAIL_KEY_MAP;
	static {
		DETAIL_KEY_MAP = new HashMap<>();
		DETAIL_KEY_MAP.put("rankresultentity", "rankdetail");
		DETAIL_KEY_MAP.put("rankdetail", "rankresultentity");
		DETAIL_KEY_MAP.put("overallresultentity", "overalldetail");
		DETAIL_KEY_MAP.put("overalldetail", "overallresultentity");
		DETAIL_KEY_MAP.put("leveldetail", "levelresultentity");
		DETAIL_KEY_MAP.put("levelresultentity", "leveldetail");
	}

	private static final String DATA_SOURCE = "datasource";
	/**
	 * Only the values are read: beforeClosed clears the business-changed mark of each named
	 * property. The keys are not used.
	 */
	private static final Map<String, String> DY_MAP;
	static {
		DY_MAP = new HashMap<>();
		DY_MAP.put("person", "person_id");
		DY_MAP.put("empposrel", "empposrel_id");
		DY_MAP.put("employee", "employee_id");
		DY_MAP.put("affiliateadminorg", "affiliateadminorg_id");
		DY_MAP.put("depemp", "depemp_id");
		DY_MAP.put("perffilef7", "perffilef7_id");
	}

	/**
	 * 注册事件
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		// The plugin registers itself for both events on the activity field, so beforeF7Select and
		// afterF7Select below receive only activity selections from this registration.
		super.registerListener(eventObject);
		// 注册考核活动F7监听
		BasedataEdit activityF7 = this.getView().getControl("activity");
		activityF7.addBeforeF7SelectListener(this);
		activityF7.addAfterF7SelectListener(this);

		// 获取排名结果分录
		EntryGrid rankEntryGrid = this.getView().getControl("rankresultentity");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 状态为新增时设置为手工录入
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// Only a brand new record is marked as manually entered; opening an existing record keeps
		// its stored data source.
		if (status == OperationStatus.ADDNEW) {
			this.getModel().setValue(DATA_SOURCE, DataSourceEnum.MANUAL_ADDITION.getCode());
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// On EDIT, derived UI state is rebuilt from the saved record. On ADDNEW, only the period
		// is locked, because afterF7Select fills it from the activity.
		OperationStatus status = this.getView().getFormShowParameter().getStatus();

		if (OperationStatus.EDIT.equals(status)) {
			// 初始化分数制等级
			DynamicObject perfLevelF7 = this.getModel().getDataEntity().getDynamicObject("perflevelf7");
			// The assesslevel combo only gets items from initAssessLevel in this plugin, so an
			// opened record rebuilds them from its saved level before the stored choice can be
			// shown.
			if (!ObjectUtils.isEmpty(perfLevelF7)) {
				DynamicObject dynamicObject = service.queryPerfLevelById(perfLevelF7.getLong("id"));
				initAssessLevel(dynamicObject);
			}

			// 设置考核等级是否必录
			assessLevelMustInput();

			scoreMustInput();

			// Restores the locked default-show row and the detail text of each of the three
			// entries from the saved flags.
			setDefShowOnEdit("rankresultentity");
			setDefShowOnEdit("levelresultentity");
			setDefShowOnEdit("overallresultentity");

			Object dataSource = this.getModel().getValue(DATA_SOURCE);
			// Records from external integration keep their activity; the field is locked so it
			// cannot be reselected.
			if (DataSourceEnum.EXT_INTEGRATION.getCode().equals(dataSource)) {
				this.getView().setEnable(Boolean.FALSE, "activity");
			}

			// 设置总评结果明细分录
			setOverallEnable();

			// 更新综合绩效得分精度（小数位数）
			DynamicObject activity = this.getModel().getDataEntity().getDynamicObject("activity");
			updateScoreNumAccuracy(activity);
		}

		// 新增时考核周期不可编辑
		else if (OperationStatus.ADDNEW.equals(status)) {
			this.getView().setEnable(Boolean.FALSE, "assessperiod");
		}
	}

	/**
	 * 设置总评结果明细分录
	 */
	private void setOverallEnable() {
		// Expects an activity on the record and a workflow for it. When the workflow is
		// summary-dependent, the overall entry's add and delete buttons are disabled and all its
		// rows are deleted. Otherwise the buttons are enabled and the rows are kept.
		DynamicObject activity = this.getModel().getDataEntity().getDynamicObject("activity");
		DynamicObject workFlowDy = service.queryPerfWorkFlow(activity.getLong("id"));
		boolean dependentSummary = ActEvalObjManageDomainService.getInstance()
				.isDependentSummary(workFlowDy.getLong("id"));
		this.getView().setEnable(!dependentSummary, "overalladdrow", "delrow1");

		if (dependentSummary) {
			this.getModel().deleteEntryData("overallresultentity");
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// The key is read from the control that raised the event; only the activity field gets
		// filters.
		String fieldKey = ((Control) evt.getSource()).getKey();
		if (HRStringUtils.equals("activity", fieldKey)) {
			List<Object> statusList = new ArrayList<>(10);
			// Only activities in COMPLETED status can be picked.
			statusList.add(ActivityStatusEnum.COMPLETED.getValue());
			QFilter qFilter = new QFilter("activitystatus", "in", statusList.toArray());
			evt.addCustomQFilter(qFilter);

			// Permission is checked for the current user against fixed app, entity and permission
			// identifiers.
			long userId = RequestContext.get().getCurrUserId();
			// 查询当前用户有权限的组织
			HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, "36", "24E05ECYZ6K0",
					"epa_performanceresult", "47150e89000000ac");

			// 没有所有组织权限时按有权限的组织过滤
			if (!result.hasAllOrgPerm()) {
				// Without all-org permission, activities are limited to schemes owned by permitted
				// orgs. A second check on the affiliateadminorg scope may narrow them further by
				// the scheme's admin org.
				evt.addCustomQFilter(new QFilter("scheme.org", "in", result.getHasPermOrgs()));
				AuthorizedOrgResult activityPermResult = HRPermissionServiceHelper.getAuthorizedAdminOrgSet(userId,
						"24E05ECYZ6K0", "epa_performanceresult", "47150e89000000ac", "affiliateadminorg");
				// 没有所有管理范围的权限则过滤考核方案
				if (!activityPermResult.isHasAllOrgPerm()) {
					List<Long> hasPermOrgs = activityPermResult.getHasPermOrgs();
					// An empty admin-org list adds no admin-org filter, so only the org filter
					// above applies.
					if (!ObjectUtils.isEmpty(hasPermOrgs)) {
						evt.addCustomQFilter(new QFilter("scheme.adminorg", "in", hasPermOrgs));
					}
				}
			}
		}
	}

	public void afterF7Select(AfterF7SelectEvent evt) {
		// The activity is read from the model, which already holds the new selection; an empty
		// selection does nothing.
		String fieldKey = ((Control) evt.getSource()).getKey();
		DynamicObject activity = this.getModel().getDataEntity().getDynamicObject("activity");
		if (HRStringUtils.equals("activity", fieldKey) && !HRObjectUtils.isEmpty(activity)) {
			// 考核周期
			String assessPeriod = activity.getString("period");
			this.getModel().setValue("assessperiod", assessPeriod);

			// 考核流程
			DynamicObject workFlowDy = service.queryPerfWorkFlow(activity.getLong("id"));
			boolean dependentSummary = ActEvalObjManageDomainService.getInstance()
					.isDependentSummary(workFlowDy.getLong("id"));
			// Decides whether the score and level rules come from the assessment form rather than
			// the workflow. See isFollowAssForm.
			boolean isFollowAssForm = isFollowAssForm(activity, workFlowDy);

			// 计算规则-积分规则
			long scoreSystemId = workFlowDy.getLong("scoresystem.id");
			// 计算规则-等级规则
			long sumPerfLevelId = workFlowDy.getLong("sumperflevel.id");

			// 考核模板
			long assessFormId = activity.getLong("assessform.id");
			// An activity without a form (id 0) gives a null form, so neither form override below
			// can apply.
			DynamicObject assessForm = assessFormId == 0 ? null : ASSESS_FORM_ENTITY.queryOne(assessFormId);
			if (isFollowAssForm && assessForm != null) {
				scoreSystemId = assessForm.getLong("scoresystem.id");
				sumPerfLevelId = assessForm.getLong("sumperflevel.id");
			}
			// Fallback order: start from the workflow, switch to the form when following it, and
			// fill a zero value from the form only if the workflow is not summary-dependent.
			// Example: workflow score rule 0, form rule 5, not following and not dependent gives
			// 5; if dependent, it stays 0.
			if (!dependentSummary && scoreSystemId == 0 && assessForm != null) {
				scoreSystemId = assessForm.getLong("scoresystem.id");
			}
			if (!dependentSummary && sumPerfLevelId == 0 && assessForm != null) {
				sumPerfLevelId = assessForm.getLong("sumperflevel.id");
			}
			this.getModel().setValue("rulescoref7", scoreSystemId);

			// 应用方案
			long schemeId = activity.getLong("scheme.id");
			this.getModel().setValue("schemef7", schemeId);

			// 分数制的等级
			this.getModel().setValue("perflevelf7", sumPerfLevelId);
			// A level id of 0 leaves the combo items as they are. Otherwise the items are rebuilt
			// and the old choice is cleared, because combo values are positions in the previous
			// level's list.
			if (sumPerfLevelId != 0) {
				DynamicObject dynamicObject = service.queryPerfLevelById(sumPerfLevelId);
				initAssessLevel(dynamicObject);
				this.getModel().setValue(ASSESS_LEVEL, null);
			}

			// 设置综合绩效得分是否必录
			scoreMustInput();

			// 设置考核等级是否必录
			assessLevelMustInput();

			// 更新综合绩效得分精度（小数位数）
			updateScoreNumAccuracy(activity);

			// 设置总评结果明细分录
			setOverallEnable();
		}
	}

	/**
	 * True when the workflow shows the evaluated node and either does not show the summary node,
	 * or meets the yearly summary case. That case needs isneedmpgenway set, the summary node
	 * shown, the category equal to the YEAR ref, and mpgenway "1". Example: evaluated shown and
	 * summary hidden gives true; both shown with isneedmpgenway false gives false.
	 */
	private boolean isFollowAssForm(DynamicObject activity, DynamicObject workFlowDy) {
		boolean isYearSum = activity.getBoolean("isneedmpgenway");
		String mpSopCategory = activity.getString("mpsopcategory");
		String mpGenWay = activity.getString("mpgenway");

		DynamicObjectCollection nodeEntry = workFlowDy.getDynamicObjectCollection("entryentity");
		boolean isExistSum = nodeEntry.stream().anyMatch(
				nodeInfo -> nodeInfo.getLong("node.id") == AssessNodeStatusEnum.MPED.getNodeId() && nodeInfo.getBoolean("isshow"));
		boolean isExistAssess = nodeEntry.stream().anyMatch(nodeInfo -> nodeInfo.getLong("node.id") == AssessNodeStatusEnum.EVALUATED.getNodeId()
				&& nodeInfo.getBoolean("isshow"));
		boolean isSop = isYearSum && isExistSum && isExistAssess
				&& HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef()) && HRStringUtils.equals(mpGenWay, "1");
		return isSop || (!isExistSum && isExistAssess);
	}

	/**
	 * 设置考核等级是否必录
	 */
	private void assessLevelMustInput() {
		// The level is required only when a level rule is set and its name is not empty; otherwise
		// it is optional.
		DynamicObject perfLevelF7 = this.getModel().getDataEntity().getDynamicObject("perflevelf7");
		ComboEdit assessLevel = this.getView().getControl(ASSESS_LEVEL);
		// 分数制的等级不为空则默认为必录
		assessLevel.setMustInput(!ObjectUtils.isEmpty(perfLevelF7) && HRStringUtils.isNotEmpty(perfLevelF7.getString("name")));
	}

	/**
	 * 初始化分数制等级
	 * 
	 * @param dynamicObject 绩效等级
	 */
	private void initAssessLevel(DynamicObject dynamicObject) {
		// An empty level leaves the combo items unchanged.
		if (ObjectUtils.isEmpty(dynamicObject)) {
			return;
		}

		DynamicObjectCollection levelConf = dynamicObject.getDynamicObjectCollection("entryentity");
		List<ComboItem> comboItems = new ArrayList<>(10);

		for (DynamicObject level : levelConf) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(level.getString("levelname")));
			// The item value is the level's seq as text. initRuleLevelResult parses it and
			// subtracts 1 to index the same entry list, so seq must be 1-based and match the row
			// position. Example: seq "3" selects row 2.
			comboItem.setValue(level.getString("seq"));
			comboItems.add(comboItem);
		}

		ComboEdit comboEdit = (ComboEdit) this.getControl(ASSESS_LEVEL);
		comboEdit.setComboItems(comboItems);
	}

	/**
	 * 综合绩效得分是否必录
	 */
	private void scoreMustInput() {
		// The score is required only when a score rule is set and has a non-empty name.
		DynamicObject ruleScoreF7 = this.getModel().getDataEntity().getDynamicObject("rulescoref7");
		DecimalEdit score = this.getView().getControl(SCORE);
		// 积分规则不为空，则默认为必录
		score.setMustInput(!ObjectUtils.isEmpty(ruleScoreF7) && HRStringUtils.isNotEmpty(ruleScoreF7.getString("name")));
	}

	/**
	 * 属性变化事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		// Dispatches on the changed field. The three default-show flag fields are mapped to their
		// entry key for switchDefShow.
		String name = args.getProperty().getName();
		switch (name) {
			case "rankdefshow":
			case "oeveralldefshow":
			case "levelrankshow":
				switchDefShow(RELATIONSHIP_MAP.get(name));
				break;
			case ASSESS_LEVEL: // 选择考核等级带出分级结果
				initRuleLevelResult(args);
				break;
			case "totalrankpeople":
			case "ranking":
				rankProportion(name);
				break;
			case SCORE:
				scoreCheck();
				break;
			case "rankdimension":
			case "dimensionname":
				rankResultUniqueCheck(name);
				break;
			case "roletype":
			case "assessuser":
				overallResultUniqueCheck(name);
				break;
			case "activity":
				activityUniqueCheck(true);
				break;
			default:
				break;
		}

	}

	/**
	 * 验证考核活动是否有多个结果
	 * 
	 * @param isPropChange 触发类型edit为true, save为false
	 */
	private void activityUniqueCheck(boolean isPropChange) {
		// With isPropChange true, a found result clears the activity and notifies the user.
		// clearPropVal then runs whether or not a duplicate was found. The setValue of null raises
		// this event again, and that call returns at the empty-activity check. With false, only
		// ADDNEW treats a found result as a duplicate, since an edited record finds itself. This
		// method never cancels the operation.
		DynamicObject activity = this.getModel().getDataEntity().getDynamicObject("activity");
		if (!HRObjectUtils.isEmpty(activity)) {
			DynamicObject perffile = this.getModel().getDataEntity().getDynamicObject("perffilef7");
			// perffilef7 may still be empty when the activity is chosen first. Then no existing
			// result is looked up.
			long perffileId = perffile == null ? 0L : perffile.getLong("id");
			long activityId = activity.getLong("id");
			DynamicObject perfResult = perffile == null ? null
					: PERF_SERVICE.queryByPerfIdAndActivityId(perffileId, activityId);

			// The message text is loaded by resource key for localisation.
			String msg = ResManager.loadKDString("一个绩效档案在一个考核活动下只能有一个结果。", "PerfResultEdit_0",
					"opmc-epa-formplugin");
			// 编辑时对考核活动进行验证
			if (isPropChange) {
				if (!ObjectUtils.isEmpty(perfResult)) {
					this.getModel().setValue("activity", null);
					this.getView().showTipNotification(msg);
				}
				clearPropVal();
			} else {
				// 保存时对考核活动进行验证
				if (!ObjectUtils.isEmpty(perfResult)) {
					OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();

					// 新增时已查询到结果，则说明存在多个结果
					if (OperationStatus.ADDNEW == operationStatus) {
						this.getModel().setValue("activity", null);
						clearPropVal();
						this.getView().showTipNotification(msg);
					}
				}
			}
		}

	}

	/**
	 * 清除考核活动后影响的字段
	 */
	private void clearPropVal() {
		// 清除考核模型和积分规则
		this.getModel().setValue("assessmodelf7", null);
		this.getModel().setValue("rulescoref7", null);
		// 清除综合绩效得分及必录控制
		this.getModel().setValue(SCORE, new BigDecimal(BigInteger.ZERO));
		scoreMustInput();
		// 清除分数制等级及必录控制
		this.getModel().setValue("perflevelf7", null);
		ComboEdit assessLevel = (ComboEdit) this.getControl(ASSESS_LEVEL);
		assessLevel.setComboItems(new ArrayList<>(10));
		assessLevelMustInput();
		// 清除应用方案
		this.getModel().setValue("schemef7", null);
		// 清除等级设置明细
		this.getModel().deleteEntryData("levelresultentity");
	}

	/**
	 * 编辑排名或排名总人数
	 *
	 * @param name 属性名称，排名或排名总人数
	 */
	private void rankProportion(String name) {
		// Works on the current row of the rank entry. Example: ranking 3 of 8 gives 0.375, which
		// is rounded HALF_UP to two places as 0.38.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex("rankresultentity");
		DynamicObject row = this.getModel().getEntryEntity("rankresultentity").get(currentRowIndex);
		BigDecimal totalPeople = row.getBigDecimal("totalrankpeople");
		BigDecimal ranking = row.getBigDecimal("ranking");

		// A total of zero or less sets the proportion to 0 instead of dividing.
		if (totalPeople.compareTo(new BigDecimal(0)) <= 0) {
			// 总人数<=0时排名比例为0
			this.getModel().setValue("rankproportion", new BigDecimal(0), currentRowIndex);
			return;
		}

		// A ranking above the total clears the field the user just edited and the proportion,
		// leaving the other value in place.
		if (ranking.compareTo(totalPeople) > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("排名不得大于排名总人数", "PerfResultEdit_1",
					"opmc-epa-formplugin"));
			this.getModel().setValue(name, null, currentRowIndex);
			this.getModel().setValue("rankproportion", null, currentRowIndex);
			return;
		}

		BigDecimal newVal = ranking.divide(totalPeople, 2, BigDecimal.ROUND_HALF_UP);
		this.getModel().setValue("rankproportion", newVal, currentRowIndex);
	}

	/**
	 * 修改考核等级带出分级结果
	 * 
	 * @param args
	 */
	private void initRuleLevelResult(PropertyChangedArgs args) {
		// The new value is the combo's seq text; clearing the level does nothing, so earlier level
		// results stay.
		Object newValue = args.getChangeSet()[0].getNewValue();
		if (ObjectUtils.isEmpty(newValue)) {
			return;
		}

		// 分数制等级设置
		DynamicObject perfLevelF7 = this.getModel().getDataEntity().getDynamicObject("perflevelf7");
		if (!ObjectUtils.isEmpty(perfLevelF7)) {
			// seq is 1-based, so seq 2 selects level row 1. The level's name is copied into
			// assessleveltext.
			int index = Integer.parseInt(newValue.toString()) - 1;
			DynamicObjectCollection levelConf = perfLevelF7.getDynamicObjectCollection("entryentity");
			this.getModel().setValue("assessleveltext",
					new LocaleString(levelConf.get(index).getString("levelname")));

			// 绩效条件-综合结果 选择等级即获得分级结果
			DynamicObjectCollection ruleMapEntryEntity = perfLevelF7.getDynamicObjectCollection("rulemapentryentity");

			// Without rule mappings, only the level text is set and the level result entry is not
			// rebuilt.
			if (ObjectUtils.isEmpty(ruleMapEntryEntity)) {
				return;
			}

			// 给ruleMapEntryEntity排序，order by 等级规则id
			List<DynamicObject> ruleMapSorted = ruleMapEntryEntity.stream()
					.sorted(Comparator.comparing(ruleMapDy -> ruleMapDy.getDynamicObject("rulegrade").getString("id")))
					.collect(Collectors.toList());
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// Rows are created in bulk between beginInit and endInit, and the grid is refreshed
			// afterwards with updateView.
			model.beginInit();
			/**
			 * 给分录赋值
			 */
			// 将标尺等级设置和标尺等级明细进行拼接
			model.batchCreateNewEntryRow("levelresultentity", getTableValueSetter(index, ruleMapSorted));
			model.endInit();
			this.getView().updateView("levelresultentity");

		}
	}

	/**
	 * 给等级结果分录赋值
	 */
	private TableValueSetter getTableValueSetter(int index, List<DynamicObject> ruleMapSorted) {
		// The default-show position is read before clearEntity wipes the rows, so the rebuilt
		// entry keeps its default on the same position. Example: if row 1 was flagged, new row 1
		// gets true. Returns one row per rule mapping.
		int defShowIndex = getDefShowIndex();
		clearEntity();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("rulelevelnumber");
		vs.addField("rulelevelname");
		vs.addField("rulelevel");
		vs.addField("levelrankshow");
		vs.addField("leveldetail");
		vs.addField("rulegrade");

		for (int i = 0; i < ruleMapSorted.size(); i++) {
			DynamicObject ruleGrade = ruleMapSorted.get(i).getDynamicObject("rulegrade");
			String number = ruleGrade.getString("number");
			String ruleGradeName = ruleGrade.getString("name");
			// 根据绩效结果拿到绩效结果和等级规则中间表
			DynamicObjectCollection rulesubentryentity = ruleMapSorted.get(i)
					.getDynamicObjectCollection("rulesubentryentity");

			long ruleGradeId = ruleGrade.getLong("id");
			// 查询等级规则
			DynamicObject dynamicObject = RULE_GRADE_ENTITY_SERVICE.queryOne(ruleGradeId);
			// 根据等级规则拿到等级设置分录
			DynamicObjectCollection gradeConfigEntry = dynamicObject.getDynamicObjectCollection("gradeconfigentry");
			// 根据绩效结果和等级规则中间表拿到rulegradelevel进行了减去一的操作
			int ruleGradeLevelIndex = rulesubentryentity.get(index).getInt("rulegradelevel") - 1;
			// 拿到分级结果
			String rulegrade = gradeConfigEntry.get(ruleGradeLevelIndex).getString("rulegrade");

			// The flag is locked on every rebuilt row, so the level entry's default cannot be
			// switched by ticking another row.
			this.getView().setEnable(Boolean.FALSE, i, "levelrankshow");

			// Values must follow the order of the addField calls above.
			vs.addRow(new Object[] { number, ruleGradeName, rulegrade, i == defShowIndex,
					getDetailEntryKey("levelresultentity"), ruleGradeId });
		}
		return vs;
	}

	/**
	 * 获取默认展示行的下标
	 * 
	 * @return index
	 */
	private int getDefShowIndex() {
		// 获取默认展示行
		int defShowIndex = 0;
		DynamicObjectCollection levelResultEntity = this.getModel().getEntryEntity("levelresultentity");
		if (ObjectUtils.isEmpty(levelResultEntity))
			return defShowIndex;
		for (int i = 0; i < levelResultEntity.size(); i++) {
			if (levelResultEntity.get(i).getBoolean("levelrankshow")) {
				defShowIndex = i;
				break;
			}
		}
		return defShowIndex;
	}

	/**
	 * 清空等级结果分录值
	 */
	private void clearEntity() {
		// The cache update keeps the model's entry cache consistent with the now empty collection.
		DynamicObjectCollection levelResultEntity = this.getModel().getEntryEntity("levelresultentity");
		levelResultEntity.clear();
		this.getModel().updateEntryCache(levelResultEntity);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Row adds beyond ten are cancelled. Deleting a default row is cancelled when others
		// remain. Save-like operations are cancelled when the score is out of range.
		super.beforeDoOperation(args);

		AbstractOperate source = (AbstractOperate) args.getSource();

		switch (source.getOperateKey()) {
			case RANK_NEW_ENTRY:
				if (isMaxLimit("rankresultentity")) {
					args.setCancel(true);
					this.getView()
							.showTipNotification(ResManager.loadKDString("排名结果最多只能添加10行",
									"PerfResultEdit_2", "opmc-epa-formplugin"));
				}
				break;
			case OVERALL_NEW_ENTRY:
				if (isMaxLimit("overallresultentity")) {
					args.setCancel(true);
					this.getView()
							.showTipNotification(ResManager.loadKDString("总评结果最多只能添加10行",
									"PerfResultEdit_3", "opmc-epa-formplugin"));
				}
				break;
			case RANK_DELETE_ENTRY:
				isCanDelRow(args, "rankresultentity");
				break;
			case OVERALL_DELETE_ENTRY:
				isCanDelRow(args, "overallresultentity");
				break;
			case "save":
			case "changesave":
			case "submit":
			case "auditconfirmchange":
				// A duplicate found on ADDNEW clears the activity; scoreCheck then returns at its
				// activity check, so the flag stays false and this check does not cancel the save.
				activityUniqueCheck(false);
				scoreOutOfRange = false;
				scoreCheck();
				if (scoreOutOfRange) {
					args.setCancel(true);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * 判断是否可以删除行
	 * 
	 * @param args     操作参数
	 * @param entityKey 分录标识
	 */
	private void isCanDelRow(BeforeDoOperationEventArgs args, String entityKey) {
		// Only applies with more than one row; deleting the last remaining row is allowed even if
		// it is the default.
		DynamicObjectCollection resultEntity = this.getModel().getEntryEntity(entityKey);
		if (resultEntity.size() > 1) {
			if (isDefShowRow(entityKey)) {
				args.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("分录存在多条数据时,默认展示的数据不允许删除",
						"PerfResultEdit_4", "opmc-epa-formplugin"));
			}
		}
	}

	/**
	 * 校验综合绩效得分是否在允许的范围内，超出范围则清零并提示
	 */
	private void scoreCheck() {
		// Bounds start from the score rule's min and max, or 0 and 0 without a rule. An empty
		// score or missing activity skips the check.
		DynamicObject dyo = this.getModel().getDataEntity();
		DynamicObject ruleScoreF7 = dyo.getDynamicObject("rulescoref7");
		BigDecimal maxScore = BigDecimal.ZERO;
		BigDecimal minScore = BigDecimal.ZERO;
		if (!ObjectUtils.isEmpty(ruleScoreF7)) {
			maxScore = ruleScoreF7.getBigDecimal("maxscore");
			minScore = ruleScoreF7.getBigDecimal("minscore");
		}

		BigDecimal newValue = (BigDecimal) this.getModel().getValue(SCORE);
		if (ObjectUtils.isEmpty(newValue)) {
			return;
		}

		DynamicObject activity = this.getModel().getDataEntity().getDynamicObject("activity");
		if (HRObjectUtils.isEmpty(activity)) {
			return;
		}

		DynamicObject workFlowDy = service.queryPerfWorkFlow(activity.getLong("id"));
		DynamicObjectCollection nodeEntry = workFlowDy.getDynamicObjectCollection("entryentity");
		boolean isExistSum = nodeEntry.stream().anyMatch(
				nodeInfo -> nodeInfo.getLong("node.id") == AssessNodeStatusEnum.MPED.getNodeId() && nodeInfo.getBoolean("isshow"));

		String resultSource = (String) this.getModel().getValue("resultsource");
		// The form's limits apply only when the form is followed, except when the summary node is
		// shown and resultsource is "20". Every other case uses the fixed constants below.
		if (isFollowAssForm(activity, workFlowDy) && !(isExistSum && HRStringUtils.equals(resultSource, "20"))) {
			DynamicObject assessForm = ASSESS_FORM_ENTITY.queryOne(
					"evasumlimit,limitmaxscore,limitminscore,areaconfentry.areareg,areaconfentry.areaconf,numaccuracy,scaletype",
					activity.getLong("assessform.id"));
			// A missing form ends the check with no range test.
			if (HRObjectUtils.isEmpty(assessForm)) {
				return;
			}
			String evaSumLimit = assessForm.getString("evasumlimit");
			// 根据不同综合积分限制重置最大最小积分
			if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.APPOINT_SUM_LIMIT.getValue())) {
				maxScore = assessForm.getBigDecimal("limitmaxscore");
				minScore = assessForm.getBigDecimal("limitminscore");
			}
			// 不限制时，获取到加减分区间上限，下限
			if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.NOT_LIMIT.getValue())) {
				DynamicObjectCollection areaEntry = assessForm.getDynamicObjectCollection("areaconfentry");
				// Only the first area entry whose region matches the plus/minus PK is used. Its
				// limits are added as stored to the rule bounds. Example: max 100 with pluslimit
				// 10 gives 110. No match leaves the rule bounds.
				List<DynamicObject> plusMinusList = areaEntry.stream()
						.filter(entry -> AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(entry.getDynamicObject("areareg").getPkValue()))
						.collect(Collectors.toList());
				if (CollectionUtils.isNotEmpty(plusMinusList)) {
					Long areaConf = plusMinusList.get(0).getLong("areaconf");
					DynamicObject plusMinusConfigDy = ASSESS_RULE_APP_SERVICE.queryPlusMinusConfigByPk(areaConf);
					maxScore = maxScore.add(plusMinusConfigDy.getBigDecimal("pluslimit"));
					minScore = minScore.add(plusMinusConfigDy.getBigDecimal("minuslimit"));
				}
			}
		} else {
			maxScore = PerformSummaryConstants.MAX_SCORE_BIG;
			minScore = PerformSummaryConstants.MIN_SCORE_BIG;
		}

		// An out-of-range score is replaced by zero and an error is shown. On save the operation
		// is cancelled.
		if (newValue.compareTo(minScore) < 0 || newValue.compareTo(maxScore) > 0) {
			scoreOutOfRange = true;
			this.getModel().setValue(SCORE, new BigDecimal(BigInteger.ZERO));
			this.getView().showErrorNotification(
					ResManager.loadKDString("“综合绩效得分”需大于等于{0}，小于等于{1}",
							"PerfResultEdit_6", "opmc-epa-formplugin",
							minScore.stripTrailingZeros().toPlainString(), maxScore.stripTrailingZeros().toPlainString()));
		}
	}

	/**
	 * Scans the entity's business-changed properties and stops at the first named score; false
	 * when none is found.
	 */
	private boolean scoreIsChange(DynamicObject dyo) {
		Iterable<IDataEntityProperty> bizChangedProperties = dyo.getDataEntityState().getBizChangedProperties();
		boolean scoreIsChange = false;
		for (IDataEntityProperty property : bizChangedProperties) {
			if (HRStringUtils.equals(property.getName(), SCORE)) {
				scoreIsChange = true;
				break;
			}
		}
		return scoreIsChange;
	}

	/**
	 * 验证所选排名结果分录是否为默认展示
	 * 
	 * @param entityKey 分录标识
	 * @return 是否为默认展示
	 */
	private boolean isDefShowRow(String entityKey) {
		// Reads the current row's default flag as text and compares it to "true".
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
		DynamicObject entry = this.getModel().getEntryEntity(entityKey).get(currentRowIndex);
		if (entry.getString(RELATIONSHIP_MAP.get(entityKey)).equals("true")) {
			return true;
		}
		return false;
	}

	/**
	 * 验证排名结果“排名维度+维度名称”是否是唯一的
	 * 
	 * @param name 属性标识
	 */
	private void rankResultUniqueCheck(String name) {
		// 用作存储排名维度和维度名称相同的唯一标识
		Set<String> groupSet = new HashSet<>(16);
		// 排名结果分录明细
		DynamicObjectCollection rankResultList = this.getModel().getEntryEntity("rankresultentity");
		if (!ObjectUtils.isEmpty(rankResultList)) {
			for (DynamicObject row : rankResultList) {
				DynamicObject rankDimension = row.getDynamicObject("rankdimension");
				String dimensionName = row.getString("dimensionname");
				if (ObjectUtils.isEmpty(rankDimension) || HRStringUtils.isEmpty(dimensionName)) {
					continue;
				}
				String groupName = rankDimension.getString("id") + "-" + dimensionName;
				if (groupSet.contains(groupName)) {
					// 重复情况清空当前字段去重
					this.getModel().setValue(name, null);
					this.getView().showTipNotification(ResManager.loadKDString("分录中“排名维度”和“维度名称”组合值不能重复。",
							"PerfResultEdit_7", "opmc-epa-formplugin"));
					continue;
				}
				groupSet.add(groupName);
			}
		}
	}

	/**
	 * 验证总评结果中“评估角色+评估人”是否是唯一的
	 * 
	 * @param name 属性标识
	 */
	private void overallResultUniqueCheck(String name) {
		// 用作存储评估角色和评估人工号相同的唯一标识
		Set<String> groupSet = new HashSet<>(16);
		// 总评结果分录明细
		DynamicObjectCollection overAllResultList = this.getModel().getEntryEntity("overallresultentity");
		if (!ObjectUtils.isEmpty(overAllResultList)) {
			for (DynamicObject row : overAllResultList) {
				DynamicObject roleType = row.getDynamicObject("roletype");
				DynamicObject assessUser = row.getDynamicObject("assessuser");
				if (ObjectUtils.isEmpty(roleType) || ObjectUtils.isEmpty(assessUser)) {
					continue;
				}

				String groupName = roleType.getString("id") + "-" + assessUser.getString("number");

				if (groupSet.contains(groupName)) {
					// 重复情况清空当前字段去重
					this.getModel().setValue(name, null);
					this.getView().showTipNotification(ResManager.loadKDString("分录中“评估角色”和“评估人工号”组合值不能重复。",
							"PerfResultEdit_8", "opmc-epa-formplugin"));
					continue;
				}

				groupSet.add(groupName);
			}
		}

	}

	/**
	 * 分录行数是否超过10行
	 *
	 * @param entityKey 分录标识符
	 * @return 是否到达最大限制
	 */
	private boolean isMaxLimit(String entityKey) {
		// The limit is read from the row count. With ten rows, adding a row is refused.
		return this.getModel().getEntryEntity(entityKey).size() >= 10;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
			case RANK_NEW_ENTRY:
				setDefShow("rankresultentity");
				break;
			case OVERALL_NEW_ENTRY:
				setDefShow("overallresultentity");
				break;
			case "save":
			case "changesave":
			case "submit":
			case "auditconfirmchange":
				// Score precision is only updated when an activity is set.
				DynamicObject activity = this.getModel().getDataEntity().getDynamicObject("activity");
				// 更新综合绩效得分精度（小数位数）
				if (!HRObjectUtils.isEmpty(activity)) {
					updateScoreNumAccuracy(activity);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 更新综合绩效得分精度（小数位数）
	 * 
	 * @param activity 考核活动
	 */
	private void updateScoreNumAccuracy(DynamicObject activity) {
		// Precision defaults to 2. A summary-dependent workflow supplies mpnumaccuracy; otherwise
		// an assessment form, when its id is not 0, supplies numaccuracy.
		DynamicObject workFlowDy = service.queryPerfWorkFlow(activity.getLong("id"));
		int numAccuracy = 2;
		boolean dependentSummary = ActEvalObjManageDomainService.getInstance()
				.isDependentSummary(workFlowDy.getLong("id"));
		if (dependentSummary) {
			numAccuracy = workFlowDy.getInt("mpnumaccuracy");
		} else {
			long assessFormId = activity.getLong("assessform.id");
			if (assessFormId != 0) {
				DynamicObject assessForm = ASSESS_FORM_ENTITY.queryOne(assessFormId);
				numAccuracy = assessForm.getInt("numaccuracy");
			}
		}
		Map<String, Object> pcScMap = new HashMap<>(16);
		// Total digits are the scale plus 13. Example: scale 2 gives pc 15 and sc 2, written to
		// the score control's metadata.
		pcScMap.put("pc", numAccuracy + 13);
		pcScMap.put("sc", numAccuracy);

		Map<String, Object> itemMap = new HashMap<>(16);
		itemMap.put("item", pcScMap);

		this.getView().updateControlMetadata(SCORE, itemMap);
	}

	/**
	 * 设置默认展示行
	 * 
	 * @param entityKey 分录标识
	 */
	private void setDefShow(String entityKey) {
		// Fills the new row's detail text. Only when it is row 0 is it flagged as the default and
		// locked, so later added rows start unflagged.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
		this.getModel().setValue(DETAIL_KEY_MAP.get(entityKey), getDetailEntryKey(entityKey),
				currentRowIndex);
		if (currentRowIndex == 0) {
			this.getModel().setValue(RELATIONSHIP_MAP.get(entityKey), Boolean.TRUE, currentRowIndex);
			this.getView().setEnable(Boolean.FALSE, currentRowIndex, RELATIONSHIP_MAP.get(entityKey));
		}
	}

	/**
	 * 获取排名详情、等级详情或总评详情的显示文本
	 * 
	 * @param entityKey 分录标识
	 * @return 详情显示文本
	 */
	private String getDetailEntryKey(String entityKey) {
		// Any key other than the rank or level entry gets the overall detail text.
		if ("rankresultentity".equals(entityKey)) {
			return ResManager.loadKDString("排名详情", "PerfResultEdit_9",
					"opmc-epa-formplugin");
		} else if ("levelresultentity".equals(entityKey)) {
			return ResManager.loadKDString("标尺等级详情", "PerfResultEdit_10",
					"opmc-epa-formplugin");
		}
		return ResManager.loadKDString("总评详情", "PerfResultEdit_11",
				"opmc-epa-formplugin");
	}

	/**
	 * 通过保存的数据设置默认行
	 * 
	 * @param entityKey 分录标识
	 */
	private void setDefShowOnEdit(String entityKey) {
		// Only the first row whose flag reads "true" is handled: it gets its detail text, a locked
		// flag and its flag written back as true.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityKey);
		if (ObjectUtils.isEmpty(entryEntity)) {
			return;
		}
		for (int i = 0; i < entryEntity.size(); i++) {
			String defShowName = RELATIONSHIP_MAP.get(entityKey);
			if ("true".equals(entryEntity.get(i).getString(defShowName))) {
				this.getModel().setValue(DETAIL_KEY_MAP.get(entityKey), getDetailEntryKey(entityKey), i);
				this.getView().setEnable(false, i, defShowName);
				this.getModel().setValue(defShowName, true, i);
				break;
			}
		}
	}

	/**
	 * 改变默认展示行的数据
	 * 
	 * @param entityKey 分录标识
	 */
	private void switchDefShow(String entityKey) {
		if (HRStringUtils.isEmpty(entityKey)) {
			return;
		}

		BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
		BillOperationStatus billStatus = parameter.getBillStatus();
		// No switching while the bill is in audit or submit status.
		if (HRStringUtils.equals(BillOperationStatus.AUDIT.name(), billStatus.name())
				|| HRStringUtils.equals(BillOperationStatus.SUBMIT.name(), billStatus.name())) {
			return;
		}

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityKey);
		if (ObjectUtils.isEmpty(entryEntity)) {
			return;
		}

		// 获取当前被选中数据
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
		// The flagged row other than the current one; -1 when there is none. Only it is cleared,
		// so the change events that these setValue calls raise end without another switch.
		int defShowRowIndex = -1;
		// 获取默认展示的那个数据
		for (int i = 0; i < entryEntity.size(); i++) {
			if (i != currentRowIndex && entryEntity.get(i).getString(RELATIONSHIP_MAP.get(entityKey)).equals("true")) {
				defShowRowIndex = i;
				break;
			}
		}

		// 清空默认展示行的值
		if (defShowRowIndex >= 0) {
			this.getModel().setValue(RELATIONSHIP_MAP.get(entityKey), Boolean.FALSE, defShowRowIndex);
			this.getView().setEnable(Boolean.TRUE, defShowRowIndex, RELATIONSHIP_MAP.get(entityKey));
		}
		// The clicked row becomes the default and is locked. Example: rows 0 (default) and 2;
		// ticking row 2 clears and unlocks row 0, then sets and locks row 2.
		this.getModel().setValue(RELATIONSHIP_MAP.get(entityKey), true, currentRowIndex);
		this.getView().setEnable(Boolean.FALSE, currentRowIndex, RELATIONSHIP_MAP.get(entityKey));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent closedEvent) {
		super.beforeClosed(closedEvent);

		// Clears business-changed marks on name, number, headsculpture and each DY_MAP property,
		// so edits to these alone are not counted as business changes at close.
		DynamicObject dyo = this.getModel().getDataEntity(true);

		DynamicProperty nameProp = dyo.getDynamicObjectType().getProperty("name");
		dyo.getDataEntityState().setBizChanged(nameProp.getOrdinal(), false);

		DynamicProperty numberProp = dyo.getDynamicObjectType().getProperty("number");
		dyo.getDataEntityState().setBizChanged(numberProp.getOrdinal(), false);

		DynamicProperty sculptureProp = dyo.getDynamicObjectType().getProperty("headsculpture");
		dyo.getDataEntityState().setBizChanged(sculptureProp.getOrdinal(), false);

		for (String value : DY_MAP.values()) {
			// Each DY_MAP value must exist as a property of the entity; getProperty is called with
			// no null check on the result.
			DynamicProperty personProp = dyo.getDynamicObjectType().getProperty(value);
			dyo.getDataEntityState().setBizChanged(personProp.getOrdinal(), false);
		}

		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// Only for opened records are the entry detail-text marks cleared, since setDefShowOnEdit
		// writes those fields during binding.
		if (OperationStatus.EDIT.equals(status)) {
			// 将分录详情字段的变更标记置为false
			setBizChanged(dyo, "rankresultentity");
			setBizChanged(dyo, "levelresultentity");
			setBizChanged(dyo, "overallresultentity");
		}
	}

	/**
	 * For every row of the entry, clears the changed mark only on the detail-text property named
	 * for it in DETAIL_KEY_MAP; an empty entry does nothing.
	 */
	private void setBizChanged(DynamicObject dyo, String entryKey) {
		DynamicObjectCollection dynamicObjectCollection = dyo.getDynamicObjectCollection(entryKey);
		if (ObjectUtils.isEmpty(dynamicObjectCollection)) {
			return;
		}
		for (DynamicObject dyc : dynamicObjectCollection) {
			DataEntityState dycState = dyc.getDataEntityState();
			DataEntityPropertyCollection props = dyc.getDataEntityType().getProperties();
			for (IDataEntityProperty prop : props) {
				if (prop.getName().equals(DETAIL_KEY_MAP.get(entryKey))) {
					dycState.setBizChanged(prop.getOrdinal(), false);
				}
			}
		}
	}
}
