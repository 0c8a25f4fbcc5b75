/*
 * Immutable description of one cross-evaluation task: area name, indicator name, role status text
 * and the role's turnover sort value.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 交叉评估任务的信息：区域、指标、角色状态、角色排序
 */
public class TaskCrossBo {

    private final String areaName;

    private final String indicatorName;

    private final String roleStatus;

    /**
     * Boxed Integer, so it may be null; callers that sort on it must handle that case.
     */
    private final Integer roleTurnoverSort;

    public TaskCrossBo(String areaName, String indicatorName, String roleStatus, Integer roleTurnoverSort) {
        this.areaName = areaName;
        this.indicatorName = indicatorName;
        this.roleStatus = roleStatus;
        this.roleTurnoverSort = roleTurnoverSort;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public String getRoleStatus() {
        return roleStatus;
    }

    public Integer getRoleTurnoverSort() {
        return roleTurnoverSort;
    }
}
