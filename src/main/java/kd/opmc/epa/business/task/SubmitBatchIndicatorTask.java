/*
 * Submits indicator tasks in bulk, one evaluation object at a time. For each object it first
 * checks the required indicator fields through unfilledIndicator. It then requires the object's
 * task to be waiting or processing, submits it through the workflow application service, and
 * recalculates the object's indicator weights and scores. The first failing step adds one message
 * and skips the object. The summary map, including the list of successful ids, is passed through
 * the submitTaskResult extension point, and its output becomes the feedback.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.assignindicator.service.AssignIndicatorDomainService;
import kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService;
import kd.opmc.epa.business.task.extpoint.impl.SubmitBatchIndicatorResultServiceImpl;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

/**
 * 批量提交指标任务：参数（Base64）evaluationObjectIds 评估对象、taskMap 对象 -> 任务、indicatorMustInputMap
 * 区域的必填字段（键 "indicatorMustInput_" + 区域注册 + "_" + 区域配置）。每个对象的指标必填字段都已填写、任务待处理或
 * 处理中时提交任务，并重算指标的实际权重。结果 {total, success, fail, msgList 每个失败对象一行, successObj}。
 */
public class SubmitBatchIndicatorTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Long> evalObjIds = BatchIndicatorTaskParams.ids(SerializationUtils.deSerializeFromBase64((String) params.get("evaluationObjectIds")));
        Map<Long, Long> taskMap = BatchIndicatorTaskParams.idMap(SerializationUtils.deSerializeFromBase64((String) params.get("taskMap")));
        Map<String, List<String>> mustInputMap = (Map<String, List<String>>) SerializationUtils
                .deSerializeFromBase64((String) params.get("indicatorMustInputMap"));
        HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");
        List<String> msgList = new ArrayList<>();
        List<Long> successObj = new ArrayList<>();
        for (Long evalObjId : evalObjIds) {
            // The object is loaded first because its file name and bill number start every
            // message, and its area entries drive the required-field check.
            DynamicObject evalObj = evalObjHelper.loadSingle(evalObjId);
            Long taskId = taskMap.get(evalObjId);
            String person = evalObj.getString("perffile.name") + " " + evalObj.getString("perffile.billno") + "：";
            // Required fields are checked before the task status, so an object with unfilled
            // fields is reported for them even if its task could not be submitted anyway.
            String unfilled = unfilledIndicator(evalObj, mustInputMap);
            if (unfilled != null) {
                msgList.add(person + ResManager.loadKDString("指标“{0}”的必填项存在未填写。", "SubmitBatchIndicatorTask_0",
                        "opmc-epa-business", unfilled));
                continue;
            }
            String status = FlowRuSecondDomainService.getInstance().queryTasksStatusByIds(List.of(taskId)).get(taskId);
            if (!FlowRuTaskStatusEnum.WAITING.getCode().equals(status) && !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status)) {
                // A status code that does not match the enum is shown as the raw code in the
                // message.
                FlowRuTaskStatusEnum statusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(status);
                msgList.add(person + ResManager.loadKDString("{0}数据不能提交。", "SubmitBatchIndicatorTask_1", "opmc-epa-business",
                        statusEnum == null ? status : statusEnum.getText()));
                continue;
            }
            // A false result from submitTask leaves the weights untouched and adds the
            // workflow-failure message.
            if (!FlowRuProcApplicationService.getInstance().submitTask(taskId)) {
                msgList.add(person + ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员。", "SubmitBatchIndicatorTask_2", "opmc-epa-business"));
                continue;
            }
            // Weights are recalculated only after the submission succeeds.
            AssignIndicatorDomainService.getInstance().updateWeightAndIndctrScore(evalObjId);
            successObj.add(evalObjId);
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("total", evalObjIds.size());
        result.put("success", successObj.size());
        result.put("fail", evalObjIds.size() - successObj.size());
        result.put("msgList", msgList);
        result.put("successObj", successObj);
        // The proxy combines the default SubmitBatchIndicatorResultServiceImpl with the named
        // extension point. The first element of the list from callReplaceIfPresent is what gets
        // sent as feedback.
        HRPluginProxy<SubmitBatchIndicatorResultService> proxy = HRPlugInProxyFactory.create(new SubmitBatchIndicatorResultServiceImpl(),
                SubmitBatchIndicatorResultService.class, "kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService#submitTaskResult", null);
        feedbackCustomdata(proxy.callReplaceIfPresent(service -> service.submitTaskResult(result)).get(0));
    }

    /**
     * 评估对象考核表中第一个必填字段未填写的指标名称，都已填写时为null
     */
    private static String unfilledIndicator(DynamicObject evalObj, Map<String, List<String>> mustInputMap) {
        // Only areas whose key has a non-empty field list are checked. For example, area register
        // 101 with area config 7 looks up "indicatorMustInput_101_7".
        for (DynamicObject area : evalObj.getDynamicObjectCollection("areaentry")) {
            long areaRegId = DynamicObjectRefUtils.toId(area.get("areareg"));
            List<String> mustInputs = mustInputMap.get("indicatorMustInput_" + areaRegId + "_" + area.getLong("areaconf"));
            if (mustInputs == null || mustInputs.isEmpty()) {
                continue;
            }
            // The search stops at the first blank field of the first indicator that has one, so
            // only that indicator's name is returned.
            for (DynamicObject indicator : AssignIndicatorDomainService.getInstance().queryAreaIndicators(areaRegId, area.getLong("areains"))) {
                for (String field : mustInputs) {
                    Object value = indicator.get(field);
                    // A value is blank when it is null or its text is only whitespace.
                    if (value == null || value.toString().trim().isEmpty()) {
                        // The name field is looked up per area register because indicator rows of
                        // different registers store the name in different fields.
                        return indicator.getString(AssignIndicatorDomainService.getInstance().indicatorNameField(areaRegId));
                    }
                }
            }
        }
        return null;
    }
}
