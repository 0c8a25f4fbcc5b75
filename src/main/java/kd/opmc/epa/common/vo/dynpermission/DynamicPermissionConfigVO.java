package kd.opmc.epa.common.vo.dynpermission;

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
}
