// Stand-in for the performance base services' workflow application service: workflows (pbs_workflow) and their versions in the store.
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.opmc.pbs.business.domain.workflow.constants.FlowCheckConfigConstants;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

/**
 * A workflow's own row has id = boid and holds its current data. Its first publish makes the own row itself version
 * "V0001" (sourcevid = its own id); each later publish adds a version row (boid, hisversion "V0002", ...) that the own
 * row points to (sourcevid). Backups of a workflow are rows with hisversion "COPYTEMP".
 */
public class WorkFlowApplicationService {
    private static final WorkFlowApplicationService INSTANCE = new WorkFlowApplicationService();
    private static final String PUBLISHED = "20";
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_workflow");

    public static WorkFlowApplicationService getInstance() {
        return INSTANCE;
    }

    public DynamicObject getWorkflowById(long workflowId) {
        return helper.queryOne(workflowId);
    }

    public DynamicObject getWorkflow(long workflowId) {
        return helper.queryOne(workflowId);
    }

    /** The workflow's current data: its own row, else its newest version. */
    public DynamicObject getLastWorkflow(long boid) {
        DynamicObject own = helper.queryOne(boid);
        return own != null ? own : getWorkflowVersion(boid);
    }

    public DynamicObject[] getWorkflowsByVid(List<Long> versionIds) {
        return helper.query(new QFilter[]{new QFilter("id", "in", versionIds)});
    }

    /** The workflow's newest published version (its own row while that is its only version), or null. */
    public DynamicObject getWorkflowVersion(long boid) {
        DynamicObject newest = null;
        for (DynamicObject row : versions(boid)) {
            String version = row.getString("hisversion");
            if (version != null && version.startsWith("V")
                    && (newest == null || version.compareTo(newest.getString("hisversion")) > 0)) {
                newest = row;
            }
        }
        return newest != null ? newest : ownVersion(boid);
    }

    /** The workflow's newest temporary version (a saved change not yet taken over), or null. */
    public DynamicObject getChangeLastWorkflow(long boid) {
        DynamicObject newest = null;
        for (DynamicObject row : versions(boid)) {
            if (EnumHisDataVersionStatus.TEMP.getStatus().equals(row.getString("datastatus"))
                    && !"COPYTEMP".equals(row.getString("hisversion"))
                    && (newest == null || row.getLong("id") > newest.getLong("id"))) {
                newest = row;
            }
        }
        return newest;
    }

    /** The backups ("COPYTEMP" rows) of these workflows: their sourcevid is the workflow's boid. */
    public DynamicObject[] getCopyTempWorkflow(List<Long> boids) {
        return helper.query(new QFilter[]{new QFilter("hisversion", "=", "COPYTEMP"), new QFilter("sourcevid", "in", boids)});
    }

    public void deleteBackupFlows(List<Long> boids) {
        for (DynamicObject backup : getCopyTempWorkflow(boids)) {
            helper.deleteOne(backup.getLong("id"));
        }
    }

    public DynamicObject[] loadWorkflows(Set<Long> workflowIds) {
        return WorkFlowEntityService.getInstance().getCopyTempWorkflow(new ArrayList<>(workflowIds));
    }

    public DynamicObject[] getWorkflows(List<Long> workflowIds) {
        return WorkFlowEntityService.getInstance().getCopyTempWorkflow(workflowIds);
    }

    public DynamicObject[] getWorkflowsByVids(List<Long> workflowIds) {
        return getWorkflowsByVid(workflowIds);
    }

    /** The workflow's newest temporary row (its own row included), or null. */
    public DynamicObject getCurrentTempWorkflow(long boid) {
        DynamicObject newest = null;
        for (DynamicObject row : helper.query(new QFilter[]{new QFilter("boid", "=", boid)})) {
            if (EnumHisDataVersionStatus.TEMP.getStatus().equals(row.getString("datastatus"))
                    && !"COPYTEMP".equals(row.getString("hisversion"))
                    && (newest == null || row.getLong("id") > newest.getLong("id"))) {
                newest = row;
            }
        }
        return newest;
    }

    /** The workflow's newest version that is saved to take effect or in force, or null. */
    public DynamicObject getSaveOrEffWorkflows(long boid) {
        DynamicObject newest = null;
        List<DynamicObject> rows = new ArrayList<>(List.of(versions(boid)));
        if (ownVersion(boid) != null) {
            rows.add(ownVersion(boid));
        }
        for (DynamicObject row : rows) {
            String status = row.getString("datastatus");
            String version = row.getString("hisversion");
            if (version != null && version.startsWith("V")
                    && (EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(status) || EnumHisDataVersionStatus.EFFECTING.getStatus().equals(status))
                    && (newest == null || version.compareTo(newest.getString("hisversion")) > 0)) {
                newest = row;
            }
        }
        return newest;
    }

