/*
 * Drives the form on which the current user handles one interview task. On open it checks that the
 * task is not expired, that it belongs to the current user and that no live edit lock blocks it.
 * It then fills the form from the interview object and its linked record and opinion entities, and
 * styles the status bar and buttons from the task status and node type. The page cache carries
 * state between callbacks: first-entry flag, node type, reviewer-edit flag, node index, isAudit,
 * the modify flag and the submit handshake. On audit nodes a mutex on the interview object is
 * taken after binding and released on return, on submit and on page release.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessStatusEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.external.hrpi.IEmployeeService;

import org.apache.commons.collections.MapUtils;

/**
 * 面谈任务处理界面插件
 */
public class InterviewTaskProcessPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static final Log log = LogFactory.getLog(InterviewTaskProcessPlugin.class);
	@SuppressWarnings("deprecation")
	private static final IEmployeeService EMPLOYEE_SERVICE = IEmployeeService.getInstance();

	private final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE =
			FlowRuProcApplicationService.getInstance();
	private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE =
			AssessActivityEntityService.getInstance();
	private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
	private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE =
			AssessActivityApplicationService.getInstance();
	private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE =
			FlowRuSecondDomainService.getInstance();
	private static final InterviewObjApplication INTERVIEW_OBJ_APPLICATION = InterviewObjApplication.getInstance();
	/**
	 * Page-cache key under which initInterObjInfo stores the interview object id as a string.
	 */
	private static final String INTEROBJID = "interObjId";

	/**
	 * Page-cache key for the unsaved-change flag. It is set to "false" after binding and to "true"
	 * by propertyChanged on tracked fields. It is removed after operations and on a confirmed
	 * exit, and beforeClosed reads it to decide whether to prompt.
	 */
	private static final String ISMODIFY = "isModify";

	/**
	 * Runs its setup once per page: the "notfirstEnter" cache flag makes repeated calls return
	 * early, and pages opened from the handled list skip all of it. Node type and reviewercanedit
	 * are cached before setTaskStatus because setViewOperationStatus and setBtnVisible read them
	 * from the cache.
	 */
	@Override
	public void initialize() {
		super.initialize();
		String isFromIntered = (String) this.getView().getFormShowParameter().getCustomParam("InteredList");
		// 已处理列表进入的不需要执行以下操作，新开的页面会重复执行了
		if (HRStringUtils.isNotEmpty(isFromIntered) && "true".equals(isFromIntered)) {
			return;
		}
		IPageCache pageCache = this.getPageCache();
		String notfirstEnter = pageCache.get("notfirstEnter");
		if (HRStringUtils.isNotEmpty(notfirstEnter) && HRStringUtils.equals("true", notfirstEnter)) {
			return;
		}
		// 第一次进入界面首先执行该部分
		pageCache.put("notfirstEnter", "true");

		Long taskId = getTaskId();
		initNodeType(pageCache, taskId);
		// 缓存审核人是否可编辑
		initRoleDefReviewerCanEdit(pageCache, taskId);
		// 设置面谈状态
		setTaskStatus();
		// 设置pagecache节点类型标识
		setAuditCache(taskId);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		initShowPerfResult();
	}

	/**
	 * Reads isshowperfret from the bound interact object; when it is false, both the grade field
	 * and the score field are hidden, although initOtherInterInfo still fills them.
	 */
	private void initShowPerfResult() {
		boolean isShow = this.getModel().getDataEntity().getBoolean("interact.isshowperfret");
		if (!isShow) {
			// 不显示，绩效等级和得分隐藏
			this.getView().setVisible(false, "fsoptext", "flop");
		}
	}

	/**
	 * Caches the node role's reviewercanedit as a string; setViewOperationStatus forces view mode
	 * on audit nodes only when this string is exactly "false".
	 */
	private void initRoleDefReviewerCanEdit(IPageCache pageCache, Long taskId) {
		DynamicObject roleDefDy = FLOW_RU_PROC_APPLICATION_SERVICE.queryNodeRoleByTask(taskId);
		String reviewercanedit = roleDefDy.getString("reviewercanedit");
		pageCache.put("reviewercanedit", reviewercanedit);
	}

	/**
	 * Stores the node type as a decimal string, or as an empty string when none is found, because
	 * the page cache holds strings; getNodeType maps the empty string back to null.
	 */
	private void initNodeType(IPageCache pageCache, Long taskId) {
		Long nodeType = FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskId(taskId);
		pageCache.put("nodeType", null == nodeType ? "" : Long.toString(nodeType));
	}

	private Long getNodeType() {
		IPageCache pageCache = this.getPageCache();
		String nodeType = pageCache.get("nodeType");
		if (HRStringUtils.isEmpty(nodeType)) {
			return null;
		} else {
			return Long.parseLong(nodeType);
		}
	}

	/**
	 * Can cancel the open before the form shows. The caption comes from the performance file's
	 * localized name on every entry path. Pages not opened from the handled list are then
	 * cancelled in three cases: the task status equals the EXPIRED code, the task's handler
	 * differs from the current user, or checkMutex finds a live lock.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter formShowParameter = e.getFormShowParameter();
		Object interObjId = formShowParameter.getCustomParam("pkId");
		DynamicObject interObj = BusinessDataServiceHelper.loadSingle(interObjId, "epa_interobj");
		if (!HRObjectUtils.isEmpty(interObj)) {
			String name = new LocaleString(interObj.getString("perffile.name")).getLocaleValue();
			formShowParameter.setCaption(ResManager.loadKDString("{0}的面谈记录表", "InterviewTaskProcessPlugin_0",
					"opmc-epa-formplugin", name));
		}

		String isFromIntered = (String) formShowParameter.getCustomParam("InteredList");
		// 已处理列表进入的不需要执行以下操作，新开的页面会重复执行了
		if (HRStringUtils.isNotEmpty(isFromIntered) && "true".equals(isFromIntered)) {
			return;
		}
		Object taskId = formShowParameter.getCustomParam("taskId");
		// taskId may arrive as a String or a Long; for example, "123" is parsed to 123L, and a
		// Long is unboxed as it is.
		long taskIdValue;
		if (taskId instanceof String) {
			taskIdValue = Long.parseLong((String) taskId);
		} else {
			taskIdValue = (Long) taskId;
		}
		// Besides returning the status, getTaskStatus caches the flow node index the first time it
		// runs; setBtnVisible later uses that index to decide whether the back button shows.
		String taskStatus = getTaskStatus(taskIdValue);
		if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())) {
			e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "InterviewTaskProcessPlugin_1",
					"opmc-epa-formplugin"));
			e.setCancel(true);
			return;
		}
		// Reloads the task by primary key so its handler id can be compared with the logged-in
		// user id.
		DynamicObject ruTask = FLOW_RU_SECOND_DOMAIN_SERVICE.queryTaskByPkValue(Long.parseLong(taskId.toString()));
		long handler = ruTask.getLong("handler.id");
		long currUserId = RequestContext.get().getCurrUserId();
		if (currUserId != handler) {
			e.setCancelMessage(ResManager.loadKDString("该任务已失效或不属于当前处理人。", "InterviewTaskProcessPlugin_2",
					"opmc-epa-formplugin"));
			e.setCancel(true);
			return;
		}
		// 检查互斥
		checkMutex(e, ruTask);

	}

	/**
	 * The steps run in order. initInterObjInfo fills the fields and caches the object id. setMutex
	 * locks only pages that setAuditCache marked as audit. The modify flag then restarts at
	 * "false", so only later edits mark the form dirty. The task status change comes last.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initInterObjInfo();
		// 发起互斥
		this.setMutex();

		// 设置默认ismodify为false
		this.getView().getPageCache().put(ISMODIFY, "false");

		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (status == OperationStatus.VIEW) {
			getView().setEnable(Boolean.FALSE, "attachmentpanelap");
		}
		// 变更任务状态
		this.changeTaskStatus();

	}

	/**
	 * Moves a task whose status is the ASSESS_WAITING code to ASSESSING on open; any other status
	 * is left untouched. Pages from the handled list and pages without a taskId are skipped.
	 */
	private void changeTaskStatus() {
		String isFromIntered = (String) this.getView().getFormShowParameter().getCustomParam("InteredList");
		Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
		// 已处理列表进入的不需要执行以下操作，新开的页面会重复执行了
		if ((HRStringUtils.isNotEmpty(isFromIntered) && "true".equals(isFromIntered)) || null == taskId) {
			return;
		}
		DynamicObject ruTask = FLOW_RU_SECOND_DOMAIN_SERVICE.queryTaskByPkValue(Long.parseLong(taskId.toString()));
		String taskStatus = ruTask.getString("taskstatus");
		if (AssessStatusEnum.ASSESS_WAITING.getCode().equals(taskStatus)) {
			ruTask.set("taskstatus", AssessStatusEnum.ASSESSING.getCode());
			FLOW_RU_SECOND_DOMAIN_SERVICE.saveTask(ruTask);
		}
	}

	/**
	 * Loads the epa_interobj record named by the pkId parameter. initPersonInfo must run before
	 * initOtherInterInfo, because the latter reads evalobj.activity.id, which initPersonInfo has
	 * just written into the model.
	 */
	private void initInterObjInfo() {
		Long interObjId = requireInterObjId();
		this.getView().getPageCache().put(INTEROBJID, String.valueOf(interObjId));
		DynamicObject interObj = BusinessDataServiceHelper.loadSingle(interObjId, "epa_interobj");
		// 人员信息
		initPersonInfo(interObj);
		// 面谈地点，访谈时间，面谈人
		initOtherInterInfo(interObj);
		// 说明是从已处理列表进入面谈任务处理界面，设置按钮可见性
		String isFromIntered = (String) this.getView().getFormShowParameter().getCustomParam("InteredList");
		if (HRStringUtils.isNotEmpty(isFromIntered) && "true".equals(isFromIntered)) {
			// Pages opened from the handled list show only the close button, and the status bar is
			// hidden.
			setBtnVisible("1");
			getView().setVisible(Boolean.FALSE, "interstatusap");// 隐藏状态栏
		}
		initEvaResultInfo(interObj);

	}

	/**
	 * Returns null when there is no show parameter or no pkId. Otherwise a String is parsed and
	 * any other value is cast to Long, in the same way as getTaskId.
	 */
	private Long requireInterObjId() {
		if (ObjectUtils.isEmpty(this.getView().getFormShowParameter())) {
			return null;
		}
		Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
		log.info("InterviewTaskProcessPlugin-pkId: {}", pkId);
		if (ObjectUtils.isEmpty(pkId)) {
			return null;
		}
		long pkIdValue;
		if (pkId instanceof String) {
			pkIdValue = Long.parseLong((String) pkId);
		} else {
			pkIdValue = (Long) pkId;
		}
		return pkIdValue;
	}

	/**
	 * Walks the areaentity rows. The row whose area id is 12 points at an epa_actins record, which
	 * supplies place, time, grade and score. The row whose area id is 13 points at an epa_interins
	 * record, which supplies the opinion fields. The default interviewer is the current user,
	 * replaced by the record's user in the cases checked below.
	 */
	@SuppressWarnings("deprecation")
	private void initOtherInterInfo(DynamicObject interObj) {
		// 默认面谈人
		long currUserId = RequestContext.get().getCurrUserId();
		DynamicObjectCollection areaEntitys = interObj.getDynamicObjectCollection("areaentity");
		for (DynamicObject area : areaEntitys) {
			if (area.getLong("area.id") == 12L) {
				// 面谈记录实体
				DynamicObject actinsInfo = BusinessDataServiceHelper.loadSingle(area.getLong("areains"), "epa_actins");
				if (actinsInfo != null) {
					getModel().initValue("actins", actinsInfo.getLong("id"));
					getModel().initValue("interplace", actinsInfo.getString("interplace"));
					getModel().initValue("intertime", actinsInfo.getString("intertime"));
					// 面谈结果信息
					try {
						long activityId = this.getModel().getDataEntity().getLong("evalobj.activity.id");
						DynamicObject atcivityDy = ACTIVITY_ENTITY_SERVICE.queryAssessFormByActivity(activityId);
						Long assessFormId = atcivityDy.getLong("assessform_id");
						DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(assessFormId);
						// 如果绩效等级不为空，则按照方案设置得等级组显示
						DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
						String numAccuracy = assessForm.getString("numaccuracy");
						String scaleType = assessForm.getString("scaletype");
						if (sumperflevel != null) {

							Long sumPerfLevelId = (Long) sumperflevel.getPkValue();
							DynamicObject sumPerfLevel = ASSESS_ACTIVITY_APPLICATION_SERVICE
									.queryPerfLevelById(sumPerfLevelId);
							DynamicObjectCollection levelEntry = sumPerfLevel.getDynamicObjectCollection("entryentity");
							Map<String, String> levelMap = new HashMap<>(16);
							for (DynamicObject dy : levelEntry) {
								int seq = dy.getInt("seq");
								levelMap.put(String.valueOf(seq), dy.getString("levelname"));
							}
							getModel().initValue("flop", levelMap.get(interObj.getString("flop")));
						} else {
							getModel().initValue("flop", interObj.getString("flop"));
						}
						// The score is rounded to numaccuracy decimals with the rounding mode that
						// ScalaTypeEnum gives for scaletype; for example, 87.4567 with numaccuracy
						// "2" becomes 87.46 under half-up rounding.
						BigDecimal sop = interObj.getBigDecimal("fsop");
						sop = sop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
						getModel().initValue("fsoptext", sop);

					} catch (Exception e) {
						log.error("面谈任务页面赋值综合绩效等级和综合绩效得分报错：{}", e.getMessage());
					}
				}
				// 如果是从已完成列表进来的，则面谈人为 面谈记录表的面谈人；否则，若是从待办列表进来的，并且面谈结果为已办时，如果面
				// 谈记录面谈人不为空，则面谈人为面谈记录上的面谈人
				String isFromIntered = (String) this.getView().getFormShowParameter().getCustomParam("InteredList");
				// Pages from the handled list take the interviewer from the record's user.id, and
				// continue skips the status check below.
				if (HRStringUtils.isNotEmpty(isFromIntered) && "true".equals(isFromIntered)) {
					currUserId = actinsInfo == null ? currUserId : actinsInfo.getLong("user.id");
					continue;
				}
				// When the task status is "40" and the record already names a user, that user
				// becomes the interviewer instead of the current user.
				Long taskId = getTaskId();
				String taskStatus = getTaskStatus(taskId);
				if (HRStringUtils.isNotEmpty(taskStatus) && "40".equals(taskStatus)
						&& actinsInfo != null && !ObjectUtils.isEmpty(actinsInfo.getDynamicObject("user"))) {
					currUserId = actinsInfo.getLong("user.id");
				}

			} else if (area.getLong("area.id") == 13L) {
				// 面谈意见实体
				DynamicObject interinsInfo = BusinessDataServiceHelper.loadSingle(area.getLong("areains"),
						"epa_interins");

				if (interinsInfo != null) {
					getModel().initValue("interins", interinsInfo.getLong("id"));
					getModel().initValue("confirmation", interinsInfo.getString("confirmation"));
					getModel().initValue("confirmation_tag", interinsInfo.getString("confirmation_tag"));
					getModel().initValue("enhancement", interinsInfo.getString("enhancement"));
					getModel().initValue("enhancement_tag", interinsInfo.getString("enhancement_tag"));
					getModel().initValue("improvement", interinsInfo.getString("improvement"));
					getModel().initValue("improvement_tag", interinsInfo.getString("improvement_tag"));
					getModel().initValue("suggestion", interinsInfo.getString("suggestionsuggestion"));
					getModel().initValue("suggestion_tag", interinsInfo.getString("suggestionsuggestion_tag"));
				}
			}
		}
		// Written once after the loop, so the value set by the last matching area row wins; the
		// two panels are refreshed so that the initValue calls show.
		getModel().initValue("user", currUserId);
		getView().updateView("actinsflex");
		getView().updateView("interinsflex");
	}

	/**
	 * Fills the person header. The employee service is asked for one employee's company service
	 * age as of now; its reply carries a "success" flag and a "data" map keyed by employee id. The
	 * label stays "-" when the call throws, reports failure, or has no companyWorkAge entry.
	 */
	private void initPersonInfo(DynamicObject interObj) {

		// 获取司龄
		Map<String, Object> requestParam = Maps.newHashMapWithExpectedSize(3);
		Long employeeId = interObj.getLong("employee.id");
		List<Object> employeeIds = new ArrayList<>(10);
		if (employeeId != null) {
			employeeIds.add(employeeId);
		}
		requestParam.put("sign", "employee");
		requestParam.put("signList", employeeIds);
		requestParam.put("dateTime", new Date());
		String companyAge = "-";
		try {
			Map<String, Object> queryResult = EMPLOYEE_SERVICE.listPersonServiceAgeWithIds(requestParam);
			Boolean success = (Boolean) queryResult.get("success");
			if (success) {
				Map<Long, Map> ageRetMap = (Map) queryResult.get("data");
				Map map = ageRetMap.get(employeeId);
				if (map != null && map.containsKey("companyWorkAge")) {
					BigDecimal entservicelen = (BigDecimal) map.get("companyWorkAge");
					// A null age shows "0", and stripTrailingZeros trims the value; for example,
					// 3.50 shows "3.5" and 2.00 shows "2".
					entservicelen = (entservicelen == null) ? BigDecimal.ZERO : entservicelen;
					companyAge = entservicelen.stripTrailingZeros().toPlainString();
				}
			}
		} catch (Exception e) {
			log.error("InterviewTaskProcessPlugin.EMPLOYEE_SERVICE.listPersonServiceAgeWithIds   error, requestParam:"
					+ requestParam);
			log.error(e);
		}

		Label companyageLabel = this.getControl("companyage");
		companyageLabel.setText(companyAge);

		Image image = (Image) this.getControl("headsculpture");
		image.setUrl(HRImageUrlUtil.getImageFullUrl(String.valueOf(interObj.getString("person.headsculpture"))));
		this.getModel().initValue("perffile", interObj.getLong("perffile.id"));
		this.getModel().initValue("affiliateadminorg", interObj.getLong("affiliateadminorg.id"));
		this.getModel().initValue("evalobj", interObj.getLong("evalobj.id"));
	}

	/**
	 * Routes the interviewback operation to the reason dialog and the save operation to the status
	 * check; other operations pass through unchanged.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		switch (source.getOperateKey()) {
			case "interviewback":
				// 打开退回弹窗
				this.showInterviewReturnDialog(args);
				break;
			case "save":
				// 保存逻辑，判断是否可以保存
				this.checkStatusBeforeSave(args);
				break;
			default:
				break;
		}
	}

	/**
	 * On the first pass there is no reason option, so the operation is cancelled and a modal
	 * reason dialog opens with callback id epa_returntaskdialog. closedCallBack then invokes
	 * interviewback again with the reason set, and that second pass reaches validate.
	 */
	private void showInterviewReturnDialog(BeforeDoOperationEventArgs args) {
		AbstractOperate source = (AbstractOperate) args.getSource();
		String reason = source.getOption().getVariableValue("reason", "");
		if (HRStringUtils.isEmpty(reason)) {
            args.setCancel(Boolean.TRUE);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_interviewreturndialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "epa_returntaskdialog"));
            parameter.setHasRight(Boolean.TRUE);
            this.getView().showForm(parameter);
            return;
		}

		validate(reason, args);
	}

	/**
	 * An empty return value means the dialog closed without a reason, so no operation is invoked.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		switch (actionId) {
			case "epa_returntaskdialog":
				String reason = (String) event.getReturnData();
				if (!HRStringUtils.isEmpty(reason)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("reason", reason);
                    this.getView().invokeOperation("interviewback", operateOption);
                }
				break;
			default:
				break;
		}
	}

	/**
	 * After a successful save, the record and opinion entities are written. A save started by a
	 * submit finds isSubmit "1": its message is suppressed and the flag is set to "0" for
	 * sumbitInterviewTask to read. The modify flag is removed after every operation except a
	 * failed or empty-result save, which returns early.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		OperationResult operationResult = args.getOperationResult();
		switch (source.getOperateKey()) {
			case "save":
				if (HRObjectUtils.isEmpty(operationResult) || !operationResult.isSuccess()) {
					return;
				}
				saveInterviewTask();
				String isSubmit = getView().getPageCache().get("isSubmit");
				if ("1".equals(isSubmit)) {
					args.getOperationResult().setShowMessage(false);
					getView().getPageCache().put("isSubmit", "0");
				}
				break;
			case "interviewback":
				// The reason was set as an option by closedCallBack and checked by validate before
				// the operation ran.
				String reason = source.getOption().getVariableValue("reason", "");
				interviewBackTask(reason);
				break;
			case "intersubmit":
			case "insertaudit":
				sumbitInterviewTask(operationResult, source.getOperateKey());
				break;
			default:
				break;
		}
		// 清除ismodify标识
		this.getView().getPageCache().remove(ISMODIFY);
	}

	/**
	 * 保存前校验任务状态
	 * 
	 * @param args 操作参数
	 */
	private void checkStatusBeforeSave(BeforeDoOperationEventArgs args) {
		Long taskId = this.getTaskId();
		Map<Long, String> taskStatusMap =
				FLOW_RU_SECOND_DOMAIN_SERVICE.queryTasksStatusByIds(Collections.singletonList(taskId));
		String taskStatusCode = taskStatusMap.get(taskId);
		if (HRStringUtils.isEmpty(taskStatusCode)
				|| (!FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatusCode)
						&& !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatusCode))) {
			String taskStatusStr = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusCode).getText();
			String failMsg = ResManager.loadKDString("{0}任务不能保存。", "InterviewTaskProcessPlugin_3",
					"opmc-epa-formplugin", taskStatusStr);
			this.getView().showErrorNotification(failMsg);
			// 设置状态为查看态
			setViewOperationStatus(OperationStatus.VIEW);
			this.getView().setEnable(Boolean.FALSE, "attachmentpanelap");
			args.setCancel(true);
		}
	}

	/**
	 * 退回任务实现逻辑
	 *
	 * @param reason 退回原因
	 */
	private void interviewBackTask(String reason) {
		Long taskId = this.getTaskId();

		FlowValidateResultBo flowValidateResultBo =
				FLOW_RU_SECOND_DOMAIN_SERVICE.batchRollbackTasks(Collections.singletonList(taskId), reason);

		String backFail = ResManager.loadKDString("退回失败", "InterviewTaskProcessPlugin_4", "opmc-epa-formplugin");
		if (null == flowValidateResultBo) {
			this.getView().showErrorNotification(backFail);
			return;
		}
		String code = flowValidateResultBo.getCode();
		Map<Long, String> validateMap = flowValidateResultBo.getValidateMap();
		if (HRStringUtils.equals("1", code) || MapUtils.isEmpty(validateMap)) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("退回成功", "InterviewTaskProcessPlugin_5", "opmc-epa-formplugin"));
			//设置面谈状态为已退回
			setTaskStatus();
			//释放互斥为退回任务的时候
			releaseMutex();
		} else {
			this.getView().showErrorNotification(backFail);
		}
	}

	/**
	 * On an audit node whose role has reviewercanedit "false", the form always becomes VIEW, even
	 * when EDIT is requested. Every other case takes the requested status; for example, a fill-in
	 * node asked for EDIT gets EDIT.
	 */
	private void setViewOperationStatus(OperationStatus operationStatus) {
		IPageCache pageCache = this.getPageCache();
		String reviewercanedit = pageCache.get("reviewercanedit");
		Long nodeType = getNodeType();
		if (null != nodeType && nodeType.compareTo(NodeTypeEnum.INTERVIEW_AUDIT.getValue()) == 0
				&& HRStringUtils.isNotEmpty(reviewercanedit) && HRStringUtils.equals(reviewercanedit, "false")) {
			this.getView().setStatus(OperationStatus.VIEW);
		} else {
			this.getView().setStatus(operationStatus);
		}
	}

	/**
	 * 退回校验
	 *
	 * @param reason 退回原因
	 * @param args   参数
	 */
	private void validate(String reason, BeforeDoOperationEventArgs args) {
		if (HRStringUtils.isEmpty(reason)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请填写退回原因。",
					"InterviewTaskProcessPlugin_6", "opmc-epa-formplugin"));
			args.setCancel(Boolean.TRUE);
			return;
		}
		// 退回原因长度设置255
		if (reason.length() > 255) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("请填写长度不超过255的退回原因。",
					"InterviewTaskProcessPlugin_7", "opmc-epa-formplugin"));
			args.setCancel(Boolean.TRUE);
			return;
		}
		Long taskId = this.getTaskId();
		log.info("InterviewTaskProcessPlugin-submitTask {} ", taskId);
		Map<Long, String> taskStatusMap =
				FLOW_RU_SECOND_DOMAIN_SERVICE.queryTasksStatusByIds(Collections.singletonList(taskId));
		String taskStatusCode = taskStatusMap.get(taskId);
		if (HRStringUtils.isEmpty(taskStatusCode)
				|| (!FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatusCode)
						&& !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatusCode))) {
			String taskStatusStr = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusCode).getText();
			String failMsg = ResManager.loadKDString("{0}任务不能退回。", "InterviewTaskProcessPlugin_8",
					"opmc-epa-formplugin", taskStatusStr);
			getView().showErrorNotification(failMsg);
			args.setCancel(Boolean.TRUE);
		}
	}

	/**
	 * Runs after a successful intersubmit or insertaudit and rechecks that the task is WAITING or
	 * PROCESSING. It then sets isSubmit "1" and invokes save; afterDoOperation for that save flips
	 * the flag to "0" when the save succeeds. Only then is the workflow task submitted.
	 */
	private void sumbitInterviewTask(OperationResult operationResult, String operationKey) {
		boolean isOperationSuccess = !HRObjectUtils.isEmpty(operationResult) && operationResult.isSuccess();
		if (isOperationSuccess) {
			Long taskId = this.getTaskId();
			log.info("InterviewTaskProcessPlugin-submitTask {} ", taskId);
			Map<Long, String> taskStatusMap =
					FLOW_RU_SECOND_DOMAIN_SERVICE.queryTasksStatusByIds(Collections.singletonList(taskId));
			String taskStatusCode = taskStatusMap.get(taskId);
			if (HRStringUtils.isEmpty(taskStatusCode)
					|| (!FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatusCode)
							&& !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatusCode))) {
				String taskStatusStr = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusCode).getText();
				String failMsg = ResManager.loadKDString("{0}任务不能提交。", "InterviewTaskProcessPlugin_9",
						"opmc-epa-formplugin", taskStatusStr);
				this.getView().showErrorNotification(failMsg);
				// 设置单据状态为查看态
				this.setViewOperationStatus(OperationStatus.VIEW);
				this.getView().setEnable(Boolean.FALSE, "attachmentpanelap");
				return;
			}
			this.getView().getPageCache().put("isSubmit", "1");
			getView().invokeOperation("save");
			String isSubmit = getView().getPageCache().get("isSubmit");
			// "0" here means the save this method just invoked succeeded.
			// Any other value means that save did not run through, so submitTask is skipped.
			if ("0".equals(isSubmit)) {
				boolean submitTask = FLOW_RU_PROC_APPLICATION_SERVICE.submitTask(taskId);
				log.info("InterviewTaskProcessPlugin-submitTask result {} ", submitTask);
				// On a successful submit, the message is chosen by operation key, the status bar
				// is refreshed, attachments are locked and the edit lock is released; a false
				// result shows the workflow failure message.
				if (submitTask) {
					log.info(" after submitTask {} ", taskId);
					// 这个提交成功提示
					showSuccessNotification(operationKey);
					//设置面谈状态为已面谈or已审核
					setTaskStatus();
					this.getView().setEnable(Boolean.FALSE, "attachmentpanelap");
					//释放互斥为提交任务的时候
					releaseMutex();
				} else {
					// 提交发起流程失败
					showFlowFailNotification();
				}
			}
		}
	}

	/**
	 * Returns the taskstatus of the first task found, or "" when there is none; an empty result
	 * falls to the default branch of setTaskStatus. The first call also caches the node index.
	 */
	private String getTaskStatus(Long taskId) {
		DynamicObject[] taskDyArr = FLOW_RU_SECOND_DOMAIN_SERVICE.queryTaskByIds(Collections.singletonList(taskId));
		if (null != taskDyArr && taskDyArr.length > 0) {
			DynamicObject taskDy = taskDyArr[0];
			String taskStatus = taskDy.getString("taskstatus");
			// 设置节点序号
			setNodeIndex(taskDy);
			return taskStatus;
		}
		return "";
	}

	/**
	 * Stores flowrunode.index only while the cache has no value, so the first task read on this
	 * page fixes the index.
	 */
	private void setNodeIndex(DynamicObject taskDy) {
		if (HRObjectUtils.isEmpty(taskDy) || HRObjectUtils.isEmpty(this.getPageCache())) {
			return;
		}
		IPageCache pageCache = this.getView().getPageCache();
		String nodeIndex = pageCache.get("nodeindex");
		if (HRStringUtils.isNotEmpty(nodeIndex)) {
			return;
		}
		pageCache.put("nodeindex", taskDy.getString("flowrunode.index"));
	}

	@SuppressWarnings("deprecation")
	private void setTaskStatus() {
		Long taskId = getTaskId();
		if (ObjectUtils.isEmpty(taskId)) {
			return;
		}
		String taskStatus = getTaskStatus(taskId);
		switch (taskStatus) {
			case "20":
			case "30":
				setLabelText("interstatustxt", ResManager.loadKDString("处理中", "InterviewTaskProcessPlugin_10",
						"opmc-epa-formplugin"));
				setAssessStatusStyles(AssessStatusEnum.ASSESSING.getForeColor(),
						AssessStatusEnum.ASSESSING.getBgColor(), AssessStatusEnum.ASSESSING.getBorderColor());

				setViewOperationStatus(OperationStatus.EDIT);
				setBtnVisible("0");
				break;
			case "40":
				setLabelText("interstatustxt", ResManager.loadKDString("已处理", "InterviewTaskProcessPlugin_11",
						"opmc-epa-formplugin"));
				setAssessStatusStyles(AssessStatusEnum.ASSESSED.getForeColor(), AssessStatusEnum.ASSESSED.getBgColor(),
						AssessStatusEnum.ASSESSED.getBorderColor());

				setViewOperationStatus(OperationStatus.VIEW);
				setBtnVisible("1");
				break;
			case "60":
				setLabelText("interstatustxt", ResManager.loadKDString("已失效", "InterviewTaskProcessPlugin_12",
						"opmc-epa-formplugin"));
				setAssessStatusStyles(AssessStatusEnum.EXPIRED.getForeColor(), AssessStatusEnum.EXPIRED.getBgColor(),
						AssessStatusEnum.EXPIRED.getBorderColor());

				setViewOperationStatus(OperationStatus.VIEW);
				setBtnVisible("1");
				break;
			case "80":
				setLabelText("interstatustxt", ResManager.loadKDString("已退回", "InterviewTaskProcessPlugin_13",
						"opmc-epa-formplugin"));
				setAssessStatusStyles(AssessStatusEnum.RETURNED.getForeColor(),
						AssessStatusEnum.RETURNED.getBgColor(), AssessStatusEnum.RETURNED.getBorderColor());

				setViewOperationStatus(OperationStatus.VIEW);
				// 设置按钮只有关闭
				setBtnVisible("1");
				break;
			case "90":
				setLabelText("interstatustxt", ResManager.loadKDString("已挂起", "InterviewTaskProcessPlugin_14",
						"opmc-epa-formplugin"));
				setAssessStatusStyles(AssessStatusEnum.PENDING.getForeColor(), AssessStatusEnum.PENDING.getBgColor(),
						AssessStatusEnum.PENDING.getBorderColor());

				setViewOperationStatus(OperationStatus.VIEW);
				// 挂起的时候显示按钮只有关闭
				setBtnVisible("1");
				break;
			default:
				break;
		}
	}

	/**
	 * Type "1" leaves only the close button visible. Otherwise the fill-in node shows save and
	 * submit, and any other node type shows approved and save. When no node type is cached,
	 * visibility is left as it is.
	 */
	private void setBtnVisible(String type) {
		if (HRStringUtils.equals(type, "1")) {
			this.getView().setVisible(Boolean.TRUE, "close");
			this.getView().setVisible(Boolean.FALSE, "print", "approved", "back", "save", "submit");
			return;
		}
		Long nodeType = getNodeType();
		if (null == nodeType) {
			return;
		}
		if (nodeType.compareTo(NodeTypeEnum.INTERVIEW_FILL_IN.getValue()) == 0) {
			// 面谈填写
			this.getView().setVisible(Boolean.TRUE, "close", "save", "submit");
			this.getView().setVisible(Boolean.FALSE, "print", "approved");
		} else {
			// 面谈审核 、 面谈复核
			this.getView().setVisible(Boolean.TRUE, "close", "approved", "save");
			this.getView().setVisible(Boolean.FALSE, "print", "submit");
		}
		// 若单据状态为查看状态时，保存按钮不可见。
		OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		if (operationStatus == OperationStatus.VIEW) {
			this.getView().setVisible(Boolean.FALSE, "save");
		}
		// The back button shows only for a cached node index other than "1"; for example, index
		// "2" shows it, while "1" or an empty index hides it.
		String nodeindex = this.getView().getPageCache().get("nodeindex");
		if (HRStringUtils.isNotEmpty(nodeindex) && !HRStringUtils.equals(nodeindex, "1")) {
			this.getView().setVisible(Boolean.TRUE, "back");
		} else {
			this.getView().setVisible(Boolean.FALSE, "back");
		}
	}

	private void setLabelText(String label, String text) {
		Label activityNameLab = this.getControl(label);
		activityNameLab.setText(text);
	}

	/**
	 * 设置状态标签样式
	 * 
	 * @param foreColor 前景色
	 * @param bgColor 背景色
	 * @param borderColor 边框色
	 */
	private void setAssessStatusStyles(String foreColor, String bgColor, String borderColor) {
		HashMap<String, Object> foreColorMap = new HashMap<>(16);
		foreColorMap.put("fc", foreColor);
		this.getView().updateControlMetadata("interstatustxt", foreColorMap);
		// 设置状态栏背景色，边框
		HashMap<String, Object> bgColorMap = new HashMap<>(16);
		bgColorMap.put("bc", bgColor);
		this.getView().updateControlMetadata("interstatusap", bgColorMap);

		HashMap<String, Object> borderMap = new HashMap<>(16);
		borderMap.put("r", "1px_solid_" + borderColor);
		borderMap.put("l", "1px_solid_" + borderColor);
		borderMap.put("t", "1px_solid_" + borderColor);
		borderMap.put("b", "1px_solid_" + borderColor);
		HashMap<String, Object> statusapMap = new HashMap<>(16);
		statusapMap.put("b", borderMap);
		HashMap<String, Object> styleMap = new HashMap<>(16);
		styleMap.put("s", statusapMap);
		this.getView().updateControlMetadata("interstatusap", styleMap);
	}

	/**
	 * Called only after a successful save. Interviewer, place and time are copied into the record
	 * object held by the model and updated in epa_actins. The opinion entity is reloaded by id,
	 * its eight fields are copied, and it is updated in epa_interins; the form's suggestion fields
	 * map to the stored suggestionsuggestion fields.
	 */
	private void saveInterviewTask() {
		// 更新面谈人、地点和时间
		DynamicObject actins = this.getModel().getDataEntity(true).getDynamicObject("actins");
		actins.set("user", this.getModel().getDataEntity(true).getLong("user.id"));
		actins.set("interplace", this.getModel().getDataEntity(true).getString("interplace"));
		actins.set("intertime", this.getModel().getDataEntity(true).getDate("intertime"));
		HRBaseServiceHelper actinsServiceHelper = new HRBaseServiceHelper("epa_actins");
		actinsServiceHelper.updateOne(actins);

		// 更新面谈意见
		long interinsId = this.getModel().getDataEntity(true).getDynamicObject("interins").getLong("id");
		DynamicObject interins = BusinessDataServiceHelper.loadSingle(interinsId, "epa_interins");
		interins.set("confirmation", this.getModel().getValue("confirmation"));
		interins.set("confirmation_tag", this.getModel().getValue("confirmation_tag"));
		interins.set("enhancement", this.getModel().getValue("enhancement"));
		interins.set("enhancement_tag", this.getModel().getValue("enhancement_tag"));
		interins.set("improvement", this.getModel().getValue("improvement"));
		interins.set("improvement_tag", this.getModel().getValue("improvement_tag"));
		interins.set("suggestionsuggestion", this.getModel().getValue("suggestion"));
		interins.set("suggestionsuggestion_tag", this.getModel().getValue("suggestion_tag"));
		HRBaseServiceHelper interinsServiceHelper = new HRBaseServiceHelper("epa_interins");
		interinsServiceHelper.updateOne(interins);
	}

	/**
	 * Returns null when there is no show parameter or no taskId. A String value is parsed, for
	 * example "123" to 123L, and any other value is cast to Long.
	 */
	private Long getTaskId() {

		if (ObjectUtils.isEmpty(this.getView().getFormShowParameter())) {
			return null;
		}
		Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
		log.info("InterviewTaskProcessPlugin-taskId: {}", taskId);
		if (ObjectUtils.isEmpty(taskId)) {
			return null;
		}
		long taskIdValue;
		if (taskId instanceof String) {
			taskIdValue = Long.parseLong((String) taskId);
		} else {
			taskIdValue = (Long) taskId;
		}
		return taskIdValue;
	}

	/**
	 * The intersubmit key shows the submit-success text; any other key, such as insertaudit, shows
	 * the audit-success text.
	 */
	private void showSuccessNotification(String operationKey) {
		if (HRStringUtils.equals(operationKey, "intersubmit")) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("提交成功", "InterviewTaskProcessPlugin_15", "opmc-epa-formplugin"));
		} else {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("审核成功", "InterviewTaskProcessPlugin_16", "opmc-epa-formplugin"));
		}
	}

	private void showFlowFailNotification() {
		this.getView()
				.showErrorNotification(ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员。",
					"InterviewTaskProcessPlugin_17", "opmc-epa-formplugin"));
	}

	/**
	 * 设置pagecache的isAudit
	 * 
	 * @param taskId 任务id
	 */
	private void setAuditCache(long taskId) {
		Long nodeType = FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskId(taskId);
		if (nodeType != null) {
			IPageCache pageCache = this.getView().getPageCache();
			if (nodeType.compareTo(NodeTypeEnum.INTERVIEW_FILL_IN.getValue()) == 0) {
				pageCache.put("isAudit", "false");
			} else {
				pageCache.put("isAudit", "true");
			}
		} else {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("获取节点类型失败，请联系IT管理员。",
							"InterviewTaskProcessPlugin_25", "opmc-epa-formplugin"));
		}

	}

	/**
	 * 绩效面谈任务，打开面谈记录表时检查互斥
	 * 
	 * @param args 事件参数
	 * @param ruTask 流程运行任务信息
	 */
	private void checkMutex(PreOpenFormEventArgs args, DynamicObject ruTask) {
		String interObjId = Objects.toString(args.getFormShowParameter().getCustomParam("pkId"), null);
		Long nodeType = FLOW_RU_PROC_APPLICATION_SERVICE.queryDefNodeByTaskId(ruTask.getLong("id"));
		if (nodeType != null) {
			if (nodeType.compareTo(NodeTypeEnum.INTERVIEW_FILL_IN.getValue()) == 0) {
				// 面谈填写中释放面谈记录表的互斥
				MutexHelper.release("epa_intertaskprocess", "modify", interObjId);
			} else {
				// 检查面谈记录表单号互斥情况
				DataMutex dataMutex = DataMutex.create();
				Map<String, String> lockInfo = dataMutex.getLockInfo(interObjId, "default_netctrl",
						"epa_intertaskprocess");
				// The mutex handle is closed right after reading the lock info, before the lock is
				// examined.
				try {
					dataMutex.close();
				} catch (IOException e) {
					log.error(e.getMessage());
				}
				// 检查是否有互斥
				if (lockInfo != null && lockInfo.size() > 0) {
					// 判断是否有效任务
					long ruNodeId = ruTask.getLong("flowrunode.id");
					Long userId = Long.valueOf(lockInfo.get("userid"));
					boolean isExistTask = FLOW_RU_SECOND_DOMAIN_SERVICE.queryEffectiveTask(ruNodeId, userId);
					// 有效任务则提示占用，否则释放锁
					if (isExistTask) {
						StringBuilder builder = new StringBuilder();
						String client = lockInfo.get("client");
						// 用户ID为-1时，为guest用户
						if (userId.longValue() == -1L) {
							builder.append("guest");
						} else {
							DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
							if (userObj != null) {
								builder.append(userObj.getString("name"));
							}
						}
						// The message variant depends on whether the lock records a client value.
						if (StringUtils.isNotBlank(client)) {
							builder.append(ResManager.loadKDString("正在PC端编辑该记录，请稍后再试或联系系统管理员。",
									"InterviewTaskProcessPlugin_18", "bos-mservice-operation"));
						} else {
							builder.append(ResManager.loadKDString("正在编辑该记录，请稍后再试或联系系统管理员。",
									"InterviewTaskProcessPlugin_19", "bos-mservice-operation"));
						}
						args.setCancel(true);
						// 设置异常信息
						args.setCancelMessage(builder.toString());
					} else {
						String mutexObjId = lockInfo.get("dataObjId");
						MutexHelper.release("epa_intertaskprocess", "modify", mutexObjId);
					}
				}
			}
		} else {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("获取节点类型失败，请联系IT管理员。",
							"InterviewTaskProcessPlugin_25", "opmc-epa-formplugin"));
		}
	}

	/**
	 * Only audit pages opened in EDIT status take a lock. A modify lock is requested on the
	 * interview object only when none is held yet, using the same entity key that checkMutex and
	 * releaseMutex use, so all three act on one lock.
	 */
	private void setMutex() {
		String isAudit = this.getView().getPageCache().get("isAudit");
		if ("true".equals(isAudit)) {
			Long interObjId = requireInterObjId();
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			if (OperationStatus.EDIT == status) {
				DataMutex dataMutex = DataMutex.create();
				Map<String, String> lockInfo = dataMutex.getLockInfo(String.valueOf(interObjId), "default_netctrl",
						"epa_intertaskprocess");
				if (lockInfo == null || lockInfo.size() == 0) {
					MutexLockInfo info = new MutexLockInfo(String.valueOf(interObjId), null, null,
							"epa_intertaskprocess", "modify", true, "default");
					StringBuilder msgBuilder = new StringBuilder();
					MutexHelper.require(info, msgBuilder);
				}
				try {
					dataMutex.close();
				} catch (IOException e) {
					log.error(e.getMessage());
				}
			}
		}
	}

	/**
	 * Releases the modify lock only on audit pages; it is called after a successful return, after
	 * a successful submit and when the page is released.
	 */
	private void releaseMutex() {
		String isAudit = this.getView().getPageCache().get("isAudit");
		if ("true".equals(isAudit)) {
			Long pkValue = requireInterObjId();
			MutexHelper.release("epa_intertaskprocess", "modify", String.valueOf(pkValue));
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// 释放互斥
		this.releaseMutex();
	}

	/**
	 * Hooks the interviewer picker so beforeF7Select can filter it, and listens for clicks on the
	 * workflow button.
	 */
	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		BasedataEdit userF7 = (BasedataEdit) this.getView().getControl("user");
		userF7.addBeforeF7SelectListener(this);
		this.addClickListeners("workflowshow");
	}

	/**
	 * Limits the interviewer picker list to rows with enable "1" and isforbidden "0".
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// 面谈人加过滤条件为在职，非禁用人员
		String fileKey = e.getProperty().getName();
		if (HRStringUtils.isNotEmpty(fileKey) && "user".equals(fileKey)) {
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("isforbidden", "=", "0"));
		}
	}

	/**
	 * When tracked fields changed and no exit was confirmed yet, the close is cancelled and a
	 * confirm dialog opens with custom "back to edit" and "exit directly" buttons. When nothing
	 * tracked changed, the model is marked unchanged before closing.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		Map<Integer, String> btnNameMaps = new HashMap<>(16);
		String close = this.getView().getPageCache().get("changeConfirm");
		String isModify = this.getView().getPageCache().get(ISMODIFY);
		// isModify为true，则表示进行过更改，isModify为false，表示未作更改。
		if (HRStringUtils.isNotEmpty(isModify) && "true".equals(isModify)) {
			if (!"1".equals(close)) {
				btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.
						loadKDString("返回编辑", "InterviewTaskProcessPlugin_20",
								"opmc-epa-formplugin"));
				btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.
						loadKDString("直接退出", "InterviewTaskProcessPlugin_21",
								"opmc-epa-formplugin"));
				String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？",
								"InterviewTaskProcessPlugin_22", "opmc-epa-formplugin") + "\r\n"
						+ ResManager.loadKDString("若不保存，将丢失这些更改。",
								"InterviewTaskProcessPlugin_23", "opmc-epa-formplugin");
				// Turns literal backslash-r-backslash-n text in the loaded resources into real
				// line breaks.
				msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeConfirm",
						this);
				this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks,
						btnNameMaps);
				e.setCancel(Boolean.TRUE);
			}
		} else {
			this.getView().getModel().setDataChanged(false);
		}
	}

	/**
	 * Only the Yes result acts, and Cancel leaves the form open. Yes sets changeConfirm to "1" and
	 * saves the page cache before calling close, so the beforeClosed that close triggers lets the
	 * page shut.
	 */
	@Override
	public void confirmCallBack(final MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if ("changeConfirm".equals(evt.getCallBackId())) {
			if (MessageBoxResult.Yes == evt.getResult()) {
				this.getView().getModel().setDataChanged(false);
				this.getView().getPageCache().remove(ISMODIFY);
				this.getView().getPageCache().put("changeConfirm", "1");
				this.getView().getPageCache().saveChanges();
				this.getView().close();
			}
		}
	}

	/**
	 * The tracked names are exactly the eleven fields that saveInterviewTask writes: interviewer,
	 * place, time and the eight opinion fields.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 改变面谈信息或者面谈意见标签的时候，更改isModify的值为true。
		String name = e.getProperty().getName();
		if (HRStringUtils.isNotEmpty(name)
				&& ("user".equals(name) || "interplace".equals(name) || "intertime".equals(name)
						|| "confirmation".equals(name) || "confirmation_tag".equals(name)
						|| "enhancement".equals(name) || "enhancement_tag".equals(name)
						|| "improvement".equals(name) || "improvement_tag".equals(name)
						|| "suggestion".equals(name) || "suggestion_tag".equals(name))) {
			this.getView().getPageCache().put(ISMODIFY, "true");
		}
	}

	/**
	 * 设置面谈结果值
	 * 
	 * @param interObj 绩效面谈对象
	 */
	private void initEvaResultInfo(DynamicObject interObj) {
		Label evaResultLab = this.getControl("evaresultlab");
		if (evaResultLab != null) {
			long perffileId = interObj.getLong("perffile.id");
			long activityId = interObj.getLong("evalobj.activity.id");
			String evaResult = INTERVIEW_OBJ_APPLICATION.getAuditedEvaResultByPerffileAndActivity(activityId,
					perffileId);
			evaResultLab.setText(evaResult);
		}
	}

	/**
	 * 打开绩效工作流程图
	 * 
	 * @param evt 点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if ("workflowshow".equals(key)) {
			Object interObjId = this.getView().getFormShowParameter().getCustomParam("pkId");
			DynamicObject interObj = BusinessDataServiceHelper.loadSingle(interObjId, "epa_interobj");
			if (interObj == null) {
				log.info("打开面谈流程图失败，面谈对象为空");
				return;
			}

			FormShowParameter formShowParameter = new FormShowParameter();
			// 任务id
			formShowParameter.setCustomParam("taskId", getTaskId());
			formShowParameter.setCustomParam("flowType", "interviewflow");
			// 面谈流程实例id
			formShowParameter.setCustomParam("evalflowinsId", interObj.getLong("interflowins.id"));
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setFormId("epa_workflow_proc");
			formShowParameter.setCaption(ResManager.loadKDString("面谈信息流程",
					"InterviewTaskProcessPlugin_24", "opmc-epa-formplugin"));
			StyleCss styleCss = new StyleCss();
			styleCss.setWidth("600");
			styleCss.setHeight("600");
			formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
			formShowParameter.setHasRight(true);

			this.getView().showForm(formShowParameter);
		}
	}
}
