/*
 * Form plugin for the message page that opens evaluation details for one batch of workflow tasks,
 * identified by the "batchTaskId" custom parameter. Before the page opens, an extension point may
 * approve it; otherwise the page loads the current user's tasks in the batch, merged by task
 * identity and status, and cancels the open when none remain or none pass the application service
 * check. After binding, the same merged list decides which form goes into the "actevalobj_evalap"
 * container: the single evaluation form when exactly one merged entry exists, otherwise the
 * multi-task form. On close, the embedded evaluation page, whose page id is read from this page's
 * cache, is saved inside a transaction.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint.IEvaluateObjDetailPreOpenService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint.impl.EvaluateObjDetailPreOpenService;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

/**
 * @description: 评估详情消息页面plugin
 */
public class ActEvalObjDetailMsgPlugin extends HRDataBaseEdit {

    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailEdit.class);

    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();

    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        IEvaluateObjDetailPreOpenService iService = new EvaluateObjDetailPreOpenService();
        HRPluginProxy<IEvaluateObjDetailPreOpenService> hrPluginProxy =
                HRPlugInProxyFactory.create(iService, IEvaluateObjDetailPreOpenService.class,
                        "kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint.IEvaluateObjDetailPreOpenService#verifyPreOpenForm", null);
        List<Boolean> result = hrPluginProxy
                .callReplaceIfPresent(service -> service.verifyPreOpenForm(parameter));
        // Starts false, so a null or empty extension result falls through to the built-in checks;
        // they are skipped only when every returned value is true.
        boolean verifyResult = false;
        if (CollectionUtils.isNotEmpty(result)) {
            verifyResult = result.stream().allMatch(obj -> obj);
        }
        if (!verifyResult) {
            Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
            // Access right is granted whenever the extension did not approve, even if no batch id
            // is given and no check runs.
            parameter.setHasRight(true);
			if (!ObjectUtils.isEmpty(batchTaskIdObj)) {
				// The custom parameter is cast to String and parsed, so it must hold a numeric
				// string; otherwise the cast or the parse throws.
				Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
				List<Map<String, Object>> taskList = getTaskList(batchTaskId);
				if (ObjectUtils.isEmpty(taskList)) {
					// Looks again at the same batch for expired tasks, without the handler filter,
					// only to choose between the two cancel messages.
					List<Map<String, Object>> expiredTaskList = getExpiredTaskList(parameter);
					if (ObjectUtils.isEmpty(expiredTaskList)) {
						e.setCancelMessage(ResManager.loadKDString("该任务已失效或不属于当前处理人。",
								"ActEvalObjDetailMsgPlugin_0", "opmc-epa-formplugin", new Object[0]));
					} else {
						e.setCancelMessage(ResManager.loadKDString("该任务已失效。",
								"ActEvalObjDetailMsgPlugin_1", "opmc-epa-formplugin", new Object[0]));
					}
					e.setCancel(true);
					return;
				}
				// Each merged map's "taskId" is the id of the last task folded into it, because
				// mergeMaps lets later values overwrite earlier ones.
				List<Long> taskIdList = taskList.stream().map(task -> (Long) task.get("taskId"))
						.collect(Collectors.toList());
				List<Boolean> validateAllList = new ArrayList<>(10);
				for (Long tid : taskIdList) {
					Pair<Boolean, String> checkResult = APP_SERVICE.checkTaskInfo(tid);
					validateAllList.add(checkResult.getKey());
				}
				// One passing task is enough to open the page. For example, check results false,
				// true, false keep it open, while false, false cancel it.
				if (!validateAllList.contains(Boolean.TRUE)) {
					e.setCancel(true);
					e.setCancelMessage(ResManager.loadKDString("该任务已失效。",
							"ActEvalObjDetailMsgPlugin_1", "opmc-epa-formplugin", new Object[0]));
				}
			}
        }
    }

    /**
     * Returns the batch's tasks in EXPIRED status, or an empty list when no "batchTaskId"
     * parameter is present.
     */
    private List<Map<String, Object>> getExpiredTaskList(FormShowParameter parameter) {
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
        if (batchTaskIdObj != null) {
            Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
            QFilter taskStatusFilter = new QFilter("taskstatus", QCP.in,
                    Collections.singletonList(FlowRuTaskStatusEnum.EXPIRED.getCode()));
            return APP_SERVICE.getBatchTaskList(batchTaskId, taskStatusFilter);
        }
        return new ArrayList<>(10);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The save below runs inside this transaction, so a failure can mark it for rollback
        // before it is closed in the finally block.
        TXHandle tx = TX.required();
        try {
            // The key is only read here; if nothing has stored the evaluation page id, the close
            // goes ahead without a save.
            String evalPageId = getView().getPageCache().get("epa_actevalobj_eval_page_id");
            if (!HRStringUtils.isBlank(evalPageId)) {
                IFormView evalView = getView().getView(evalPageId);
                if (evalView != null) {
                    OperationStatus status = evalView.getFormShowParameter().getStatus();
                    // Saves only when the embedded page has loaded data and is not in VIEW status,
                    // so read-only pages are never saved.
                    if (evalView.getModel().isDataLoaded() && OperationStatus.VIEW != status) {
                        // The flag is placed on the evaluation page's own cache, not this page's,
                        // before its save operation is invoked.
                        evalView.getPageCache().put("isInvokeOperation", "true");
                        OperateOption option = OperateOption.create();
                        // These three variables are passed with the save through the option
                        // object.
                        option.setVariableValue("ishasright", "true");
                        option.setVariableValue("IS_NOT_SHOW_TASK_VALIDATE_TIPS", "true");
                        option.setVariableValue("BACKEN_SAVE", "true");
                        evalView.invokeOperation("save", option);
                    }
                }
            }
        } catch (Exception exception) {
            // The exception is logged and swallowed, so the page still closes; only the
            // transaction is marked for rollback.
            LOG.error("beforeClosed save EvalPage Fail:", exception);
            tx.markRollback();
        } finally {
            if (tx != null)
                tx.close();
        }
    }

    /**
     * 获取任务数据, 合并任务，联合评估(逻辑或)
     */
    private List<Map<String, Object>> getTaskList(Long batchTaskId) {
        // Only waiting, processing, processed and returned tasks count as live for the merge.
        QFilter taskStatusFilter = new QFilter("taskstatus", QCP.in, Arrays
                .asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(),
                        FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
        // Tasks are further limited to those whose handler is the current user.
        taskStatusFilter.and("handler", QCP.equals, RequestContext.get().getCurrUserId());
        LOG.info("ActEvalObjDetailMsgPlugin getTaskList current user id：{}", RequestContext.get().getCurrUserId());

        // 根据任务标识进行任务分组，只进行合并评估任务处理
        List<Map<String, Object>> batchTaskList =
                FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
        LOG.info("ActEvalObjDetailMsgPlugin getTaskList taskStatusFilter：{}", taskStatusFilter.toString());

        // Tasks sharing a "taskUnicode" are treated as one joint evaluation and merged together.
        Map<String, List<Map<String, Object>>> taskUnicodeMap = batchTaskList.stream()
                .collect(Collectors.groupingBy(obj -> (String) obj.get("taskUnicode")));

        // 合并任务科目指标
        List<Map<String, Object>> mergeTaskList = new ArrayList<>(10);
        for (Map.Entry<String, List<Map<String, Object>>> entry : taskUnicodeMap.entrySet()) {
            List<Map<String, Object>> taskUnicodeList = entry.getValue();

            // 根据任务状态进行分组，如果解决联合退回和正常退回同时存在的情况
            Map<String, List<Map<String, Object>>> taskStatusMap = taskUnicodeList.stream().collect(Collectors.groupingBy(obj -> {
                String taskStatus = (String) obj.get("taskStatus");
                FlowRuTaskStatusEnum flowRuTaskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus);
                switch (flowRuTaskStatusEnum) {
                    case WAITING:
                    case PROCESSING:
                        return FlowRuTaskStatusEnum.PROCESSING.getCode();
                    case PROCESSED:
                        return FlowRuTaskStatusEnum.PROCESSED.getCode();
                    case RETURNED:
                        return FlowRuTaskStatusEnum.RETURNED.getCode();
                    default:
                        return taskStatus;
                }
            }, Collectors.mapping(Function.identity(), Collectors.collectingAndThen(Collectors.toList(), list -> {
                // Sorting by the raw status code fixes the fold order, which decides whose scalar
                // fields survive in the merged map.
                list.sort(Comparator.comparing(obj -> (String) obj.get("taskStatus")));
                return list;
            }))));

            for (Map.Entry<String, List<Map<String, Object>>> taskStatusEntry : taskStatusMap.entrySet()) {
                // Each status group produces exactly one merged map, which starts empty.
                Map<String, Object> mergeMap = new HashMap<>(16);
                List<Map<String, Object>> taskStatusList = taskStatusEntry.getValue();
                for (Map<String, Object> tMap : taskStatusList) {
                    mergeMap = mergeMaps(mergeMap, tMap);
                }
                mergeTaskList.add(mergeMap);
            }

        }

        return mergeTaskList;
    }

    /**
     * Folds one task map into a copy of the accumulated map. It collects task ids under
     * "mergeTaskIds" and per-task indicator groupings under "mergeTaskInds", then copies every key
     * of the new map over the old. Example: folding t1 then t2 yields mergeTaskIds [t1, t2] and
     * taskId t2.
     */
    private Map<String, Object> mergeMaps(Map<String, Object> map1, Map<String, Object> map2) {
        // The outer map is copied, but the id list and indicator map inside are reused and grown
        // across successive calls.
        Map<String, Object> mergedMap = new HashMap<>(map1);
        Long taskId = (Long) map2.get("taskId");
        for (Map.Entry<String, Object> entry : map2.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // 收集合并任务的任务ID
            if (HRStringUtils.equals(key, "taskId")) {
                // Reuses the list accumulated so far, so ids keep their fold order. A task map
                // without a "taskId" key adds nothing.
                List<Long> mTaskIdList = (List<Long>) mergedMap.get("mergeTaskIds");
                if (mTaskIdList == null) {
                    mTaskIdList = new ArrayList<>(10);
                }
                mTaskIdList.add(taskId);
                mergedMap.put("mergeTaskIds", mTaskIdList);
            }

            // 合并任务科目指标
            if (HRStringUtils.equals(key, "indicatorColl")) {
                // Nested as task id to area id to indicator ids, so each merged task keeps its own
                // indicator set.
                Map<Long, Map<Long, List<Long>>> mergeTaskInds = (Map<Long, Map<Long, List<Long>>>) mergedMap.get("mergeTaskInds");
                if (mergeTaskInds == null) {
                    mergeTaskInds = new HashMap<>(16);
                }

                // 获取map2的指标识别科目信息
                Map<Long, List<Long>> areaRegIndicaMap = getAreaIndMap(map2);
                // 合并指标科目信息（多个任务合并评估）
                if (areaRegIndicaMap != null) {
                    mergeTaskInds.put(taskId, areaRegIndicaMap);
                    mergedMap.put("mergeTaskInds", mergeTaskInds);
                }
            }

            // Every key, including taskId and indicatorColl, is overwritten by the latest task's
            // value.
            mergedMap.put(key, value);
        }
        return mergedMap;
    }

    /**
     * Groups indicator ids by "arearegid", keeping row order. For example, rows (indicator 11,
     * area 1), (12, 1) and (13, 2) give {1: [11, 12], 2: [13]}. Returns null when the task has no
     * indicator collection.
     */
    private Map<Long, List<Long>> getAreaIndMap(Map<String, Object> taskMap) {
        Map<Long, List<Long>> areaRegIndicaMap = null;
        DynamicObjectCollection indicatorColl = (DynamicObjectCollection) taskMap.get("indicatorColl");
        if (indicatorColl != null) {
            areaRegIndicaMap = new HashMap<>(16);
            for (DynamicObject indicatorObj : indicatorColl) {
                Long indicatorId = indicatorObj.getLong("indicatorid");
                Long arearegId = indicatorObj.getLong("arearegid");
                List<Long> indIdList = areaRegIndicaMap.get(arearegId);
                if (indIdList == null) {
                    indIdList = new ArrayList<>(10);
                }
                indIdList.add(indicatorId);
                areaRegIndicaMap.put(arearegId, indIdList);
            }
        }
        return areaRegIndicaMap;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // For the "refresh" operation the view is redrawn first, and then the inherited handling
        // continues.
        if (HRStringUtils.equals("refresh", operateKey)) {
            getView().updateView();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object batchTaskId = formShowParameter.getCustomParam("batchTaskId");
        if (!ObjectUtils.isEmpty(batchTaskId)) {
            Long batchTaskIdLong = Long.valueOf((String) batchTaskId);
            Collections.singletonList(batchTaskIdLong);
            // 获取合并后的任务
            List<Map<String, Object>> batchTaskDetaiList = getTaskList(batchTaskIdLong);
            // An empty result closes the page with a tip instead of opening any evaluation form.
            if (ObjectUtils.isEmpty(batchTaskDetaiList)) {
                getView().showTipNotification(ResManager.loadKDString("该任务已失效",
                        "ActEvalObjDetailMsgPlugin_2", "opmc-epa-formplugin", new Object[0]));
                getView().close();
                return;
            }
            if (batchTaskDetaiList.size() == 1) {
                // A missing task id becomes 0. That value matches no entry in the filter below, so
                // no form is shown.
                Long taskId = batchTaskDetaiList.get(0).get("taskId") == null ? 0L
                        : (Long) batchTaskDetaiList.get(0).get("taskId");
                // With a single entry, this filter returns that same entry unless its task id was
                // missing.
                Map<String, Object> selectedTaskMap = batchTaskDetaiList.stream()
                        .filter(obj -> taskId.equals((Long) obj.get("taskId"))).findFirst().orElse(null);
                if (selectedTaskMap != null) {
                    List<Long> mergeTaskIds = (List<Long>) selectedTaskMap.get("mergeTaskIds");
                    Map<Long, Map<Long, List<Long>>> mergeTaskInds =
                            (Map<Long, Map<Long, List<Long>>>) selectedTaskMap.get("mergeTaskInds");

                    BaseShowParameter show = new BaseShowParameter();
                    show.setFormId("epa_actevalobj_eval");
                    // The evaluation form is opened on the evaluated object's primary key taken
                    // from the merged task.
                    show.setPkId(batchTaskDetaiList.get(0).get("actEvaObjId"));
                    show.setCustomParam("taskId", taskId.toString());
                    show.setCustomParam("isCrossEvaluate", batchTaskDetaiList.get(0).get("iscrossevaluate"));
                    // Both merge results go to the evaluation form as JSON strings, since they are
                    // passed as custom parameters.
                    show.setCustomParam("mergeTaskIds", JSON.toJSONString(mergeTaskIds));
                    show.setCustomParam("mergeTaskInds", JSON.toJSONString(mergeTaskInds));
                    // The form is embedded in this page's "actevalobj_evalap" container rather
                    // than opened in a new window.
                    show.getOpenStyle().setShowType(ShowType.InContainer);
                    show.getOpenStyle().setTargetKey("actevalobj_evalap");
                    show.setHasRight(true);
                    getView().showForm(show);
                }
            } else {
                // With two or more merged entries, the multi-task form receives the raw batch id
                // and loads the tasks itself.
                FormShowParameter show = new FormShowParameter();
                show.setFormId("epa_actevalobj_eval_multi");
                Object mask = formShowParameter.getCustomParam("mask");
				if (!ObjectUtils.isEmpty(mask)) {
					// The optional "mask" parameter is forwarded as a Long named "maskId". Like
					// the batch id, it must be a numeric string.
					Long maskId = Long.valueOf((String) mask);
					show.setCustomParam("maskId", maskId);
				}
                show.setCustomParam("batchTaskId", batchTaskId);
                show.getOpenStyle().setShowType(ShowType.InContainer);
                show.getOpenStyle().setTargetKey("actevalobj_evalap");
                show.setHasRight(true);
                getView().showForm(show);
            }
        }
    }
}
