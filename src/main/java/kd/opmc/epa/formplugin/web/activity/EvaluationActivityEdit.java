/*
 * Drives the edit form of an assessment activity: on binding it copies year and execution plan
 * from the show parameters and, for a new activity, derives name, number, period, period name and
 * period dates. It also builds the tree entry of cycle periods and their date ranges from the
 * scheme, and decides whether the performance-summary rule panel is shown and editable. The two
 * save-style operations lock the execution plan, save or clear the activity's summary rule from a
 * JSON value object kept in the page cache under "tempvo", and then invoke the real "save". A
 * "savestartup" page-cache flag tells the later "save" result whether to open the startup dialog.
 * That dialog's close callback chains into adding evaluation objects and then opening process
 * management.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.business.domain.timetag.enums.ActivityTimeStampEnums;
import kd.opmc.epa.business.task.StartUpActivityAddActObjectTask;
import kd.opmc.epa.formplugin.web.activity.bo.CyclePeriodDateRange;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.epa.formplugin.web.utils.MpRuleUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;

/**
 * 考核活动编辑页面
 *
 */
public class EvaluationActivityEdit extends HRDataBaseEdit {

	private static Log LOGGER = LogFactory.getLog(EvaluationActivityEdit.class);
	private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
	private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
	private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
	/**
	 * MpRuleEntityService服务对象
	 */
	private static final MpRuleEntityService MP_RULE_ENTITY_SERVICE = MpRuleEntityService.getInstance();
	/**
	 * 绩效参数配置接口
	 */
	private static final PerfParamConfigApplicationService PERF_PARAM_CONFIG_APPLICATION_SERVICE=PerfParamConfigApplicationService.getInstance();

	private static final String TREE_PERIOD = "treeperiod";
	private static final String TREE_DATE_RANGE_FIELD = "treedaterangefield";
	private static final String TREE_ENTRY_ENTITY = "treeentryentity";
	/**
	 * Maps a cycle type id to a one-letter code. setTreeEntryEntityDefaultValue uses these codes
	 * as keys of its parent map, and an id missing here yields a null key there.
	 */
	private static final Map<Long, String> CYCLE_TYPE_MAP = new HashMap() {
		private static final long serialVersionUID = -4814761800890911507L;

		{
			// This key is the same id as CYCLE_YEAR below, which the panel rules compare against.
			this.put(1363179570613844992L, "Y");
			this.put(1363179723043240960L, "H");
			this.put(1363180109330260992L, "Q");
			this.put(1363180276724933632L, "M");
		}
	};
	private static final String IS_NEEDMPGENWAY = "isneedmpgenway";
	private static final String MP_GENWAY = "mpgenway";
	private static final String MP_RULE = "mp_rule";
    /**
     * 年度
     */
    private static final Long CYCLE_YEAR = 1363179570613844992L;

	/**
	 * Runs only for a freshly created record. When the summary switch in the performance
	 * parameters is off, the new activity starts with isneedmpgenway false.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		if(!PERF_PARAM_CONFIG_APPLICATION_SERVICE.isOpenPerfSum()){
			this.getModel().setValue(IS_NEEDMPGENWAY,false);
		}
	}
	/**
	 * The order matters: setDefaultValueByCustom fills year, executescheme and scheme, which every
	 * later step reads. The tree must exist before updateTreeEntryDateRange overwrites its date
	 * ranges, and mpRuleFlexVisible reads the scheme set in the first step.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setDefaultValueByCustom();
		setAssessFormAndWorkFlow();
		setTreeEntryEntityDefaultValue();
		updateTreeEntryDateRange();
		hideSaveandStartupButton();
		mpRuleFlexVisible();
		// The "source" custom parameter picks the title text; any source other than
		// "epa_processmanage" hides flexpanelap21 instead.
		String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
		// 从执行过程管理打开时设置标题
		if(StringUtils.isNotBlank(source) && "epa_processmanage".equals(source)){
			getView().getPageId();
			Label activitytitle = this.getControl("activitytitle");
			if(OperationStatus.EDIT==this.getView().getFormShowParameter().getStatus()){
				activitytitle.setText(ResManager.loadKDString("修改基本信息", "EvaluationActivityEdit_0", "opmc-epa-formplugin", new Object[0]));
			}else{
				activitytitle.setText(ResManager.loadKDString("查看基本信息", "EvaluationActivityEdit_1", "opmc-epa-formplugin", new Object[0]));
			}
		}else{
			this.getView().setVisible(false, new String[]{"flexpanelap21"});
		}
		// Resets the changed flag so the values written by the defaulting steps above do not leave
		// the form marked as modified.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Has three branches. With the summary switch off, it may load the formula, hides flexpanelap4
	 * and returns before the enable step at the end. With the switch on and a summary time tag on
	 * the scheme, the panel shows only when the plan's time tag id equals that tag. Otherwise the
	 * plan's time tag name is matched against the cycle type's end time stamp tag.
	 */
	private void mpRuleFlexVisible() {
		//绩效汇总规则开关是否打开
        if(!PERF_PARAM_CONFIG_APPLICATION_SERVICE.isOpenPerfSum()){
            //开关未打开，判断是否需要绩效页签
			Boolean isNeedMpGenWay = (Boolean)getModel().getValue(IS_NEEDMPGENWAY);
        	// The field must hold a non-null Boolean here, because the unboxing in the condition
        	// fails on null.
        	if(isNeedMpGenWay){
        		//初始化绩效汇总规则页签数据
        		initFormula();
			}
        	//隐藏绩效汇总规则面板
			this.getView().setVisible(false, new String[]{"flexpanelap4"});
            return;
        }

        // Both scheme and executescheme must already be set on the entity, which
        // setYearAndExecuteScheme does when they are passed in.
        DynamicObject scheme = getModel().getDataEntity().getDynamicObject("scheme");
        if(null != scheme.getDynamicObject("mpsoptimetag")){
        	DynamicObject excutescheme = getModel().getDataEntity().getDynamicObject("executescheme");
        	//计划的时间标签和考核方案上配置的绩效汇总时间标签匹配,如果相等,显示绩效汇总规则tab
			boolean showMpruleFlex = excutescheme.getDynamicObject("timetag").getLong("id") == scheme.getDynamicObject("mpsoptimetag").getLong("ID");
			if(showMpruleFlex){
				setMpRuleDefaultValue();
			}
			setMustInputValue();
			this.getView().setVisible(showMpruleFlex ,new String[] { "flexpanelap4" });
		}else{
			DynamicObject cycleType = scheme.getDynamicObject("cycletype");
			String tagName = this.getModel().getDataEntity().getDynamicObject("executescheme").getDynamicObject("timetag").getString("name");
			// Returns null for a cycle type with no end time stamp, and then showMpruleFlex stays
			// false.
			ActivityTimeStampEnums timeStampEnums = ActivityTimeStampEnums.getEndTimeStampByType(cycleType.getLong("id"));
			boolean showMpruleFlex = false;
			if (timeStampEnums != null){
				showMpruleFlex = HRStringUtils.equalsIgnoreCase(tagName, timeStampEnums.getTag());
			}
			//周期类型为年,并且是分周期,显示绩效汇总规则　tab
			if(getModel().getValue(MP_GENWAY) == null || "".equals(getModel().getValue(MP_GENWAY))){
				// An empty mpgenway is defaulted to 1 before setMustInputValue runs, so the
				// required rule sees a number rather than an empty value.
				this.getModel().setValue(MP_GENWAY, 1);
				this.getView().updateView(MP_GENWAY);
			}

			setMustInputValue();
			// The panel shows when the tag matches and the cycle type is not CYCLE_YEAR, or when
			// it is CYCLE_YEAR and the scheme is period-assessed. For example, a CYCLE_YEAR scheme
			// with isperiodassess false keeps the panel hidden even when the tag matches.
			if(((CYCLE_YEAR == cycleType.getLong("id") && scheme.getBoolean("isperiodassess")) || CYCLE_YEAR != cycleType.getLong("id")) && showMpruleFlex){
				setMpRuleDefaultValue();
			}else{
				this.getView().setVisible(false, new String[]{"flexpanelap4"});
			}
		}

		// The three summary fields stay editable only while activitystatus is "20"; any other
		// status, or an empty one, disables them.
		boolean enable = "20".equals(this.getModel().getValue("activitystatus"));

		this.getView().setEnable(enable, new String[]{IS_NEEDMPGENWAY});
		this.getView().setEnable(enable, new String[]{MP_GENWAY});
		this.getView().setEnable(enable, new String[]{"mpruleset"});

		this.getView().updateView(IS_NEEDMPGENWAY);
		this.getView().updateView(MP_GENWAY);
		this.getView().updateView("mpruleset");
	}

