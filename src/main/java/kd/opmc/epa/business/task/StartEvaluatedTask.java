/*
 * Starts the evaluation flow for each selected evaluation object. Each object is checked first: it
 * must be at the target-formulated node with the matching status and must have an evaluation flow.
 * If it has no flow instance yet, one is created. The instance is then started. If any role on the
 * first node has no handler, the object is only saved with its instance and counted as suspended.
 * Otherwise startEvaluating moves it to the evaluating node and writes an activity record.
 * Failures and suspensions share failList through failRow, and the counters fail, suspend and
 * toStart produce all reported numbers.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.interview.service.InterviewFlowDomainService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 启动评估：所选已制定（待启动评估）的评估对象启动其评估流程实例（没有实例的先按评估流程建一个，实例记入对象的考核环节），进入绩效评估节点“评估中”。
 * 参数 evalObjectIds、nodeindex（绩效评估节点的序号）。结果 {"data": {totalcount, sucesscount, failcount, suspendcount,
 * failList: [{dealername, dealernum, detail, preffileno}]}}：首个节点有角色还没有评估人的对象挂起（不启动），其余不能启动的失败；
 * 以及进度窗口显示的数量 valTotalNum、valDealNum（要校验、已校验的对象数），startTotalNum、startDealNum（校验通过要启动、已启动的对象数）。
 */
public class StartEvaluatedTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        InterviewFlowDomainService flows = InterviewFlowDomainService.getInstance();
        List<Long> ids = FormulateTaskResult.ids(params.get("evalObjectIds"));
        int nodeIndex = ((Number) params.get("nodeindex")).intValue();
        List<Map<String, String>> failList = new ArrayList<>();
        int fail = 0;
        int suspend = 0;
        int toStart = 0;
        // Ids that match no stored object produce no entry, so evalObjs may be shorter than ids;
        // valDealNum and valTotalNum show this gap.
        DynamicObject[] evalObjs = ActivityEvaluationObjectDomainService.getInstance().queryEvaluationObjectById(ids);
        for (DynamicObject evalObj : evalObjs) {
            long flowVid = DynamicObjectRefUtils.toId(evalObj.get("evalflow"));
            String reason = null;
            // The node and the status must both equal TARGET_FORMULATED. An object that has moved
            // on is rejected even if it has a flow.
            if (DynamicObjectRefUtils.toId(evalObj.get("assessnode")) != AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()
                    || !AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(evalObj.getString("nodestatus"))) {
                reason = ResManager.loadKDString("评估对象当前活动状态已不在“待启动”，不能启动评估流程。", "StartEvaluatedTask_0", "opmc-epa-business");
            } else if (flowVid == 0L) {
                reason = ResManager.loadKDString("该评估对象没有评估流程，不能启动评估流程。", "StartEvaluatedTask_1", "opmc-epa-business");
            }
            // The stored instance id is read for every object, but it is only used when no reason
            // has been set.
            long procId = DynamicObjectRefUtils.toId(evalObj.get("evalflowins"));
            if (reason == null && procId == 0L) {
                // A null or zero id from createInstance is treated as failure and reported with
                // the no-nodes message.
                Long created = flows.createInstance(evalObj.getLong("id"), flowVid);
                procId = created == null ? 0L : created;
                if (procId == 0L) {
                    reason = ResManager.loadKDString("该评估对象的评估流程没有节点，不能启动评估流程。", "StartEvaluatedTask_2", "opmc-epa-business");
                }
            }
            if (reason != null) {
                fail++;
                failList.add(failRow(evalObj, reason));
                continue;
            }
            toStart++;
            // The instance id is set before starting so that both the suspended path and the
            // started path save it on the object.
            evalObj.set("evalflowins", procId);
            // startInstance returns the names of first-node roles that have no handler; an empty
            // list means the flow has really started.
            List<String> rolesWithoutHandler = flows.startInstance(procId);
            if (!rolesWithoutHandler.isEmpty()) {
                suspend++;
                failList.add(failRow(evalObj, ResManager.loadKDString("评估流程首个节点的角色“{0}”没有评估人，已挂起。", "StartEvaluatedTask_3",
                        "opmc-epa-business", String.join("、", rolesWithoutHandler))));
                // A suspended object is saved with its instance id but keeps its target-formulated
                // node and status. A later run therefore reuses this instance instead of creating
                // another.
                ActivityEvaluationObjectEntityService.getInstance().save(new DynamicObject[]{evalObj});
                continue;
            }
            startEvaluating(evalObj, nodeIndex);
        }
        Map<String, Object> data = new LinkedHashMap<>(8);
        data.put("totalcount", ids.size());
        // Suspended objects are part of toStart but not of failcount. For example, 10 loaded
        // objects with 2 failures and 3 suspensions give sucesscount 5, failcount 2 and
        // suspendcount 3.
        data.put("sucesscount", toStart - suspend);
        data.put("failcount", fail);
        data.put("suspendcount", suspend);
        data.put("failList", failList);
        Map<String, Object> result = new HashMap<>(8);
        result.put("data", data);
        result.put("valTotalNum", ids.size());
        result.put("valDealNum", evalObjs.length);
        result.put("startTotalNum", toStart);
        result.put("startDealNum", toStart - suspend);
        feedbackCustomdata(result);
    }

    /**
     * 评估对象进入绩效评估节点“评估中”，并记一条该节点的活动记录
     */
    private static void startEvaluating(DynamicObject evalObj, int nodeIndex) {
        // One timestamp is taken for the record's createtime.
        Date now = new Date();
        evalObj.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        evalObj.set("nodeindex", nodeIndex);
        evalObj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
        // The object is saved with its new node before the activity record is written.
        ActivityEvaluationObjectEntityService.getInstance().save(new DynamicObject[]{evalObj});
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("epa_actobjrecord");
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        record.set("actevalobj", evalObj.getLong("id"));
        record.set("activity", DynamicObjectRefUtils.toId(evalObj.get("activity")));
        record.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        // The record stores the node index as text, while the object receives it as an int.
        record.set("nodeindex", String.valueOf(nodeIndex));
        record.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
        record.set("createtime", now);
        recordHelper.saveOne(record);
    }

    /**
     * Builds one failList row for both failures and suspensions, using the person's name and
     * number, the reason, and the performance file bill number.
     */
    private static Map<String, String> failRow(DynamicObject evalObj, String reason) {
        Map<String, String> row = new LinkedHashMap<>(4);
        row.put("dealername", evalObj.getString("person.name"));
        row.put("dealernum", evalObj.getString("person.number"));
        row.put("detail", reason);
        row.put("preffileno", evalObj.getString("perffile.billno"));
        return row;
    }
}
