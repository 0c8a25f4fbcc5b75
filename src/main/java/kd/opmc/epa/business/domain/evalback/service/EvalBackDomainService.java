/*
 * Rolls evaluation objects back to an earlier assessment node, one request at a time. Each request
 * is validated first: the object belongs to the activity, the target node is in the activity's
 * time plan, and it is not after the object's current position. For nodes 1 and 4 the flow
 * instance is also moved back and the chosen tasks reopened. Any check that fails returns a reason
 * string and stops that request before anything is saved. On success the object's node fields,
 * status and reason are rewritten and saved in a single call.
 */
package kd.opmc.epa.business.domain.evalback.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackInfoResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackTaskDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalObjResetAndRollBackReqVO;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 评估对象退回到之前的考核环节：指标制定（1）、绩效评估（4）退回到流程中的业务环节并重新打开所选任务，
 * 结果汇总（5）重置为待汇总。评估对象停在退回的环节，考核状态为进行中。
 */
public class EvalBackDomainService {

    /**
     * Eager single instance behind a private constructor, returned by getInstance.
     */
    private static final EvalBackDomainService INSTANCE = new EvalBackDomainService();

    /**
     * Compared with the request's businessType: 1 selects the formulate flow instance and the
     * TARGET_FORMULATING status.
     */
    private static final long FORMULATE_NODE = 1L;

    /**
     * businessType 4 selects the evaluation flow instance and the EVALUATING status.
     */
    private static final long EVALUATE_NODE = 4L;

    /**
     * 评估对象考核状态：进行中
     */
    private static final String HAVE_IN_HAND = "20";

    /**
     * 流程任务状态：待处理
     */
    private static final String TASK_TO_DO = "20";

    /**
     * Each helper is bound to one entity and reused on every call.
     */
    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    private final HRBaseServiceHelper ruNodeHelper = new HRBaseServiceHelper("pbs_flowrunode");

    private final HRBaseServiceHelper ruProcHelper = new HRBaseServiceHelper("pbs_flowruproc");

    private final HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("pbs_flowrutask");

    private EvalBackDomainService() {
    }

    public static EvalBackDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 逐个退回评估对象；不能退回的记下原因，不做改动
     */
    public EvalBatchBackResult evalObjResetAndRollBack(List<EvalObjResetAndRollBackReqVO> requests) {
        // Requests are handled independently, so objects that pass are saved even when a later
        // request fails. An empty list gives a result with no failures.
        EvalBatchBackResult result = new EvalBatchBackResult();
        for (EvalObjResetAndRollBackReqVO request : requests) {
            EvalBatchBackDto dto = request.getEvalBatchBackDto();
            // A null return means the object was saved; any other value is the reason it was
            // refused.
            String reason = rollBack(request.getBusinessType(), dto);
            if (reason != null) {
                result.getFailureBackInfoList().add(new EvalBackInfoResult(dto.getEvalObjId(), reason));
            }
        }
        return result;
    }

