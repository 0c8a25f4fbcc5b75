package kd.opmc.epa.business.application.service.activitymanage.process;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 考核活动执行过程应用服务：各环节的评估对象数量
 */
public class ProcessExecuteApplicationService {

    private static final ProcessExecuteApplicationService INSTANCE = new ProcessExecuteApplicationService();

    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    private ProcessExecuteApplicationService() {
    }

    public static ProcessExecuteApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 加入考核活动的评估对象数量 {joined: 数量}
     */
    public Map<String, Integer> queryJoinInCountByActId(Long activityId) {
        Map<String, Integer> result = new HashMap<>(2);
        result.put("joined", evalObjHelper.query("id", new QFilter[]{new QFilter("activity", "=", activityId)}).length);
        return result;
    }

    /**
     * 考核环节中各状态的评估对象数量（键为状态的 labelName）。
     * 处于该环节（环节序号相同）的按其状态计数，已进入后续环节的计为该环节的最后一个状态（已完成）。
     *
     * @param activityId 考核活动
     * @param nodeIndex  环节序号
     * @param nodeId     考核环节
     */
    public Map<String, Integer> queryNodeCountByActId(Long activityId, int nodeIndex, Long nodeId) {
        Map<String, Integer> result = new HashMap<>(16);
        AssessNodeStatusEnum lastStatus = null;
        for (AssessNodeStatusEnum status : AssessNodeStatusEnum.values()) {
            if (status.getNodeId().equals(nodeId)) {
                result.put(status.getLabelName(), 0);
                lastStatus = status;
            }
        }
        DynamicObject[] evalObjs = evalObjHelper.query("id,nodeindex,assessnode,nodestatus",
                new QFilter[]{new QFilter("activity", "=", activityId)});
        for (DynamicObject evalObj : evalObjs) {
            String label = null;
            if (evalObj.getInt("nodeindex") > nodeIndex && lastStatus != null) {
                label = lastStatus.getLabelName();
            } else if (evalObj.getInt("nodeindex") == nodeIndex && evalObj.getLong("assessnode") == nodeId) {
                label = labelOf(nodeId, evalObj.getString("nodestatus"));
            }
            if (label != null) {
                result.merge(label, 1, Integer::sum);
            }
        }
        return result;
    }

    /**
     * 结果汇总环节的数量：已完成前序环节、待汇总的（notcompletedCount），已进入汇总环节的（completedCount）
     *
     * @param activityId 考核活动
     * @param preNode    汇总前的考核环节
     * @param sumNode    汇总环节
     */
    public Map<String, Integer> queryPerformSummaryCountByActId(Long activityId, Long preNode, long sumNode) {
        int notCompleted = 0;
        int completed = 0;
        DynamicObject[] evalObjs = evalObjHelper.query("id,assessnode",
                new QFilter[]{new QFilter("activity", "=", activityId)});
        for (DynamicObject evalObj : evalObjs) {
            long node = evalObj.getLong("assessnode");
            if (node == sumNode) {
                completed++;
            } else if (preNode != null && node == preNode) {
                notCompleted++;
            }
        }
        Map<String, Integer> result = new HashMap<>(4);
        result.put("notcompletedCount", notCompleted);
        result.put("completedCount", completed);
        return result;
    }

    private static String labelOf(Long nodeId, String nodeStatus) {
        for (AssessNodeStatusEnum status : AssessNodeStatusEnum.values()) {
            if (status.getNodeId().equals(nodeId) && status.getStatus().equals(nodeStatus)) {
                return status.getLabelName();
            }
        }
        return null;
    }
}
