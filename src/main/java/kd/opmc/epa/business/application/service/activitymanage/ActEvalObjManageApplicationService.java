package kd.opmc.epa.business.application.service.activitymanage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 考核活动评估对象管理应用服务
 */
public class ActEvalObjManageApplicationService {

    private static final ActEvalObjManageApplicationService INSTANCE = new ActEvalObjManageApplicationService();

    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    private ActEvalObjManageApplicationService() {
    }

    public static ActEvalObjManageApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 考核活动的评估对象
     */
    public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
        return evalObjHelper.query(new QFilter[]{new QFilter("activity", "=", activityId)});
    }

    /**
     * 录入评估结果的评估对象加入考核活动：每行一个评估对象，带录入的得分（scorefield）与等级（levelfield），
     * 直接处于评估结束状态
     *
     * @param view     录入页面
     * @param activity 考核活动
     * @param rows     录入行：perffile、group、scorefield、levelfield
     */
    public void saveAssessObjectWithInput(IFormView view, DynamicObject activity, DynamicObjectCollection rows) {
        List<DynamicObject> evalObjs = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject evalObj = evalObjHelper.generateEmptyDynamicObject();
            DynamicObject perfFile = row.getDynamicObject("perffile");
            evalObj.set("activity", activity);
            evalObj.set("perffile", perfFile);
            evalObj.set("person", perfFile == null ? null : perfFile.get("person"));
            evalObj.set("assgroup", row.get("group"));
            evalObj.set("ose", row.get("scorefield"));
            evalObj.set("ole", row.get("levelfield"));
            evalObj.set("isinput", Boolean.TRUE);
            evalObj.set("assessnode", AssessNodeStatusEnum.EVALUATED.getNodeId());
            evalObj.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
            DynamicObjectRefUtils.resolve(evalObj, "assessnode", "pbs_assessnode");
            evalObjs.add(evalObj);
        }
        evalObjHelper.save(evalObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 流程运行节点的节点类型：运行节点id -> 节点类型id
     */
    public Map<Long, Long> queryNodeDefById(Set<Long> flowRuNodeIds) {
        Map<Long, Long> nodeTypeMap = new HashMap<>(16);
        DynamicObject[] nodes = new HRBaseServiceHelper("pbs_flowrunode")
                .query(new QFilter[]{new QFilter("id", "in", new ArrayList<>(flowRuNodeIds))});
        for (DynamicObject node : nodes) {
            nodeTypeMap.put(node.getLong("id"), node.getLong("nodetype"));
        }
        return nodeTypeMap;
    }

    /**
     * 考核活动的评估对象按考核状态（assessstaus：10已加入、20进行中、30已完成）统计；每个活动都有统计，没有评估对象时为0
     */
    public Map<Long, ActObjStatBo> countActObjStatusByActivityIds(List<Long> activityIds) {
        Map<Long, ActObjStatBo> stats = new HashMap<>(16);
        DynamicObject[] evalObjs = evalObjHelper.query("id,activity,assessstaus",
                new QFilter[]{new QFilter("activity", "in", activityIds)});
        for (Long activityId : activityIds) {
            int all = 0;
            int[] counts = new int[3];
            for (DynamicObject evalObj : evalObjs) {
                if (DynamicObjectRefUtils.toId(evalObj.get("activity")) != activityId) {
                    continue;
                }
                all++;
                int index = List.of("10", "20", "30").indexOf(evalObj.getString("assessstaus"));
                if (index >= 0) {
                    counts[index]++;
                }
            }
            stats.put(activityId, new ActObjStatBo(all, counts[0], counts[1], counts[2]));
        }
        return stats;
    }

    /**
     * 考核活动是否有评估对象
     */
    public boolean isExitActivityObjByActivity(Long activityId) {
        return evalObjHelper.isExists(new QFilter[]{new QFilter("activity", "=", activityId)});
    }

    /**
     * 考核活动中该考核组是否有评估对象用着该评估流程版本（evalflow）
     */
    public boolean queryAssFlowExistsByActivityId(Long activityId, long assGroupId, long flowVid) {
        return evalObjHelper.isExists(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assgroup", "=", assGroupId), new QFilter("evalflow", "=", flowVid)});
    }
}
