/*
 * Immutable triple that ties one execute plan to the name and number its own permission
 * configuration is saved under in a batch setup.
 */
package kd.opmc.epa.common.vo.dynpermission;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量设置权限：一个执行计划及其权限配置的名称、编码
 */
public class BatchPermissionProperInfo {

    // 考核执行计划
    private final DynamicObject executeScheme;

    // 权限配置名称
    private final String permissionName;

    // 权限配置编码
    private final String permissionNumber;

    /**
     * Values are stored as given; nothing here checks that the name or number is non-empty or
     * unique.
     */
    public BatchPermissionProperInfo(DynamicObject executeScheme, String permissionName, String permissionNumber) {
        this.executeScheme = executeScheme;
        this.permissionName = permissionName;
        this.permissionNumber = permissionNumber;
    }

    public DynamicObject getExecuteScheme() {
        return executeScheme;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getPermissionNumber() {
        return permissionNumber;
    }
}
