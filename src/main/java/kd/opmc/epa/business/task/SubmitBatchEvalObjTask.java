/*
 * Submits evaluation tasks in bulk. For each task it looks up the evaluation object for display
 * and the task's status. Tasks that are processed, returned or expired are rejected into their own
 * message lists. It then requires a summary-area evaluation record with the ose field set and
 * every summary-area required field filled. Finally it submits the task together with its merged
 * tasks through ActEvalObjDetailApplicationService. Each failure adds one message to exactly one
 * failMap bucket, and success counts only confirmed submissions.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 批量提交评估：参数（Base64）taskMap 任务 -> 评估对象、mergeTaskMap 任务 -> 合并任务id（逗号分隔）、
 * mustInputFields 各区域必填字段（合计区为 SUM_AREA_mustInputFields）。
 * 每个任务须待评估或评估中、已有合计区评估记录（总分已评）且必填字段已填，合并任务一起提交。
 * 结果 {total, success, failMap: {processed, returned, expired, notEvalList, validateMustList, errorList}}，每条失败一行。
 */
public class SubmitBatchEvalObjTask extends AbstractTask {

    private static final String PROJECT = "opmc-epa-business";

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<Long, Long> taskMap = BatchIndicatorTaskParams.idMap(SerializationUtils.deSerializeFromBase64((String) params.get("taskMap")));
        Map<?, ?> mergeTaskMap = (Map<?, ?>) SerializationUtils.deSerializeFromBase64((String) params.get("mergeTaskMap"));
        Map<?, ?> mustInputFields = (Map<?, ?>) SerializationUtils.deSerializeFromBase64((String) params.get("mustInputFields"));
        // If the summary-area key is missing, the list is empty and no required-field check runs.
        List<String> sumMustFields = mustInputFields.get("SUM_AREA_mustInputFields") == null ? new ArrayList<>()
                : (List<String>) mustInputFields.get("SUM_AREA_mustInputFields");
        ActEvalObjDetailApplicationService app = ActEvalObjDetailApplicationService.getInstance();
        HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");
        Map<String, List<String>> failMap = new HashMap<>(8);
        // All six buckets are created in advance, so the result always contains every key, even
        // when a list is empty.
        for (String key : new String[]{"processed", "returned", "expired", "notEvalList", "validateMustList", "errorList"}) {
            failMap.put(key, new ArrayList<>(10));
        }
        int success = 0;
        for (Map.Entry<Long, Long> entry : taskMap.entrySet()) {
            Long taskId = entry.getKey();
            DynamicObject evalObj = evalObjHelper.loadSingle(entry.getValue());
            // If no evaluation object is found, the name and number are blank strings instead of
            // stopping the task.
            String name = evalObj == null ? "" : evalObj.getString("perffile.name");
            String number = evalObj == null ? "" : evalObj.getString("person.number");
            DynamicObject task = app.queryTaskInfo(taskId);
            // A task that cannot be found is treated as expired.
            String status = task == null ? FlowRuTaskStatusEnum.EXPIRED.getCode() : task.getString("taskstatus");
            // Any status other than processed, returned or expired goes on to the record and field
            // checks.
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(status)) {
                failMap.get("processed").add(ResManager.loadKDString("{0} {1} 任务已评估", "SubmitBatchEvalObjTask_0", PROJECT, name, number));
                continue;
            }
            if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(status)) {
                failMap.get("returned").add(ResManager.loadKDString("{0} {1} 任务已被操作过退回", "SubmitBatchEvalObjTask_1", PROJECT, name, number));
                continue;
            }
            if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(status)) {
                failMap.get("expired").add(ResManager.loadKDString("{0} {1} 任务已失效", "SubmitBatchEvalObjTask_2", PROJECT, name, number));
                continue;
            }
            DynamicObject[] sumRecords = app.querySumAreaEvalRecordByTaskIds(List.of(taskId));
            // Only the first summary-area record is inspected, both for ose and for the required
            // fields.
            if (sumRecords.length == 0 || sumRecords[0].get("ose") == null) {
                failMap.get("notEvalList").add(ResManager.loadKDString("{0} {1} 未评估，不能提交", "SubmitBatchEvalObjTask_3", PROJECT, name, number));
                continue;
            }
            List<String> missing = new ArrayList<>(4);
            for (String field : sumMustFields) {
                Object value = sumRecords[0].get(field);
                // A value is missing when it is null or only whitespace, for example "  ". Every
                // missing field is listed, joined with "、".
                if (value == null || value.toString().trim().isEmpty()) {
                    missing.add(field);
                }
            }
            if (!missing.isEmpty()) {
                failMap.get("validateMustList").add(ResManager.loadKDString("{0} {1} 必填项未填写：{2}", "SubmitBatchEvalObjTask_4", PROJECT,
                        name, number, String.join("、", missing)));
                continue;
            }
            // Merged task ids come as comma-separated text keyed by the task id. For example, "12,
            // 34" becomes [12, 34] after trimming.
            Object mergeIds = mergeTaskMap.get(taskId);
            List<Long> mergeTaskIds = new ArrayList<>(4);
            if (mergeIds != null) {
                Arrays.stream(mergeIds.toString().split(",")).forEach(id -> mergeTaskIds.add(Long.valueOf(id.trim())));
            }
            // Only a Boolean TRUE under submitSuccess counts as success; false, null or any other
            // value goes to errorList.
            if (Boolean.TRUE.equals(app.submitEvalTask(String.valueOf(taskId), mergeTaskIds).get("submitSuccess"))) {
                success++;
            } else {
                failMap.get("errorList").add(ResManager.loadKDString("{0} {1} 提交失败", "SubmitBatchEvalObjTask_5", PROJECT, name, number));
            }
        }
        Map<String, Object> data = new HashMap<>(4);
        // The total is the number of tasks in taskMap.
        data.put("total", taskMap.size());
        data.put("success", success);
        data.put("failMap", failMap);
        feedbackCustomdata(data);
    }
}