    /** The workflow's version in force (its own row while that is its only version), or null. */
    public DynamicObject getCurrentWorkflow(long boid) {
        for (DynamicObject row : versions(boid)) {
            if (row.getBoolean("iscurrentversion")) {
                return row;
            }
        }
        DynamicObject own = ownVersion(boid);
        return own != null && own.getBoolean("iscurrentversion") ? own : null;
    }

    /** Stores the workflow's "enable" on its row and on its versions. */
    public void disableOrEnableFlow(DynamicObject workflow) {
        long boid = workflow.getLong("boid") != 0L ? workflow.getLong("boid") : workflow.getLong("id");
        for (DynamicObject row : helper.query(new QFilter[]{new QFilter("boid", "=", boid)})) {
            if (!"COPYTEMP".equals(row.getString("hisversion"))) {
                row.set("enable", workflow.get("enable"));
                helper.saveOne(row);
            }
        }
    }

    public DynamicObject generateEmptyDynamicObject() {
        return helper.generateEmptyDynamicObject();
    }

    public void save(DynamicObject workflow) {
        helper.saveOne(workflow);
    }

    public void save(DynamicObjectCollection workflows) {
        workflows.forEach(helper::saveOne);
    }

    /**
     * Takes over changed workflows. An unpublished one (publishstatus other than "20") is stored under its own id
     * (its boid when it has none yet). A published one without a version becomes version "V0001" in its own row;
     * otherwise it becomes the next version "V000n" in a new row, effective from its bsed, which may not lie before
     * the bsed of the version in force; the workflow's own row then holds that version.
     */
    public HisResponse<VersionChangeRespData> hisVersionChange(DynamicObject[] workflows, String entityNumber, boolean ignored) {
        for (DynamicObject workflow : workflows) {
            long boid = workflow.getLong("boid") != 0L ? workflow.getLong("boid") : workflow.getLong("id");
            if (boid == 0L) {
                boid = DB.genGlobalLongId();
            }
            workflow.set("boid", boid);
            if (!PUBLISHED.equals(workflow.getString("publishstatus"))) {
                if (workflow.getLong("id") == 0L) {
                    workflow.set("id", boid);
                }
                helper.saveOne(workflow);
                continue;
            }
            DynamicObject current = getWorkflowVersion(boid);
            Date bsed = workflow.getDate("bsed");
            if (current != null && bsed != null && current.getDate("bsed") != null && bsed.before(current.getDate("bsed"))) {
                return new HisResponse<>("400", "新版本的生效日期不能早于当前版本的生效日期。");
            }
            if (current == null) {
                workflow.set("id", boid);
                workflow.set("hisversion", "V0001");
                workflow.set("iscurrentversion", true);
                workflow.set("sourcevid", boid);
                workflow.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
                helper.saveOne(workflow);
                continue;
            }
            String hisVersion = String.format("V%04d", Integer.parseInt(current.getString("hisversion").substring(1)) + 1);
            if (current.getLong("id") != boid) {
                current.set("iscurrentversion", false);
                helper.saveOne(current);
            }
            DynamicObject version = workflow.copy();
            version.set("id", DB.genGlobalLongId());
            version.set("hisversion", hisVersion);
            version.set("iscurrentversion", true);
            version.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
            helper.saveOne(version);
            workflow.set("id", boid);
            workflow.set("hisversion", hisVersion);
            workflow.set("iscurrentversion", false);
            workflow.set("sourcevid", version.getLong("id"));
            workflow.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
            helper.saveOne(workflow);
        }
        return new HisResponse<>(EnumResponseCode.SUCCESS.getCode(), null);
    }

