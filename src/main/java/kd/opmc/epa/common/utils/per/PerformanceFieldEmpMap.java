package kd.opmc.epa.common.utils.per;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程权限预置：员工信息区字段
 * <p>
 * Preset settings of one kind of area field, keyed by the field id.
 * A key without an entry means the field is not preset for that node.
 * </p>
 */
public class PerformanceFieldEmpMap {

    // 可展示
    private static final Map<String, String> AREA_DISPLAY_MAP = new HashMap<>(16);
    // 展示项
    private static final Map<String, String> AREA_DISPLAY = new HashMap<>(16);
    // 可修改
    private static final Map<String, String> AREA_UPDATE_MAP = new HashMap<>(16);
    // 修改项
    private static final Map<String, String> AREA_UPDATE = new HashMap<>(16);
    // 必须输入
    private static final Map<String, String> AREA_REQUIRED_MAP = new HashMap<>(16);
    // 必须输入项
    private static final Map<String, String> AREA_REQUIRED = new HashMap<>(16);

    private PerformanceFieldEmpMap() {
    }

    public static String getAreaDisplayMapValue(String key) {
        return AREA_DISPLAY_MAP.get(key);
    }

    public static String getAreaDisplay(String key) {
        return AREA_DISPLAY.get(key);
    }

    public static String getAreaUpdateMapValue(String key) {
        return AREA_UPDATE_MAP.get(key);
    }

    public static String getAreaUpdate(String key) {
        return AREA_UPDATE.get(key);
    }

    public static String getAreaRequiredMapValue(String key) {
        return AREA_REQUIRED_MAP.get(key);
    }

    public static String getAreaRequired(String key) {
        return AREA_REQUIRED.get(key);
    }
}
