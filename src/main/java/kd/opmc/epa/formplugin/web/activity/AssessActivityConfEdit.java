/*
 * Drives the edit form of an assessment activity: it holds an edit lock for the record, fills in
 * the period and node time-plan dates for staging activities, and checks the plan dates as the
 * user changes them. afterBindData runs first on each load. It takes the mutex through setMutex
 * unless the record is a completed activity opened as the epa_activity form, and it caches the
 * status that pageRelease and setPageEnable read later. For staging activities it then rebuilds
 * the timeplanentry grid from the rule and cycle scheme and validates every row silently. The
 * page-cache flags "isCheckDataChange", "isLocked" and "id" tie afterBindData, propertyChanged,
 * beforeClosed and pageRelease together.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.formplugin.web.scheme.AssessSchemeViewUtils;

/**
 * Form plugin for the activity configuration page; also listens for row clicks on entry grids.
 */
public class AssessActivityConfEdit extends HRDataBaseEdit implements RowClickEventListener {

	
	private static final Log LOG = LogFactory.getLog(AssessActivityConfEdit.class);

	/**
	 * Gives access to the cycle scheme, the time tag and the tip texts used below.
	 */
	private final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();
	/**
	 * Used only by setPageEnable to find how far evaluation objects have progressed through the
	 * activity's nodes.
	 */
	private final ActivityEvaluationObjectApplicationService actEvalObjService = ActivityEvaluationObjectApplicationService.getInstance();

	/**
	 * Keys of the wizard step controls; initialize registers click listeners on all of them, and
	 * click passes the same array to the wizard switch.
	 */
	private static final String[] WIZARDS = new String[]{"activityinfoap", "activityinfostep", "activityinfolab", "assgroupinfoap", "assgroupinfostep", "assgroupinfolab"};
	/**
	 * Operation key for both taking and releasing the edit mutex, so setMutex and pageRelease must
	 * use the same value.
	 */
	private final static String MODIFY = "modify";
	/**
	 * Months per cycle-type number; formatPeriodDate multiplies it by the time tag's ordinal to
	 * shift period dates.
	 */
	private static final Map <String, Integer> cycleTypeMonthMap = new HashMap <>();
	static {
        cycleTypeMonthMap.put("1010_S", 12);
        cycleTypeMonthMap.put("1020_S", 6);
        cycleTypeMonthMap.put("1030_S", 3);
        cycleTypeMonthMap.put("1040_S", 1);
    }
	
