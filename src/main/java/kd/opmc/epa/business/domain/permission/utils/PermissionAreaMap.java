/*
 * Answers area display and edit permissions from the key alone, with no stored table. Display is
 * always "1". Edit is decided by the key's first and third underscore-separated parts.
 * getAreaDisplay and getAreaUpdate turn these strings into Boolean.
 */
package kd.opmc.epa.business.domain.permission.utils;

/**
 * 预置的区域权限，按区域权限的键（MapKeyUtils.getAreaCombineKey：节点_角色_区域注册_字段）取值，
 * 设置值“1”为是、“0”为否：区域都可见；只有评估节点（4）上的区域可修改，汇总信息区任何节点都不可修改。
 */
public final class PermissionAreaMap {

    /**
     * 汇总信息区
     */
    public static final long SUMMARY_AREA_ID = 1960097310314606592L;

    /**
     * 评估节点
     */
    private static final String EVALUATION_NODE = "4";

    private static final String YES = "1";

    private static final String NO = "0";

    private PermissionAreaMap() {
    }

    public static String getAreaDisplayMapValue(String key) {
        return YES;
    }

    public static String getAreaUpdateMapValue(String key) {
        // The key needs at least three parts. For example, "4_r_a_f" gives "1" when a is not the
        // summary area id. A key starting with "3", or one whose third part is the summary area
        // id, gives "0".
        String[] parts = key.split("_");
        boolean summary = String.valueOf(SUMMARY_AREA_ID).equals(parts[2]);
        return !summary && EVALUATION_NODE.equals(parts[0]) ? YES : NO;
    }

    public static Boolean getAreaDisplay(String key) {
        return YES.equals(getAreaDisplayMapValue(key));
    }

    public static Boolean getAreaUpdate(String key) {
        return YES.equals(getAreaUpdateMapValue(key));
    }
}
