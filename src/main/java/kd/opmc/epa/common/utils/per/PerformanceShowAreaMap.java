package kd.opmc.epa.common.utils.per;

import java.util.HashMap;
import java.util.Map;

import kd.opmc.epa.common.enums.per.ScoreContentEnum;

/**
 * 流程权限预置：范围区域
 * <p>
 * Which score contents a node shows, keyed "node-nodetype-scorecontent" (closing nodes:
 * "node--scorecontent"), and the row order of each score content.
 * </p>
 */
public class PerformanceShowAreaMap {

    // 展示区域
    private static final Map<String, String> AREA_DISPLAY_MAP = new HashMap<>(16);

    private PerformanceShowAreaMap() {
    }

    public static String getAreaDisplayMapValue(String key) {
        return AREA_DISPLAY_MAP.get(key);
    }

    /**
     * 评分内容排序：按评分内容的定义顺序，从1开始；未知的评分内容返回null。
     */
    public static Integer getAreaSeqMapValue(Long scoreContentId) {
        for (ScoreContentEnum scoreContent : ScoreContentEnum.values()) {
            if (scoreContent.getValue().equals(scoreContentId)) {
                return scoreContent.ordinal() + 1;
            }
        }
        return null;
    }
}
