/*
 * Mutable card model of one performance workflow in a list, with four texts (id, name, node path,
 * node count) and six flags (matrix, published, default, available, editable, used). Each field
 * holds null or false until its setter is called.
 */
package kd.opmc.epa.common.vo;

/**
 * 考核流程卡片
 */
public class PerfworkflowBO {

    // 流程id
    private String id;

    // 流程名称
    private String flowName;

    // 流程节点路径
    private String processInfo;

    // 节点数
    private String nodes;

    // 矩阵流程
    private boolean matrix;

    // 已发布
    private boolean publish;

    // 默认流程
    private boolean isDefault;

    // 可用
    private boolean available;

    // 可编辑
    private boolean edit;

    // 已被使用
    private boolean used;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getProcessInfo() {
        return processInfo;
    }

    public void setProcessInfo(String processInfo) {
        this.processInfo = processInfo;
    }

    /**
     * The node count is held as a String, so any arithmetic on it needs a parse first.
     */
    public String getNodes() {
        return nodes;
    }

    public void setNodes(String nodes) {
        this.nodes = nodes;
    }

    public boolean isMatrix() {
        return matrix;
    }

    public void setMatrix(boolean matrix) {
        this.matrix = matrix;
    }

    public boolean isPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    /**
     * Because the flag is a boolean, isDefault and setDefault are the bean accessors of a property
     * named default, even though the field itself is called isDefault.
     */
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
