/*
 * Bundles one process permission setting record with its execute scheme and three of its entry
 * collections (assessment node, workflow and flow definition node entries) in one immutable
 * holder, so code that reads the setting gets them together.
 */
package kd.opmc.epa.common.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 流程权限设置（epa_processpermsetting）的分录与其执行方案
 */
public class AssessNodeEntryBO {

    // 执行方案
    private final DynamicObject executeScheme;

    // 考核流程分录 assessnodeentry
    private final DynamicObjectCollection assessNodeEntries;

    // 工作流分录 workflowentry
    private final DynamicObjectCollection workflowEntries;

    // 节点分录 flowdefnodeentry
    private final DynamicObjectCollection flowdefNodeEntries;

    // 流程权限设置
    private final DynamicObject processSetDynamicObject;

    /**
     * The collections are stored by reference, not copied, so later changes to them show through
     * the getters; a null argument is accepted and comes back as null.
     */
    public AssessNodeEntryBO(DynamicObject executeScheme, DynamicObjectCollection assessNodeEntries,
                             DynamicObjectCollection workflowEntries, DynamicObjectCollection flowdefNodeEntries,
                             DynamicObject processSetDynamicObject) {
        this.executeScheme = executeScheme;
        this.assessNodeEntries = assessNodeEntries;
        this.workflowEntries = workflowEntries;
        this.flowdefNodeEntries = flowdefNodeEntries;
        this.processSetDynamicObject = processSetDynamicObject;
    }

    public DynamicObject getExecuteScheme() {
        return executeScheme;
    }

    public DynamicObjectCollection getAssessNodeEntries() {
        return assessNodeEntries;
    }

    public DynamicObjectCollection getWorkflowEntries() {
        return workflowEntries;
    }

    public DynamicObjectCollection getFlowdefNodeEntries() {
        return flowdefNodeEntries;
    }

    public DynamicObject getProcessSetDynamicObject() {
        return processSetDynamicObject;
    }
}