	// 校验locked是否由pagerelease触发互斥锁释放使用的标识
	private final static String IS_LOCKED = "isLocked";
	@Override
	public void initialize() {
		super.initialize();
		addClickListeners(WIZARDS);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		// Only controls that carry a key through TipsSupport can be matched against the wizard
		// keys.
		if(!(source instanceof TipsSupport)) {
			return;
		}
		String key = ((TipsSupport) source).getKey();
		// Message shown by the wizard switch, asking the user to save first.
		String msg = ResManager.loadKDString("请先保存", "AssessActivityConfEdit_0", "opmc-epa-formplugin",
				new Object[0]);
		AssessSchemeViewUtils.wizardSwitch(key,WIZARDS,this.getView(),msg);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// afterBindData sets this flag to "false" after it fills staging data by code, so those
		// edits do not trigger the unsaved-changes prompt on close; any later property change
		// removes the flag and restores the check.
		String isCheckDataChange = this.getPageCache().get("isCheckDataChange");
		boolean notCheck = HRStringUtils.equals("false", isCheckDataChange);
		if (notCheck) {
			e.setCheckDataChange(false);
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		String isLocked = getView().getPageCache().get(IS_LOCKED);
		// Status cached by afterBindData; the key spelling must match the one used there.
		String activityStatus = getView().getPageCache().get("cuurentActivityStatus");
		String formId = getView().getFormShowParameter().getFormId();
		//如果是完成态并且是审批单不释放互斥锁
		if(HRStringUtils.equals(ActivityStatusEnum.COMPLETED.getValue(), activityStatus) && HRStringUtils.equals(formId,"epa_activity")){
			
		}else if(!HRStringUtils.equals("false", isLocked)){
			//只有锁住的时候才释放锁，要不也会弹系统释放的错误信息
			String lockId = this.getPageCache().get("id");
			// Releases the lock under the id that setMutex cached, so pageRelease relies on
			// afterBindData having run setMutex first.
			MutexHelper.release("epa_activity", MODIFY, lockId);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Same condition as in pageRelease: a completed activity opened as epa_activity never
		// takes the lock, so pageRelease also skips releasing it.
		String activityStatus = (String) this.getModel().getValue("activitystatus");
		String formId = getView().getFormShowParameter().getFormId();
		// 完成态的审批单进入时不加锁
		if(HRStringUtils.equals(ActivityStatusEnum.COMPLETED.getValue(), activityStatus) && HRStringUtils.equals(formId,"epa_activity")){
			
		}else{
			setMutex();
		}
		// 初始化tips
		initTips();
		// Cached before setPageEnable, which reads the status back from the page cache rather than
		// the model.
		this.getPageCache().put("cuurentActivityStatus", activityStatus);
		setPageEnable();
		if (!HRStringUtils.equals(activityStatus, ActivityStatusEnum.STAGING.getValue())) {
			return;
		}
		// 根据周期方案设置周期起止日期
		DynamicObject schemeDy = (DynamicObject) getModel().getValue("scheme");
		// With no scheme the period dates are left untouched, but the time plan is still rebuilt
		// below.
		if (!ObjectUtils.isEmpty(schemeDy)) {
			long cycleSchemeId = schemeDy.getLong("cyclescheme.id");
			// A scheme without a cycle scheme ends setup here, so the time plan is not rebuilt and
			// the data-change flag is not set.
			if (cycleSchemeId == 0) {
				return;
			}
			DynamicObject cycleScheme = service.queryCycleScheme(cycleSchemeId);
			getModel().setValue("periodstartdate",
					formatPeriodDate(cycleScheme.getString("pperiodstart"), "1"));
			getModel().setValue("periodenddate",
					formatPeriodDate(cycleScheme.getString("pperiodend"),
							cycleScheme.getString("pperiodendyear")));
			getModel().setValue("timerule","10");
		}
		
		initNodeTimePlanEntry();
		DynamicObjectCollection timePlanEntry = this.getModel().getEntryEntity("timeplanentry");
		// The overall plan spans from the first node's start to the last node's end, which matches
		// the two bounds validatePlaninitDate enforces.
		if(timePlanEntry.size() > 0) {
			getModel().setValue("planstarttime", timePlanEntry.get(0).get("starttime"));
			getModel().setValue("planendtime", timePlanEntry.get(timePlanEntry.size() - 1).get("endtime"));
		}
		for(int i = 0; i < timePlanEntry.size(); ++i) {
			// Checks each generated row without tips; any date that breaks the ordering rules is
			// cleared so the user fills it in.
			this.startTimeValidate(i, false);
			this.endTimeValidate(i, false);
		}
		// Set last, after all code-driven value changes, so only edits made by the user afterwards
		// re-enable the unsaved-changes check.
		this.getPageCache().put("isCheckDataChange", "false");
	}

	/**
	 * @Description
	 * 应用级互斥锁，防止多人同时编辑一张单据
	 */
	private  void setMutex() {
		// Cached so pageRelease can release the same lock id after the model is gone.
		this.getPageCache().put("id",String.valueOf(this.getModel().getValue("id")));
		MutexLockInfo lockInfo = new MutexLockInfo(String.valueOf(this.getModel().getValue("id")), (String) null,
				(String) null, "epa_activity", MODIFY, true, "default");
		StringBuilder msg = new StringBuilder();
		// require fills msg with the reason when another session already holds the lock on this
		// record.
		boolean require = MutexHelper.require(this.getView(), lockInfo, msg);
		if (!require) {
			// Marks the page as not holding the lock so pageRelease does not try to release
			// someone else's lock.
			this.getView().getPageCache().put(IS_LOCKED, "false");
			this.getView().getParentView().showTipNotification(msg.toString());
			this.getView().sendFormAction(this.getView().getParentView());
			// Clears the dirty flag so close does not stop to ask about unsaved changes.
			this.getModel().setDataChanged(false);
			this.getView().close();
		}
	}

	/**
	 * 设置节点时间分配
	 */
	private void initNodeTimePlanEntry() {
		// The rule's entry list decides which nodes get rows and in what order; the cycle scheme
		// only supplies their dates.
		DynamicObject ruleDy = (DynamicObject) getModel().getValue("rule");
		if (ObjectUtils.isEmpty(ruleDy)) {
			return;
		}

		Map<Long, DynamicObject> nodeMap = getNodeInfoOfScheme();
		DynamicObjectCollection nodeInfoCol = ruleDy.getDynamicObjectCollection("entryentity");
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		// Existing rows are deleted and rebuilt on every call, so any times typed earlier are
		// replaced by the scheme dates.
		model.beginInit();
		model.deleteEntryData("timeplanentry");
		TableValueSetter vs = new TableValueSetter();
		vs.addField("activity", new Object[0]);
		vs.addField("starttime", new Object[0]);
		vs.addField("endtime", new Object[0]);
		Iterator<DynamicObject> nodeIterator = nodeInfoCol.iterator();
		while(nodeIterator.hasNext()) {
			DynamicObject node = nodeIterator.next();
			// Nodes with isshow false get no row in the time plan.
			if (!node.getBoolean("isshow")) {
				continue;
			}
			Date startTime = null;
			Date endTime = null;
			DynamicObject nodeInfo = nodeMap.get(node.getLong("node.id"));
			// A node the cycle scheme does not list still gets a row, with empty start and end
			// times.
			if (!ObjectUtils.isEmpty(nodeInfo)) {
				startTime = formatPeriodDate(nodeInfo.getString("periodstart"), nodeInfo.getString("periodstartyear"));
				endTime = formatPeriodDate(nodeInfo.getString("periodend"), nodeInfo.getString("periodendyear"));
			}
			
			// Values follow the field order registered above: activity, starttime, endtime.
			vs.addRow(new Object[]{node.getLong("node.id"), startTime, endTime});
		}
		model.batchCreateNewEntryRow("timeplanentry", vs);
		model.endInit();
		// Rows were created inside beginInit/endInit, so the grid is refreshed explicitly.
		getView().updateView("timeplanentry");
	}
	/**
	 * 
	 * @Description
	 * 处于执行中的时候无法再修改开始结束日期，已分配的也无法再修改时间
	 */
	private void setPageEnable() {
		String cuurentActivityStatus = this.getPageCache().get("cuurentActivityStatus");
		if(HRStringUtils.equals(cuurentActivityStatus, ActivityStatusEnum.EXECUTING.getValue())) {
			// While executing, both date-range groups are locked; the lines below then decide
			// daterangefield again from the staging check.
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"daterangefield","daterangefield1"});
		}
		if(HRStringUtils.equals(cuurentActivityStatus, ActivityStatusEnum.STAGING.getValue())) {
			this.getView().setEnable(Boolean.valueOf(true), new String[]{"daterangefield"});
		}else {
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"daterangefield"});
		}
		// The close button is shown only for completed activities, where it replaces the hidden
		// save button.
		this.getView().setVisible(Boolean.valueOf(false), new String[]{"buttonclose"});
		//完成态不能编辑直接返回查看
		if(HRStringUtils.equals(cuurentActivityStatus, ActivityStatusEnum.COMPLETED.getValue())) {
			this.getView().setStatus(OperationStatus.VIEW);
			this.getView().setVisible(Boolean.valueOf(false), new String[] { "buttonsave" });
			this.getView().setVisible(Boolean.valueOf(true), new String[] { "buttonclose" });
		}
		DynamicObjectCollection timePlanEntry = this.getModel().getEntryEntity("timeplanentry");
		List<Integer> nodeIndex = new ArrayList<>(16);
		for(int index = 0; index < timePlanEntry.size(); ++index) {
			// Node indexes are 1-based, so a grid of 3 rows queries nodes 1, 2 and 3.
			nodeIndex.add(index + 1);
		}
		if(!ObjectUtils.isEmpty(nodeIndex)) {
			 Integer maxIndex = actEvalObjService.queryMaxProgressNodeStatusByActId(this.getModel().getDataEntity().getLong("id"), nodeIndex);
			 if(!ObjectUtils.isEmpty(maxIndex)) {
				 // The 1-based node index maps to grid row maxIndex - 1; e.g. maxIndex 3 locks the
				 // start time of row 2, and setTimePlanEnable then locks both times of rows 0 and
				 // 1.
				 this.getView().setEnable(Boolean.valueOf(false), maxIndex - 1, new String[]{"starttime"});
				 this.setTimePlanEnable(maxIndex - 1);
			 }
		}
		
	}
	/**
	 * @Description
	 * 已分配的节点时间无法再编辑
	 * @param index
	 */
	private void setTimePlanEnable(int index) {
		// Walks from index down to 0 but only acts on rows below index, so row index itself keeps
		// its end time editable.
		for(int startIndex = index; startIndex >= 0; --startIndex) {
			if(startIndex < index) {
				this.getView().setEnable(Boolean.valueOf(false), startIndex, new String[]{"starttime","endtime"});
			}
		}
	}
	/**
	 * 查询方案中的节点时间
	 *
	 * @return
	 */
	private Map<Long, DynamicObject> getNodeInfoOfScheme() {
		Map<Long, DynamicObject> nodeMap = new HashMap<>(16);
		DynamicObject schemeDy = (DynamicObject) getModel().getValue("scheme");
		if (!ObjectUtils.isEmpty(schemeDy)) {
			long cycleSchemeId = schemeDy.getLong("cyclescheme.id");
			if (cycleSchemeId == 0) {
				return nodeMap;
			}
			DynamicObject cycleScheme = service.queryCycleScheme(cycleSchemeId);
			DynamicObjectCollection processInfos = cycleScheme.getDynamicObjectCollection("entryentity");
			// Keys each cycle scheme entry by its node id; when two entries share a node, the
			// merge function keeps the first one.
			nodeMap = processInfos.stream().collect(Collectors.toMap(processInfo -> processInfo.getDynamicObject("passessnode").getLong("id"), Function.identity(), (key1, key2) -> key1));
		}
		return nodeMap;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		// Both checks run on every property change and return early unless the changed field is
		// one they check.
		validatePlanDate(args);
		validatePlaninitDate(args);
		String isCheckDataChange = this.getPageCache().get("isCheckDataChange");
		// 修改了字段还原isCheckDataChange
		if (HRStringUtils.equals("false", isCheckDataChange)) {
			this.getPageCache().remove("isCheckDataChange");
		}
	}

	/**
	 * Keeps the overall plan bounds around the time plan: the plan start must not be after row 0's
	 * start, and the plan end must not be before the last row's end.
	 */
	private void validatePlaninitDate(PropertyChangedArgs args) {
		DynamicObjectCollection timePlanEntry = this.getModel().getEntryEntity("timeplanentry");
		if (ObjectUtils.isEmpty(timePlanEntry)) {
			return;
		}
		String name = args.getProperty().getName();
		if (HRStringUtils.equals(name, "planstarttime")){
			// 判断考核执行起始日期-小于等于首个活动的计划开始日期
			Date planStartTime = (Date) this.getModel().getValue("planstarttime");
			Date startTime = timePlanEntry.get(0).getDate("starttime");
			if(planStartTime == null || startTime == null) {
				return;
			}
			if(planStartTime.after(startTime)) {
				// Clearing the value fires propertyChanged again, but the null check above makes
				// that second pass a no-op.
				this.getModel().setValue("planstarttime", (Object)null);
				this.getView().showErrorNotification(ResManager.loadKDString("“考核执行起始日期”应小于或等于首个绩效活动的“计划开始日期”","AssessActivityConfEdit_1", "opmc-epa-formplugin", new Object[0]));
			}
		}else
		if (HRStringUtils.equals(name, "planendtime")) {
			//考核执行截至日期>=最有一个绩效活动的计划结束日期
			Date planEndTime  = (Date) this.getModel().getValue("planendtime");
			Date endTime = timePlanEntry.get(timePlanEntry.size() - 1).getDate("endtime");
			if(planEndTime == null||endTime==null) {
				return;
			}
			if(planEndTime.before(endTime)) {
				this.getModel().setValue("planendtime", (Object)null);
				this.getView()
						.showErrorNotification(ResManager.loadKDString("“考核执行截止日期”应大于或等于最有一个绩效活动的“计划结束日期”","AssessActivityConfEdit_2", "opmc-epa-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * @Description
	 * 验证开始时间结束时间的合法性
	 * @param args
	 */
	private void validatePlanDate(PropertyChangedArgs args) {
		String name = args.getProperty().getName();
		// Only the first change in the set is checked, so its row index decides which row is
		// validated.
		ChangeData changeInfo = args.getChangeSet()[0];
		int rowIndex = changeInfo.getRowIndex();
		if (HRStringUtils.equals(name, "starttime")) {
			startTimeValidate(rowIndex,true);
		}else
		if (HRStringUtils.equals(name, "endtime")) {
			endTimeValidate(rowIndex,true);
		}
	}
	/**
	 * Clears the row's end time when it breaks an ordering rule, with a tip only when showTips is
	 * true. On the last row the end must not be after planendtime. On other rows the next row's
	 * start must be strictly after this end, and this row's start must be strictly before it.
	 * Setting the value to null re-enters through propertyChanged and stops at the null check.
	 */
	private void endTimeValidate(int rowIndex,boolean showTips) {
		DynamicObjectCollection timePlanEntry = (DynamicObjectCollection) this.getModel()
				.getEntryEntity("timeplanentry");
		Date endTime = (Date) this.getModel().getValue("endtime", rowIndex);
		DynamicObject activity = (DynamicObject) this.getModel().getValue("activity", rowIndex);
		Date planEndTime  = (Date) this.getModel().getValue("planendtime");
		if((endTime != null) && (activity != null)) {
			Date startTime = (Date) this.getModel().getValue("starttime", rowIndex);
			String msg = null;
			if (rowIndex >= timePlanEntry.size() - 1) { 
				// 1.判断最后一行数据的结束日期-必须小于等于考核执行截止日期
				if(planEndTime!= null && endTime.after(planEndTime)) {
					msg = ResManager.loadKDString("{0}的“计划结束日期”须小于等于绩效流程执行计划的“考核执行截止日期”","AssessActivityConfEdit_3", "opmc-epa-formplugin",
							new Object[]{ activity.getLocaleString("name").getLocaleValue() });
				}

			}else {
				//2.下一个绩效活动的计划开始日期须大于该活动的计划结束日期
				Date nextRowStartTime = (Date) this.getModel().getValue("starttime", rowIndex + 1);
				// Equal dates fail: a next start on the same instant as this end is rejected
				// because it is not after it.
				if((nextRowStartTime != null) && !nextRowStartTime.after(endTime)) {
					DynamicObject preActivity = (DynamicObject) this.getModel().getValue("activity", rowIndex + 1);
					msg = ResManager.loadKDString("{0}的“计划结束日期”须小于{1}的“计划开始日期”","AssessActivityConfEdit_4", "opmc-epa-formplugin",
							new Object[]{ activity.getLocaleString("name").getLocaleValue(), preActivity.getLocaleString("name").getLocaleValue() });
				}
				//3.结束日期大于开始日期
				if(startTime!=null&&!startTime.before(endTime)) {
					msg = ResManager.loadKDString("{0}的“计划结束日期”须大于“计划开始日期”","AssessActivityConfEdit_5", "opmc-epa-formplugin",
							new Object[]{ activity.getLocaleString("name").getLocaleValue()});
				}
			}
			if(!HRStringUtils.isEmpty(msg)) {
				if(showTips) {
					this.getView().showTipNotification(msg);
				}
				this.getModel().setValue("endtime", (Object)null, rowIndex);
			}
		}
	}
	/**
	 * @Description
	 * 开始日期必须大于等于流程执行计划的“考核执行起始日期”，
	 * 						大于前一个活动计划的结束日期
	 * @param rowIndex
	 */
	private void startTimeValidate(int rowIndex,boolean showTips) {
		// Mirrors endTimeValidate: row 0 must not start before planstarttime, and later rows must
		// start strictly after the previous row's end and strictly before their own end. The last
		// failing rule's message wins, and the start time is cleared.
		Date startTime = (Date) this.getModel().getValue("starttime", rowIndex);
		DynamicObject activity = (DynamicObject) this.getModel().getValue("activity", rowIndex);
		Date planStartTime = (Date) this.getModel().getValue("planstarttime");
		if((startTime != null) && (activity != null)) {
			Date endTime = (Date) this.getModel().getValue("endtime", rowIndex);
			String msg = null;
			if (rowIndex == 0) {
				// 1.首个绩效活动的计划开始日期须大于等于考核执行起始日期
				if(planStartTime!= null && planStartTime.after(startTime)) {
					msg = ResManager.loadKDString("{0}的“计划开始日期”须大于等于绩效流程执行计划的“考核执行起始日期”","AssessActivityConfEdit_6", "opmc-epa-formplugin",
							new Object[]{ activity.getLocaleString("name").getLocaleValue() });
				}

			}else {
				//2.上一个绩效活动的计划结束日期小于该活动的计划开始日期
				Date preRowEndTime = (Date) this.getModel().getValue("endtime", rowIndex - 1);
				if((preRowEndTime != null) && !preRowEndTime.before(startTime)) {
					DynamicObject preActivity = (DynamicObject) this.getModel().getValue("activity", rowIndex - 1);
					msg = ResManager.loadKDString("{0}的“计划开始日期”须大于{1}的“计划结束日期”","AssessActivityConfEdit_7", "opmc-epa-formplugin",
							new Object[]{ activity.getLocaleString("name").getLocaleValue(), preActivity.getLocaleString("name").getLocaleValue()});
				}
				//3.结束日期大于开始日期
				if(endTime!=null&&!startTime.before(endTime)) {
					msg = ResManager.loadKDString("{0}的“计划开始日期”须小于“计划结束日期”","AssessActivityConfEdit_8", "opmc-epa-formplugin",
							new Object[]{ activity.getLocaleString("name").getLocaleValue()});
				}
			}
			if(!HRStringUtils.isEmpty(msg)) {
				if(showTips) {
					this.getView().showTipNotification(msg);
				}
				this.getModel().setValue("starttime", (Object)null, rowIndex);
			}
		}
	}
	/**
	 * 根据周期方案设置日期
	 *
	 * @param periodStartStr
	 * @param yearType
	 * @return
	 */
	private Date formatPeriodDate(String periodStartStr, String yearType) {
		// Builds "yyyy-" plus periodStartStr, so periodStartStr must be in MM-dd form or parsing
		// fails and today's date is returned.
		String year = HRDateTimeUtils.format((Date) getModel().getValue("year"), "yyyy");
		//年份类型为2时取当前日期的下一年
		if (HRStringUtils.equals(yearType, "2")) {
			// Year type "2" uses the year after the current system date, not the year after the
			// form's year field.
			year = HRDateTimeUtils.format(HRDateTimeUtils.addYear(new Date(), 1), "yyyy");
		}
		try {
			Date date = HRDateTimeUtils.parseDate(year + "-" + periodStartStr, "yyyy-MM-dd");
			//当前时间标签
			DynamicObject executeScheme  = (DynamicObject) getModel().getValue("executescheme");
			// The time tag comes from the execute scheme; a missing executescheme or time tag is
			// not caught here, since only ParseException is handled.
			DynamicObject timeTag = service.queryTimmTag(executeScheme.getDynamicObject("timetag").getLong("id"));
			int monthAdd = 0;
			// Every time tag except the one numbered 101010_S shifts the date by whole cycles. The
			// digits after the first character of the tag name give its ordinal n, and the shift
			// is (n - 1) times the cycle's months, e.g. ordinal 3 with a 3-month cycle gives 6
			// months.
			if(!HRStringUtils.equals(timeTag.getString("number"),"101010_S")) {
				String cycleType = timeTag.getDynamicObject("cycletype").getString("number");
				// A cycle-type number missing from cycleTypeMonthMap makes get return null, and
				// unboxing it throws.
				monthAdd = (Integer.parseInt(timeTag.getString("name").substring(1)) - 1) * cycleTypeMonthMap.get(cycleType);
			}
			date = calcInstanceDate(date,monthAdd);
			return date;
		} catch (ParseException exception) {
			LOG.error(exception);
			// On a parse failure the date falls back to today with the time part truncated, so
			// callers always receive a date.
			return HRDateTimeUtils.truncateDate(new Date());
		}
	}
	
	/**
	 * 
	 * @Description
	 * 按时间标签对应的周期偏移月份，求取新的日期
	 * @param date 需要增加月份的日期
	 * @param monthAdd 需要增加的月份
	 * @return Date 返回新的日期
	 */
	public static Date calcInstanceDate(Date date,int monthAdd) {
		// A negative offset, e.g. from an ordinal of 0, leaves the date unchanged.
		if(monthAdd < 0) {
			return date;
		}
		Calendar instance = Calendar.getInstance();
		instance.setTime(date);
		// Calendar.add moves the month and clamps the day to the target month's length when that
		// month is shorter.
		instance.add(Calendar.MONTH, monthAdd);
		return instance.getTime();
	}
	//设置tips
	private void initTips() {
		// daterangefield1 is a form-level control and gets its tip through metadata; the three
		// grid columns need setColumnTips.
		this.setTips("daterangefield1");
		this.setColumnTips("activity");
		this.setColumnTips("starttime");
		this.setColumnTips("endtime");
	}
	private void setTips(String key) {
		DynamicObject dy = this.getModel().getDataEntity();
		// The tip text is computed from the current data entity, so it reflects the values bound
		// at load time.
		String tipContent = service.getTips("epa_activity", key, dy);
		if(StringUtils.isNotBlank(tipContent)) {
			Map<String, Object> props = new HashMap<>(16);
			Tips tips = new Tips();
			tips.setType("text");
			tips.setContent(new LocaleString(tipContent));
			props.put("tips", tips);
			// The tip is pushed as control metadata; when getTips returns blank, the control keeps
			// whatever tip it had before.
			this.getView().updateControlMetadata(key, props);
		}
	}
	private void setColumnTips(String key) {
		DynamicObject dy = this.getModel().getDataEntity();
		String tipContent = service.getTips("epa_activity", key, dy);
		if(StringUtils.isNotBlank(tipContent)) {
			EntryGrid entryGrid = (EntryGrid)this.getControl("timeplanentry");
			Map<String, Object> map = new HashMap<>(16);
			Map<String, Object> contentMap = new HashMap<>(16);
			// The column tip content is keyed only under zh_CN.
			contentMap.put("zh_CN", tipContent);
			map.put("content", contentMap);
			map.put("type", "text");
			entryGrid.setColumnProperty(key, "tips", map);
		}
	}

}
