/*
 * Runs a page for adjusting several people's performance evaluations in one batch. A card list on
 * the left has one row per processing task from the batch. Picking a row fills the containers on
 * the right with the adjustment detail form, the evaluation history, the indicator areas and the
 * person's header labels. afterCreateNewData caches display flags from the adjustment permission,
 * and afterBindData opens the embedded filter and sort forms and then builds the list through
 * initPersonListCardEntry. Later clicks, row clicks and operations rebuild the list or patch
 * single rows. The page cache holds the shared state: the selected task id, the filter and sort
 * page ids, the display flags, the candidate filter ids and a "subPageOp" marker that stops the
 * right side from reloading.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.evaloverall.ProcPermAnonymityEnum;
import kd.opmc.epa.common.enums.evaloverall.SortFieldEnum;
import kd.opmc.epa.common.enums.evaloverall.SortOrderEnum;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;

/**********************************************************
 * 批量调整评估对象-多人
 * 处理多人绩效评估对象批量调整
 **********************************************************/
public class EvalAdjMultiDetailEdit extends HRDynamicFormBasePlugin implements RowClickEventListener {

	/**
	 * Used both as a page-cache key and as an entry field name. The cache holds the page-wide
	 * flag, and each row holds "1" only when that row has an adjusted score and the page flag is
	 * "1".
	 */
	private static final String IS_SHOW_OSE = "isshowose";
	/**
	 * Same double role as IS_SHOW_OSE, but for the adjusted level. The page flag comes from the
	 * adjustrank permission in afterCreateNewData, and a row gets "1" only when it has a level
	 * value.
	 */
	private static final String IS_SHOW_OLE = "isshowole";
	private static final String SORT = "sort";
	private static final String SORTAP = "sortap";
	/**
	 * Cache key for the page id of the embedded sort form, written by initSort. getDataBySort
	 * reads it to reach that form's model, so the sort form must have been opened before a
	 * non-initial list rebuild.
	 */
	private static final String PAGECACHE_SORT_ID = "pagecache_sort_id";
	private static final String FILTER = "filter";
	private static final String FILTERAP = "filterap";
	/**
	 * Cache key for the page id of the embedded filter form, written by initFilters.
	 * getDataByFilter, emptyEntryData and entryRowClick read it to find the filter view.
	 */
	private static final String PAGECACHE_FILTER_ID = "pagecache_filter_id";
	private static final String HAVE_FILTER_AP = "havefilterap";
	private static final String FILTER_RESET = "filter_reset";
	private static final String FILTER_CANCEL = "filter_cancel";
	private static final String FILTER_CONFIRM = "filter_confirm";
	private static final String NODATA = "nodata";
	private static final String SORT_RESET = "sort_reset";
	private static final String SORT_CANCEL = "sort_cancel";
	private static final String SORT_CONFIRM = "sort_confirm";
	private static final String CLOSE_LEFT = "closeleft";
	private static final String SHOW_LEFT = "showleft";
	private static final String CLOSE_LEFT_VECTOR = "closeleftvector";
	private static final String SHOW_LEFT_VECTOR = "showleftvector";
	private static final String TASK_STATUS_AP = "taskstatusap";
	private static final String OSEAP = "oseap";
	private static final String OLEAP = "oleap";
	private static final String SIDERAP = "siderap";
	/**
	 * Passed unchanged as the maxRoleCount custom parameter to the flow-node form opened in
	 * showProcInfo.
	 */
	private static final int MAX_ROLE_COUNT = Integer.MAX_VALUE;
	/**
	 * Container key on this page that hosts the adjustment detail form opened by showEvalInfo.
	 */
	private static final String DETAIL_TARGET_KEY = "personal";
	/**
	 * Key of the flex panel that showIndInfo fills with one child panel per visible indicator
	 * area.
	 */
	private static final String IND_TARGET_KEY = "indap";
	/**
	 * Container key that hosts the evaluation-process form opened by showProcInfo.
	 */
	private static final String EVAL_TARGET_KEY = "evalap";
	/**
	 * Replaces the role name and the handler name of history entries in assembleSumEvalData when
	 * the anonymity rule applies.
	 */
	private static final String ANONYMOUS_STR = "***";
	private static final String PREV = "prev";
	private static final String NEXT = "next";
	/**
	 * Cache key holding the currently selected task id as a decimal string. selectRow and
	 * selectRowWithoutQuery write it. click and setPrevAndNextEnable parse it with Long.parseLong,
	 * so they need it to be set before they run.
	 */
	private static final String SELECTED_TASK_ID = "selectedTaskId";
	/**
	 * Single service instance shared by every method here for all queries about tasks, evaluation
	 * objects, records and permissions.
	 */
	private static final ActEvalObjAdjApplicationService APP_SERVICE = ActEvalObjAdjApplicationService.getInstance();

	
	/**
	 * Sends row clicks on the entryentity card to entryRowClick. PREV and NEXT are registered both
	 * as item-click and as click sources, and this class reacts to them in click together with the
	 * sidebar toggles.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		CardEntry cardEntry = this.getView().getControl("entryentity");
		cardEntry.addRowClickListener(this);
		addItemClickListeners(new String[] { PREV, NEXT });
		this.addClickListeners(new String[] { CLOSE_LEFT, SHOW_LEFT, CLOSE_LEFT_VECTOR, SHOW_LEFT_VECTOR, TASK_STATUS_AP,
				OSEAP, OLEAP, PREV, NEXT });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The task id the page was opened for. It is used only to look up the adjustment
		// permission. The rows themselves come from the batchTaskId parameter in getTaskList.
		Long taskId = (Long) parameter.getCustomParam("taskId");
		// 获取权限内容
		Map<String, Object> permissionMap = APP_SERVICE.queryAdjPermMap(taskId);
		IPageCache pageCache = this.getView().getPageCache();

		// The score flag is set to "1" unconditionally, so a row's score visibility depends only
		// on whether that row has a score. The level flag is "1" only when the adjustrank map
		// exists, is not empty and its fielddisplayitem entry is true; every other case stores
		// "0".
		Map<String, Boolean> atclMap = (Map<String, Boolean>) permissionMap.get("adjustrank");
		pageCache.put(IS_SHOW_OSE, "1");
		if (atclMap != null && !atclMap.isEmpty()) {
			Boolean oleDisplayItem = atclMap.get("fielddisplayitem");
			if (oleDisplayItem) {
				pageCache.put(IS_SHOW_OLE, "1");
			} else {
				pageCache.put(IS_SHOW_OLE, "0");
			}
		} else {
			pageCache.put(IS_SHOW_OLE, "0");
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 初始化筛选排序控件
		this.getView().setVisible(Boolean.FALSE, new String[] { SHOW_LEFT });
		this.getView().setVisible(Boolean.FALSE, new String[] { HAVE_FILTER_AP });
		// When the cache holds any subPageOp value, the filter and sort forms are not reopened and
		// the list is not rebuilt. On a normal bind the filter and sort pages are opened first, so
		// their page ids are cached before any later rebuild reads them.
		String subPageOp = this.getView().getPageCache().get("subPageOp");
		if (HRStringUtils.isEmpty(subPageOp)) {
			this.initFilters();
			this.initSort();
			// 初始化列表
			FormShowParameter parameter = this.getView().getFormShowParameter();
			Long taskId = (Long) parameter.getCustomParam("taskId");
			// isInit true makes the first build use the default order (task status, then staff
			// number) instead of reading the filter and sort forms.
			this.initPersonListCardEntry(taskId, true);
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String eventKey = e.getKey();
		String isShow = e.getEventArgs();
		// 筛选
		if (HRStringUtils.equals(eventKey, FILTERAP)) {
			if (HRStringUtils.equals(isShow, "false")) {
				this.showCustomCtrl(FILTERAP, "true");
				this.showCustomCtrl(SORTAP, "false");
			} else {
				this.showCustomCtrl(FILTERAP, "false");
			}
		}
		if (HRStringUtils.equals(eventKey, SORTAP)) {
			if (HRStringUtils.equals(isShow, "false")) {
				this.showCustomCtrl(SORTAP, "true");
				this.showCustomCtrl(FILTERAP, "false");
			} else {
				this.showCustomCtrl(SORTAP, "false");
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		IFormView parentView = this.getView().getParentView();
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		parentView.invokeOperation("refresh", option);
		this.getView().sendFormAction(parentView);
	}

	/**
	 * 按钮单击事件监听
	 */
	@Override
	public void click(EventObject evt) {
		// Every click first re-reads the selected task and its status. An expired task only raises
		// a notification, and the switch below still runs.
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		Long selectedTaskId = Long.parseLong(this.getPageCache().get(SELECTED_TASK_ID));
		DynamicObject taskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
		String taskStatus = taskObj.getString("taskstatus");
		if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("任务已失效。", "EvalAdjMultiDetailEdit_0", "opmc-epa-formplugin"));
		}

		DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		// 当前行下标
		Optional<Integer> rowIndexList = entrys.stream()
				.filter(obj -> selectedTaskId.equals(obj.getLong("flowrutask")))
				.map(entrys::indexOf)
				.findFirst();
		switch (key) {
		// Collapsing the sidebar hides the side panel and its close button and shows the open
		// button. The vector variants are second clickable controls that behave the same way.
		case CLOSE_LEFT:
		case CLOSE_LEFT_VECTOR:
			this.getView().setVisible(Boolean.FALSE, new String[] { SIDERAP, CLOSE_LEFT });
			this.getView().setVisible(Boolean.TRUE, new String[] { SHOW_LEFT });
			break;
		case SHOW_LEFT:
		case SHOW_LEFT_VECTOR:
			this.getView().setVisible(Boolean.TRUE, new String[] { SIDERAP, CLOSE_LEFT });
			this.getView().setVisible(Boolean.FALSE, new String[] { SHOW_LEFT });
			break;
		// For example, with row 3 selected, the task of row 2 is loaded. The list is rebuilt with
		// isInit false, so the filter and sort are applied again and the neighbour becomes the
		// selected row. At row 0 nothing happens.
		case PREV: {
			if (rowIndexList.isPresent()) {
				int rowIndex = rowIndexList.get();
				int prevRowIndex = rowIndex - 1;
				if (prevRowIndex >= 0) {
					DynamicObject prevObj = entrys.get(prevRowIndex);
					Long taskId = prevObj.getLong("flowrutask");
					this.initPersonListCardEntry(taskId, false);
					this.setPrevAndNextEnable();
				}
			}
			break;
		}
		// Mirror of PREV. For example, with 5 rows and row 4 selected, nextRowIndex is 5, which is
		// not below entrys.size(), so nothing happens.
		case NEXT: {
			if (rowIndexList.isPresent()) {
				int rowIndex = rowIndexList.get();
				int nextRowIndex = rowIndex + 1;
				if (nextRowIndex < entrys.size()) {
					DynamicObject prevObj = entrys.get(nextRowIndex);
					Long taskId = prevObj.getLong("flowrutask");
					this.initPersonListCardEntry(taskId, false);
					this.setPrevAndNextEnable();
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * cardentry点击行事件
	 * 
	 * @param evt
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Handles a click on a card row. It queries the status of every listed task in one call,
		// checks the click against the active task-status filter, refreshes the previously
		// selected row, and then removes expired rows before selecting. The status filter is read
		// live from the embedded filter form, not from the cache.
		RowClickEventListener.super.entryRowClick(evt);
		IPageCache pageCache = this.getPageCache();
		// 获取选择行
		int selectRow = evt.getRow();
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
		DynamicObject entryObj = entryColl.get(selectRow);
		// 获取选中行任务id
		Long selectedTaskId = entryObj.getLong("flowrutask");
		List<Long> taskIdList = entryColl.stream().map(obj -> obj.getLong("flowrutask")).collect(Collectors.toList());
		DynamicObject[] taskObjList = APP_SERVICE.queryTaskById(taskIdList);
		// If the same task id comes back twice, the merge function keeps the later status.
		Map<Long, String> taskStatusMap = Arrays.stream(taskObjList)
				.collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus"), (v1, v2) -> v2));
		String taskStatus = taskStatusMap.get(selectedTaskId);
		// 上一个选择的任务ID
		String preSelectedTaskIdStr = this.getPageCache().get(SELECTED_TASK_ID);
		// 获取筛选条件，看选择的的人有没有在筛选条件里
		String filterPage = pageCache.get(PAGECACHE_FILTER_ID);
		// The list stays empty when the filter page was never opened or its view is gone. An empty
		// list means no status filter, so the consistency checks below are skipped.
		List<String> taskStatusList = new ArrayList<>(10);
		if (filterPage != null) {
			IFormView filterView = this.getView().getView(filterPage);
			if (filterView != null) {
				DynamicObject dataEntity = filterView.getModel().getDataEntity();
				taskStatusList = this.getTaskStatusList(dataEntity.getString("taskstatus"));
			}
		}
		// 刷新上一个选中的行
		if (!HRStringUtils.isEmpty(preSelectedTaskIdStr)) {
			Long preSelectedTaskId = Long.parseLong(preSelectedTaskIdStr);
			String preTaskStatus = taskStatusMap.get(preSelectedTaskId);
			// With an active status filter, a clicked row whose status has left the filter
			// triggers a full rebuild that selects the first row. A previous row whose status has
			// left the filter triggers a rebuild that selects the clicked task. Both paths return,
			// so the refresh and expiry handling below do not run.
			if (!taskStatusList.isEmpty()) {
				// 当前筛选条件选择的人不包含选择的人
				if (!taskStatusList.contains(taskStatus)) {
					// 清除全部选择，并重新加载
					this.initPersonListCardEntry(null, false);
					return;
				}
				if (!taskStatusList.contains(preTaskStatus)) {
					// 重新加载，定位选择人
					this.initPersonListCardEntry(selectedTaskId, false);
					return;
				}
			}
			// 任务不是已失效才刷新
			if (!FlowRuTaskStatusEnum.EXPIRED.getCode().equals(preTaskStatus)) {
				this.updateRow(preSelectedTaskId);
			}
		}
		// Three outcomes follow: no expired task, so the clicked row is selected; every row
		// expired, so the page notifies and closes; or some rows expired, so those rows are
		// deleted before selecting.
		if (taskObjList != null && taskObjList.length > 0) {
			// 判断选择的任务是否已失效
			List<DynamicObject> expiredTaskList = Arrays.stream(taskObjList)
					.filter(obj -> FlowRuTaskStatusEnum.EXPIRED.getCode().equals(obj.getString("taskstatus")))
					.collect(Collectors.toList());
			// 所有任务都没失效
			if (expiredTaskList.isEmpty()) {
				this.selectRowWithoutQuery(selectedTaskId);
			} else {
				// 所有任务都已失效，弹窗，关闭页面
				if (entryColl.size() == expiredTaskList.size()) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("任务已失效。", "EvalAdjMultiDetailEdit_0", "opmc-epa-formplugin"));
					this.getView().close();
					return;
				} else {
					// 有失效任务（不是所有都失效）
					// 移除失效行，再选择行，有失效弹窗提示
					List<Long> expiredTaskIdList = expiredTaskList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
					// 失效行下标
					int[] expiredRows = new int[expiredTaskIdList.size()];
					int index=0;
					for (int i = 0; i < entryColl.size(); i++) {
						Long taskId = entryColl.get(i).getLong("flowrutask");
						if (expiredTaskIdList.contains(taskId)) {
							expiredRows[index++] = i;
						}
					}
					this.getModel().deleteEntryRows("entryentity", expiredRows);
					// When the clicked task itself expired, the task in the first row of the
					// collection becomes the selection and the user is notified. Otherwise the
					// clicked task is selected normally.
					if (expiredTaskIdList.contains(selectedTaskId)) {
						// 任务已失效，指定当前选择行
						selectedTaskId = entryColl.get(0).getLong("flowrutask");
						this.selectRowWithoutQuery(selectedTaskId);
						this.getView().showErrorNotification(
								ResManager.loadKDString("任务已失效。", "EvalAdjMultiDetailEdit_0", "opmc-epa-formplugin"));
						return;
					}else {
						// 选中行非失效
						this.selectRowWithoutQuery(selectedTaskId);
					}
				}
			}
		}
	}

	/**
	 * 刷新上一个选中行的数据
	 * 
	 * @param selectedTaskId
	 */
	private void updateRow(Long selectedTaskId) {
		// Recomputes the display fields of one row from its stored adjustment record and its
		// current task status. It does not touch the selection, the cache or the right-hand views.
		// Its logic matches the first half of selectRowWithoutQuery.
		IDataModel model = this.getModel();
		DynamicObject taskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
		String taskStatus = taskObj.getString("taskstatus");
		DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(selectedTaskId);
		// numaccuracy and scaletype set the scale and the rounding mode used for the score. For
		// example, with numaccuracy 2, 87.456 is cut to two decimals using the mode that
		// ScalaTypeEnum maps from scaletype.
		int numaccuracy = assessForm.getInt("numaccuracy");
		String scaleType = assessForm.getString("scaletype");
		DynamicObject sumperfLevel = assessForm.getDynamicObject("sumperflevel");
		Map<String, String> perfLevelMap = new HashMap<>(16);
		if (sumperfLevel != null) {
			Long sumperfLevelId = sumperfLevel.getLong("id");
			// 绩效等级简单分支
			List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperfLevelId);
			// Maps each level value to its caption text. The map stays empty when the form has no
			// summary level, so the ole caption written below becomes null.
			perfLevelMap = perfLevelItems.stream()
					.collect(Collectors.toMap(x -> x.getValue(), y -> y.getCaption().toString(), (v1, v2) -> v2));
		}

		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
		// If no row carries the task id, selectedRowObj becomes null, selectedRow stays 0 and the
		// values below go to row 0. A null task id falls back to the first row's task.
		int selectedRow = 0;
		DynamicObject selectedRowObj = entryColl.get(0);
		if (selectedTaskId != null) {
			// 给指定行选中状态
			Long finalSelectedTaskId = selectedTaskId;
			selectedRowObj = entryColl.stream()
					.filter(obj -> finalSelectedTaskId.equals(obj.getLong("flowrutask")))
					.findFirst()
					.orElse(null);
			if (selectedRowObj != null) {
				selectedRow = entryColl.indexOf(selectedRowObj);
			}
		} else {
			// 默认第一行选中
			selectedTaskId = selectedRowObj.getLong("flowrutask");
		}

		// 获取当前选中的任务的调整的记录
		DynamicObject adjRecord = APP_SERVICE.queryAdjEvalRecord(selectedTaskId);
		if (adjRecord != null) {
			IPageCache pageCache = this.getView().getPageCache();
			String isShowOse = pageCache.get(IS_SHOW_OSE);
			String isShowOle = pageCache.get(IS_SHOW_OLE);
			BigDecimal ose = adjRecord.getBigDecimal("atcs");
			String ole = adjRecord.getString("atcl");
			// 调整后绩效成绩
			model.setValue("ose", ose != null ? ose.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()) : null, selectedRow);
			// The row's score flag is "1" only when an adjusted score exists and the page-level
			// score flag is "1".
			model.setValue(IS_SHOW_OSE, HRObjectUtils.isEmpty(ose) ? "0" : HRStringUtils.equals(isShowOse, "1") ? "1" : "0", selectedRow);
			// 调整后绩效等级
			model.setValue("ole", HRStringUtils.isNotEmpty(ole) ? perfLevelMap.get(ole) : "", selectedRow);
			model.setValue("olevalue", HRStringUtils.isNotEmpty(ole) ? ole : "", selectedRow);
			// The row's level flag is "1" only when a level value exists and the page-level level
			// flag is "1". Otherwise it is "0".
			model.setValue(IS_SHOW_OLE, HRStringUtils.isNotEmpty(ole) ? HRStringUtils.equals(isShowOle, "1") ? "1" : "0" : "0", selectedRow);
			// 调整后绩效成绩为空并且调整后绩效等级为空时，如果状态为待评或已退回处理任务状态为正常，该处理任务可操作;
			if ((ose == null && HRStringUtils.isEmpty(ole)) || FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
				model.setValue("isshowtaskstatus", "1", selectedRow);
			} else {
				// 调整后绩效成绩和等级任意一个不为空时，该处理任务不可操作
				model.setValue("isshowtaskstatus", "0", selectedRow);

			}
			model.setValue("taskstatus", taskStatus, selectedRow);
		} else {
			// With no adjustment record, only the task status decides whether the task is
			// operable: RETURNED or WAITING gives "1", anything else gives "0".
			if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
				model.setValue("isshowtaskstatus", "1", selectedRow);
			} else {
				model.setValue("isshowtaskstatus", "0", selectedRow);

			}
			model.setValue("taskstatus", taskStatus, selectedRow);
		}
		// Pushes the changed model values to the card control on the client.
		this.getView().updateView("entryentity");
	}

	/**
	 * 选中某一行(不需要重新查询cardentry)
	 */
	private void selectRowWithoutQuery(Long selectedTaskId) {
		// Marks one row as selected, fills its display fields the same way updateRow does, reloads
		// the right-hand views for its evaluation object, stores the selection in the cache and
		// updates PREV and NEXT. The rows are not re-queried.
		IDataModel model = this.getModel();
		DynamicObject taskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
		String taskStatus = taskObj.getString("taskstatus");
		DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(selectedTaskId);
		int numaccuracy = assessForm.getInt("numaccuracy");
		String scaleType = assessForm.getString("scaletype");
		DynamicObject sumperfLevel = assessForm.getDynamicObject("sumperflevel");
		Map<String, String> perfLevelMap = new HashMap<>(16);
		if (sumperfLevel != null) {
			Long sumperfLevelId = sumperfLevel.getLong("id");
			// 绩效等级简单分支
			List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperfLevelId);
			perfLevelMap = perfLevelItems.stream()
					.collect(Collectors.toMap(x -> x.getValue(), y -> y.getCaption().toString(), (v1, v2) -> v2));
		}

		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
		// Clears every row's selected flag first, so only the target row is marked afterwards.
		for (int i = 0; i < entryColl.size(); i++) {
			model.setValue("selected", "0", i);
		}
		int selectedRow = 0;
		DynamicObject selectedRowObj = entryColl.get(0);
		if (selectedTaskId != null) {
			// 给指定行选中状态
			Long finalSelectedTaskId = selectedTaskId;
			selectedRowObj = entryColl.stream()
					.filter(obj -> finalSelectedTaskId.equals(obj.getLong("flowrutask")))
					.findFirst()
					.orElse(null);
			if (selectedRowObj != null) {
				selectedRow = entryColl.indexOf(selectedRowObj);
			}
		} else {
			// 默认第一行选中
			selectedTaskId = selectedRowObj.getLong("flowrutask");
		}
		model.setValue("selected", "1", selectedRow);

		// 获取当前选中的任务的调整的记录
		DynamicObject adjRecord = APP_SERVICE.queryAdjEvalRecord(selectedTaskId);
		if (adjRecord != null) {
			IPageCache pageCache = this.getView().getPageCache();
			String isShowOse = pageCache.get(IS_SHOW_OSE);
			String isShowOle = pageCache.get(IS_SHOW_OLE);
			BigDecimal ose = adjRecord.getBigDecimal("atcs");
			String ole = adjRecord.getString("atcl");
			// 调整后绩效成绩
			model.setValue("ose", ose != null ? ose.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()) : null, selectedRow);
			model.setValue(IS_SHOW_OSE, HRObjectUtils.isEmpty(ose) ? "0" : HRStringUtils.equals(isShowOse, "1") ? "1" : "0", selectedRow);
			// 调整后绩效等级
			model.setValue("ole", HRStringUtils.isNotEmpty(ole) ? perfLevelMap.get(ole) : "", selectedRow);
			model.setValue("olevalue", HRStringUtils.isNotEmpty(ole) ? ole : "", selectedRow);
			model.setValue(IS_SHOW_OLE, HRStringUtils.isNotEmpty(ole) ? HRStringUtils.equals(isShowOle, "1") ? "1" : "0" : "0", selectedRow);
			// 调整后绩效成绩为空并且调整后绩效等级为空时，如果状态为待评或已退回处理任务状态为正常，该处理任务可操作;
			if ((ose == null && HRStringUtils.isEmpty(ole)) || FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
				model.setValue("isshowtaskstatus", "1", selectedRow);
			} else {
				// 调整后绩效成绩和等级任意一个不为空时，该处理任务不可操作
				model.setValue("isshowtaskstatus", "0", selectedRow);
			}
			model.setValue("taskstatus", taskStatus, selectedRow);
		} else {
			if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
				model.setValue("isshowtaskstatus", "1", selectedRow);
			} else {
				model.setValue("isshowtaskstatus", "0", selectedRow);
			}
			model.setValue("taskstatus", taskStatus, selectedRow);
		}
		this.getView().updateView("entryentity");
		if (selectedRowObj != null) {
			Long actEvalObjId = selectedRowObj.getLong("actevalobj.id");
			// 根据选中的cardentry重新初始化右侧视图
			this.getView().getPageCache().remove("subPageOp");
			this.showPersonalView(actEvalObjId, selectedTaskId);
		}
		// The selection is cached before setPrevAndNextEnable, which reads it back from the cache
		// to find the row position.
		this.getPageCache().put(SELECTED_TASK_ID, selectedTaskId.toString());
		// 设置上一个和下一个是否可用
		this.setPrevAndNextEnable();
	}

	/**
	 * 按钮事件：重置筛选条件，刷新lable
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Handles the filter and sort overlay buttons and two list-refresh operations. The refresh
		// operations patch or rebuild the list and then cancel the operation.
		super.beforeDoOperation(args);
		this.getView().getFormShowParameter();
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		IPageCache pageCache = this.getPageCache();
		switch (operateKey) {
		// 筛选器重置 清空PageCache
		case FILTER_RESET:
			getView().setVisible(Boolean.FALSE, new String[] { HAVE_FILTER_AP });
			pageCache.put("selected_adminorgId", null);
			pageCache.put("selected_positionId", null);
			pageCache.put("selected_personId", null);
			pageCache.put("selected_taskstatus", null);
			break;
		case FILTER_CANCEL:
			this.showCustomCtrl(FILTERAP, "false");
			break;
		// Confirm rebuilds the list with isInit false, so the current filter and sort forms are
		// applied and the first row is selected.
		case FILTER_CONFIRM:
			this.initPersonListCardEntry(null, false);
			break;
		case SORT_RESET:
			pageCache.put("sortfield", null);
			pageCache.put("sortorder", null);
			break;
		case SORT_CANCEL:
			this.showCustomCtrl(SORTAP, "false");
			break;
		case SORT_CONFIRM:
			this.initPersonListCardEntry(null, false);
			break;
		case "refresh":
			// The flowrutask option must hold a numeric id. The empty default would make
			// Long.parseLong throw a NumberFormatException.
			String selectedTaskIdStr = op.getOption().getVariableValue("flowrutask", "");
			Long selectedTaskId = Long.parseLong(selectedTaskIdStr);
			DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(selectedTaskId);
			int numaccuracy = assessForm.getInt("numaccuracy");
			String scaleType = assessForm.getString("scaletype");
			List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessForm.getLong("sumperflevel.id"));
			// Unlike the other level maps in this class, this one has no merge function, so two
			// items with the same value make toMap throw an IllegalStateException.
			Map<String, String> perfLevelMap = perfLevelItems.stream().collect(Collectors.toMap(x -> x.getValue(), y -> y.getCaption().toString()));
			// 用于控制两个框(ose、ole)是否显示
			String atcsStr = op.getOption().getVariableValue("atcs", "");
			// atcs and atcl come from the operation's options. An empty atcs becomes null, which
			// clears the row's score and its score flag.
			BigDecimal atcs = HRStringUtils.isEmpty(atcsStr) ? null : new BigDecimal(atcsStr);
			String atcl = op.getOption().getVariableValue("atcl", "");
			DynamicObjectCollection entryColls = this.getModel().getEntryEntity("entryentity");
			String isShowOse = pageCache.get(IS_SHOW_OSE);
			String isShowOle = pageCache.get(IS_SHOW_OLE);

			if (entryColls != null && !entryColls.isEmpty()) {
				DynamicObject rowObj = entryColls.stream().filter(obj -> HRStringUtils.equals(selectedTaskIdStr, obj.getString("flowrutask"))).findFirst()
						.orElse(null);
				// indexOf returns -1 when no row matches. The rowObj null check keeps that index
				// from being used.
				int rowIndex = entryColls.indexOf(rowObj);
				IDataModel model = this.getModel();

				if (rowObj != null) {
					model.setValue("ose", atcs != null ? atcs.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()) : null, rowIndex);
					model.setValue(IS_SHOW_OSE, HRObjectUtils.isEmpty(atcs) ? "0" : HRStringUtils.equals(isShowOse, "1") ? "1" : "0", rowIndex);
					model.setValue("ole", HRStringUtils.isNotEmpty(atcl) ? perfLevelMap.get(atcl) : "", rowIndex);
					model.setValue("olevalue", HRStringUtils.isNotEmpty(atcl) ? atcl : "", rowIndex);
					model.setValue(IS_SHOW_OLE, HRStringUtils.isNotEmpty(atcl) ? HRStringUtils.equals(isShowOle, "1") ? "1" : "0" : "0", rowIndex);
					// A refreshed row is shown as PROCESSING whatever its earlier status was.
					model.setValue("taskstatus", FlowRuTaskStatusEnum.PROCESSING.getCode(), rowIndex);
					model.setValue("isshowtaskstatus", "false", rowIndex);
				}
			}
			this.getView().updateView("entryentity");
			// Cancelling stops the refresh operation at this point, after the row has been patched
			// in place.
			args.setCancel(true);
			break;
		case "refresh_entry":
			// Rebuilds the whole list with filter and sort applied and the first row selected,
			// then cancels the operation.
			this.initPersonListCardEntry(null, false);
			args.setCancel(true);
			break;
		default:
			break;
		}
	}

	// 刷新操作后重新加载列表并定位到刷新的任务
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		// For a refresh operation, the list is rebuilt and the task named in the flowrutask option
		// is selected. That option must be numeric.
		super.afterDoOperation(eventArgs);
		String key = eventArgs.getOperateKey();
		FormOperate source = (FormOperate) eventArgs.getSource();
		if (HRStringUtils.equals(key, "refresh")) {
			String selectedTaskIdStr = source.getOption().getVariableValue("flowrutask", "");
			Long selectedTaskId = Long.parseLong(selectedTaskIdStr);
			this.initPersonListCardEntry(selectedTaskId, false);
		}
	}

	/**
	 * Enables PREV and NEXT from the selected row's position. For example, with 5 rows and row 4
	 * selected, PREV is enabled and NEXT is disabled. A single row disables both. If the cached
	 * task is not listed, neither button is changed.
	 */
	private void setPrevAndNextEnable() {
		Long selectedTaskId = Long.parseLong(this.getPageCache().get(SELECTED_TASK_ID));
		DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		// 获取当前行下标
		Optional<Integer> rowIndexList = entrys.stream()
				.filter(obj -> selectedTaskId.equals(obj.getLong("flowrutask")))
				.map(entrys::indexOf)
				.findFirst();
		if (rowIndexList.isPresent()) {
			int rowIndex = rowIndexList.get();
			if (entrys.size() > 1) {
				if (rowIndex == 0) {
					// 当前选中第一行
					this.getView().setEnable(Boolean.FALSE, new String[] { PREV });
					this.getView().setEnable(Boolean.TRUE, new String[] { NEXT });
				} else if (rowIndex == entrys.size() - 1) {
					// 当前选中最后一行
					this.getView().setEnable(Boolean.TRUE, new String[] { PREV });
					this.getView().setEnable(Boolean.FALSE, new String[] { NEXT });
				} else {
					this.getView().setEnable(Boolean.TRUE, new String[] { PREV });
					this.getView().setEnable(Boolean.TRUE, new String[] { NEXT });
				}
			} else {
				this.getView().setEnable(Boolean.FALSE, new String[] { PREV });
				this.getView().setEnable(Boolean.FALSE, new String[] { NEXT });
			}
		}
	}

	/**
	 * 初始化任务信息
	 * 
	 * @param selectedTaskId
	 * @param isInit
	 */
	private void initPersonListCardEntry(Long selectedTaskId, Boolean isInit) {
		// Rebuilds the card list for the batch. It loads statuses, evaluation objects and
		// performance files in bulk, turns them into row maps, caches the candidate filter ids,
		// orders or filters the rows, writes them and then selects one. An empty batch notifies
		// the parent and closes this page.
		FormShowParameter parameter = this.getView().getFormShowParameter();
		List<Map<String, Object>> taskList = this.getTaskList(parameter);
		if (!taskList.isEmpty()) {
			// taskIdList keeps the batch order. That order is what assembleEntryData produces and
			// what the rows keep when neither the default sort nor the filter and sort apply.
			List<Long> taskIdList = taskList.stream().map(obj -> (Long) obj.get("taskId")).collect(Collectors.toList());
			// 任务状态
			DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
			Map<Long, String> taskStatusMap = Arrays.asList(taskObjs).stream()
					.collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus")));
			// 绩效评估对象
			List<Long> actEvaObjIdList = taskList.stream().map(obj -> (Long) obj.get("actEvaObjId")).collect(Collectors.toList());
			DynamicObject[] actEvalObjs = APP_SERVICE.queryEvalObjById(actEvaObjIdList);
			Map<Long, DynamicObject> actEvalObjMap = Arrays.asList(actEvalObjs).stream()
					.collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
			// Links each task id to its evaluation object, so assembleEntryData can build one row
			// per task.
			Map<Long, DynamicObject> taskActEvalObjMap = taskList.stream()
					.collect(Collectors.toMap(x -> (Long) x.get("taskId"), y -> actEvalObjMap.get((Long) y.get("actEvaObjId"))));
			// 查询绩效档案
			List<Long> perffilesIdList = Arrays.asList(actEvalObjs).stream()
					.map(actEvalObj -> actEvalObj.getLong("perffile.id")).collect(Collectors.toList());
			DynamicObject[] perffiles = APP_SERVICE.queryPerffileById(perffilesIdList);
			Map<Long, DynamicObject> perffilesMap = Arrays.asList(perffiles).stream()
					.collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
			// 填充数据
			List<LinkedHashMap<String, Object>> recordList = this.assembleEntryData(taskIdList, taskActEvalObjMap, taskStatusMap, perffilesMap);
			// 先缓存所有数据的筛选条件
			IPageCache pageCache = this.getPageCache();
			// The cached ids come from the full, unfiltered row set and are stored as JSON arrays.
			// getFilterCustomParam parses them to seed the filter form.
			List<Long> filterAdminOrgIdList = recordList.stream().map(record -> (Long) record.get("adminorg"))
					.collect(Collectors.toList());
			pageCache.put("adminorgId", SerializationUtils.toJsonString(filterAdminOrgIdList));
			List<Long> filterPositionIdList = recordList.stream().map(record -> (Long) record.get("position"))
					.collect(Collectors.toList());
			pageCache.put("positionId", SerializationUtils.toJsonString(filterPositionIdList));
			List<Long> filterPersonIdList = recordList.stream().map(record -> (Long) record.get("person"))
					.collect(Collectors.toList());
			pageCache.put("personId", SerializationUtils.toJsonString(filterPersonIdList));
			
			if (isInit) {
				// 列表数据排序：任务状态(正序)、人员工号(正序)
				recordList = recordList.stream().sorted(Comparator.comparing((LinkedHashMap<String, Object> obj) -> obj.get("taskstatus").toString()).thenComparing(obj -> obj.get("num").toString()))
						.collect(Collectors.toList());
			} else {
				// 筛选的排序
				String subPageOp = this.getView().getPageCache().get("subPageOp");
				// While subPageOp is set, neither filter nor sort is applied, and the marker is
				// removed afterwards. Sorting is skipped when the filter left nothing, because
				// getDataBySort reads the sort view.
				if (HRStringUtils.isEmpty(subPageOp)) {
					// getDataByFilter数据为空时，不需要getDataBySort(nullpointerExceptions)
					recordList = this.getDataByFilter(recordList);
					if (!recordList.isEmpty()) {
						recordList = this.getDataBySort(recordList);
					}
				}
				this.getView().getPageCache().remove("subPageOp");
			}

			// When the filter left no rows, the entry is not rewritten here; getDataByFilter has
			// already called emptyEntryData.
			if (!recordList.isEmpty()) {
				// 更新cardEntry
				this.updateEntryData(recordList);
				// A null id, or an id whose task is no longer found, falls back to the first row.
				// A task that exists but is expired also falls back to the first row, with a
				// notification on the parent view.
				DynamicObject taskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
				if (HRObjectUtils.isEmpty(selectedTaskId) || taskObj == null) {
					// 如果传的selectedTaskId是null，默认选择表格第一行
					selectedTaskId = (Long) recordList.get(0).get("flowrutask");
				}
				// 此处判断选中行的状态是否是失效，是失效就选中第一行
				if (taskObj != null) {
					String taskStatus = taskObj.getString("taskstatus");
					if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
						IFormView parentView = this.getView().getParentView();
						parentView.showErrorNotification(
								ResManager.loadKDString("任务已失效。", "EvalAdjMultiDetailEdit_0", "opmc-epa-formplugin"));
						selectedTaskId = (Long) recordList.get(0).get("flowrutask");
					}
				}
				// 勾选关联人员
				this.selectRow(selectedTaskId, recordList);
			}
		} else {
			// No tasks in the batch: the parent view is told the task has expired and is
			// refreshed, and this page closes.
			IFormView parentView = this.getView().getParentView();
			parentView.showErrorNotification(
					ResManager.loadKDString("任务已失效。", "EvalAdjMultiDetailEdit_0", "opmc-epa-formplugin"));
			parentView.updateView();
			this.getView().sendFormAction(parentView);
			this.getView().close();
		}
	}

	/**
	 * 排序：根据排序字段在cardEntry中排序(ose需转BigDecial，否则5<10<50≠50<5<10结果不正确)
	 * 
	 * @param recordList 过滤后动态对象List<LinkedHashMap>
	 * @return 排序后的Map类型的list
	 */
	private List<LinkedHashMap<String, Object>> getDataBySort(List<LinkedHashMap<String, Object>> recordList) {
		// Sorts by the field chosen in the sort form. When no field is chosen, the list comes back
		// unchanged and the overlay stays as it is. For the numeric fields, missing values sort
		// last in either direction: ascending uses MAX_VALUE for them, and descending uses
		// MIN_VALUE, sorts ascending and then reverses. For example, a descending sort of 5, empty
		// and 50 gives 50, 5, empty.
		IPageCache pageCache = this.getPageCache();
		String sortPage = pageCache.get(PAGECACHE_SORT_ID);
		IFormView sortView = this.getView().getView(sortPage);
		DynamicObject sortEntity = sortView.getModel().getDataEntity();
		String sortFieldStr = sortEntity.getString("sortfield");		
		if (HRStringUtils.isNotEmpty(sortFieldStr)) {
			String sortField = SortFieldEnum.get(sortFieldStr).getField();
			String sortCode = sortEntity.getString("sortorder");
			
			//ose需转BigDecial，否则5<10<50≠50<5<10
			if (HRStringUtils.equals(sortField, "ose") || HRStringUtils.equals(sortField, "olevalue")) {
				recordList = recordList.stream()
						.sorted(Comparator.comparing((LinkedHashMap<String, Object> obj) -> {
							Object o = obj.get(sortField);
							if (HRObjectUtils.isEmpty(o)) {
								o = SortOrderEnum.DESC.getCode().equals(sortCode) ? Integer.MIN_VALUE : Integer.MAX_VALUE;
							}
							return new BigDecimal(o.toString());
						}).thenComparing(obj -> obj.get("num").toString()))
						.collect(Collectors.toList());
			} else {
				// Other fields are compared as strings. Here the placeholder for a missing value
				// becomes the string form of MIN_VALUE or MAX_VALUE, so its place depends on how
				// that text compares with the other values.
				recordList = recordList.stream()
						.sorted(Comparator.comparing((LinkedHashMap<String, Object> obj) -> {
							Object o = obj.get(sortField);
							if (HRObjectUtils.isEmpty(o)) {
								o = SortOrderEnum.DESC.getCode().equals(sortCode) ? Integer.MIN_VALUE : Integer.MAX_VALUE;
							}
							return o.toString();
						}).thenComparing(obj -> obj.get("num").toString()))
						.collect(Collectors.toList());
			}
			// Descending order is produced by reversing the ascending result, which also reverses
			// the staff-number order of tied rows.
			if (SortOrderEnum.DESC.getCode().equals(sortCode)) {
				Collections.reverse(recordList);
			}
			this.showCustomCtrlView(SORTAP, "false");
		}
		return recordList;
	}

	/**
	 * 根据条件过滤;过滤后，CardEntry数据被筛选
	 * 
	 * @param recordList 完整动态对象List<LinkedHashMap>
	 * @return 过滤后动态对象List<LinkedHashMap>
	 */
	private List<LinkedHashMap<String, Object>> getDataByFilter(List<LinkedHashMap<String, Object>> recordList) {
		// Narrows the rows by the filter form's task status, organisation, position and person, in
		// that order. Each criterion that has a selection must match, and a criterion with no
		// selection is skipped. As soon as a criterion leaves nothing, the no-data card is shown
		// and the empty list is returned without closing the overlay or touching the indicator.
		IPageCache pageCache = this.getPageCache();
		// 先缓存所有数据的筛选条件
		List<Long> filterAdminOrgIdList = recordList.stream().map(record -> (Long) record.get("adminorg")).collect(Collectors.toList());
		pageCache.put("adminorgId", SerializationUtils.toJsonString(filterAdminOrgIdList));
		List<Long> filterPositionIdList = recordList.stream().map(record -> (Long) record.get("position")).collect(Collectors.toList());
		pageCache.put("positionId", SerializationUtils.toJsonString(filterPositionIdList));
		List<Long> filterPersonIdList = recordList.stream().map(record -> (Long) record.get("person")).collect(Collectors.toList());
		pageCache.put("personId", SerializationUtils.toJsonString(filterPersonIdList));
		
		Boolean haveFilter = Boolean.FALSE;
		//浮层界面过滤
		String filterPage = pageCache.get(PAGECACHE_FILTER_ID);
		IFormView filterView = this.getView().getView(filterPage);
		DynamicObject dataEntity = filterView.getModel().getDataEntity();
		
		// 任务状态过滤
		List<String> taskStatusList = this.getTaskStatusList(dataEntity.getString("taskstatus"));
		if (!taskStatusList.isEmpty()) {
			haveFilter = Boolean.TRUE;
			recordList = recordList.stream().filter(record -> taskStatusList.contains((String) record.get("taskstatus"))).collect(Collectors.toList());
			if (recordList.isEmpty()) {
				this.emptyEntryData();
				return recordList;
			}
		}
		
		// 行政组织过滤：行政组织过滤完再过滤任职资格，人员
		List<Long> adminOrgIdList = this.getBaseDataList(dataEntity.getDynamicObjectCollection("adminorg"));
		if (!adminOrgIdList.isEmpty()) {
			haveFilter = Boolean.TRUE;
			recordList = recordList.stream().filter(record -> adminOrgIdList.contains((Long) record.get("adminorg"))).collect(Collectors.toList());
			if (recordList.isEmpty()) {
				this.emptyEntryData();
				return recordList;
			}
		}
		
		// 任职资格过滤
		List<Long> positionIdList = this.getBaseDataList(dataEntity.getDynamicObjectCollection("position"));
		if (!positionIdList.isEmpty()) {
			haveFilter = Boolean.TRUE;
			recordList = recordList.stream().filter(record -> positionIdList.contains((Long) record.get("position"))).collect(Collectors.toList());
			if (recordList.isEmpty()) {
				this.emptyEntryData();
				return recordList;
			}
		}
		
		// 人员过滤
		List<Long> personIdList = this.getBaseDataList(dataEntity.getDynamicObjectCollection("person"));
		if (!personIdList.isEmpty()) {
			haveFilter = Boolean.TRUE;
			recordList = recordList.stream().filter(record -> personIdList.contains((Long) record.get("person"))).collect(Collectors.toList());
			if (recordList.isEmpty()) {
				this.emptyEntryData();
				return recordList;
			}
		}
		
		this.showCustomCtrlView(FILTERAP, "false");
		// The filter indicator is shown only when at least one criterion had a selection. For
		// example, a position-only filter sets haveFilter to true.
		this.getView().setVisible(haveFilter, new String[] { HAVE_FILTER_AP });
		return recordList;
	}

	/**
	 * 在筛选浮层界面中调用，点【确定】按钮，使CardEntry中数据为空，显示nodatacard(页面中的rightap中)
	 */
	private void emptyEntryData() {
		// Runs the nodata operation on the embedded filter view with ishasright set to "true", and
		// sends the action to that view. The card rows are not cleared here.
		IPageCache pageCache = this.getPageCache();
		String filterPage = pageCache.get(PAGECACHE_FILTER_ID);
		IFormView filterView = this.getView().getView(filterPage);
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		filterView.invokeOperation(NODATA, option);
		this.getView().sendFormAction(filterView);
	}

	/**
	 * 获得basedatas的id List
	 * 
	 * @param basedatas
	 * @return
	 */
	private List<Long> getBaseDataList(DynamicObjectCollection basedatas) {
		// Reads the ids of a multi-select base-data field from each entry's fbasedataid reference.
		// An empty collection gives an empty list, which the filter treats as no criterion.
		List<Long> idList = new ArrayList<>(10);
		if (!basedatas.isEmpty()) {
			idList = basedatas.stream().map(bd -> bd.getLong("fbasedataid.id")).collect(Collectors.toList());
		}
		return idList;
	}
	
	/**
	 * Sends the overlay's show flag to the custom control. The timestamp makes each payload
	 * different even when the show value is the same as before.
	 */
	private void showCustomCtrlView(String ctrlap, String isShow) {
		Map<String, Object> map = new HashMap<>();
		CustomControl customcontrol = (CustomControl) this.getView().getControl(ctrlap);
		map.put("show", isShow);
		map.put("timestamp", System.currentTimeMillis());
		customcontrol.setData(map);
	}

	/**
	 * 获得任务状态
	 * 
	 * @param taskStatus
	 * @return
	 */
	private List<String> getTaskStatusList(String taskStatus) {
		// Splits a comma-joined status value and drops empty pieces. For example, ",x,,y," becomes
		// [x, y], and an empty or null input gives an empty list.
		List<String> taskStatusList = new ArrayList<>(10);
		if (!HRStringUtils.isEmpty(taskStatus)) {
			taskStatusList = Arrays.asList(taskStatus.split(",")).stream().filter(taskStatusStr -> !taskStatusStr.isEmpty()).collect(Collectors.toList());
		}
		return taskStatusList;
	}

	/**
	 * 选中某一行(需要重新查询cardentry)
	 * 
	 * @param selectedTaskId
	 * @param recordList
	 */
	private void selectRow(Long selectedTaskId, List<LinkedHashMap<String, Object>> recordList) {
		// Marks the chosen row as selected in a freshly written entry. The other rows already
		// carry an empty selected value from assembleEntryData, so no clearing is needed. It then
		// loads the right side, caches the task id and updates PREV and NEXT.
		LinkedHashMap<String, Object> rowObj = recordList.stream().filter(obj -> selectedTaskId.equals(obj.get("flowrutask"))).findFirst()
				.orElse(null);
		int selectedRow = recordList.indexOf(rowObj);
		IDataModel model = this.getModel();
		model.setValue("selected", "1", selectedRow);
		this.getView().updateView("entryentity");
		if (rowObj != null) {
			Long actEvalObjId = (Long) rowObj.get("actevalobj");
			// 根据选中的cardentry初始化右侧视图
			this.showPersonalView(actEvalObjId, selectedTaskId);
		}
		this.getPageCache().put(SELECTED_TASK_ID, selectedTaskId.toString());
		// 设置上一个和下一个是否可用
		this.setPrevAndNextEnable();
	}

	/**
	 * 初始化右边部分视图
	 * 
	 * @param actEvalObjId 评估对象
	 * @param selectedTaskId 处理任务
	 */
	private void showPersonalView(Long actEvalObjId, Long selectedTaskId) {
		// Reloads the four right-hand parts in this order: detail form, process history, indicator
		// areas and header labels. This is skipped while subPageOp is set, and the marker is
		// removed in both cases, so the next call reloads.
		String subPageOp = this.getView().getPageCache().get("subPageOp");
		if (HRStringUtils.isEmpty(subPageOp)) {
			this.showEvalInfo(actEvalObjId, selectedTaskId);		
			this.showProcInfo(actEvalObjId, selectedTaskId);
			this.showIndInfo(actEvalObjId, selectedTaskId);
			this.showActEvalObjInfo(actEvalObjId, selectedTaskId);
		}
		this.getView().getPageCache().remove("subPageOp");
	}
	
	
	/**
	 * @param actEvalObjId 评估对象
	 * @param selectedTaskId 处理任务
	 *
	 * 显示调整详情视图
	 */
	private void showEvalInfo(Long actEvalObjId, Long selectedTaskId) {
		// Opens the adjustment detail form in the personal container. It starts in ADDNEW,
		// switches to EDIT on the existing record's id when a record exists, and switches to VIEW
		// when the status is neither WAITING nor PROCESSING. For example, an existing record on a
		// RETURNED task opens read-only.
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		DynamicObject adjAreaEvalObj = APP_SERVICE.queryAdjEvalRecord(selectedTaskId);
		DynamicObject flowrutaskObj = APP_SERVICE.queryTaskInfo(selectedTaskId);
		DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
		OperationStatus status = OperationStatus.ADDNEW;
		if (!HRObjectUtils.isEmpty(adjAreaEvalObj)) {
			baseShowParameter.setPkId(adjAreaEvalObj.getLong("id"));
			status = OperationStatus.EDIT;
		}
		String taskstatus = flowrutaskObj.getString("taskstatus");
		if (HRStringUtils.isNotEmpty(taskstatus)) {
			FlowRuTaskStatusEnum taskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskstatus);
			if (!FlowRuTaskStatusEnum.WAITING.equals(taskStatusEnum) && !FlowRuTaskStatusEnum.PROCESSING.equals(taskStatusEnum)) {
				status = OperationStatus.VIEW;
			}
		}
		baseShowParameter.setStatus(status);
		baseShowParameter.setCustomParam("flowrutask", selectedTaskId);
		baseShowParameter.setCustomParam("actevalobj", actEvalObjId);
		baseShowParameter.setCustomParam("assessyear", actEvalObj.getString("assessyear"));
		baseShowParameter.setCustomParam("assessperiod", actEvalObj.getString("assessperiod"));
		baseShowParameter.setCustomParam("activity", actEvalObj.getLong("activity.id"));
		baseShowParameter.setCustomParam("perforg", actEvalObj.getLong("perforg.id"));
		baseShowParameter.setCustomParam("flowrunode", flowrutaskObj.getLong("flowrunode.id"));
		baseShowParameter.setCustomParam("flowrurole", flowrutaskObj.getLong("flowrurole.id"));
		baseShowParameter.setCustomParam("flowruproc", flowrutaskObj.getLong("flowruproc.id"));
		baseShowParameter.setFormId("epa_evaladj_detail");
		baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		baseShowParameter.getOpenStyle().setTargetKey(DETAIL_TARGET_KEY);
		baseShowParameter.setHasRight(true);
		this.getView().showForm(baseShowParameter);
	}
	
	/**
	 * @param actEvalObjId 评估对象
	 * @param taskId 处理任务
	 * 
	 * 显示评估过程的视图
	 */
	private void showProcInfo(Long actEvalObjId, Long taskId) {
	    // Builds the inputs of the evaluation-process form: the per-node history map from
	    // assembleSumEvalData and a map from node id to node score text. Node scores for processed
	    // nodes beyond the current node are set to null.
	    DynamicObject[] actEvalObjSumRecord = APP_SERVICE.querySumRecordByActEvalObjId(actEvalObjId);
		DynamicObject[] actEvalObjAdjRecord = APP_SERVICE.queryAdjRecordByActEvalObjId(actEvalObjId);
		DynamicObject[] genAreaRecord = APP_SERVICE.queryGenRecordByActEvalObjId(actEvalObjId);
		DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
	    int numAccuracy = assessForm.getInt("numaccuracy");
	    String scaleType = assessForm.getString("scaletype");
		
	    List<Long> genTaskIdList = Arrays.asList(genAreaRecord).stream().map(obj -> obj.getLong("flowrutask")).collect(Collectors.toList());
		DynamicObject[] ndrRecord = APP_SERVICE.queryNdrRecordByActEvalObjId(actEvalObjId);
		// Each node score is scaled and printed without trailing zeros. For example, 85.500 at
		// numAccuracy 2 becomes "85.5".
		Map<Long, String> ndrMap = Arrays.asList(ndrRecord).stream().collect(Collectors.toMap(x -> x.getLong("flowrunode"), y -> y.getBigDecimal("sont").setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString()));
		List<Long> sumTaskIdList = Arrays.asList(actEvalObjSumRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
		List<Long> mergedList = Stream.concat(sumTaskIdList.stream(), genTaskIdList.stream()).distinct().collect(Collectors.toList());
		
		DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(mergedList);
		// Only PROCESSED tasks are kept, keyed by node id. When a node has several of them, the
		// later one wins.
		Map<Long, DynamicObject> taskMap = Arrays.asList(taskObjs).stream()
				.filter(obj -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus")))
				.collect(Collectors.toMap(x -> x.getLong("flowrunode.id"), Function.identity(), (v1, v2) -> v2));
		LinkedHashMap<String, Object> nodeMap = this.assembleSumEvalData(taskId, taskObjs, actEvalObjAdjRecord, actEvalObjSumRecord, assessForm);
		Map<String, Object> permissionConfig = APP_SERVICE.queryPermissionConfig(taskId);   		
		// 过程评估未出的结果为空 
		int currentNodeIndex = (int) permissionConfig.get("flowrunodeIndex");
		for (Long flowrunodeKey : ndrMap.keySet()) {
			DynamicObject taskObj = taskMap.get(flowrunodeKey);
			if (!HRObjectUtils.isEmpty(taskObj)) {
				int nodeIndex = taskObj.getInt("flowrunode.index");
				if (!(currentNodeIndex >= nodeIndex)) {
					ndrMap.put(flowrunodeKey, null);
				}
			}
		}
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_actevalind_flownode");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(EVAL_TARGET_KEY);
        // Both maps travel to the flow-node form as JSON strings.
        formShowParameter.setCustomParam("flowNodeMap", JSON.toJSONString(nodeMap));
        formShowParameter.setCustomParam("ndrMap", JSON.toJSONString(ndrMap));
        formShowParameter.setCustomParam("maxRoleCount", MAX_ROLE_COUNT);
        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);
	}
	
	/**
	 * @param currTaskId 当前调整任务实例
	 * @param tasks 调整任务实例
	 * @param actEvalObjAdjRecord 评估对象调整表
	 * @return 结果
	 */
	private LinkedHashMap<String, Object> assembleSumEvalData(Long currTaskId, DynamicObject[] tasks, DynamicObject[] actEvalObjAdjRecord, DynamicObject[] actEvalObjSumRecord, DynamicObject assessForm) {
		// Builds an ordered map from node keys to lists of role entries. Each entry has a role
		// name, a handler picture and a handler name, plus the score, level and comment where
		// permission allows. Adjustment records come first under
		// "id__SEPARATOR__name__SEPARATOR__". Processed summary tasks follow, highest node index
		// first, under the same prefix followed by the node weight.
		LinkedHashMap<String, Object> evalRecordMap = new LinkedHashMap<String, Object>(16);
		Long sumperflevelId = assessForm.getLong("sumperflevel.id");
		int numAccuracy = assessForm.getInt("numaccuracy");
	    String scaleType = assessForm.getString("scaletype");
		List<Long> adjTaskIdList = Arrays.asList(actEvalObjAdjRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
		List<Long> sumTaskIdList = Arrays.asList(actEvalObjSumRecord).stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
		// 包含跨结果环节取数据获取最大轮次
	    List<Long> containCrossTaskIdList = Arrays.asList(tasks).stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
		List<Long> taskIdList = Stream.of(adjTaskIdList, sumTaskIdList).flatMap(Collection::stream).collect(Collectors.toList());
		List<Long> mergedList = Stream.concat(taskIdList.stream(), containCrossTaskIdList.stream()).distinct().collect(Collectors.toList());
		// 调整后流程节点
		DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(mergedList);
		// 过程后流程节点
		List<DynamicObject> processedTasks = Arrays.stream(taskObjs).filter(obj -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(obj.getString("taskstatus")) && !adjTaskIdList.contains(obj.getLong("id")))
				.sorted(Comparator.comparingInt(x -> x.getInt("flowrunode.index"))).collect(Collectors.toList());
		Collections.reverse(processedTasks);
		Map<Long, DynamicObject> taskMap = Arrays.asList(taskObjs).stream().collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
		// 流程节点，节点权限设置信息
		Map<Long, Object> permCfgMap = APP_SERVICE.queryBatchProcessPermSettingScope(mergedList);
		// 查询权限配置
		DynamicObject currTaskInfo = APP_SERVICE.queryTaskInfo(currTaskId);
		Long currNodeDefId = currTaskInfo.getLong("flowrunode.flownodedef.id");
		// Permission settings for the current task's node definition. When they are missing,
		// anonymity depends only on the anonymity setting and the handler, and every field is
		// hidden.
		Map<String, Object> permissionConfig = (Map<String, Object>) permCfgMap.get(currNodeDefId);
		// 设置当前用户所在节点的权限配置
		Long flowruprocId = currTaskInfo.getLong("flowruproc.id");
		DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjByFlowInsId(flowruprocId);
		// 获取评估对象用户信息
		Long personId = actEvalObj.getLong("person.id");
		Map<Long, Long> userIdsByPersonIds = APP_SERVICE.getUserIdsByPersonIds(Collections.singletonList(personId));
		// The evaluated person's user id defaults to 0 and otherwise takes the first value of the
		// returned map.
		Long userId = 0L;
		if (userIdsByPersonIds != null) {
			Collection<Long> values = userIdsByPersonIds.values();
			if (values.size() > 0) {
				userId = (Long) values.toArray()[0];
			}
		}
		// 当前评估对象的UserId
		if (permissionConfig != null) {
			permissionConfig.put("currActEvalUserId", userId);
			permissionConfig.put("evalflowinsId", flowruprocId);
			permissionConfig.put("flowrunodeId", currTaskInfo.getLong("flowrunode.id"));
			permissionConfig.put("flowrunodeIndex", currTaskInfo.getInt("flowrunode.index"));
			permissionConfig.put("flowruroleId", currTaskInfo.getLong("flowrurole.id"));
			permissionConfig.put("turnoversort", currTaskInfo.getInt("flowrurole.turnoversort"));
		}
		Long currUserId = RequestContext.get().getCurrUserId();
		for (DynamicObject evalRecord : actEvalObjAdjRecord) {
			Long taskId = evalRecord.getLong("flowrutask.id");
			DynamicObject taskInfo = taskMap.get(taskId);
			if (HRObjectUtils.isEmpty(taskInfo)) {
				continue;
			}
			Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
			String flowrunodeName = taskInfo.getString("flowrunode.name");
			int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
			Long modifierId = taskInfo.getLong("handler.id");
			Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
			taskInfo.getBigDecimal("flowrunode.nodeweight");
			String flowruroleName = taskInfo.getString("flowrurole.name");
			String flowrunodeId = taskInfo.getString("flowrunode.id");
			Long flowruroleId = taskInfo.getLong("flowrurole.id");
			int turnoversort = taskInfo.getInt("flowrurole.turnoversort");
			
			Map<String, Object> anonymousCfg = (Map<String, Object>) permCfgMap.get(flowDefNodeId);
			String scoreContent = "";
			
			if (anonymousCfg != null) {
				scoreContent = (String) anonymousCfg.get(ProcPermAnonymityEnum.ANONYMOUS.getCode());
				if (permissionConfig != null) {
					permissionConfig.put("histurnoversort", turnoversort);
					permissionConfig.put("hisflowrurole", flowruroleId);
				}
			}
			String modifierPicturefield = taskInfo.getString("handler.picturefield");
			String modifierName = taskInfo.getString("handler.name");
			
			// 匿名设置为是，更改显示信息
			int currentNodeIndex = currTaskInfo.getInt("flowrunode.index");
			// 通过权限判断是否是当前评估对象所在角色之前的角色
			if (HRStringUtils.equals(scoreContent, ProcPermAnonymityEnum.ANONYMOUS.getCode()) && (permissionConfig == null || this.isBeforeRole(flowrunodeIndex, currentNodeIndex, permissionConfig, flowruroleId)) && !modifierId.equals(currUserId)) {
				flowruroleName = ANONYMOUS_STR;
				modifierName = ANONYMOUS_STR;
				modifierPicturefield = "";
			}
			BigDecimal soe = evalRecord.getBigDecimal("atcs");
			String evaldesc = evalRecord.getString("ins");
			String ole = evalRecord.getString("atcl");
			String oleShowText = this.getOleShowText(sumperflevelId, ole);
			// 获取同一流程节点
			List<Map<String, Object>> hisItemList = (List<Map<String, Object>>) evalRecordMap
					.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__");
			if (hisItemList == null) {
				hisItemList = new ArrayList<Map<String, Object>>(10);
			}
			// Cross nodes add no entry, but their key is still put into the map.
			if (!iscrossnode) {
				Map<String, Object> flowrunodeMap = new HashMap<>(16);
				flowrunodeMap.put("flowruroleName", flowruroleName);
				flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
				flowrunodeMap.put("modifierName", modifierName);

				boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
				if (isShowSoe) {
					// 绩效成绩
					flowrunodeMap.put("soe", soe.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString());
				}
				boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
				if (isShowOle) {
					// 绩效等级
					flowrunodeMap.put("ole", oleShowText);
				}
				boolean isShowEvaldesc = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
				if (isShowEvaldesc) {
					// 评估说明
					flowrunodeMap.put("evaldesc", evaldesc);
				}
				hisItemList.add(flowrunodeMap);
			}

			evalRecordMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__", hisItemList);
		}
		for (DynamicObject task : processedTasks) {
			Long taskId = task.getLong("id");
			DynamicObject taskInfo = taskMap.get(taskId);
			if (HRObjectUtils.isEmpty(taskInfo)) {
				continue;
			}
			Boolean iscrossnode = taskInfo.getBoolean("flowrunode.iscrossnode");
			String flowrunodeName = taskInfo.getString("flowrunode.name");
			int flowrunodeIndex = taskInfo.getInt("flowrunode.index");
			Long modifierId = taskInfo.getLong("handler.id");
			Long flowDefNodeId = taskInfo.getLong("flowrunode.flownodedef.id");
			BigDecimal flowrunodeWeight = taskInfo.getBigDecimal("flowrunode.nodeweight");
			String flowruroleName = taskInfo.getString("flowrurole.name");
			String flowrunodeId = taskInfo.getString("flowrunode.id");
			Long flowruroleId = taskInfo.getLong("flowrurole.id");
			int turnoversort = taskInfo.getInt("flowrurole.turnoversort");

			Map<String, Object> anonymousCfg = (Map<String, Object>) permCfgMap.get(flowDefNodeId);
			String scoreContent = "";
			if (anonymousCfg != null) {
				scoreContent = (String) anonymousCfg.get(ProcPermAnonymityEnum.ANONYMOUS.getCode());
				if (permissionConfig != null) {
					permissionConfig.put("histurnoversort", turnoversort);
					permissionConfig.put("hisflowrurole", flowruroleId);
				}
			}
			String modifierPicturefield = taskInfo.getString("handler.picturefield");
			String modifierName = taskInfo.getString("handler.name");

			// 匿名设置为是，更改显示信息
			int currentNodeIndex = currTaskInfo.getInt("flowrunode.index");
			// 通过权限判断是否是当前评估对象所在角色之前的角色
			if (HRStringUtils.equals(scoreContent, ProcPermAnonymityEnum.ANONYMOUS.getCode()) && (permissionConfig == null || this.isBeforeRole(flowrunodeIndex, currentNodeIndex, permissionConfig, flowruroleId)) && !modifierId.equals(currUserId)) {
				flowruroleName = ANONYMOUS_STR;
				modifierName = ANONYMOUS_STR;
				modifierPicturefield = "";
			}
			// Processed tasks look up their list under the key that includes the weight, and get
			// an entry only for non-cross nodes with a permission map and a matching summary
			// record.
			List<Map<String, Object>> hisItemList = new ArrayList<Map<String, Object>>(10);
			if (!iscrossnode && permissionConfig != null) {
				DynamicObject evalRecord = Arrays.stream(actEvalObjSumRecord).filter(obj -> taskId.equals(obj.getLong("flowrutask.id"))).findFirst().orElse(null);
				if (evalRecord != null) {
					BigDecimal soe = evalRecord.getBigDecimal("ose");
					String evaldesc = evalRecord.getString("eval");
					String ole = evalRecord.getString("ole");
					String oleShowText = this.getOleShowText(sumperflevelId, ole);
					// 获取同一流程节点
					hisItemList = (List<Map<String, Object>>) evalRecordMap.get(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__"
							+ flowrunodeWeight.stripTrailingZeros().toPlainString());
					if (hisItemList == null) {
						hisItemList = new ArrayList<Map<String, Object>>(10);
					}
					Map<String, Object> flowrunodeMap = new HashMap<>(16);
					flowrunodeMap.put("flowruroleName", flowruroleName);
					flowrunodeMap.put("modifierPicturefield", modifierPicturefield);
					flowrunodeMap.put("modifierName", modifierName);

					boolean isShowSoe = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "sum");
					if (isShowSoe) {
						// 绩效成绩
						flowrunodeMap.put("soe", soe.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString());
					}
					boolean isShowOle = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "level");
					if (isShowOle) {
						// 绩效等级
						flowrunodeMap.put("ole", oleShowText);
					}
					boolean isShowEvaldesc = isShowFieldByPermission(permissionConfig, flowrunodeIndex, modifierId, "comment");
					if (isShowEvaldesc) {
						// 评估说明
						flowrunodeMap.put("evaldesc", evaldesc);
					}
					hisItemList.add(flowrunodeMap);
				}				
			}
			evalRecordMap.put(flowrunodeId + "__SEPARATOR__" + flowrunodeName + "__SEPARATOR__"
					+ flowrunodeWeight.stripTrailingZeros().toPlainString(), hisItemList);
		}	
		return evalRecordMap;
	}
	
	/**
	 * Returns true when the current user is the evaluated person, or when the record's node index
	 * is greater than the current one. In the same node (index above 0), it compares the record
	 * role's turnoversort with the current role's in the runtime process, and returns true when
	 * the record's is greater or equal.
	 */
	private boolean isBeforeRole(int flowrunodeIndex, int currentNodeIndex, Map<String, Object> permissionConfig, Long flowruroleId) {
        // 当前评估对象userId
		Long actEvalObjUserId = (Long) permissionConfig.get("currActEvalUserId");
		// 当前用户Id
		Long currUserId = RequestContext.get().getCurrUserId();
		if (HRStringUtils.equals(String.valueOf(currUserId), String.valueOf(actEvalObjUserId))) {
			return true;
		}
		if (flowrunodeIndex > currentNodeIndex) {
			return true;
		} else if (flowrunodeIndex == currentNodeIndex && currentNodeIndex > 0) {
			// 同一节点时按角色轮次判断是否是前面轮次
			Long evalflowinsId = (Long) permissionConfig.get("evalflowinsId");
			WorkflowRuProcBo flowRuProcBo = APP_SERVICE.getRuProcInstance(evalflowinsId);
			List<FlowRuNodeBo> flowRuNodeBoList = flowRuProcBo.getFlowRuNodeBoList();
		    if (flowRuNodeBoList != null && flowRuNodeBoList.size() >= currentNodeIndex) {
		    	// Node indexes are 1-based here, so node n is read at list position n - 1.
		    	FlowRuNodeBo flowRuNodeBo = flowRuNodeBoList.get(currentNodeIndex - 1);
		    	if (flowRuNodeBo == null) {
		    		return false;
		    	}
		    	List<FlowRuRoleBo> flowRuRoleBoList = flowRuNodeBo.getFlowRuRoleBoList();
		    	Long currentFlowruroleId = (Long) permissionConfig.get("flowruroleId");
		    	if (flowRuRoleBoList != null) {
		    		// Defaults of 0 and 1 make the result false when the record's role is not
		    		// found. For example, record sort 2 against current sort 2 gives true, and
		    		// record 1 against current 2 gives false.
		    		int turnoversort = 0;
		    		int currentTurnoversort = 1;
		    		for (FlowRuRoleBo flowRuRoleBo : flowRuRoleBoList) {
		    			Long pkValue = (Long) flowRuRoleBo.getFlowRuRole().getPkValue();
		    			if (HRObjectUtils.equals(pkValue, flowruroleId)) {
		    				turnoversort = (int) flowRuRoleBo.getFlowRuRole().get("turnoversort");
		    			}
		    			if (HRObjectUtils.equals(pkValue, currentFlowruroleId)) {
			    			currentTurnoversort = (int) flowRuRoleBo.getFlowRuRole().get("turnoversort");
		    			}
		    		}
		    		if (turnoversort >= currentTurnoversort) {
		    			return true;
		    		}
		    	}
		    }
		}
		return false;
	}

	/**
	 * 根据用户权限，判断字段是否展示
	 *
	 * @param permissionConfig 权限设置
	 * @param flowrunodeIndex  流程节点排序
	 * @param modifierId       操作人
	 * @param field            字段
	 * @return 是否展示
	 */
	private static boolean isShowFieldByPermission(Map<String, Object> permissionConfig, int flowrunodeIndex, long modifierId, String field) {
		// Decides visibility from the scope stored in the permission map under the field key
		// ("sum", "level" or "comment"). A null map, a missing scope or an unknown scope hides the
		// field. For example, show_pre with the record at node 2 and the current node 3 shows it,
		// and node 4 hides it.
		boolean isShow = false;
		String scope = permissionConfig == null ? null : (String) permissionConfig.get(field);
		if (scope != null) {
			int currentNodeIndex = (int) permissionConfig.get("flowrunodeIndex");
			long currUserId = RequestContext.get().getCurrUserId();
			switch (scope) {
			case "show_self":
				isShow = modifierId == currUserId;
				break;
			case "show_selfnode":
				isShow = flowrunodeIndex == currentNodeIndex;
				break;
			case "show_pre":
				isShow = flowrunodeIndex <= currentNodeIndex;
				break;
			case "show_all":
				isShow = true;
				break;
			// show_selfandpre shows the current user's own entries and earlier nodes, hides later
			// nodes, and lets IndicatorDetailUtils decide for the same node.
			case "show_selfandpre":
				if (modifierId == currUserId) {
					return true;
				}
				if (flowrunodeIndex < currentNodeIndex) {
					isShow = true;
					break;
				} else if (flowrunodeIndex == currentNodeIndex) {
					isShow = IndicatorDetailUtils.isShowBySelfAndPre(permissionConfig, modifierId, currUserId);
					break;
				} else {
					isShow = false;
					break;
				}
			default:
				break;
			}
		}
		return isShow;
	}
	
	/**
	 * Finds the caption of the level item whose value equals ole. It returns null when ole is
	 * null, when no item matches or when the caption is null. The items are queried again on every
	 * call.
	 */
	private String getOleShowText(Long sumperflevelId, String ole) {
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperflevelId);
        if (perfLevelItems != null) {
        	for (ComboItem perfLevelItem : perfLevelItems) {
        		if (perfLevelItem == null) {
        			continue;
        		}
        		String perfLevelItemValue = perfLevelItem.getValue();
        		if (ole != null && ole.equals(perfLevelItemValue)) {
        			LocaleString caption = perfLevelItem.getCaption();
        			if (caption != null) {
        				return caption.getLocaleValue();
        			}
               }
        	}
        }
		return null;
	}

	/**
	 * @param actEvalObjId 评估对象
	 * @param taskId 处理任务
	 *
	 * 显示指标的视图
	 */
	private void showIndInfo(Long actEvalObjId, Long taskId) {
		// Shows the indicator areas of the evaluation object. Only normal indicator and plus/minus
		// areas of the task's form are considered, in seq order. A normal area appears when it is
		// both participating and allowed for evaluation, and a plus/minus area appears when it is
		// participating.
		DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
		DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaEntry");
		// Maps each area configuration id to the evaluation object's area instance. Every
		// configured area of the two kinds must have an instance here, because the loop reads
		// areains from it.
		Map<Long, DynamicObject> areaConfMap = areaEntry.stream().filter(obj -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(obj.getLong("areareg.id"))
				|| AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(obj.getLong("areareg.id")))
				.collect(Collectors.toMap(x -> x.getLong("areaconf"), Function.identity()));
		
		Long.valueOf(actEvalObj.getLong("activity.id"));
		// 任务表单
		DynamicObject assessformObj = APP_SERVICE.queryAssessFormByTaskId(taskId);
		String numAccuracy = assessformObj.getString("numaccuracy");
		String scaleType = assessformObj.getString("scaletype");
		String scoreCalcWay = assessformObj.getString("scorecalcway");
		
		List<DynamicObject> areaList = assessformObj.getDynamicObjectCollection("areaconfentry").stream()
				.filter(obj -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(obj.getLong("areareg.id"))
						|| AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(obj.getLong("areareg.id")))
				.sorted(Comparator.comparing((obj -> obj.getInt("seq"))))
				.collect(Collectors.toList());
		FlexPanelAp indPanelAp = new HRFlexPanelAp.Builder(IND_TARGET_KEY)
				.setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start")
				.setWrap(false).setGrow(0).setShrink(0)
				.build();
		
		for (int i = 0; i < areaList.size(); i++) {
			DynamicObject areaConfObj = areaList.get(i);
			Long areaConfId = areaConfObj.getLong("areaconf");
			DynamicObject areaInsObj = areaConfMap.get(areaConfId);
			Long areaInsId = areaInsObj.getLong("areains");
			Long areaRegId = areaConfObj.getLong("areareg.id");
			String formId = AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId) ? "epa_gen_areains" : "epa_addsub_areains";
            Boolean isShow;
            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
            	// 常规指标
            	DynamicObject areaConf = APP_SERVICE.queryGenAreaConf(areaConfId);
            	Boolean ispartIn = areaConf.getBoolean("ispartin");
            	Boolean isAllowEval = areaConf.getBoolean("isalloweval");
            	isShow = ispartIn && isAllowEval;
            } else {
            	// 加减指标 
            	DynamicObject areaConf = APP_SERVICE.queryAddSubAreaConf(areaConfId);
            	isShow = areaConf.getBoolean("ispartin");
            } 
			if (isShow) {
				// Panel keys use the loop index, so showing areas 0 and 2 creates areaap0 and
				// areaap2 inside the indicator panel.
				String areaPanelKey = "areaap" + i;
				FlexPanelAp areaPanelAp = new HRFlexPanelAp.Builder(areaPanelKey)
						.setShrink(0).setGrow(0).setBackColor("#ffffff")
						.build();
				indPanelAp.getItems().add(areaPanelAp);
				BaseShowParameter showParameter = new BaseShowParameter();
				showParameter.setPkId(areaInsId);
				showParameter.setFormId(formId);
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.getOpenStyle().setShowType(ShowType.InContainer);
				showParameter.getOpenStyle().setTargetKey(areaPanelKey);
				showParameter.setCloseCallBack(new CloseCallBack(this, formId));
				showParameter.setCustomParam("actevalobj", actEvalObjId);
				showParameter.setCustomParam("confid", areaConfId);
				showParameter.setCustomParam("taskId", taskId);
				showParameter.setCustomParam("numaccuracy", numAccuracy);
				showParameter.setCustomParam("scaletype", scaleType);
				showParameter.setCustomParam("scorecalcway", scoreCalcWay);
				showParameter.setHasRight(true);
				this.getView().showForm(showParameter);
			}
		}
		// Sends the rebuilt indicator panel, with its new child panels, as control metadata to the
		// client.
		this.getView().updateControlMetadata(indPanelAp.getKey(), indPanelAp.createControl());
	}
	
	/**
	 * 填充视图中数据
	 * 
	 * @param taskIdList        处理任务
	 * @param taskActEvalObjMap 处理任务对应的评估对象
	 * @param taskStatusMap     任务状态
	 * @param perffilesMap      绩效档案
	 * @return 动态对象List<LinkedHashMap>
	 */
	private List<LinkedHashMap<String, Object>> assembleEntryData(List<Long> taskIdList,
            Map<Long, DynamicObject> taskActEvalObjMap, Map<Long, String> taskStatusMap, Map<Long, DynamicObject> perffilesMap) {
        // Turns each task into a row map. Every row uses the precision, rounding mode, score
        // system and level rule of the first task's assessment form. All maps insert the same keys
        // in the same order, because updateEntryData takes the field names from the first map and
        // each row's values by position.
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskIdList.get(0));
	    int numaccuracy = assessForm.getInt("numaccuracy");
	    String scaleType = assessForm.getString("scaletype");
	    Long scoreSystemId = assessForm.getLong("scoresystem.id");
	    DynamicObject sumperfLevel = assessForm.getDynamicObject("sumperflevel");
	    
	    Map<String, String> perfLevelMap = new HashMap<String, String>(16);
	    DynamicObject perfLevelObj = null;
		if (sumperfLevel != null) {
			Long sumperfLevelId = sumperfLevel.getLong("id");
			// 绩效等级简单分支
			List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(sumperfLevelId);
			perfLevelMap = perfLevelItems.stream().collect(Collectors.toMap(x -> x.getValue(), y -> y.getCaption().toString(), (v1, v2) -> v2));
			perfLevelObj = APP_SERVICE.queryPerfLevelById(sumperfLevelId);
		}
		DynamicObject[] actEvalObjAdjRecord = APP_SERVICE.queryEvalObjAdjRecordByTaskId(taskIdList);
		List<Long> sumAreaTaskIdList = Arrays.asList(actEvalObjAdjRecord).stream().map(record -> record.getLong("flowrutask.id")).collect(Collectors.toList());
		List<LinkedHashMap<String, Object>> recordList = new ArrayList<LinkedHashMap<String, Object>>(10);
		if (taskIdList == null || taskIdList.isEmpty()) {
		    return recordList;
		}
		IPageCache pageCache = this.getView().getPageCache();
		String isShowOse = pageCache.get(IS_SHOW_OSE);
		String isShowOle = pageCache.get(IS_SHOW_OLE);
		for (int i = 0; i < taskIdList.size(); i++) {
		    Long taskId = taskIdList.get(i);
		    DynamicObject actEvalObj = taskActEvalObjMap.get(taskId);
		    LinkedHashMap<String, Object> record = new LinkedHashMap<String, Object>(16);
		    record.put("actevalobj", actEvalObj.getLong("id"));
			record.put("flowrutask", taskId);
			record.put("person", actEvalObj.getLong("person.id"));
			record.put("num", actEvalObj.getString("person.number"));
			record.put("adminorg", actEvalObj.getLong("affiliateadminorg.id"));
			record.put("position", actEvalObj.getLong("empposrel.position.id"));
			DynamicObject perffile = perffilesMap.get(actEvalObj.getLong("perffile.id"));
			record.put("adminorgst", perffile.getString("adminOrg.sortcode"));
			record.put("positionindex", perffile.getString("position.index"));
			record.put("selected", "");
			record.put("headsculpture", HRImageUrlUtil.getImageFullUrl(String.valueOf(actEvalObj.getString("person.headsculpture"))));
			String taskStatus = taskStatusMap.get(taskId);
			if (sumAreaTaskIdList.contains(taskId)) {			
				DynamicObject adjRecordObj = Arrays.stream(actEvalObjAdjRecord).filter(obj -> taskId.equals(obj.getLong("flowrutask.id"))).findFirst().orElse(null);
				String atcl = adjRecordObj.getString("atcl");
				// The adjusted score is the evaluation object's atcs plus the record's atv. For
				// example, 80 plus 5 gives 85, which is then scaled by the form's precision.
				BigDecimal batcs = actEvalObj.getBigDecimal("atcs");
				BigDecimal atv = adjRecordObj.getBigDecimal("atv");
			    BigDecimal atcs = batcs.add(atv);
				// 调整后绩效成绩
			    record.put("ose", !HRObjectUtils.isEmpty(atcs) ? atcs.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()) : null);
			    record.put(IS_SHOW_OSE, HRObjectUtils.isEmpty(atcs) ? "0" : HRStringUtils.equals(isShowOse, "1") ? "1" : "0");
				// 调整后绩效等级
				if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
					// 根据绩效等级转换规则展示
					atcl = this.calculateLevel(scoreSystemId, perfLevelObj, atcs);
				} 
				record.put("ole", HRStringUtils.isNotEmpty(atcl) ? perfLevelMap.get(atcl) : "");
				record.put("olevalue", HRStringUtils.isNotEmpty(atcl) ? atcl : "");
				record.put(IS_SHOW_OLE, HRStringUtils.isNotEmpty(atcl) ? HRStringUtils.equals(isShowOle, "1") ? "1" : "0" : "0");

				// 调整后绩效成绩为空并且调整后绩效等级为空时，如果状态为待评或已退回处理任务状态为正常，该处理任务可操作;
				if ((atcs == null && HRStringUtils.isEmpty(atcl)) || FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)
						|| FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
					record.put("isshowtaskstatus", "1");
				} else {
					// 调整后绩效成绩和等级任意一个不为空时，该处理任务不可操作
					record.put("isshowtaskstatus", "0");
				}
			} else {			
				record.put("ose", null);
				record.put(IS_SHOW_OSE, "0");
				record.put("ole", "");
				record.put("olevalue", "");
				record.put(IS_SHOW_OLE, "0");
				record.put("isshowtaskstatus", "1");
			}
			record.put("taskstatus", taskStatus);
			recordList.add(record);
		}
		return recordList;
	}
	
	/**
	 * 绩效计算公式转换逻辑
	 * 
	 * @param scoreSystemId
	 * @param perfLevelObj
	 * @param atcs
	 * @return
	 */
	private String calculateLevel(Long scoreSystemId, DynamicObject perfLevelObj, BigDecimal atcs) {
		// Finds the level whose score range holds atcs, using the score-map entry for the form's
		// score system. A bound that is null or zero is not checked, operator "10" makes the bound
		// strict, "20" makes it inclusive, and any other operator leaves it unchecked. The first
		// matching range returns its seq, and no match gives "". For example, min 80 with "20",
		// max 90 with "10" and atcs 85 matches, while atcs 90 fails the maximum.
		if (perfLevelObj != null) {
			DynamicObjectCollection scoreMapEntry = perfLevelObj.getDynamicObjectCollection("scoremapentryentity");
			// 获取当前积分规则id的等级分数折算对象
			DynamicObject scoreMapDy = scoreMapEntry.stream()
					.filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId)
					.findFirst().orElse(null);
			if (scoreMapDy == null) {
				return "";
			}
			String levelScoreMap = scoreMapDy.getString("levelscoremap");
			// The existing comment marks "20" as no conversion, so no level is derived.
			if (HRStringUtils.equals(levelScoreMap, "20")) {
				// 无折算
				return "";
			}
			
			// 获取等级分数映射分录
			DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
			for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
				// 根据两个运算符，判断是否满足条件
				BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
				String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
				String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
				BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
				// 最大分数
				boolean maxCompare = true;
				if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
					if (HRStringUtils.equals(scoreMaxOperation, "10")) {
						maxCompare = maxScore.compareTo(atcs) > 0;
					} else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
						maxCompare = maxScore.compareTo(atcs) >= 0;
					}
				}
				// 最小分数
				boolean minCompare = true;
				if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
					if (HRStringUtils.equals(scoreMinOperation, "10")) {
						minCompare = atcs.compareTo(minScore) > 0;
					} else if (HRStringUtils.equals(scoreMinOperation, "20")) {
						minCompare = atcs.compareTo(minScore) >= 0;
					}
				}
				if (maxCompare && minCompare) {
					return scoreLevelMap.getString("seq");
				}
			}
		}
		return "";
	}

	/**
	 * 填充左侧CardEntry数据
	 */
	private void updateEntryData(List<LinkedHashMap<String, Object>> recordList) {
		// Replaces all card rows with the given maps. The field names come from the first map's
		// key order, and each row's values are taken in insertion order. The list must not be
		// empty, because its first element is read; both callers check this.
		TableValueSetter vs = new TableValueSetter();
		for (Map.Entry<String, Object> record : recordList.get(0).entrySet()) {
			vs.addField(record.getKey());
		}
		for (LinkedHashMap<String, Object> recordMap : recordList) {
			vs.addRow(recordMap.values().toArray());
		}
		int count = vs.getCount();
		if (count > 0) {
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			model.deleteEntryData("entryentity");
			model.beginInit();
			model.batchCreateNewEntryRow("entryentity", vs);
			model.endInit();
			this.getView().updateView("entryentity");

		}
	}

	/**
	 * 显示评估对象信息
	 * @param actEvalObjId
	 * @param selectedTaskId
	 */
	private void showActEvalObjInfo(Long actEvalObjId, Long selectedTaskId) {
		// Fills the header labels from the evaluation object. The score-system name comes from the
		// selected task's assessment form.
		DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
		// 姓名
		String personName = actEvalObj.getString("person.name");
		Label personAp = (Label) this.getControl("personname");
		personAp.setText(personName);
		// 工号
		String number = actEvalObj.getString("person.number");
		Label numberAp = (Label) this.getControl("personnum");
		numberAp.setText(number);
		// 头像
		String headsculpture = actEvalObj.getString("person.headsculpture");
    	Image headimg = (Image) this.getControl("headimg");
    	headimg.setUrl(HRImageUrlUtil.getImageFullUrl(headsculpture));
		// 组织
		String org = actEvalObj.getString("affiliateadminorg.name");
		Label orgAp = (Label) this.getControl("org");
		orgAp.setText(org);
		// 绩效职位
		String pta = actEvalObj.getString("empposrel.position.name");
		Label ptaAp = (Label) this.getControl("pta");
		ptaAp.setText(pta);
		// 绩效活动
		String activity = actEvalObj.getString("activity.name");
		Label activityAp = (Label) this.getControl("activity");
		activityAp.setText(activity);
		// 活动周期
		String period = actEvalObj.getString("activity.period");
		Label periodAp = (Label) this.getControl("period");
		periodAp.setText(period);
		// 绩效执行方案
		String executescheme = actEvalObj.getString("activity.executescheme.name");
		Label executeschemeAp = (Label) this.getControl("executescheme");
		executeschemeAp.setText(executescheme);
		// 积分规则
		DynamicObject assessformObj = APP_SERVICE.queryAssessFormByTaskId(selectedTaskId);
		String scoresystem = assessformObj.getString("scoresystem.name");
		Label scoresystemAp = (Label) this.getControl("scoresystem");
		scoresystemAp.setText(scoresystem);
	}

	/**
	 * 加载排序视图
	 */
	private void initSort() {
		// Opens the sort form in the SORTAP container. The elementId is the container key joined
		// with this page's id, and the page display flags are passed on. The new page id is cached
		// afterwards so getDataBySort can find the form.
		FormShowParameter showParameter = this.getFilterCustomParam();
		showParameter.setFormId("epa_evaloverall_sort");
		showParameter.setShowTitle(false);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(SORTAP);
		Map<String, String> customParams = new HashMap<>();
		customParams.put("elementId", SORTAP + this.getView().getPageId());
		showParameter.getOpenStyle().setCustParam(customParams);
		IPageCache pageCache = this.getView().getPageCache();
		String isShowOse = pageCache.get(IS_SHOW_OSE);
		String isShowOle = pageCache.get(IS_SHOW_OLE);
		showParameter.setCustomParam(IS_SHOW_OSE, isShowOse);
		showParameter.setCustomParam(IS_SHOW_OLE, isShowOle);
		showParameter.setHasRight(true);
		this.getView().showForm(showParameter);
		this.getView().getPageCache().put(PAGECACHE_SORT_ID, showParameter.getPageId());	 
	}

	/**
	 * 加载筛选视图
	 */
	private void initFilters() {
		// Opens the filter form in the FILTERAP container, seeded from the cached candidate ids,
		// and caches its page id for the filter and row-click logic.
		FormShowParameter showParameter = this.getFilterCustomParam();
		showParameter.setFormId("epa_evaloverall_filter");
		showParameter.setShowTitle(false);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(FILTERAP);
		Map<String, String> customParams = new HashMap<>();
		customParams.put("elementId", FILTERAP + this.getView().getPageId());
		showParameter.getOpenStyle().setCustParam(customParams);
		showParameter.setHasRight(true);
		this.getView().showForm(showParameter);
		this.getView().getPageCache().put(PAGECACHE_FILTER_ID, showParameter.getPageId());
	}

	/**
	 * Builds the show parameter for the filter and sort forms. The cached candidate ids are parsed
	 * from JSON and the cached taskstatusValue is copied. Any key missing from the cache is left
	 * out.
	 */
	private FormShowParameter getFilterCustomParam() {
		IPageCache pageCache = this.getPageCache();
		FormShowParameter showParameter = new FormShowParameter();
		String adminOrgIdStr = pageCache.get("adminorgId");
		if (!StringUtils.isEmpty(adminOrgIdStr)) {
			List<Long> orgIds = JSONObject.parseArray(adminOrgIdStr, Long.class);
			showParameter.setCustomParam("adminorgId", orgIds);
		}
		String positionIdStr = pageCache.get("positionId");
		if (!StringUtils.isEmpty(positionIdStr)) {
			List<Long> positionIds = JSONObject.parseArray(positionIdStr, Long.class);
			showParameter.setCustomParam("positionId", positionIds);
		}
		String personIdStr = pageCache.get("personId");
		if (!StringUtils.isEmpty(personIdStr)) {
			List<Long> Ids = JSONObject.parseArray(personIdStr, Long.class);
			showParameter.setCustomParam("personId", Ids);
		}
		String taskStatusValue = pageCache.get("taskstatusValue");
		if (!StringUtils.isEmpty(taskStatusValue)) {
			showParameter.setCustomParam("taskstatusValue", taskStatusValue);
		}
		return showParameter;
	}

	/**
	 * Same payload as showCustomCtrlView. customEvent and beforeDoOperation use this method to
	 * open or close the overlays.
	 */
	private void showCustomCtrl(String ctrlap, String isShow) {
		Map<String, Object> map = new HashMap<>();
		CustomControl customcontrol = (CustomControl) this.getView().getControl(ctrlap);
		map.put("show", isShow);
		map.put("timestamp", System.currentTimeMillis()); 
		customcontrol.setData(map);
	}
	
	/**
	 * The batchTaskId parameter is expected as a numeric string. Without it the list is empty,
	 * which makes initPersonListCardEntry notify the parent and close this page.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getTaskList(FormShowParameter parameter) {
		Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
		if (batchTaskIdObj != null) {
			Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
			return APP_SERVICE.getBatchTaskDetails(batchTaskId);
		} else {
			return new ArrayList<Map<String, Object>>(10);
		}
	}
}
