/*
 * Reads data for importing indicator scores. It returns the pending score rows of an activity's
 * evaluation objects with their references loaded as stored rows. It also finds the assessment
 * form of an activity and where a node sits in the activity's assessment flow. Reference loading
 * reuses EvalTaskDomainService.ref and ids. The node questions share activityNodes, which takes
 * the activity's workflow or otherwise its execution scheme's workflow, and keeps only shown flow
 * entries in entry order.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 考核指标成绩导入领域服务。
 * <p>
 * 导入的成绩行为 epa_objimportscoreind：评估对象 actevalobj、考核活动 activity、档案编码 perffilenumber、人员 person、
 * 挂靠行政组织 affiliateadminorg、区域名称 areaname 与区域实例 area（常规区 epa_genareainstance）、指标 indicator
 * （epa_genareaindicator）与指标名称 indicatorname、指标得分 iecs。
 * </p>
 */
public class IndScoreImportDomainService {

    private static final IndScoreImportDomainService INSTANCE = new IndScoreImportDomainService();

    /**
     * 考核活动状态：已结束
     */
    private static final String ACTIVITY_ENDED = "40";

    private final HRBaseServiceHelper scoreHelper = new HRBaseServiceHelper("epa_objimportscoreind");

    private IndScoreImportDomainService() {
    }

    public static IndScoreImportDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 考核活动中这些评估对象的待导入指标成绩行（评估对象、人员、组织、指标、区域实例为库里的数据）
     */
    public DynamicObject[] queryIndicator(Long activityId, List<Long> evalObjIds) {
        // Both filters must hold: the row belongs to the activity and to one of the objects, whose
        // ids ids() turns into Longs.
        DynamicObject[] rows = scoreHelper.query(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("actevalobj", "in", EvalTaskDomainService.ids(evalObjIds))});
        // Each reference is replaced by its stored row where one exists; if no row is found, the
        // reference stays as it was.
        for (DynamicObject row : rows) {
            EvalTaskDomainService.ref(row, "actevalobj", "epa_actevalobj");
            EvalTaskDomainService.ref(row, "person", "hrpi_person");
            EvalTaskDomainService.ref(row, "affiliateadminorg", "haos_adminorghr");
            EvalTaskDomainService.ref(row, "indicator", "epa_genareaindicator");
            EvalTaskDomainService.ref(row, "area", "epa_genareainstance");
        }
        return rows;
    }

    /**
     * 这些评估对象的待导入指标成绩行数
     */
    public int queryIndicatorCount(List<Long> evalObjIds) {
        // Only the evaluation objects are filtered here, with no activity condition; the count is
        // the length of the loaded row array.
        return scoreHelper.query(new QFilter[]{new QFilter("actevalobj", "in", EvalTaskDomainService.ids(evalObjIds))}).length;
    }

    /**
     * 考核活动的评估表（分数体系为库里的数据），没有时为null
     */
    public DynamicObject queryFormByActivity(Long activityId) {
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        // A missing activity gives null; otherwise form loading goes to EvalAreaDomainService with
        // the activity's assessform id.
        return activity == null ? null : EvalAreaDomainService.getInstance().assessForm(DynamicObjectRefUtils.toId(activity.get("assessform")));
    }

    /**
     * 编码为 number 的考核活动的评估表，没有时为null
     */
    public DynamicObject queryAssessFormByActivityNumber(String number) {
        DynamicObject[] activities = new HRBaseServiceHelper("epa_activity").query(new QFilter[]{new QFilter("number", "=", number)});
        // If several activities share the number, the first one returned is used.
        return activities.length == 0 ? null : queryFormByActivity(activities[0].getLong("id"));
    }

    /**
     * 考核活动流程的最后一个考核节点（考核流程中显示的节点，按流程顺序）；没有时为 nodeId
     */
    public Long queryLastActNode(Long activityId, Long nodeId) {
        List<Long> nodes = activityNodes(activityId);
        // With no shown nodes (no activity, no workflow, or no entry flagged isshow), the caller's
        // nodeId comes back unchanged.
        return nodes.isEmpty() ? nodeId : nodes.get(nodes.size() - 1);
    }

    /**
     * (该节点状态所在节点是否为考核活动流程的最后一个节点, 考核活动是否已结束)
     */
    public Tuple<Boolean, Boolean> queryIsLastNodeNActEnd(Long activityId, AssessNodeStatusEnum nodeStatus) {
        List<Long> nodes = activityNodes(activityId);
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        // An empty node list means not last; otherwise the last shown node id is compared by
        // equals with the node of the given status.
        boolean isLastNode = !nodes.isEmpty() && nodes.get(nodes.size() - 1).equals(nodeStatus.getNodeId());
        // Ended means the status string equals ACTIVITY_ENDED; a missing activity counts as not
        // ended.
        return new Tuple<>(isLastNode, activity != null && ACTIVITY_ENDED.equals(activity.getString("activitystatus")));
    }

    /**
     * 常规指标区配置（分数体系为库里的数据）
     */
    public DynamicObject[] queryNormalConfById(Set<Long> confIds) {
        // The set is copied into a list for the IN filter.
        DynamicObject[] confs = new HRBaseServiceHelper("epa_normalconf").query(new QFilter[]{new QFilter("id", "in", new ArrayList<>(confIds))});
        for (DynamicObject conf : confs) {
            EvalTaskDomainService.ref(conf, "scoresystem", "hbss_scoresystem");
        }
        return confs;
    }

    /**
     * 考核活动的考核流程（活动上的，没有时取执行计划的）中显示的考核节点id，按流程顺序
     */
    private static List<Long> activityNodes(Long activityId) {
        List<Long> nodes = new ArrayList<>(8);
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        if (activity == null) {
            return nodes;
        }
        long flowId = DynamicObjectRefUtils.toId(activity.get("perfworkflow"));
        // A zero workflow id means the activity has none of its own, so the execution scheme's
        // workflow is used.
        if (flowId == 0L) {
            DynamicObject scheme = new HRBaseServiceHelper("epa_executescheme").loadSingle(DynamicObjectRefUtils.toId(activity.get("executescheme")));
            // A missing scheme leaves the id at zero.
            flowId = scheme == null ? 0L : DynamicObjectRefUtils.toId(scheme.get("perfworkflow"));
        }
        DynamicObject flow = new HRBaseServiceHelper("epa_perfworkflow").loadSingle(flowId);
        // When no workflow row is found, the list stays empty.
        if (flow != null) {
            for (DynamicObject entry : flow.getDynamicObjectCollection("entryentity")) {
                // Only entries flagged isshow count, in collection order, so the last element is
                // the last shown node.
                if (entry.getBoolean("isshow")) {
                    nodes.add(DynamicObjectRefUtils.toId(entry.get("node")));
                }
            }
        }
        return nodes;
    }
}
