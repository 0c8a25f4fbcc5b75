/*
 * Counts the evaluation objects of an assessment activity for progress screens: by assessment
 * status, by the node they stand on, and by node status within one assessment node. Most methods
 * query epa_actevalobj through one shared helper, filtered by activity, and tally in memory.
 * Node-stage counts combine that tally with id lists of objects that finished the node; those
 * lists come from a domain or entity service chosen by the node's last status. The service also
 * formats page tips and checks how an evaluation object finished. The service keeps no state
 * between calls.
 */
package kd.opmc.epa.business.application.service.activitymanage.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.evalmanage.service.EvalManageDomainService;
import kd.opmc.epa.business.domain.targetformulate.service.TargetFormulateDomainService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

/**
 * 考核活动执行过程应用服务：各环节的评估对象数量
 */
public class ProcessExecuteApplicationService {

    /**
     * Eagerly built singleton; the private constructor leaves getInstance as the only access.
     */
    private static final ProcessExecuteApplicationService INSTANCE = new ProcessExecuteApplicationService();

    /**
     * 节点状态：待开始、进行中、已完成
     */
    private static final String NODE_WAITING = "10";
    private static final String NODE_IN_HAND = "20";
    private static final String NODE_COMPLETED = "30";

    /**
     * One helper serves every method of the single instance.
     */
    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    private ProcessExecuteApplicationService() {
    }

    public static ProcessExecuteApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 考核活动的评估对象按考核状态计数：joined 已加入、haveInHand 进行中、completed 已完成、exited 已退出
     */
    public Map<String, Integer> queryJoinInCountByActId(Long activityId) {
        // All four keys are put in at 0, so callers get every key even for an activity with no
        // objects; statuses matching none of the four are ignored.
        Map<String, Integer> result = new HashMap<>(8);
        result.put("joined", 0);
        result.put("haveInHand", 0);
        result.put("completed", 0);
        result.put("exited", 0);
        for (DynamicObject evalObj : evalObjHelper.query("id,assessstaus", new QFilter[]{new QFilter("activity", "=", activityId)})) {
            String key = statusKey(evalObj.getString("assessstaus"));
            if (key != null) {
                result.merge(key, 1, Integer::sum);
            }
        }
        return result;
    }

    /**
     * Returns null for any status outside the four enum values, which the caller reads as "do not
     * count".
     */
    private static String statusKey(String assessStatus) {
        if (AssessStausEnum.JOINED.getStatus().equals(assessStatus)) {
            return "joined";
        }
        if (AssessStausEnum.HAVE_IN_HAND.getStatus().equals(assessStatus)) {
            return "haveInHand";
        }
        if (AssessStausEnum.COMPLETED.getStatus().equals(assessStatus)) {
            return "completed";
        }
        return AssessStausEnum.Exited.getStatus().equals(assessStatus) ? "exited" : null;
    }

    /**
     * 考核活动当前所处节点的位置（从0起）：评估对象中最大的节点序号减一，没有时为0
     */
    public int getNowNodeIndex(Long activityId) {
        // Starting from 0 makes an activity without objects return 0. Example: nodeindex values 1
        // and 3 give 3 - 1 = 2; a maximum of 1 or 0 both give 0.
        int max = 0;
        for (DynamicObject evalObj : evalObjHelper.query("id,nodeindex", new QFilter[]{new QFilter("activity", "=", activityId)})) {
            max = Math.max(max, evalObj.getInt("nodeindex"));
        }
        return max == 0 ? 0 : max - 1;
    }

    /**
     * 节点卡片的数量：每个流程安排行的序号 -> 停在该节点（进行中）的评估对象数；completed 已完成、joined 已加入、
     * joinflexparticipated 未退出的评估对象数
     */
    public Map<String, Integer> queryCountByActId(Long activityId, DynamicObjectCollection timePlanRows) {
        Map<String, Integer> result = new HashMap<>(16);
        for (DynamicObject row : timePlanRows) {
            // One zero entry per time-plan seq; an in-hand object is counted only if its
            // nodeindex, as a string, equals one of these keys. Example: nodeindex 2 counts under
            // "2" only if a row has seq "2".
            result.put(row.getString("seq"), 0);
        }
        result.put("completed", 0);
        result.put("joined", 0);
        result.put("joinflexparticipated", 0);
        for (DynamicObject evalObj : evalObjHelper.query("id,nodeindex,assessstaus", new QFilter[]{new QFilter("activity", "=", activityId)})) {
            String status = evalObj.getString("assessstaus");
            String seq = String.valueOf(evalObj.getInt("nodeindex"));
            // The four checks are independent: a completed object counts in both "completed" and
            // "joinflexparticipated", and any status other than exited, null included, counts in
            // the latter.
            if (AssessStausEnum.HAVE_IN_HAND.getStatus().equals(status) && result.containsKey(seq)) {
                result.merge(seq, 1, Integer::sum);
            }
            if (AssessStausEnum.COMPLETED.getStatus().equals(status)) {
                result.merge("completed", 1, Integer::sum);
            }
            if (AssessStausEnum.JOINED.getStatus().equals(status)) {
                result.merge("joined", 1, Integer::sum);
            }
            if (!AssessStausEnum.Exited.getStatus().equals(status)) {
                result.merge("joinflexparticipated", 1, Integer::sum);
            }
        }
        return result;
    }

