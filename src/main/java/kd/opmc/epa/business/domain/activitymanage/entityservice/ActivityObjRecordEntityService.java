/*
 * Singleton gateway to epa_actobjrecord, the per-object activity records. Two query methods filter
 * records by activity, assessment node and node status. They select only actevalobj and collapse
 * the records into a list of distinct object ids in first-seen order. The other methods forward to
 * the helper for creating, saving and listing one object's records at one node.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 评估对象的绩效活动记录（epa_actobjrecord：actevalobj、activity、assessnode、nodestatus）实体服务
 */
public class ActivityObjRecordEntityService {

    private static final ActivityObjRecordEntityService INSTANCE = new ActivityObjRecordEntityService();

    /**
     * 结果汇总节点
     */
    private static final long PERF_SUMMARY_NODE = 5L;

    /**
     * 节点已完成
     */
    private static final String NODE_COMPLETED = "30";

    /**
     * The only data access used by this class; it is shared by every caller of the singleton.
     */
    private final HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("epa_actobjrecord");

    private ActivityObjRecordEntityService() {
    }

    public static ActivityObjRecordEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * 考核活动中已完成结果汇总的评估对象id（不重复）
     */
    public List<Long> queryPerfSummaryedObjIdByActivityId(Long activityId) {
        // All three filters must hold: this activity, the summary node, and the completed status.
        DynamicObject[] records = recordHelper.query("actevalobj", new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessnode", "=", PERF_SUMMARY_NODE), new QFilter("nodestatus", "=", NODE_COMPLETED)});
        // Sized for the worst case; after de-duplication the list may be shorter.
        List<Long> objIds = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            long objId = record.getLong("actevalobj");
            // List.contains is a linear scan, so de-duplication is quadratic in record count. It
            // keeps first-seen order; for example, records for objects 7, 7, 9 give [7, 9].
            if (!objIds.contains(objId)) {
                objIds.add(objId);
            }
        }
        return objIds;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return recordHelper.generateEmptyDynamicObject();
    }

    public void save(DynamicObject[] rows) {
        recordHelper.save(rows);
    }

    /**
     * 评估对象在该考核环节的活动记录，按创建时间先后
     */
    public DynamicObject[] queryRecordsByEvalIdAndNodeId(Long evalObjId, Long nodeId) {
        // The sort is applied to the fetched array, and only records matching both object and node
        // are included.
        return DynamicObjectRefUtils.sort(recordHelper.query(new QFilter[]{new QFilter("actevalobj", "=", evalObjId),
                new QFilter("assessnode", "=", nodeId)}), "createtime");
    }

    /**
     * 考核活动中有该节点状态活动记录的评估对象id（不重复）；已确认也包括结束确认的
     */
    public List<Long> queryEvalObjIdByActivityIdAndNode(Long activityId, AssessNodeStatusEnum nodeStatus) {
        // At most two statuses are ever added.
        List<String> statuses = new ArrayList<>(2);
        statuses.add(nodeStatus.getStatus());
        // Asking for CONFIRMED queries nodestatus in (confirmed, end-confirm); every other status
        // is matched alone.
        if (nodeStatus == AssessNodeStatusEnum.CONFIRMED) {
            statuses.add(AssessNodeStatusEnum.END_CONFIRM.getStatus());
        }
        List<Long> objIds = new ArrayList<>(16);
        // The node comes from the enum constant itself, so the caller never passes a node id
        // separately.
        for (DynamicObject record : recordHelper.query("actevalobj", new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessnode", "=", nodeStatus.getNodeId()), new QFilter("nodestatus", "in", statuses)})) {
            long objId = record.getLong("actevalobj");
            if (!objIds.contains(objId)) {
                objIds.add(objId);
            }
        }
        return objIds;
    }
}
