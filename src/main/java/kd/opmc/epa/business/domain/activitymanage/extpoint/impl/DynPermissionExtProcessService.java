/*
 * Default pre-save hook for dynamic permission configuration, which passes the configuration
 * through untouched.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.opmc.epa.business.domain.activitymanage.extpoint.IDynPermissionExtProcessService;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * 动态权限配置保存前处理的默认实现：保留预置的配置
 */
public class DynPermissionExtProcessService implements IDynPermissionExtProcessService {

    @Override
    public DynamicPermissionConfigVO updatePermissionSetting(DynamicPermissionConfigVO configVO) {
        // Returns the same object it received, unmodified, so a null input comes back as null.
        return configVO;
    }
}
