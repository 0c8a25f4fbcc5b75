/*
 * Pairs one permission configuration with the execute plans it should be saved for, each plan
 * carrying its own configuration name and number, so a batch save can reuse a single
 * configuration.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.util.List;

/**
 * 批量设置权限：同一权限配置与要保存它的各执行计划
 */
public class DynamicPermissionBatchVo {

    // 权限配置
    private DynamicPermissionConfigVO permissionConfigVO;

    // 各执行计划的权限配置名称、编码
    private List<BatchPermissionProperInfo> properInfos;

    public DynamicPermissionConfigVO getPermissionConfigVO() {
        return permissionConfigVO;
    }

    public void setPermissionConfigVO(DynamicPermissionConfigVO permissionConfigVO) {
        this.permissionConfigVO = permissionConfigVO;
    }

    public List<BatchPermissionProperInfo> getProperInfos() {
        return properInfos;
    }

    public void setProperInfos(List<BatchPermissionProperInfo> properInfos) {
        this.properInfos = properInfos;
    }
}
