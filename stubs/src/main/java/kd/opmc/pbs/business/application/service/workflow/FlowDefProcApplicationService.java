// Stand-in for the performance base services' flow definition service: flows (pbs_flowdefproc), nodes (pbs_flowdefnode) and roles (pbs_flowdefrole) in the store.
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.model.FlowDefProcBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.FlowUserBo;
import kd.opmc.pbs.business.model.NodeRoleBo;

public class FlowDefProcApplicationService {
    private static final FlowDefProcApplicationService INSTANCE = new FlowDefProcApplicationService();
    private final HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowdefproc");
    private final HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
    private final HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("pbs_flowdefrole");

    public static FlowDefProcApplicationService getInstance() {
        return INSTANCE;
    }

    /** Person id -> platform user id (bos_user.person), for the persons that have an account. */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        Map<Long, Long> userIds = new HashMap<>(16);
        QFilter byPerson = new QFilter("person", "in", personIds);
        for (DynamicObject user : new HRBaseServiceHelper("bos_user").query(new QFilter[]{byPerson})) {
            userIds.put(user.getLong("person"), user.getLong("id"));
        }
        return userIds;
    }

    public DynamicObject[] getFlowDefProcWithoutEntry(List<Long> procIds) {
        return procHelper.query(new QFilter[]{new QFilter("id", "in", procIds)});
    }

    /** Flow id -> its node definitions (an empty list for a flow without nodes). */
    public Map<Long, List<DynamicObject>> getFlowDefNode(List<Long> procIds) {
        Map<Long, List<DynamicObject>> nodes = new HashMap<>(16);
        procIds.forEach(procId -> nodes.put(procId, new ArrayList<>()));
        for (DynamicObject node : nodeHelper.query(new QFilter[]{new QFilter("defproc", "in", procIds)})) {
            nodes.get(node.getLong("defproc")).add(node);
        }
        return nodes;
    }

    public DynamicObject generateDefProcEmptyDynamicObject() {
        return procHelper.generateEmptyDynamicObject();
    }

    public DynamicObject generateDefNodeEmptyDynamicObject() {
        return nodeHelper.generateEmptyDynamicObject();
    }

    public void saveProcAndNode(DynamicObjectCollection procs, DynamicObjectCollection nodes) {
        procs.forEach(procHelper::saveOne);
        nodes.forEach(nodeHelper::saveOne);
    }

    /** Reads the stored flows, in the given order, into the drawn (flowDefProcs) and the saved (flowDefProcItems) structure. */
    public void initFlowNode(List<FlowDefProcBo> flowDefProcs, List<FlowDefProcItemBo> flowDefProcItems, List<Long> procIds) {
        Map<Long, DynamicObject> nodeTypes = FlowNodeBo.getNodeTypeNodeMap();
        for (Long procId : procIds) {
            DynamicObject proc = procHelper.queryOne(procId);
            if (proc == null) {
                continue;
            }
            FlowDefProcBo procBo = new FlowDefProcBo();
            FlowDefProcItemBo item = new FlowDefProcItemBo();
            item.setId(proc.getLong("id"));
            procBo.setFlowName(proc.getString("name"));
            item.setFlowName(proc.getString("name"));
            procBo.setFlowSeq(proc.getInt("flowseq"));
            item.setFlowSeq(proc.getInt("flowseq"));
            procBo.setIsMajorProc(proc.getBoolean("ismajorproc"));
            item.setIsMajorProc(proc.getBoolean("ismajorproc"));
            procBo.setIsMatrixProc(proc.getBoolean("ismatrixproc"));
            item.setIsMatrixProc(proc.getBoolean("ismatrixproc"));
            procBo.setWorkflowType(proc.getString("workflowtype"));
            item.setWorkflowtype(proc.getString("workflowtype"));
            for (DynamicObject node : sorted(nodeHelper.query(new QFilter[]{new QFilter("defproc", "=", procId)}), "nodeseq")) {
                FlowNodeItemBo nodeItem = toNodeItem(node, nodeTypes);
                item.getNodes().add(nodeItem);
                FlowNodeBo nodeBo = new FlowNodeBo();
                nodeBo.setNodeSeq(nodeItem.getNodeSeq());
                nodeBo.setIsLast(nodeItem.getIsLast());
                nodeBo.setNodeName(nodeItem.getNodeName());
                nodeBo.setNodeType(nodeItem.getNodeType());
                nodeBo.setNodeTypeCode(nodeItem.getNodeTypeCode());
                DynamicObject type = nodeTypes.get(nodeItem.getNodeType());
                nodeBo.setNodeTypeName(type == null ? null : type.getString("name"));
                nodeBo.setNodeWeight(nodeItem.getNodeWeight());
                procBo.getNodes().add(nodeBo);
            }
            flowDefProcs.add(procBo);
            flowDefProcItems.add(item);
        }
    }

    /**
     * Saves the flows with their nodes and roles (new ones get ids; stored nodes and roles no longer in a flow
     * are deleted) and returns the flow ids in order.
     */
    public List<Long> saveFlowDefProc(List<FlowDefProcItemBo> flowDefProcItems) {
        List<Long> procIds = new ArrayList<>();
        for (FlowDefProcItemBo item : flowDefProcItems) {
            long procId = item.getId() != 0L ? item.getId() : DB.genGlobalLongId();
            DynamicObject proc = procHelper.generateEmptyDynamicObject();
            proc.set("id", procId);
            proc.set("name", item.getFlowName());
            proc.set("flowseq", item.getFlowSeq());
            proc.set("ismajorproc", item.isMajorProc());
            proc.set("ismatrixproc", item.isMatrixProc());
            proc.set("workflowtype", item.getWorkflowtype());
            procHelper.saveOne(proc);
            Set<Long> keptNodes = new HashSet<>();
            for (FlowNodeItemBo node : item.getNodes()) {
                keptNodes.add(saveNode(procId, node));
            }
            for (DynamicObject old : nodeHelper.query(new QFilter[]{new QFilter("defproc", "=", procId)})) {
                if (!keptNodes.contains(old.getLong("id"))) {
                    for (DynamicObject role : roleHelper.query(new QFilter[]{new QFilter("defnode", "=", old.getLong("id"))})) {
                        roleHelper.deleteOne(role.getLong("id"));
                    }
                    nodeHelper.deleteOne(old.getLong("id"));
                }
            }
            procIds.add(procId);
        }
        return procIds;
    }

    private long saveNode(long procId, FlowNodeItemBo item) {
        long nodeId = item.getId() != 0L ? item.getId() : DB.genGlobalLongId();
        DynamicObject node = nodeHelper.generateEmptyDynamicObject();
        node.set("id", nodeId);
        node.set("defproc", procId);
        node.set("nodeseq", item.getNodeSeq());
        // the node's place as the plugins read it from a flow's node entries
        node.set("entryseq", item.getNodeSeq());
        node.set("islast", item.getIsLast());
        node.set("name", item.getNodeName());
        node.set("nodetype", ref("pbs_nodetype", item.getNodeType()));
        node.set("nodeweight", item.getNodeWeight());
        node.set("handlertype", item.getHandlerType());
        node.set("appointment", item.getAppointment());
        node.set("multiuserorpost", JSON.toJSONString(item.getMultiUserOrPost()));
        node.set("users", JSON.toJSONString(item.getUserBoList()));
        node.set("adjustlowerlimit", item.getAdjusetScoreLowerlimit());
        node.set("adjustuplimit", item.getAdjustScoreUplimit());
        node.set("crossscore", item.isCrossScore());
        node.set("supporttotalscore", item.isSupportTotalScore());
        node.set("iscopy", item.isCopy());
        node.set("copyperson", item.getCopyPerson());
        node.set("copyappointperson", item.getCopyAppointPerson());
        node.set("copyappointadminorg", item.getCopyAppointAdminOrg());
        node.set("copyappointpos", item.getCopyAppointPos());
        node.set("manualop", item.isManualop());
        node.set("sameauditjump", item.isSameauditjump());
        node.set("sourcenode", item.getSourceNodeId());
        nodeHelper.saveOne(node);
        Set<Long> keptRoles = new HashSet<>();
        for (NodeRoleBo roleBo : item.getNodeRoleList()) {
            long roleId = roleBo.getId() != 0L ? roleBo.getId() : DB.genGlobalLongId();
            DynamicObject role = roleHelper.generateEmptyDynamicObject();
            role.set("id", roleId);
            role.set("defnode", nodeId);
            role.set("roleseq", roleBo.getRoleSeq());
            role.set("flag", roleBo.getFlag());
            role.set("rolename", roleBo.getRoleName());
            role.set("roletype", ref("pbs_roletype", roleBo.getRoleType()));
            role.set("roleweight", roleBo.getRoleWeight());
            role.set("minnum", roleBo.getMinNum());
            role.set("outflow", roleBo.getOutFlow());
            role.set("turnoversort", roleBo.getTurnoverSort());
            role.set("reviewercanedit", roleBo.isReviewercanedit());
            role.set("secondf7", roleBo.getSecondF7());
            role.set("multiuserorpost", JSON.toJSONString(roleBo.getMultiUserOrPost()));
            role.set("users", JSON.toJSONString(roleBo.getUserBoList()));
            role.set("confjson", roleBo.getConfjson() == null ? null : roleBo.getConfjson().toJSONString());
            roleHelper.saveOne(role);
            keptRoles.add(roleId);
        }
        for (DynamicObject old : roleHelper.query(new QFilter[]{new QFilter("defnode", "=", nodeId)})) {
            if (!keptRoles.contains(old.getLong("id"))) {
                roleHelper.deleteOne(old.getLong("id"));
            }
        }
        return nodeId;
    }

    private FlowNodeItemBo toNodeItem(DynamicObject node, Map<Long, DynamicObject> nodeTypes) {
        FlowNodeItemBo item = new FlowNodeItemBo();
        item.setId(node.getLong("id"));
        item.setNodeSeq(node.getInt("nodeseq"));
        item.setIsLast(node.getBoolean("islast"));
        item.setNodeName(node.getString("name"));
        long nodeType = node.getLong("nodetype.id");
        item.setNodeType(nodeType);
        DynamicObject type = nodeTypes.get(nodeType);
        item.setNodeTypeCode(type == null ? null : type.getString("number"));
        item.setNodeWeight(node.getBigDecimal("nodeweight") == null ? 0.0 : node.getBigDecimal("nodeweight").doubleValue());
        item.setHandlerType(node.getLong("handlertype"));
        item.setAppointment(node.getLong("appointment"));
        item.setMultiUserOrPost(longs(node.getString("multiuserorpost")));
        item.setUserBoList(users(node.getString("users")));
        item.setAdjusetScoreLowerlimit(node.get("adjustlowerlimit") == null ? null : node.getBigDecimal("adjustlowerlimit"));
        item.setAdjustScoreUplimit(node.get("adjustuplimit") == null ? null : node.getBigDecimal("adjustuplimit"));
        item.setCrossScore(node.getBoolean("crossscore"));
        item.setSupportTotalScore(node.getBoolean("supporttotalscore"));
        item.setCopy(node.getBoolean("iscopy"));
        item.setCopyPerson(node.getLong("copyperson"));
        item.setCopyAppointPerson(node.getLong("copyappointperson"));
        item.setCopyAppointAdminOrg(node.getLong("copyappointadminorg"));
        item.setCopyAppointPos(node.getLong("copyappointpos"));
        item.setManualop(node.getBoolean("manualop"));
        item.setSameauditjump(node.getBoolean("sameauditjump"));
        item.setSourceNodeId(node.getLong("sourcenode"));
        for (DynamicObject role : sorted(roleHelper.query(new QFilter[]{new QFilter("defnode", "=", item.getId())}), "roleseq")) {
            NodeRoleBo roleBo = new NodeRoleBo();
            roleBo.setId(role.getLong("id"));
            roleBo.setRoleSeq(role.getInt("roleseq"));
            roleBo.setFlag(role.getString("flag"));
            roleBo.setRoleName(role.getString("rolename"));
            roleBo.setRoleType(role.getLong("roletype.id"));
            roleBo.setRoleWeight(role.getBigDecimal("roleweight") == null ? 0.0 : role.getBigDecimal("roleweight").doubleValue());
            roleBo.setMinNum(role.getInt("minnum"));
            roleBo.setOutFlow(role.getString("outflow"));
            roleBo.setTurnoverSort(role.getInt("turnoversort"));
            roleBo.setReviewercanedit(role.getBoolean("reviewercanedit"));
            roleBo.setSecondF7(role.getLong("secondf7"));
            roleBo.setMultiUserOrPost(longs(role.getString("multiuserorpost")));
            roleBo.setUserBoList(users(role.getString("users")));
            String confJson = role.getString("confjson");
            roleBo.setConfjson(confJson == null || confJson.isEmpty() ? new JSONObject() : JSON.parseObject(confJson));
            item.getNodeRoleList().add(roleBo);
        }
        return item;
    }

    private static DynamicObject ref(String entity, Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", id);
        return ref;
    }

    private static List<DynamicObject> sorted(DynamicObject[] rows, String seqField) {
        List<DynamicObject> list = new ArrayList<>(Arrays.asList(rows));
        list.sort(Comparator.comparingInt(r -> r.getInt(seqField)));
        return list;
    }

    private static List<Long> longs(String json) {
        return json == null || json.isEmpty() ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(json, Long.class));
    }

    private static List<FlowUserBo> users(String json) {
        return json == null || json.isEmpty() ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(json, FlowUserBo.class));
    }
}
