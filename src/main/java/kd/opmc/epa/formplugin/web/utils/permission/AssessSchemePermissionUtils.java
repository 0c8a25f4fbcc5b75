/*
 * Asks the HRCS data-permission service whether the current user's data rules allow one scheme id,
 * under a fixed permission item on epa_scheme.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.external.hrcs.IHRCSDataPermissionService;

public class AssessSchemePermissionUtils {

    private static final IHRCSDataPermissionService IHRCS_DATA_PERMISSION_SERVICE = IHRCSDataPermissionService.getInstance();

    /**
     * 考核方案数据权限判断，校验是否有权限操作当前方案，有返回true，否则false
     * @param schemeId
     * @return
     */
    public static boolean checkModifyDataPermission(long schemeId){
        Map<Object, Boolean> res = IHRCS_DATA_PERMISSION_SERVICE.matchDataRule(RequestContext.get().getCurrUserId(),
                "24E05ECYZ6K0","epa_scheme", "4715a0df000000ac",new QFilter[]{new QFilter("id","in",
                        schemeId)},null);
        // The lookup boxes schemeId to Long, so it only matches result keys that are equal Long
        // values. An id absent from the map counts as denied.
        return res.getOrDefault(schemeId, false);
    }


}
