/*
 * Extension point with no abstract methods; getInstance returns an implementation that adds
 * nothing.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

/**
 * 扩展点：动态权限修改后的处理
 */
public interface IUpdatePermissionSettingService {

    /**
     * 默认实现（没有后续处理）
     */
    static IUpdatePermissionSettingService getInstance() {
        // An anonymous empty implementation, created anew on each call.
        return new IUpdatePermissionSettingService() {
        };
    }
}