    /**
     * Checks a saved workflow before it is used: it must be on the flow list (flowEntry), be named, and every flow
     * must have typed, named nodes whose roles have a role type (and, for appointed persons, the persons); in a
     * performance flow (type "2") the node weights must add up to 100%. Findings are added to checkFlowBos.
     */
    public boolean validatorFlowData(DynamicObjectCollection flowEntry, long flowId, List<CheckFlowBo> checkFlowBos) {
        List<CheckFlowBo> found = new ArrayList<>();
        DynamicObject workflow = getLastWorkflow(flowId);
        String flowName = workflow == null ? "" : workflow.getString("name");
        String flowType = FlowCheckConfigConstants.getCheckTypeFlow();
        if (flowEntry.stream().noneMatch(entry -> entry.getLong("flowid") == flowId)) {
            found.add(new CheckFlowBo(flowName, flowType, flowName, flowType, "流程未加入流程列表。"));
        }
        if (workflow == null) {
            checkFlowBos.addAll(found);
            return false;
        }
        if (flowName == null || flowName.isEmpty()) {
            found.add(new CheckFlowBo(flowName, flowType, flowName, flowType, "流程名称不能为空。"));
        }
        HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("pbs_flowdefrole");
        String nodeCheck = FlowCheckConfigConstants.getCheckTypeNode();
        for (DynamicObject entry : workflow.getDynamicObjectCollection("entryentity")) {
            DynamicObject[] nodes = nodeHelper.query(new QFilter[]{new QFilter("defproc", "=", entry.getLong("flowdefproc"))});
            double weight = 0;
            for (DynamicObject node : nodes) {
                String nodeName = node.getString("name");
                if (node.getLong("nodetype.id") == 0L) {
                    found.add(new CheckFlowBo(flowName, nodeCheck, nodeName, FlowCheckConfigConstants.getCheckClassifyNodeConf(), "未选择节点类型。"));
                }
                if (nodeName == null || nodeName.isEmpty()) {
                    found.add(new CheckFlowBo(flowName, nodeCheck, nodeName, FlowCheckConfigConstants.getCheckClassifyNodeConf(), "节点名称不能为空。"));
                }
                if (node.getBigDecimal("nodeweight") != null) {
                    weight += node.getBigDecimal("nodeweight").doubleValue();
                }
                for (DynamicObject role : roleHelper.query(new QFilter[]{new QFilter("defnode", "=", node.getLong("id"))})) {
                    long roleType = role.getLong("roletype.id");
                    String roleInfo = null;
                    if (roleType == 0L) {
                        roleInfo = "角色“" + role.getString("rolename") + "”未选择角色类型。";
                    } else if (RoleTypeConstants.APPOINTOR.equals(roleType) && "[]".equals(role.getString("multiuserorpost"))
                            && role.getLong("secondf7") == 0L) {
                        roleInfo = "角色“" + role.getString("rolename") + "”未指定处理人。";
                    }
                    if (roleInfo != null) {
                        found.add(new CheckFlowBo(flowName, nodeCheck, nodeName, FlowCheckConfigConstants.getCheckClassifyRoleConf(), roleInfo));
                    }
                }
            }
            if ("2".equals(workflow.getString("workflowtype")) && nodes.length > 0 && Math.abs(weight - 100) > 0.001) {
                found.add(new CheckFlowBo(flowName, flowType, flowName, FlowCheckConfigConstants.getCheckClassifyNodeConf(), "所有节点权重之和须为100%。"));
            }
        }
        checkFlowBos.addAll(found);
        return found.isEmpty();
    }

    /** The workflow's own row when it carries a published version, or null. */
    private DynamicObject ownVersion(long boid) {
        DynamicObject own = helper.queryOne(boid);
        String version = own == null ? null : own.getString("hisversion");
        return version != null && version.startsWith("V") ? own : null;
    }

    /**
     * The started instances (pbs_flowruproc with a currentnode) of the flow definition (flowdefproc) whose evaluation
     * object (actevalobj, an epa_actevalobj) belongs to the activity.
     */
    public DynamicObject[] haveInHandCompleteProcs(Long activityId, Long procdefId) {
        List<DynamicObject> procs = new ArrayList<>();
        HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");
        for (DynamicObject proc : new HRBaseServiceHelper("pbs_flowruproc").query(new QFilter[]{
                new QFilter("flowdefproc", "=", procdefId), new QFilter("currentnode", "is not null", null)})) {
            DynamicObject evalObj = evalObjHelper.queryOne(proc.getLong("actevalobj"));
            if (evalObj != null && evalObj.getLong("activity") == activityId) {
                procs.add(proc);
            }
        }
        return procs.toArray(new DynamicObject[0]);
    }

    /** Task id -> its status. */
    public Map<Long, String> queryTasksStatusByIds(List<Long> taskIds) {
        return FlowRuSecondDomainService.getInstance().queryTasksStatusByIds(taskIds);
    }

    /** The stored rows of the workflow other than its own row. */
    private DynamicObject[] versions(long boid) {
        return helper.query(new QFilter[]{new QFilter("boid", "=", boid), new QFilter("id", "!=", boid)});
    }
}
