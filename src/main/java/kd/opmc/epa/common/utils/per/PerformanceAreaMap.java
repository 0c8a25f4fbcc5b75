package kd.opmc.epa.common.utils.per;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程权限预置：内容区域
 * <p>
 * Preset settings of the content areas, keyed "node-nodetype-areareg" (closing nodes:
 * "node--areareg"). A key without an entry means the area is not preset for that node.
 * </p>
 */
public class PerformanceAreaMap {

    // 可展示
    private static final Map<String, String> AREA_DISPLAY_MAP = new HashMap<>(16);
    // 展示项
    private static final Map<String, String> AREA_DISPLAY = new HashMap<>(16);
    // 可修改
    private static final Map<String, String> AREA_UPDATE_MAP = new HashMap<>(16);
    // 修改项
    private static final Map<String, String> AREA_UPDATE = new HashMap<>(16);

    private PerformanceAreaMap() {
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
}
