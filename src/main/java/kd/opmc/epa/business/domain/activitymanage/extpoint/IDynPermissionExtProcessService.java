/*
 * Extension point that receives the dynamic permission configuration before saving and returns the
 * configuration to save. A static factory returns the default implementation.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.DynPermissionExtProcessService;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * 扩展点：动态权限配置保存前的业务处理
 */
public interface IDynPermissionExtProcessService {

    /**
     * 默认实现
     */
    static IDynPermissionExtProcessService getInstance() {
        // Creates a fresh default instance on every call, so no state is shared between callers.
        return new DynPermissionExtProcessService();
    }

    /**
     * 调整执行计划的动态权限配置，返回要保存的配置
     */
    DynamicPermissionConfigVO updatePermissionSetting(DynamicPermissionConfigVO configVO);
}