	/**
	 * Fills the tree entry inside beginInit/endInit. A period-assessed scheme creates rows one by
	 * one through createTopPeriodDateRange, so the valueSetter stays empty and the batch call adds
	 * nothing. Any other scheme gets one flat row per cycle period through the valueSetter.
	 */
	private void setTreeEntryEntityDefaultValue() {
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		model.beginInit();
		TableValueSetter valueSetter = new TableValueSetter(new String[0]);
		valueSetter.addField(TREE_PERIOD, new Object[0]);
		valueSetter.addField(TREE_DATE_RANGE_FIELD, new Object[0]);
		long schemeId = this.getModel().getDataEntity().getLong("executescheme.scheme.id");
		DynamicObject schemeDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.querySchemeById(schemeId);
		Date dateTime = this.getModel().getDataEntity().getDate("year");
		boolean isPeriodAssess = schemeDynObj.getBoolean("isperiodassess");
		if (isPeriodAssess) {
			DynamicObjectCollection periodConfColl = schemeDynObj.getDynamicObjectCollection("periodconfentity");
			// Links each cycle code to the code of the preceding configuration entry, and the
			// first entry to "P0". Entries whose types map to codes A then B give {A:"P0", B:A}.
			// The map keeps configuration order, and a repeated cycle type overwrites its earlier
			// link.
			Map<String, String> parentMap = new LinkedHashMap(16);

			for (int i = 0; i < periodConfColl.size(); ++i) {
				DynamicObject entryEntity = (DynamicObject) periodConfColl.get(i);
				long cycleTypeId = entryEntity.getLong("pcycletype.id");
				if (i > 0) {
					parentMap.put(CYCLE_TYPE_MAP.get(cycleTypeId), CYCLE_TYPE_MAP
							.get(((DynamicObject) periodConfColl.get(i - 1)).getLong("pcycletype.id")));
				} else {
					parentMap.put(CYCLE_TYPE_MAP.get(cycleTypeId), "P0");
				}
			}


			// genAllCyclePeriodDateRange returns the top-level ranges with their children
			// attached, and each range is then written recursively.
			List<CyclePeriodDateRange> cyclePeriodDateRanges = CyclePeriodDateRange
					.genAllCyclePeriodDateRange(parentMap, periodConfColl, dateTime);

			for (CyclePeriodDateRange cyclePeriodDataRange : cyclePeriodDateRanges) {
				this.createTopPeriodDateRange(cyclePeriodDataRange);
			}
		} else {
			// Non-period schemes derive their ranges from the single cycle scheme and cycle type
			// for the year of the "year" field.
			DynamicObject cycleSchemeDynObj = schemeDynObj.getDynamicObject("cyclescheme");
			DynamicObject cycleTypeDynObj = schemeDynObj.getDynamicObject("cycletype");
			int year = HRDateTimeUtils.getYear(dateTime);
			List<CyclePeriodDateRange> cyclePeriodDateRanges = CyclePeriodDateRange
					.genCyclePeriodDateRange(cycleSchemeDynObj, cycleTypeDynObj, year);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String newDateStr = "";
			try {
				for (CyclePeriodDateRange periodAndDateRange : cyclePeriodDateRanges) {
					String[] dateRange = periodAndDateRange.getDateRange().split("~");
					Date startDate = formatter.parse(dateRange[0]);
					Date endDate = formatter.parse(dateRange[1]);
					newDateStr = periodAndDateRange.getDateRange();
					// A start later than the end means the range crosses a year boundary, so the
					// end year is raised by one. For example, "2024-07-01~2024-06-30" is stored as
					// "2024-07-01~2025-06-30".
					if (startDate.compareTo(endDate) > 0) {
						String[] dateStr = dateRange[1].split("-");
						dateStr[0] = Integer.parseInt(dateStr[0]) + 1 + "";
						newDateStr = dateRange[0] + "~" + dateStr[0] + "-" + dateStr[1] + "-" + dateStr[2];
					}

					valueSetter.addRow(new Object[] { periodAndDateRange.getFormatPeriod(), newDateStr });
				}
			} catch (ParseException e) {
				LOGGER.error(e.getMessage());
			}
		}

		// The flat rows are created in one batch, and the view is refreshed after endInit so the
		// new rows are displayed.
		model.batchCreateNewEntryRow(TREE_ENTRY_ENTITY, valueSetter);
		model.endInit();
		this.getView().updateView(TREE_ENTRY_ENTITY);
	}

	/**
	 * Appends a root row, writes its period and its date range (with the same year-roll rule as
	 * the flat path), then inserts each child at the root's row index.
	 */
	private void createTopPeriodDateRange(CyclePeriodDateRange topCyclePeriodDataRange) {
		int createNewEntryRow = this.getModel().createNewEntryRow(TREE_ENTRY_ENTITY);
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, createNewEntryRow);
		entryRowEntity.set(TREE_PERIOD, topCyclePeriodDataRange.getFormatPeriod());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String[] dateRange = topCyclePeriodDataRange.getDateRange().split("~");
		String newDateStr = topCyclePeriodDataRange.getDateRange();
		try {
			Date startDate = formatter.parse(dateRange[0]);
			Date endDate = formatter.parse(dateRange[1]);
			// A reversed range gets its end year increased by one, so "2024-12-01~2024-02-28"
			// becomes "2024-12-01~2025-02-28".
			if (startDate.compareTo(endDate) > 0) {
				String[] dateStr = dateRange[1].split("-");
				dateStr[0] = Integer.parseInt(dateStr[0]) + 1 + "";
				newDateStr = dateRange[0] + "~" + dateStr[0] + "-" + dateStr[1] + "-" + dateStr[2];
			}

			entryRowEntity.set(TREE_DATE_RANGE_FIELD, newDateStr);
		} catch (ParseException e) {
			// On a parse error only the date range of this row stays unset; the period is already
			// written and the children are still processed.
			LOGGER.error(e.getMessage());
		}

