/*
 * Mutable model of one dynamic permission configuration while it is built and saved. It holds the
 * configuration's id, number and name, the plan, form and workflow it belongs to, and four lookup
 * maps. Content and scope rows are grouped by assessment node id. Two further maps turn a flow
 * node id into its assessment node id and a workflow id into its definition node ids, so a flow
 * node can be resolved to the rows that apply to it.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态权限配置（epa_dynamicpermission）
 * <p>
 * The permission configuration of one execute plan: its own id, number and name, and the execute
 * plan, assessment form and performance workflow it was built for.
 * </p>
 */
public class DynamicPermissionConfigVO {

    // 权限配置id
    private Long permissionId;

    // 权限配置编码
    private String permissionNumber;

    // 权限配置名称
    private String permissionName;

    // 考核执行计划
    private DynamicObject excuteScheme;

    // 评估表单
    private DynamicObject assessForm;

    // 考核流程
    private DynamicObject perfWorkflow;

    // 各节点的内容区域：考核节点id -> 区域
    private Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>();

    // 各节点的范围区域：考核节点id -> 范围
    private Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<>();

    // 流程节点id -> 考核节点id
    private Map<Long, Long> flowNodeWithAssnodeMap = new HashMap<>();

    // 流程id -> 流程定义节点id
    private Map<Long, Set<Long>> workflowIdDefNodeIdsMap = new HashMap<>();

    public Long getPermissionId() {
        return permissionId;
    }

    public void setPermissionId(Long permissionId) {
        this.permissionId = permissionId;
    }

    public String getPermissionNumber() {
        return permissionNumber;
    }

    public void setPermissionNumber(String permissionNumber) {
        this.permissionNumber = permissionNumber;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public DynamicObject getExcuteScheme() {
        return excuteScheme;
    }

    public void setExcuteScheme(DynamicObject excuteScheme) {
        this.excuteScheme = excuteScheme;
    }

    public DynamicObject getAssessForm() {
        return assessForm;
    }

    public void setAssessForm(DynamicObject assessForm) {
        this.assessForm = assessForm;
    }

    public DynamicObject getPerfWorkflow() {
        return perfWorkflow;
    }

    public void setPerfWorkflow(DynamicObject perfWorkflow) {
        this.perfWorkflow = perfWorkflow;
    }

    /**
     * Each map starts as an empty HashMap, and its getter returns that same map, so callers fill
     * it in place; a setter replaces the map and accepts null.
     */
    public Map<Long, List<ContentAreaEntry>> getContentAreaEntriesMap() {
        return contentAreaEntriesMap;
    }

    public void setContentAreaEntriesMap(Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap) {
        this.contentAreaEntriesMap = contentAreaEntriesMap;
    }

    public Map<Long, List<ScopeAreaEntry>> getScopeAreaEntriesMap() {
        return scopeAreaEntriesMap;
    }

    public void setScopeAreaEntriesMap(Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap) {
        this.scopeAreaEntriesMap = scopeAreaEntriesMap;
    }

    /**
     * To find a flow node's content or scope rows, look the flow node id up here first, then use
     * the assessment node id you get as the key of the content or scope map; an unmapped flow node
     * gives null.
     */
    public Map<Long, Long> getFlowNodeWithAssnodeMap() {
        return flowNodeWithAssnodeMap;
    }

    public void setFlowNodeWithAssnodeMap(Map<Long, Long> flowNodeWithAssnodeMap) {
        this.flowNodeWithAssnodeMap = flowNodeWithAssnodeMap;
    }

    /**
     * The values are Sets, so a definition node id added twice for one workflow is kept once, and
     * the order in which nodes were added is not kept.
     */
    public Map<Long, Set<Long>> getWorkflowIdDefNodeIdsMap() {
        return workflowIdDefNodeIdsMap;
    }

    public void setWorkflowIdDefNodeIdsMap(Map<Long, Set<Long>> workflowIdDefNodeIdsMap) {
        this.workflowIdDefNodeIdsMap = workflowIdDefNodeIdsMap;
    }
}
