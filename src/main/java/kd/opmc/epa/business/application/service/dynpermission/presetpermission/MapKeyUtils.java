/*
 * Builds the string keys that identify one preset area permission.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

/**
 * 预置权限的键
 */
public final class MapKeyUtils {

    private MapKeyUtils() {
    }

    /**
     * 区域权限的键：节点、角色、区域注册、字段，以“_”连接，如 8_0_1960097310314606592_0
     */
    public static String getAreaCombineKey(Long nodeId, long roleId, long areaRegId, long fieldId) {
        // A null nodeId is concatenated as the text "null", so such keys never equal those built
        // from a real node id.
        return nodeId + "_" + roleId + "_" + areaRegId + "_" + fieldId;
    }
}