    /**
     * 退回一个评估对象，不能退回时为原因
     */
    private String rollBack(long nodeId, EvalBatchBackDto dto) {
        // The object must exist and belong to the request's activity; either miss gives the same
        // "does not exist" reason.
        DynamicObject evalObj = evalObjHelper.loadSingle(dto.getEvalObjId());
        if (evalObj == null || DynamicObjectRefUtils.toId(evalObj.get("activity")) != dto.getActivityId()) {
            return ResManager.loadKDString("评估对象不存在。", "EvalBackDomainService_0", "opmc-epa-business");
        }
        // The target's sequence number in the activity's time plan; 0 means the plan has no row
        // for this node.
        int nodeIndex = nodeIndex(dto.getActivityId(), nodeId);
        if (nodeIndex == 0) {
            return ResManager.loadKDString("考核活动的绩效流程中没有退回的考核环节。", "EvalBackDomainService_1", "opmc-epa-business");
        }
        // Rollback can only stay in place or move backward. For example, an object at nodeindex 3
        // may go to sequence 3 or 1, but a target at sequence 4 is refused.
        if (nodeIndex > evalObj.getInt("nodeindex")) {
            return ResManager.loadKDString("只能退回到评估对象当前或之前的考核环节。", "EvalBackDomainService_2", "opmc-epa-business");
        }
        AssessNodeStatusEnum status;
        // The flow is rolled back before the object is touched, so a flow failure leaves the
        // object unchanged.
        if (nodeId == FORMULATE_NODE || nodeId == EVALUATE_NODE) {
            String flowReason = rollBackFlow(evalObj, nodeId, dto);
            if (flowReason != null) {
                return flowReason;
            }
            status = nodeId == FORMULATE_NODE ? AssessNodeStatusEnum.TARGET_FORMULATING : AssessNodeStatusEnum.EVALUATING;
        } else {
            status = AssessNodeStatusEnum.MPING;
            evalObj.set("mpsop", null);
            evalObj.set("mplop", null);
        }
        // The node id is written raw and then passed to DynamicObjectRefUtils.resolve with the
        // pbs_assessnode entity, before nodeindex is set to the plan sequence found above.
        evalObj.set("assessnode", nodeId);
        DynamicObjectRefUtils.resolve(evalObj, "assessnode", "pbs_assessnode");
        evalObj.set("nodeindex", nodeIndex);
        evalObj.set("nodestatus", status.getStatus());
        evalObj.set("assessstaus", HAVE_IN_HAND);
        evalObj.set("backreason", dto.getBackReason());
        // This single save holds every field change made above.
        evalObjHelper.saveOne(evalObj);
        return null;
    }

    /**
     * 考核环节在考核活动时间计划中的序号（从1起），不在计划中时为0
     */
    private static int nodeIndex(Long activityId, long nodeId) {
        // Scans the plan rows in order and returns the seq of the first row whose activity column
        // id equals the node id.
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        for (DynamicObject plan : activity.getDynamicObjectCollection("timeplanentry")) {
            if (DynamicObjectRefUtils.toId(plan.get("activity")) == nodeId) {
                return plan.getInt("seq");
            }
        }
        return 0;
    }

    /**
     * 流程退回到所选业务环节：流程实例的当前环节改为它，所选任务重新待处理；不能退回时为原因
     */
    private String rollBackFlow(DynamicObject evalObj, long nodeId, EvalBatchBackDto dto) {
        // A null or 0 run node id is treated as "nothing chosen" and skips the load.
        DynamicObject ruNode = dto.getRuNodeId() == null || dto.getRuNodeId() == 0L ? null : ruNodeHelper.loadSingle(dto.getRuNodeId());
        if (ruNode == null) {
            return ResManager.loadKDString("请选择退回的业务环节。", "EvalBackDomainService_3", "opmc-epa-business");
        }
        // The instance is chosen by node: formulateflowins for node 1, evalflowins otherwise. The
        // chosen run node must point at that same instance.
        long procId = evalObj.getLong(nodeId == FORMULATE_NODE ? "formulateflowins.id" : "evalflowins.id");
        if (procId == 0L || DynamicObjectRefUtils.toId(ruNode.get("flowruproc")) != procId) {
            return ResManager.loadKDString("退回的业务环节不在该评估对象的流程中。", "EvalBackDomainService_4", "opmc-epa-business");
        }
        // Every task is loaded and checked before any is saved, so one task outside the run node
        // leaves all tasks and the instance unchanged. An empty list reopens nothing and only
        // moves the current node.
        List<EvalBackTaskDto> taskDtos = dto.getTaskList();
        DynamicObject[] tasks = new DynamicObject[taskDtos.size()];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = taskHelper.loadSingle(taskDtos.get(i).getTaskId());
            if (tasks[i] == null || DynamicObjectRefUtils.toId(tasks[i].get("flowrunode")) != ruNode.getLong("id")) {
                return ResManager.loadKDString("退回的任务不在所选业务环节中。", "EvalBackDomainService_5", "opmc-epa-business");
            }
        }
        // Reopened tasks go back to status "20" and carry the rollback reason.
        for (DynamicObject task : tasks) {
            task.set("taskstatus", TASK_TO_DO);
            task.set("backreason", dto.getBackReason());
        }
        // Tasks are saved in one batch, then the instance's current node is moved to the chosen
        // run node.
        taskHelper.save(tasks);
        DynamicObject proc = ruProcHelper.loadSingle(procId);
        proc.set("currentnode", ruNode);
        ruProcHelper.saveOne(proc);
        return null;
    }
}
