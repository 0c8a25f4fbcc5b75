/*
 * Application-level operations on interview objects: the progress text of their flows, counts per
 * flow, the handlers of flow roles, deletion, and the assessment result shown for a performance
 * file. Queries on objects go through interObjHelper or InterviewObjEntityService. Flow data
 * (current node, process, roles, role tasks) comes from InterviewFlowDomainService, and the
 * methods here group or format it into maps and strings for callers.
 */
package kd.opmc.epa.business.application.service.interview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.interview.service.InterviewFlowDomainService;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;

/**
 * 面谈对象应用服务：面谈对象的流程信息、处理人和删除
 */
public class InterviewObjApplication {

    /**
     * Shared instance. The constructor is private, so getInstance is the only way to reach it.
     */
    private static final InterviewObjApplication INSTANCE = new InterviewObjApplication();

    private final HRBaseServiceHelper interObjHelper = new HRBaseServiceHelper("epa_interobj");

    private final InterviewFlowDomainService flowDomainService = InterviewFlowDomainService.getInstance();

    private InterviewObjApplication() {
    }

    public static InterviewObjApplication getInstance() {
        return INSTANCE;
    }

    /**
     * 面谈对象的流程进展：面谈流程名称，已启动的再加当前节点，如“面谈流程（面谈填写）”
     */
    public Map<Long, String> getFlowInfoByObjIds(List<Long> interObjIds) {
        Map<Long, String> flowInfo = new HashMap<>(16);
        for (DynamicObject interObj : InterviewObjEntityService.getInstance().queryInterviewobjsById("", interObjIds)) {
            String info = interObj.getString("interflow.name");
            // A flow instance id of 0 means the flow has not started, so no node is looked up and
            // the text is just the flow name.
            long instance = interObj.getLong("interflowins.id");
            DynamicObject currentNode = instance == 0L ? null : flowDomainService.queryCurrentNode(instance);
            if (currentNode != null) {
                // For example, the flow name 面谈流程 with the current node 面谈填写 gives 面谈流程（面谈填写）,
                // using full-width brackets.
                info = info + "（" + currentNode.getString("name") + "）";
            }
            flowInfo.put(interObj.getLong("id"), info);
        }
        return flowInfo;
    }

    /**
     * 删除面谈对象（及其流程实例）
     */
    public void deleteInterObj(DynamicObject[] interObjs) {
        InterviewObjDomainService.getInstance().deleteInterObj(interObjs);
    }

    /**
     * 面谈活动中待面谈的对象按面谈流程计数：流程 -> 对象数
     */
    public Map<Object, Long> queryInterviewFlowsMap(Long interActId) {
        // The LinkedHashMap keeps flows in the order their first object appears.
        Map<Object, Long> flows = new LinkedHashMap<>(16);
        for (DynamicObject interObj : interObjHelper.query(new QFilter[]{new QFilter("interact", "=", interActId),
                new QFilter("interstatus", "=", InterStatusEnum.JOINED.getStatus())})) {
            long flowVid = interObj.getLong("interflow.id");
            // Objects without a flow (id 0) are left out. For example, three waiting objects on
            // flows 5, 5 and 7 give {5: 2, 7: 1}.
            if (flowVid != 0L) {
                flows.merge(flowVid, 1L, Long::sum);
            }
        }
        return flows;
    }

    /**
     * 流程版本（pbs_workflow）
     */
    public DynamicObject[] queryFlowByPkValue(Set<Object> flowVids) {
        return new HRBaseServiceHelper("pbs_workflow").query(new QFilter[]{new QFilter("id", "in", flowVids)});
    }

    /**
     * 流程定义，节点在 nodeentry 中
     */
    public DynamicObject queryFlowProcPkValue(Long flowProcId) {
        return flowDomainService.queryFlowProc(flowProcId);
    }

    /**
     * 流程角色（pbs_flowrurole），已不存在的不在结果中
     */
    public DynamicObject[] queryFLowRuRoleById(Long[] roleIds) {
        return flowDomainService.queryRoles(roleIds);
    }

    /**
     * 角色的处理人：角色id -> “姓名（工号），姓名（工号）”
     */
    public Map<Long, String> queryHandler(List<Long> roleIds) {
        // Tasks are grouped per role in the order they arrive, so each role's names keep that
        // order.
        Map<Long, List<String>> names = new LinkedHashMap<>(16);
        for (DynamicObject task : flowDomainService.queryRoleTasks(roleIds)) {
            String name = task.getString("handler.name");
            String number = task.getString("handler.number");
            names.computeIfAbsent(task.getLong("flowrurole.id"), k -> new ArrayList<>())
                    .add(HRStringUtils.isBlank(number) ? name : name + "（" + number + "）");
        }
        Map<Long, String> handlers = new HashMap<>(16);
        // Each role's names are joined with a full-width comma. The outer HashMap does not keep
        // role order.
        names.forEach((roleId, list) -> handlers.put(roleId, String.join("，", list)));
        return handlers;
    }

    /**
     * 面谈活动中待面谈、用该面谈流程的对象，其流程实例中该序号节点的角色id
     */
    public List<Long> queryFormulatorByListDefaultFilter(Long interActId, Object nodeIndex, long flowVid) {
        List<Long> instances = new ArrayList<>();
        for (DynamicObject interObj : interObjHelper.query(new QFilter[]{new QFilter("interact", "=", interActId),
                new QFilter("interstatus", "=", InterStatusEnum.JOINED.getStatus()), new QFilter("interflow", "=", flowVid)})) {
            // Instance ids are collected as read, one per matching object.
            instances.add(interObj.getLong("interflowins.id"));
        }
        List<Long> roleIds = new ArrayList<>();
        // Only the ids of the roles returned by the domain service for that node index are kept.
        Arrays.stream(flowDomainService.queryRolesAtIndex(instances, nodeIndex)).forEach(role -> roleIds.add(role.getLong("id")));
        return roleIds;
    }

    /**
     * 面谈对象：id -> 面谈对象
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> interObjIds) {
        Map<Long, DynamicObject> interObjs = new HashMap<>(16);
        for (DynamicObject interObj : InterviewObjEntityService.getInstance().queryInterviewobjsById("", interObjIds)) {
            // Keyed by object id, so a duplicate id keeps the last row.
            interObjs.put(interObj.getLong("id"), interObj);
        }
        return interObjs;
    }

    /**
     * 绩效档案在考核活动中已完成考核（assessstaus 30）的评估结果，如“综合绩效等级：A，综合绩效得分：92”；没有时为空串
     */
    public String getAuditedEvaResultByPerffileAndActivity(long activityId, long perffileId) {
        // Filters on activity, perffile and assessstaus, and loads only flop and fsop. No match
        // gives an empty string.
        DynamicObject evalObj = new HRBaseServiceHelper("epa_actevalobj").queryOne("id,flop,fsop", new QFilter[]{
                new QFilter("activity", "=", activityId), new QFilter("perffile", "=", perffileId),
                new QFilter("assessstaus", "=", "30")});
        if (evalObj == null) {
            return "";
        }
        // The score is shown without trailing zeros and never in exponent form: 92.50 becomes
        // "92.5", and 100.00 becomes "100" rather than "1E+2".
        return ResManager.loadKDString("综合绩效等级：{0}，综合绩效得分：{1}", "InterviewObjApplication_0", "opmc-epa-business",
                evalObj.getString("flop"), evalObj.getBigDecimal("fsop").stripTrailingZeros().toPlainString());
    }
}
