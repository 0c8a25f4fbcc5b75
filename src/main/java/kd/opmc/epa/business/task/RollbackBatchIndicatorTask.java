/*
 * Rolls back the workflow task of each selected evaluation object, one object at a time. When the
 * rollback is accepted, it recalculates that object's indicator weights and scores before counting
 * it as a success. The Base64 parameters are decoded and normalised through
 * BatchIndicatorTaskParams. The loop collects one message per failed object, and the totals are
 * sent once through feedbackCustomdata after every object has been handled.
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
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.assignindicator.service.AssignIndicatorDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

/**
 * 批量退回指标任务：参数（Base64）evaluationObjectIds 评估对象、taskMap 对象 -> 任务，及退回原因 reason。
 * 每个对象的任务退回上一步，退回后重算其指标的实际权重。结果 {total, success, fail, msgList 每个失败对象一行}。
 */
public class RollbackBatchIndicatorTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Long> evalObjIds = BatchIndicatorTaskParams.ids(SerializationUtils.deSerializeFromBase64((String) params.get("evaluationObjectIds")));
        Map<Long, Long> taskMap = BatchIndicatorTaskParams.idMap(SerializationUtils.deSerializeFromBase64((String) params.get("taskMap")));
        String reason = (String) params.get("reason");
        HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");
        List<String> msgList = new ArrayList<>();
        int success = 0;
        for (Long evalObjId : evalObjIds) {
            Long taskId = taskMap.get(evalObjId);
            // Each task is rolled back in its own call, so a failure is tied to exactly one
            // evaluation object and does not stop the others.
            FlowValidateResultBo result = FlowRuSecondDomainService.getInstance().batchRollbackTasks(List.of(taskId), reason);
            // A rollback fails if the overall code is anything other than "1", or if the
            // validation map holds a message for this task id. The task's own message is shown
            // when there is one; otherwise a generic text is used.
            String failure = result.getValidateMap() == null ? null : result.getValidateMap().get(taskId);
            if (!"1".equals(result.getCode()) || failure != null) {
                // The evaluation object is loaded only on failure, to put its file name and bill
                // number in the message.
                DynamicObject evalObj = evalObjHelper.loadSingle(evalObjId);
                msgList.add(evalObj.getString("perffile.name") + " " + evalObj.getString("perffile.billno") + "："
                        + (failure != null ? failure : ResManager.loadKDString("退回失败。", "RollbackBatchIndicatorTask_0", "opmc-epa-business")));
                continue;
            }
            // Weights are recalculated only after a successful rollback; failed objects keep their
            // current figures.
            AssignIndicatorDomainService.getInstance().updateWeightAndIndctrScore(evalObjId);
            success++;
        }
        Map<String, Object> data = new HashMap<>(8);
        data.put("total", evalObjIds.size());
        data.put("success", success);
        // The fail count is derived from the totals: for example, 5 objects with 3 successes gives
        // fail 2.
        data.put("fail", evalObjIds.size() - success);
        data.put("msgList", msgList);
        feedbackCustomdata(data);
    }
}