		List<CyclePeriodDateRange> children = topCyclePeriodDataRange.getChildCyclePeriodDateRange();
		if (CollectionUtils.isEmpty(children)) {
			return;
		} else {
			for (CyclePeriodDateRange childrenNode : children) {
				this.createChildPeriodDateRange(childrenNode, createNewEntryRow);
			}

		}
	}

	/**
	 * Recurses through the child tree, using the row index of each inserted row as the position
	 * for that row's own children. The recursion depth equals the depth of the period hierarchy.
	 */
	private void createChildPeriodDateRange(CyclePeriodDateRange childPeriodDateRange, int position) {
		int insertEntryRow = this.getModel().insertEntryRow(TREE_ENTRY_ENTITY, position);
		DynamicObject childRowEntity = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, insertEntryRow);
		childRowEntity.set(TREE_PERIOD, childPeriodDateRange.getFormatPeriod());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String[] dateRange = childPeriodDateRange.getDateRange().split("~");
		String newDateStr = childPeriodDateRange.getDateRange();
		try {
			Date startDate = formatter.parse(dateRange[0]);
			Date endDate = formatter.parse(dateRange[1]);
			if (startDate.compareTo(endDate) > 0) {
				String[] dateStr = dateRange[1].split("-");
				dateStr[0] = Integer.parseInt(dateStr[0]) + 1 + "";
				newDateStr = dateRange[0] + "~" + dateStr[0] + "-" + dateStr[1] + "-" + dateStr[2];
			}

			childRowEntity.set(TREE_DATE_RANGE_FIELD, newDateStr);
		} catch (ParseException e) {
			LOGGER.error(e.getMessage());
		}

		List<CyclePeriodDateRange> childrenPeriodDateRangeList = childPeriodDateRange.getChildCyclePeriodDateRange();
		if (CollectionUtils.isEmpty(childrenPeriodDateRangeList)) {
			return;
		} else {
			for (CyclePeriodDateRange tempChildPeriodDateRange : childrenPeriodDateRangeList) {
				this.createChildPeriodDateRange(tempChildPeriodDateRange, insertEntryRow);
			}

		}
	}

	/**
	 * 设置界面默认值
	 */
	private void setDefaultValueByCustom() {
		// Runs first because the year and scheme it sets are read by every derivation below.
		this.setYearAndExecuteScheme();
		// The show parameter must be a BaseShowParameter, because the cast here fails on any other
		// type.
		BillOperationStatus billStatus = ((BaseShowParameter) this.getView().getFormShowParameter()).getBillStatus();
		// Only a new bill gets derived values. An existing activity keeps its stored values, and
		// its daterangefield is locked once it is executing or completed.
		if (BillOperationStatus.ADDNEW.equals(billStatus)) {
			Date yearDateTime = this.getModel().getDataEntity().getDate("year");
			int yearInt = HRDateTimeUtils.getYear(yearDateTime);
			// The period is set before name and number. The code rule receives the whole data
			// entity, so only values set before that call are visible to it.
			this.setPeriodNameAndPeriod(yearInt);
			this.setNameAndNumber(yearInt);
			this.setActivityStartAndEndDate();
			this.setPassNodeSettingValue();
		} else {
			String activityStatus = this.getModel().getDataEntity().getString("activitystatus");
			if (ActivityStatusEnum.EXECUTING.getValue().equals(activityStatus)
					|| ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
				this.getView().setEnable(Boolean.FALSE, new String[]{"daterangefield"});
			}

		}
	}

	/**
	 * 设置流程权限
	 */
	private void setPassNodeSettingValue() {
		DynamicObject executeSchemeDy = this.getModel().getDataEntity().getDynamicObject("executescheme");
		// Selects the permission settings of this execution plan with iscurrentversion "0", newest
		// first, and takes the first row. When nothing matches, processpermsetting is left as it
		// is.
		QFilter filter = new QFilter("iscurrentversion", "=", "0");
		filter.and(new QFilter("excutescheme", "=", executeSchemeDy.getLong("id")));
		DynamicObject[] datas = BusinessDataServiceHelper.load("epa_processpermsetting", "id", new QFilter[]{filter},
				"createtime desc");
		if (datas.length > 0) {
			this.getModel().setValue("processpermsetting", datas[0].getPkValue());
		}

	}

	/**
	 * 设置名称、编号
	 */
	private void setNameAndNumber(int yearInt) {
		DynamicObject executeSchemeDy = this.getModel().getDataEntity().getDynamicObject("executescheme");
		// Fills the localized template positionally with the year, the plan's time tag name and
		// the plan's assessment scope name.
		String activityName = String
				.format(ResManager.loadKDString("%1$s%2$s%3$s考核活动", "EvaluationActivityEdit_2",
						"opmc-epa-formplugin", new Object[0]), new Object[]{String.valueOf(yearInt),
						executeSchemeDy.getString("timetag.name"), executeSchemeDy.getString("assessscope.name")});
		this.getModel().setValue("name", activityName);
		String number = CodeRuleServiceHelper.getNumber("epa_activity", this.getModel().getDataEntity(), null);
		// Only a non-empty generated number is written and locked; otherwise the number field
		// stays editable for manual input.
		if (!HRStringUtils.isEmpty(number)) {
			this.getModel().setValue("number", number);
			this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
		}

	}

	/**
	 * 设置考核期间、考核期间名称默认值
	 */
	private void setPeriodNameAndPeriod(int yearInt) {
		// Builds period as the year digits followed by the time tag name, for example 2024 and a
		// tag named "X" give "2024X". updateTreeEntryDateRange looks for this value among the
		// rows' treeperiod values.
		long timeTagId = this.getModel().getDataEntity().getLong("executescheme.timetag.id");
		DynamicObject timeTag = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryTimmTag(timeTagId);
		String period = yearInt + timeTag.getString("name");
		String periodName = this.getPeriodName(timeTag, yearInt);
		this.getModel().setValue("period", period);
		this.getModel().setValue("periodname", periodName);
	}

	/**
	 * 设置年度、考核计划默认值
	 */
	private void setYearAndExecuteScheme() {
		// Both values come from the caller's custom parameters. Each one is applied and locked
		// only when present, so without them the user picks the year or plan.
		Object year = this.getView().getFormShowParameter().getCustomParam("year");
		Object executeScheme = this.getView().getFormShowParameter().getCustomParam("executescheme");
		if (!Objects.isNull(year)) {
			this.getModel().setValue("year", year);
			this.getView().setEnable(Boolean.FALSE, new String[]{"year"});
		}

		if (!Objects.isNull(executeScheme)) {
			this.getModel().setValue("executescheme", executeScheme);
			// Copies the plan's scheme id into the scheme field; later steps read scheme.id rather
			// than executescheme.scheme.id.
			this.getModel().setValue("scheme", this.getModel().getDataEntity().getLong("executescheme.scheme.id"));
			this.getView().setEnable(Boolean.FALSE, new String[]{"executescheme"});
		}

	}

	/**
	 * 设置考核期间时间范围
	 */
	private void setActivityStartAndEndDate() {
		// Finds the period configuration whose periodflag equals the plan's time tag name and
		// joins its periodstart and periodend to the year. Both dates are written as null when no
		// entry matches.
		int year = HRDateTimeUtils.getYear(this.getModel().getDataEntity().getDate("year"));
		long schemeId = this.getModel().getDataEntity().getLong("scheme.id");
		String timeTagName = this.getModel().getDataEntity().getString("executescheme.timetag.name");
		Map<Long, Map<String, DynamicObject>> schemeIdCycleSchemeMap = this.getCycleSchemeDynObjMap();
		Map<String, DynamicObject> periodFlagPeriodConfMap = schemeIdCycleSchemeMap.get(schemeId);
		Date periodStartDate = null;
		Date periodEndDate = null;
		DynamicObject periodConfDynObj = periodFlagPeriodConfMap.get(timeTagName);
		if (periodConfDynObj != null) {
			String periodStart = periodConfDynObj.getString("periodstart");
			String periodEnd = periodConfDynObj.getString("periodend");

			try {
				periodStartDate = HRDateTimeUtils.parseDate(year + "-" + periodStart);
				// The strings are compared as text, so an end that sorts before the start moves to
				// the next year. For example, start "10-01" and end "03-31" with year 2024 give
				// 2024-10-01 to 2025-03-31.
				if (periodStart.compareTo(periodEnd) > 0) {
					++year;
				}

				periodEndDate = HRDateTimeUtils.parseDate(year + "-" + periodEnd);
			} catch (ParseException e) {
				LOGGER.error(e);
			}
		}

		// Both dates are written even when null, which clears any earlier values.
		this.getModel().setValue("periodstartdate", periodStartDate);
		this.getModel().setValue("periodenddate", periodEndDate);
	}

	/**
	 * 获取考核周期方案配置map
	 *
	 * @return 返回考核周期方案配置map
	 */
	private Map<Long, Map<String, DynamicObject>> getCycleSchemeDynObjMap() {
		// Only one scheme id is queried, so the outer map has at most that one key. The inner map
		// is keyed by periodflag.
		long schemeId = this.getModel().getDataEntity().getLong("scheme.id");
		List<Long> schemeIdList = Collections.singletonList(schemeId);
		DynamicObject[] schemeDynObjArr = ASSESS_SCHEME_APPLICATION_SERVICE.getSchemeArrBySchemeIdList(schemeIdList);
		Map<Long, Map<String, DynamicObject>> schemeIdCycleSchemeMap = new HashMap(16);

		for (DynamicObject schemeDynObj : schemeDynObjArr) {
			long tempSchemeId = schemeDynObj.getLong("id");
			Map<String, DynamicObject> cycleSchemeDynObjMap = schemeIdCycleSchemeMap
					.computeIfAbsent(tempSchemeId, (k) -> {
						return new HashMap(16);
					}
			);
			// For a period-assessed scheme the entries of every configured cycle scheme are
			// merged, and a later entry with the same periodflag replaces an earlier one.
			if (schemeDynObj.getBoolean("isperiodassess")) {
				DynamicObjectCollection periodConfColl = schemeDynObj.getDynamicObjectCollection("periodconfentity");

				for (DynamicObject periodConfDynObj : periodConfColl) {
					DynamicObjectCollection periodConfEntryEntity = periodConfDynObj
							.getDynamicObjectCollection("pcyclescheme.entryentity");
					if (periodConfEntryEntity != null) {
						for (DynamicObject entryEntity : periodConfEntryEntity) {
							cycleSchemeDynObjMap.put(entryEntity.getString("periodflag"), entryEntity);
						}
					}
				}
			} else {
				DynamicObject cycleSchemeDynObj = schemeDynObj.getDynamicObject("cyclescheme");
				if (cycleSchemeDynObj != null) {
					DynamicObjectCollection cycleSchemeSettingColl = cycleSchemeDynObj
							.getDynamicObjectCollection("entryentity");
					// Collectors.toMap throws IllegalStateException if two entries of the cycle
					// scheme share a periodflag.
					Map<String, DynamicObject> periodFlagCycleSchemeMap = (Map) cycleSchemeSettingColl.stream()
							.collect(Collectors.toMap((periodConf) -> {
								return periodConf.getString("periodflag");
							}, (periodConf) -> {
								return periodConf;
							}));
					cycleSchemeDynObjMap.putAll(periodFlagCycleSchemeMap);
				}
			}
		}

		return schemeIdCycleSchemeMap;
	}

	/**
	 * 获取考核期间名称
	 *
	 * @param timeTag 时间标签
	 * @param yearInt 年份
	 * @return 返回考核期间名称
	 */
	private String getPeriodName(DynamicObject timeTag, int yearInt) {
		// Starts from the year template. The tag number "101010_S" keeps it unchanged, "102010_S"
		// and "102020_S" wrap it in the 上半年 and 下半年 templates, and any other tag appends its name
		// minus the first character plus the cycle type name.
		DynamicObject cycleType = timeTag.getDynamicObject("cycletype");
		String periodName = ResManager.loadKDString("%1$s年", "EvaluationActivityEdit_3", "opmc-epa-formplugin",
				new Object[]{yearInt});
		if (!HRStringUtils.equals(timeTag.getString("number"), "101010_S")) {
			if (HRStringUtils.equals(timeTag.getString("number"), "102010_S")) {
				periodName = ResManager.loadKDString("%1$s上半年", "EvaluationActivityEdit_4", "opmc-epa-formplugin",
						new Object[]{periodName});
			} else if (HRStringUtils.equals(timeTag.getString("number"), "102020_S")) {
				periodName = ResManager.loadKDString("%1$s下半年", "EvaluationActivityEdit_5", "opmc-epa-formplugin",
						new Object[]{periodName});
			} else {
				// Relies on the tag name being at least one character long, because substring(1)
				// throws on an empty name.
				periodName = periodName + timeTag.getString("name").substring(1) + cycleType.getString("name");
			}
		}

		return periodName;
	}

	/**
	 * Reacts to four field groups: the plan refills the assessment form and workflow, either
	 * period date refreshes the tree's date range, and the two summary fields re-evaluate the
	 * panel.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
			// A property with an empty name falls through to the same handling as executescheme.
			case "":
			case "executescheme":
				this.setAssessFormAndWorkFlow();
				break;
			case "periodstartdate":
			case "periodenddate":
				this.updateTreeEntryDateRange();
				break;
			case IS_NEEDMPGENWAY:
			case MP_GENWAY:
	            // A non-empty new value re-evaluates the panel. An empty or null one writes the
	            // change set's old value back into mpgenway, which raises another change event for
	            // mpgenway.
	            if(e.getChangeSet()[0].getNewValue() != null && !"".equals(e.getChangeSet()[0].getNewValue())) {
	                this.setMpRuleVisible();
	            }else {
	                this.getModel().setValue(MP_GENWAY,e.getChangeSet()[0].getOldValue());
	            }
				break;
			default:
				break;
		}

	}

	/**
	 * Updates the tree rows' date ranges in two passes per row. A row whose period equals this
	 * activity's period gets the form's dates: start only, end only, or "start~end". A row whose
	 * period matches an already created activity of the same scheme and scope then gets that
	 * activity's stored dates, which replace the first pass when both apply.
	 */
	private void updateTreeEntryDateRange() {
		String period = this.getModel().getDataEntity().getString("period");
		long schemeId = this.getModel().getDataEntity().getLong("scheme.id");
		long assessScopeId = this.getModel().getDataEntity().getLong("executescheme.assessscope.id");
		DynamicObject[] createdActivityArrByScheme = ASSESS_ACTIVITY_APPLICATION_SERVICE
				.queryActivityArrBySchemeId(schemeId, assessScopeId);
		// toMap throws IllegalStateException if two stored activities share a period.
		Map<String, DynamicObject> periodActivityDynObjMap = (Map) Arrays.stream(createdActivityArrByScheme).collect(
				Collectors.toMap((activityDynObj1) -> {
					return activityDynObj1.getString("period");
				}, (activityDynObj1) -> {
					return activityDynObj1;
				})
		);
		// Reads the rows of the entry itself, so the set calls below change the model without
		// adding new rows.
		DynamicObjectCollection treePeriodDynObjColl = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(TREE_ENTRY_ENTITY);
		boolean updateTreeEntryFlag = false;

		for (DynamicObject treePeriodDynObj : treePeriodDynObjColl) {
			String treePeriod = treePeriodDynObj.getString(TREE_PERIOD);
			if (treePeriod.equals(period)) {
				Date startDate = this.getModel().getDataEntity().getDate("periodstartdate");
				Date endDate = this.getModel().getDataEntity().getDate("periodenddate");
				if (startDate != null && endDate == null) {
					String formatStartDate = HRDateTimeUtils.format(startDate, "yyyy-MM-dd");
					treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, formatStartDate);
				}

				if (endDate != null && startDate == null) {
					String formatEndDate = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
					treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, formatEndDate);
				}

				if (startDate != null && endDate != null) {
					String formatStartDate = HRDateTimeUtils.format(startDate, "yyyy-MM-dd");
					String formatEndDate = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
					treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, formatStartDate + "~" + formatEndDate);
				}
				updateTreeEntryFlag = true;
			}

			DynamicObject activityDynObj = periodActivityDynObjMap.get(treePeriod);
			if (activityDynObj != null) {
				String formatStartDate = HRDateTimeUtils.format(activityDynObj.getDate("periodstartdate"),
						"yyyy-MM-dd");
				String formatEndDate = HRDateTimeUtils.format(activityDynObj.getDate("periodenddate"), "yyyy-MM-dd");
				treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, formatStartDate + "~" + formatEndDate);
				updateTreeEntryFlag = true;
			}
		}

		// Refreshes the view only when at least one row was touched.
		if (updateTreeEntryFlag) {
			this.getView().updateView(TREE_ENTRY_ENTITY);
		}

	}

	/**
	 * Copies the assessment form and performance workflow from the plan only into empty fields, so
	 * values already chosen survive a later change of plan.
	 */
	private void setAssessFormAndWorkFlow() {
		if (this.getModel().getDataEntity().getDynamicObject("assessform") == null) {
			DynamicObject assessFormDynObj = this.getModel().getDataEntity().getDynamicObject("executescheme.assessform");
			this.getModel().setValue("assessform", assessFormDynObj);
		}

		if (this.getModel().getDataEntity().getDynamicObject("perfworkflow") == null) {
			DynamicObject perfWorkFlowDynObj = this.getModel().getDataEntity().getDynamicObject("executescheme.perfworkflow");
			this.getModel().setValue("perfworkflow", perfWorkFlowDynObj);
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		String caption = FormMetadataCache.getFormConfig("epa_activity").getCaption().getLocaleValue();
		long currUserId = RequestContext.get().getCurrUserId();
		// Every operation on this form, including "mpruleset", is gated by this permission check,
		// and a failure cancels it with the caption of epa_activity in the message.
		boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "47156aff000000ac");
		if (!hasPermission) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“新增”权限，请联系管理员。",
					"EvaluationActivityEdit_6", "opmc-epa-formplugin", new Object[0]), caption));
			args.setCancel(true);
		} else {
			// Recomputes the formula's required flag from the current summary values before the
			// operation runs.
			setMustInputValue();
			if ("donothing_savestartup".equals(operateKey)) {
				long activityId = this.getView().getModel().getDataEntity().getLong("id");
				// An unsaved activity (id 0) skips the status check; a saved one is judged by its
				// stored status, not by the form value.
				if (activityId != 0L) {
					DynamicObject assessActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
					if (!HRStringUtils.equals(assessActivity.getString("activitystatus"),
							ActivityStatusEnum.TO_BE_EXECUTE.getValue())) {
						String message = "";
						switch (assessActivity.getString("activitystatus")) {
							case "30":
								message = ResManager.loadKDString("考核活动执行中，不支持再次启动。",
										"EvaluationActivityEdit_7", "opmc-epa-formplugin", new Object[0]);
								break;
							case "40":
								message = ResManager.loadKDString("考核活动已结束，不支持再次启动。",
										"EvaluationActivityEdit_8", "opmc-epa-formplugin", new Object[0]);
								break;
							default:
								break;
						}

						// Status "30" and "40" each get a specific message, while any other status
						// gets an empty one. In every case the operation is cancelled and the form
						// refreshed.
						this.getView().showErrorNotification(message);
						args.setCancel(true);
						this.getView().invokeOperation("refresh");
					}
				}
			}
			// Cancels the operation and opens the rule dialog as a modal instead, returning
			// through the "mpruleset" close callback.
			if ("mpruleset".equals(operateKey)) {
				args.setCancel(true);
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("epa_mpruleset");
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "mpruleset"));
				formShowParameter.setCustomParam("scheme",
						this.getModel().getDataEntity().getDynamicObject("scheme").getLong("id"));
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				// The cached JSON in "tempvo" takes precedence. Otherwise a value object is built
				// from the activity's current mprule, and when neither exists the dialog gets no
				// "tempvo" parameter.
				if (StringUtils.isEmpty(this.getView().getPageCache().get("tempvo"))) {
					if (this.getModel().getValue("mprule") != null) {
						MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
						List<MpRuleSetEntryVO> entryentities = new ArrayList(10);
						MpRuleUtils.buildVoByMpRule((DynamicObject) this.getModel().getValue("mprule"),
								mpRuleSetVO, entryentities);
						formShowParameter.setCustomParam("tempvo", JSON.toJSON(mpRuleSetVO));
					}
				} else {
					formShowParameter.setCustomParam("tempvo", this.getView().getPageCache().get("tempvo"));
				}

				this.getView().showForm(formShowParameter);
			}

		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// The two save-style branches are identical apart from the "savestartup" flag. Each locks
		// the plan, saves or clears the summary rule, and invokes "save", whose own result comes
		// back through this method.
		if ("donothing_save".equals(operateKey) && operationResult.isSuccess()) {
			// The "save" branch below reads this flag, so it must be written before
			// invokeOperation("save").
			this.getView().getPageCache().put("savestartup", "false");
			DynamicObject executeSchemeDynObj = this.getModel().getDataEntity().getDynamicObject("executescheme");
			long executeSchemeId = executeSchemeDynObj.getLong("id");

			try {
				// Locks the execution plan strictly for "modify". If the lock is not granted, a
				// message is shown and the method returns, and the finally block still closes the
				// mutex.
				DataMutex dataMutex = DataMutex.create();
				Throwable primaryException = null;

				try {
					MutexLockInfo mutexLockInfo = new MutexLockInfo();
					mutexLockInfo.setDataObjId(String.valueOf(executeSchemeId));
					mutexLockInfo.setEntityNumber("epa_executescheme");
					mutexLockInfo.setOperationKey("modify");
					mutexLockInfo.setStrict(true);
					mutexLockInfo.setCallSource("default");
					mutexLockInfo.setDataObjNumber(executeSchemeDynObj.getString("name"));
					boolean require = dataMutex.require(mutexLockInfo);
					if (!require) {
						String lockMsg = String.format(ResManager.loadKDString(
								"%s-该考核执行计划正在生成中，请稍后重试。", "EvaluationActivityEdit_9",
								"opmc-epa-formplugin", new Object[0]),
								this.getModel().getDataEntity().getString("executescheme.name"));
						this.getView().showErrorNotification(lockMsg);
						return;
					}
					DynamicObject rule = null;
					boolean genway = false;

					// mpgenway must hold a numeric string; "2" means no generated rule, and an
					// empty or null value leaves genway false.
					if (!"".equals(this.getModel().getValue(MP_GENWAY))
							&& this.getModel().getValue(MP_GENWAY) != null) {
						genway = Integer.parseInt((String)this.getModel().getValue(MP_GENWAY)) != 2;
					}
					// A rule is saved only when the scheme has an mprule, isneedmpgenway is true
					// and genway is true; otherwise the activity's mprule is cleared.
					if(getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("mprule") != null &&
							(boolean)this.getModel().getValue(IS_NEEDMPGENWAY) && genway){
						MpRuleSetVO mpRuleSetVO = getMpRuleSetVO();
						// When the activity already has its own rule distinct from the scheme's,
						// that rule id is updated. Otherwise id 0L is passed, which saves a new
						// rule rather than changing the scheme's shared one.
						if(this.getModel().getDataEntity().getDynamicObject("mprule") != null && this.getModel()
								.getDataEntity().getDynamicObject("mprule").getLong("id") != this.getModel()
								.getDataEntity().getDynamicObject("scheme").getDynamicObject("mprule").getLong("id")){
							rule = MP_RULE_ENTITY_SERVICE.saveByVo(mpRuleSetVO,this.getModel()
								.getDataEntity().getDynamicObject("mprule").getLong("id"));
						}else{
							rule = MP_RULE_ENTITY_SERVICE.saveByVo(mpRuleSetVO,0L);
						}
						this.getModel().setValue("mprule",rule);
					}else{
						this.getModel().setValue("mprule",null);
					}
					// The real save runs while the plan is still locked, and the lock is released
					// only after it returns.
					this.getView().invokeOperation("save");
					dataMutex.release(String.valueOf(executeSchemeId), "epa_executescheme", "modify");
				} catch (Throwable throwable) {
					primaryException = throwable;
					throw throwable;
				} finally {
					// Closes the mutex in every case. A failure while closing after an earlier
					// exception is attached to it as suppressed, so the first exception is the one
					// that propagates.
					if (dataMutex != null) {
						if (primaryException != null) {
							try {
								dataMutex.close();
							} catch (Throwable closeException) {
								primaryException.addSuppressed(closeException);
							}
						} else {
							dataMutex.close();
						}
					}

				}
			} catch (IOException e) {
				// Exceptions from creating or closing the mutex end here; they are logged and
				// reported with a generic failure message.
				LOGGER.error(e);
				String errorMsg = ResManager.loadKDString("生成考核活动失败，请联系管理员。",
						"EvaluationActivityEdit_10", "opmc-epa-formplugin", new Object[0]);
				this.getView().showErrorNotification(errorMsg);
			}
		} else if ("donothing_savestartup".equals(operateKey) && operationResult.isSuccess()) {
			// Marks the following "save" as save-and-start so its result opens the startup dialog.
			this.getView().getPageCache().put("savestartup", "true");
			DynamicObject executeSchemeDynObj = this.getModel().getDataEntity().getDynamicObject("executescheme");
			long executeSchemeId = executeSchemeDynObj.getLong("id");

			try {
				DataMutex dataMutex = DataMutex.create();
				Throwable primaryException = null;

				try {
					MutexLockInfo mutexLockInfo = new MutexLockInfo();
					mutexLockInfo.setDataObjId(String.valueOf(executeSchemeId));
					mutexLockInfo.setEntityNumber("epa_executescheme");
					mutexLockInfo.setOperationKey("modify");
					mutexLockInfo.setStrict(true);
					mutexLockInfo.setCallSource("default");
					mutexLockInfo.setDataObjNumber(executeSchemeDynObj.getString("name"));
					boolean require = dataMutex.require(mutexLockInfo);
					if (!require) {
						String lockMsg = String.format(ResManager.loadKDString(
                                "%s-该考核执行计划正在生成中，请稍后重试。", "EvaluationActivityEdit_9",
                                "opmc-epa-formplugin", new Object[0]),
								this.getModel().getDataEntity().getString("executescheme.name"));
						this.getView().showErrorNotification(lockMsg);
						return;
					}
					DynamicObject rule = null;
					boolean genway = false;

					if (!"".equals(this.getModel().getValue(MP_GENWAY))
							&& this.getModel().getValue(MP_GENWAY) != null) {
						genway = Integer.parseInt((String)this.getModel().getValue(MP_GENWAY)) != 2;
					}
					if(getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("mprule") != null &&
							(boolean)this.getModel().getValue(IS_NEEDMPGENWAY) && genway){
						MpRuleSetVO mpRuleSetVO = getMpRuleSetVO();
						if(this.getModel().getDataEntity().getDynamicObject("mprule") != null && this.getModel()
								.getDataEntity().getDynamicObject("mprule").getLong("id") != this.getModel()
								.getDataEntity().getDynamicObject("scheme").getDynamicObject("mprule").getLong("id")){
							rule = MP_RULE_ENTITY_SERVICE.saveByVo(mpRuleSetVO,this.getModel()
									.getDataEntity().getDynamicObject("mprule").getLong("id"));
						}else{
							rule = MP_RULE_ENTITY_SERVICE.saveByVo(mpRuleSetVO,0L);
						}
						this.getModel().setValue("mprule",rule);
					}else{
						this.getModel().setValue("mprule",null);
					}
					this.getView().invokeOperation("save");
					dataMutex.release(String.valueOf(executeSchemeId), "epa_executescheme", "modify");
				} catch (Throwable throwable) {
					primaryException = throwable;
					throw throwable;
				} finally {
					if (dataMutex != null) {
						if (primaryException != null) {
							try {
								dataMutex.close();
							} catch (Throwable closeException) {
								primaryException.addSuppressed(closeException);
							}
						} else {
							dataMutex.close();
						}
					}

				}
			} catch (IOException e) {
				LOGGER.error(e);
				String errorMsg = ResManager.loadKDString("生成考核活动失败，请联系管理员。",
                        "EvaluationActivityEdit_10", "opmc-epa-formplugin", new Object[0]);
				this.getView().showErrorNotification(errorMsg);
			}
		} else if ("save".equals(operateKey) && operationResult.isSuccess()) {
			// Continues only when the preceding save-style operation set the flag to "true". The
			// default success message is then suppressed and the startup dialog is opened.
			String savestartup = this.getView().getPageCache().get("savestartup");
			if ("true".equals(savestartup)) {
				operationResult.setShowMessage(Boolean.FALSE);
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("epa_activitystartup");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				// Passes the activity id, plus both period dates as yyyy-MM-dd strings only when
				// both are set, and returns through the "epa_activity" callback.
				showParameter.setCustomParam("activity_id", this.getView().getModel().getDataEntity().getLong("id"));
				Date startDate = this.getModel().getDataEntity().getDate("periodstartdate");
				Date endDate = this.getModel().getDataEntity().getDate("periodenddate");
				if (startDate != null && endDate != null) {
					String formatStartDate = HRDateTimeUtils.format(startDate, "yyyy-MM-dd");
					String formatEndDate = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
					showParameter.setCustomParam("periodstartdate", formatStartDate);
					showParameter.setCustomParam("periodenddate", formatEndDate);
				}

				showParameter.setCloseCallBack(new CloseCallBack(this, "epa_activity"));
				this.getView().showForm(showParameter);
			}
		} else if ("refresh".equals(operateKey)) {
			// After any refresh the date range is locked and the save-and-start button hidden.
			this.getView().setEnable(Boolean.FALSE, new String[]{"daterangefield"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"buttonsavestart"});
		}

	}

	/**
	 * Prefers the value object cached under "tempvo". Without it, the object is rebuilt from the
	 * scheme's rule, so the scheme must have an mprule, which the callers check first.
	 */
	private MpRuleSetVO getMpRuleSetVO() {
		MpRuleSetVO mpRuleSetVO = null;
		if(!StringUtils.isEmpty(this.getView().getPageCache().get("tempvo"))){
			mpRuleSetVO = (MpRuleSetVO)JSON
					.parseObject(this.getView().getPageCache().get("tempvo"), MpRuleSetVO.class);
		}
		if(mpRuleSetVO == null){
			mpRuleSetVO = new MpRuleSetVO();
			List<MpRuleSetEntryVO> entryentities = new ArrayList(10);
			mpRuleSetVO.setEntryentities(entryentities);
			Long mpRuleId = getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("mprule").getLong("id");
			DynamicObject mpRule = MP_RULE_ENTITY_SERVICE.queryOne(mpRuleId);
			MpRuleUtils.buildVoByMpRule(mpRule,mpRuleSetVO, entryentities);
		}
		return mpRuleSetVO;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		long actId = this.getView().getModel().getDataEntity().getLong("id");
		String actName = this.getView().getModel().getDataEntity().getString("name");
		// Handles the chain started by save-and-start: startup dialog, optional object-adding
		// task, result prompt, process management. It also handles the return of the rule dialog.
		switch (actionId) {
			case "epa_activity": {
				Map<String, Object> result = (Map) closedCallBackEvent.getReturnData();
				if (result == null) {
					return;
				}

				// The startup dialog must return a map with a Long "activityId" and a "data"
				// string.
				Long activityId = (Long) result.get("activityId");
				DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
				// Marks the stored activity as executing with the current time as startup date
				// before deciding on the next step.
				activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
				activityDynObj.set("startupdate", new Date());
				ASSESS_ACTIVITY_APPLICATION_SERVICE.updateActivityDynObj(activityDynObj);
				// "data" equal to "1" starts the background task that adds evaluation objects; any
				// other value refreshes and goes straight to the result prompt.
				if (HRStringUtils.equals((String) result.get("data"), "1")) {
					this.startUpAddEvaluationObjects(activityId);
				} else {
					this.getView().invokeOperation("refresh");
					FormShowParameter showParameter = new FormShowParameter();
					showParameter.setFormId("epa_activitysaveandstart");
					showParameter.getCustomParams().put("activityId", actId);
					showParameter.getCustomParams().put("activityName", actName);
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					showParameter.setCaption(
							ResManager.loadKDString("业务提示", "EvaluationActivityEdit_11", "opmc-epa-formplugin", new Object[0]));
					showParameter.setHasRight(true);
					showParameter.setCloseCallBack(new CloseCallBack(this, "epa_activitysaveandstart"));
					showParameter.getCustomParams().put("source",getView().getFormShowParameter().getCustomParam("source"));
					this.getView().showForm(showParameter);
				}
				break;
			}
			case "auto_add_evaluation_objects": {
				Map<String, Object> resultMap = (Map) closedCallBackEvent.getReturnData();
				if (resultMap == null) {
					return;
				}

				List<Long> activityIds = new ArrayList(10);
				activityIds.add(actId);
				// The prompt shows the number of joined objects for this activity, or 0 when no
				// statistics come back.
				Map<Long, ActObjStatBo> map = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
						.countActObjStatusByActivityIds(activityIds);
				ActObjStatBo actObjStatBo = map.get(actId);
				String title = null;
				if (actObjStatBo != null) {
					title = ResManager.loadKDString("成功添加{0}条。", "EvaluationActivityEdit_12", "opmc-epa-formplugin",
							new Object[]{actObjStatBo.getJoined()});
				} else {
					title = ResManager.loadKDString("成功添加{0}条。", "EvaluationActivityEdit_12", "opmc-epa-formplugin",
							new Object[]{0});
				}

				this.getView().invokeOperation("refresh");
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("epa_activitysaveandstart");
				showParameter.getCustomParams().put("title", title);
				showParameter.getCustomParams().put("activityId", actId);
				showParameter.getCustomParams().put("activityName", actName);
				showParameter.getCustomParams().put("source",getView().getFormShowParameter().getCustomParam("source"));
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setCaption(
						ResManager.loadKDString("业务提示", "EvaluationActivityEdit_11", "opmc-epa-formplugin", new Object[0]));
				showParameter.setHasRight(true);
				showParameter.setCloseCallBack(new CloseCallBack(this, "epa_activitysaveandstart"));
				this.getView().showForm(showParameter);
				break;
			}
			// An empty return ends the chain; otherwise process management for the returned
			// activity opens in a new main tab in view mode.
			case "epa_activitysaveandstart": {
				Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
				if (HRObjectUtils.isEmpty(returnData)) {
					return;
				}

				Long activityId = (Long) returnData.get("activityId");
				String activityName = (String) returnData.get("activityName");
				BaseShowParameter baseShowParameter = new BaseShowParameter();
				baseShowParameter.setFormId("epa_processmanage");
				baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				baseShowParameter.setStatus(OperationStatus.VIEW);
				baseShowParameter.setPkId(activityId);
				// The page id joins this page id, the app id and the activity id, so each activity
				// gets its own page id.
				baseShowParameter.setPageId(getView().getPageId()+getView().getFormShowParameter().getAppId()+activityId);
				String caption = String.format(
						ResManager.loadKDString("执行过程管理-%s", "EvaluationActivityEdit_13", "opmc-epa-formplugin", new Object[0]),
						new Object[]{activityName});
				baseShowParameter.setCaption(caption);
				this.getView().showForm(baseShowParameter);
				break;
			}
			// Stores the returned formula on the form and caches the whole value object as JSON,
			// which getMpRuleSetVO and initFormula later read.
			case "mpruleset": {
				MpRuleSetVO returndata = (MpRuleSetVO)closedCallBackEvent.getReturnData();
				if(returndata != null){
					getModel().setValue("mpruleformula",returndata.getMpformula());
					getView().updateView("mpruleformula");
					getView().getPageCache().put("tempvo", JSON.toJSONString(returndata));
				}
				break;
			}
			default:
				break;
		}

	}

	/**
	 * Dispatches the object-adding task for the activity; its completion returns through the
	 * "auto_add_evaluation_objects" case of closedCallBack.
	 */
	private void startUpAddEvaluationObjects(Long activityId) {
		Map<String, Object> params = new HashMap(16);
		params.put("activity_id", activityId);
		ActivityDispatchUtils.dispatch(this, params, StartUpActivityAddActObjectTask.class.getName(),
				ResManager.loadKDString("启动活动", "EvaluationActivityEdit_14", "opmc-epa-formplugin", new Object[0]),
				true, "auto_add_evaluation_objects");
	}

	private void hideSaveandStartupButton() {
		long activityId = this.getView().getModel().getDataEntity().getLong("id");
		if (activityId != 0L) {
			// Reads the stored status; a saved activity that is not waiting to be executed loses
			// the save-and-start button.
			DynamicObject assessActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
			if (!HRStringUtils.equals(assessActivity.getString("activitystatus"),
					ActivityStatusEnum.TO_BE_EXECUTE.getValue())) {
				this.getView().setVisible(Boolean.FALSE, new String[]{"buttonsavestart"});
			}

		}
	}

	/**
	 * @description: 设置计划下的绩效汇总tab页相关显隐
	 */
	private void setMpRuleVisible(){
		// Decides the panel by cycle type. A CYCLE_YEAR scheme without period assessment hides it.
		// A period-assessed CYCLE_YEAR scheme shows it with yearly texts, forces mpgenway to 1 and
		// hides that field. Other cycle types show the panel and mpgenway with their own texts.
		Boolean visible = (Boolean)this.getModel().getValue(IS_NEEDMPGENWAY);
        DynamicObject cycleType = getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("cycletype");
        if (cycleType != null) {
            // Also the value tested below must be a non-null Boolean, because it is unboxed in
            // if(visible).
            if(CYCLE_YEAR == cycleType.getLong("id")&& !getModel().getDataEntity().getDynamicObject("scheme").getBoolean("isperiodassess")){
                this.getView().setVisible(false, new String[]{"flexpanelap4"});
            } else if(CYCLE_YEAR == cycleType.getLong("id")) {
                lableSetText("labelap31", ResManager
                        .loadKDString("年度需汇总", "EvaluationActivityEdit_15", "opmc-pmd-formplugin", new Object[0]));
                lableSetText("labelap4", ResManager
                        .loadKDString("（开启后，年度结果可由各考核周期结果与年度评估结果汇总生成。）", "EvaluationActivityEdit_16", "opmc-pmd-formplugin", new Object[0]));
                getModel().setValue(MP_GENWAY,1);
                this.getView().setVisible(false, new String[]{MP_GENWAY});
                this.getView().setVisible(true, new String[]{"flexpanelap4"});
            }else{
                lableSetText("labelap31", ResManager
                        .loadKDString("生成年度结果", "EvaluationActivityEdit_17", "opmc-pmd-formplugin", new Object[0]));
                lableSetText("labelap4", ResManager
                        .loadKDString("（开启后，默认考核计划内最后一个考核周期将进行年度结果生成。）", "EvaluationActivityEdit_18", "opmc-pmd-formplugin", new Object[0]));
                this.getView().setVisible(true, new String[]{MP_GENWAY});
                this.getView().setVisible(true, new String[]{"flexpanelap4"});
            }
            // Loads the formula only while summary is requested, and flexpanelap52 follows the
            // same flag.
            if(visible){
            	initFormula();
			}
            this.getView().setVisible(visible, new String[]{"flexpanelap52"});
        }else{
            this.getView().setVisible(false, new String[]{"flexpanelap4"});
        }

		//绩效汇总规则公式字段设置是否必录
		IDataEntityProperty property = this.getModel().getProperty("mpruleformula");
		// Same rule as setMustInputValue: the formula is required only when summary is requested
		// and mpgenway is neither empty nor "2". flexpanelap71 is shown exactly when mpgenway is
		// not "2".
		Boolean mustInput = false;
		if (!"".equals(this.getModel().getValue(MP_GENWAY))
				&& this.getModel().getValue(MP_GENWAY) != null) {
			mustInput = Integer.parseInt((String)this.getModel().getValue(MP_GENWAY)) != 2;
		}

		if (property instanceof FieldProp) {
			((FieldProp)property).setMustInput(visible && mustInput);
		} else if(property instanceof BasedataProp){
			((BasedataProp)property).setMustInput(visible && mustInput);
		}
		getView().setVisible(mustInput,new String[]{"flexpanelap71"});
	}

	/**
	 * Picks the formula source in priority order: the cached "tempvo" JSON, the activity's mprule,
	 * the scheme's mprule, and finally a rule built from the scheme. It then writes the formula
	 * and caches the object, so later calls reuse the cache instead of reloading.
	 */
	private void initFormula(){
		MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
		List<MpRuleSetEntryVO> entryentities = new ArrayList(10);
		mpRuleSetVO.setEntryentities(entryentities);
		if(!StringUtils.isEmpty(this.getView().getPageCache().get("tempvo"))){
			mpRuleSetVO = (MpRuleSetVO)JSON
					.parseObject(this.getView().getPageCache().get("tempvo"), MpRuleSetVO.class);
		}else if(this.getModel().getValue("mprule") != null){
			Long ruleId = getModel().getDataEntity().getDynamicObject("mprule").getLong("id");
			DynamicObject mpRuleDyn = MP_RULE_ENTITY_SERVICE.queryOne(ruleId);
			MpRuleUtils.buildVoByMpRule(mpRuleDyn ,mpRuleSetVO, entryentities);
		}else if(((DynamicObject)this.getModel().getValue("scheme")).getDynamicObject("mprule") != null){
			Long ruleId = getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("mprule").getLong("id");
			DynamicObject mpRuleDyn = MP_RULE_ENTITY_SERVICE.queryOne(ruleId);
			MpRuleUtils.buildVoByMpRule(mpRuleDyn, mpRuleSetVO, entryentities);
		}else {
			MpRuleUtils.buildMpRuleFromScheme(mpRuleSetVO,entryentities, (DynamicObject) this.getModel().getValue("scheme"));
			getModel().setValue("mpruleformula",mpRuleSetVO.getMpformula());
			getView().updateView("mpruleformula");
		}
		// Runs for every source, so the formula field and the cache always reflect the object
		// chosen above.
		getModel().setValue("mpruleformula",mpRuleSetVO.getMpformula());
		getView().updateView("mpruleformula");
		getView().getPageCache().put("tempvo", JSON.toJSONString(mpRuleSetVO));
	}

	/**
	 * @description: 设置绩效汇总公式必录属性
	 * @return 是否需要绩效汇总
	 */
	private Boolean setMustInputValue() {
		// Sets the formula's required flag on the property metadata from two values. For example,
		// isneedmpgenway true with mpgenway "1" makes it required, while mpgenway "2" or an empty
		// value does not.
		Boolean visible = (Boolean)this.getModel().getValue(IS_NEEDMPGENWAY);
		//绩效汇总规则公式字段设置是否必录
		IDataEntityProperty property = this.getModel().getProperty("mpruleformula");
		Boolean mustInput = false;
		if (!"".equals(this.getModel().getValue(MP_GENWAY))
				&& this.getModel().getValue(MP_GENWAY) != null) {
			mustInput = Integer.parseInt((String)this.getModel().getValue(MP_GENWAY)) != 2;
		}

		// Only field and base-data properties accept the flag; any other property type is left
		// unchanged.
		if (property instanceof FieldProp) {
			((FieldProp)property).setMustInput(visible && mustInput);
		} else if(property instanceof BasedataProp){
			((BasedataProp)property).setMustInput(visible && mustInput);
		}

		// Returns the isneedmpgenway value read above, unchanged.
		return visible;
	}

	/**
	 * 根据key获取label控件，设置显示文字
	 * @param key label的key
	 * @param text 为null则为空字符串
	 */
	private void lableSetText(String key, String text) {
		// Skips silently when the form has no control with this key, so callers can name labels
		// that only some layouts contain.
		IFormView view = this.getView();
		Label label = view.getControl(key);
		if (ObjectUtils.isEmpty(label)) {
			return;
		}
		//不能是null
		label.setText(text == null ? "" : text);
	}

	/**
	 * @description: 设置绩效汇总规则默认值
	 */
	private void setMpRuleDefaultValue() {
		// 绩效汇总规则及相关字段设置默认值--scheme
		DynamicObject scheme = getModel().getDataEntity().getDynamicObject("scheme");
		// Copies the four summary settings from the scheme only for an unsaved activity without
		// its own rule, so saved activities keep their values. The panel is evaluated in every
		// case.
		if(getModel().getValue("mprule") == null && getModel().getDataEntity().getLong("id") == 0){
			this.getModel().setValue("isgenextmpsop", scheme.get("isgenextmpsop"));
			this.getModel().setValue("mpsopcategory", scheme.get("mpsopcategory"));
			this.getModel().setValue(MP_GENWAY, scheme.get(MP_GENWAY));
			this.getModel().setValue(IS_NEEDMPGENWAY, scheme.get(IS_NEEDMPGENWAY));
		}
		// Runs after the copy so the visibility and required rules see the scheme's defaults.
		this.setMpRuleVisible();
	}

}