    /**
     * 考核活动的协办人数
     */
    public int countCoorganizerByActivityId(Long activityId) {
        // Counts by fetching only the ids and taking the array length.
        return new HRBaseServiceHelper("epa_coorganizer").query("id", new QFilter[]{new QFilter("activity", "=", activityId)}).length;
    }

    /**
     * 考核活动页面该控件的提示，每条后跟换行；没有时为null
     */
    public String getTips(String key, DynamicObject activity) {
        // Tips come from the tip service for the epa_activity entity. Example: ["a", "b"] gives
        // "a\nb\n", with a newline after the last tip too.
        List<String> tips = IHRCSTipService.getInstance().getTips("epa_activity", key, activity);
        if (tips.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        tips.forEach(tip -> text.append(tip).append('\n'));
        return text.toString();
    }

    /**
     * 考核环节中各状态的评估对象数量（键为状态的 labelName），各为该状态的页签所打开列表的行数：
     * 等待状态（待启动、待确认）为仍在上一环节（序号 nodeIndex - 1）且已完成该环节的进行中对象；
     * 环节中的状态为处于该环节（环节序号相同）该状态的进行中对象；最后一个状态（已完成）为有该环节完成记录的对象，
     * 结果确认为最后的环节时为考核已完成的对象。
     *
     * @param activityId 考核活动
     * @param nodeIndex  环节序号
     * @param nodeId     考核环节
     */
    public Map<String, Integer> queryNodeCountByActId(Long activityId, int nodeIndex, Long nodeId) {
        Map<String, Integer> result = new HashMap<>(16);
        // Puts a zero entry for every status label that belongs to this node, so labels with no
        // objects still appear.
        for (AssessNodeStatusEnum status : AssessNodeStatusEnum.values()) {
            if (status.getNodeId().equals(nodeId)) {
                result.put(status.getLabelName(), 0);
            }
        }
        AssessNodeStatusEnum lastStatus = AssessNodeStatusEnum.getLastNodeStatus(nodeId);
        // A node without a last status gets only the zero entries, and no evaluation objects are
        // queried.
        if (lastStatus == null) {
            return result;
        }
        // Null when the node has no waiting status; the waiting branch below is then skipped.
        AssessNodeStatusEnum waitStatus = AssessNodeStatusEnum.getEnumByIdAndStatus(nodeId, NODE_WAITING);
        // Only in-hand objects are read; the last status is counted separately from the completion
        // lists.
        DynamicObject[] evalObjs = evalObjHelper.query("id,nodeindex,assessnode,nodestatus",
                new QFilter[]{new QFilter("activity", "=", activityId),
                        new QFilter("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus())});
        for (DynamicObject evalObj : evalObjs) {
            String nodeStatus = evalObj.getString("nodestatus");
            String label = null;
            // The branches are exclusive. Example with nodeIndex 3: an object at nodeindex 2 with
            // nodestatus "30" counts as waiting; an object at nodeindex 3 on this node with status
            // "20" counts under that status's label, unless "20" is the last status.
            if (waitStatus != null && evalObj.getInt("nodeindex") == nodeIndex - 1 && NODE_COMPLETED.equals(nodeStatus)) {
                label = waitStatus.getLabelName();
            } else if (evalObj.getInt("nodeindex") == nodeIndex && evalObj.getLong("assessnode") == nodeId
                    && !lastStatus.getStatus().equals(nodeStatus)) {
                // A node status with no matching enum value gives a null label and is not counted.
                label = labelOf(nodeId, nodeStatus);
            }
            if (label != null) {
                result.merge(label, 1, Integer::sum);
            }
        }
        // Replaces the zero for the last status with the number of ids from the node's completion
        // source, so the loop above must not count that status.
        result.put(lastStatus.getLabelName(), completedObjIds(activityId, lastStatus).size());
        return result;
    }

    /**
     * 完成该环节的评估对象，如其已完成页签的列表所示
     */
    private List<Long> completedObjIds(Long activityId, AssessNodeStatusEnum lastStatus) {
        // The ids come from the source that fills the matching completed tab: target formulation,
        // evaluation, or performance-summary records.
        switch (lastStatus) {
            case TARGET_FORMULATED:
                return TargetFormulateDomainService.getInstance().queryFormulatedObjIdByActivityId(activityId);
            case EVALUATED:
                return EvalManageDomainService.getInstance().queryEvaluatedObjIdByActivityId(activityId);
            case MPED:
                return ActivityObjRecordEntityService.getInstance().queryPerfSummaryedObjIdByActivityId(activityId);
            default:
                // 已确认：结果确认为最后的环节时列出考核已完成的对象
                if (!queryIsLastNodeNActEnd(activityId, lastStatus).item1) {
                    return ActivityObjRecordEntityService.getInstance().queryEvalObjIdByActivityIdAndNode(activityId, lastStatus);
                }
                List<Long> ids = new ArrayList<>(16);
                for (DynamicObject evalObj : evalObjHelper.query("id", new QFilter[]{new QFilter("activity", "=", activityId),
                        new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus())})) {
                    ids.add(evalObj.getLong("id"));
                }
                return ids;
        }
    }

    /**
     * 结果汇总环节的数量：待汇总的（已完成前序环节，或在汇总环节进行中）notcompletedCount，已完成汇总的 completedCount
     *
     * @param activityId 考核活动
     * @param preNode    汇总前的考核环节
     * @param sumNode    汇总环节
     */
    public Map<String, Integer> queryPerformSummaryCountByActId(Long activityId, Long preNode, long sumNode) {
        int notCompleted = 0;
        for (DynamicObject evalObj : evalObjHelper.query("id,assessnode,nodestatus", new QFilter[]{new QFilter("activity", "=", activityId)})) {
            long node = evalObj.getLong("assessnode");
            String nodeStatus = evalObj.getString("nodestatus");
            // && binds tighter than ||: an object counts if it completed preNode (only when
            // preNode is not null) or is in hand ("20") on sumNode.
            if (preNode != null && node == preNode && NODE_COMPLETED.equals(nodeStatus) || node == sumNode && NODE_IN_HAND.equals(nodeStatus)) {
                notCompleted++;
            }
        }
        Map<String, Integer> result = new HashMap<>(4);
        result.put("notcompletedCount", notCompleted);
        // Completed summaries come from the record service, not from the loop above.
        result.put("completedCount", ActivityObjRecordEntityService.getInstance().queryPerfSummaryedObjIdByActivityId(activityId).size());
        return result;
    }

    /**
     * Returns the label of the first enum value with this node id and status, or null if none
     * matches.
     */
    private static String labelOf(Long nodeId, String nodeStatus) {
        for (AssessNodeStatusEnum status : AssessNodeStatusEnum.values()) {
            if (status.getNodeId().equals(nodeId) && status.getStatus().equals(nodeStatus)) {
                return status.getLabelName();
            }
        }
        return null;
    }

    /**
     * 节点状态所在节点是否为考核活动绩效流程的最后一个节点（item1），考核活动是否已结束（item2）
     */
    public Tuple<Boolean, Boolean> queryIsLastNodeNActEnd(Long activityId, AssessNodeStatusEnum nodeStatus) {
        return ActEvalObjManageDomainService.getInstance().queryIsLastNodeNActEnd(activityId, nodeStatus);
    }

    /**
     * 评估对象是否经流程评估完成（手工录入结果、不参与评估的不是）；checkFlowIns 时还要有评估流程实例
     */
    public boolean checkEvalFinishType(Object evalObjId, boolean checkFlowIns) {
        // The id is normalised with toId before queryOne; an id with no object yields false.
        DynamicObject evalObj = evalObjHelper.queryOne(DynamicObjectRefUtils.toId(evalObjId));
        if (evalObj == null) {
            return false;
        }
        String type = evalObj.getString("evalfinishtype");
        // Hand-entered results and objects not taking part in evaluation return false whatever
        // checkFlowIns is.
        if (EvalfinishtypeEnum.HANDWORK_INPUT.getType().equals(type) || EvalfinishtypeEnum.NOPART_EVAL.getType().equals(type)) {
            return false;
        }
        // With checkFlowIns false, any other finish type gives true; otherwise an evalflowins id
        // of 0 gives false.
        return !checkFlowIns || DynamicObjectRefUtils.toId(evalObj.get("evalflowins")) != 0L;
    }
}
