/*
 * Looks up manager assignments in epa_assignmanager, which link a user in field sysperson to a
 * scheme, through one shared helper. One method returns a single assignment for a scheme and a
 * user; the other lists the distinct schemes a user manages.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核计划管理人员分配应用服务
 */
public class AssignManagerApplicationService {

    private static final AssignManagerApplicationService INSTANCE = new AssignManagerApplicationService();

    private final HRBaseServiceHelper managerHelper = new HRBaseServiceHelper("epa_assignmanager");

    private AssignManagerApplicationService() {
    }

    public static AssignManagerApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 用户在考核计划中的管理人员记录，没有时为null
     */
    public DynamicObject queryBySchmeIdAndUserId(Long schemeId, long userId) {
        DynamicObject[] managers = managerHelper.query(new QFilter[]{
                new QFilter("scheme", "=", schemeId), new QFilter("sysperson", "=", userId)});
        // When several rows match, the first one the query returns is used.
        return managers.length == 0 ? null : managers[0];
    }

    /**
     * 用户作为管理人员的考核计划id
     */
    public List<Long> querySchmeIdsByUserId(long userId) {
        // Selects only the scheme field, which is all the loop reads.
        DynamicObject[] managers = managerHelper.query("scheme", new QFilter[]{new QFilter("sysperson", "=", userId)});
        List<Long> schemeIds = new ArrayList<>(managers.length);
        for (DynamicObject manager : managers) {
            long schemeId = manager.getLong("scheme");
            // List.contains keeps each scheme once in first-seen order: rows for schemes 7, 9 and
            // 7 give [7, 9].
            if (!schemeIds.contains(schemeId)) {
                schemeIds.add(schemeId);
            }
        }
        return schemeIds;
    }
}
