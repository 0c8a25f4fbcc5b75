/*
 * Serializable holder for an activity's settings that shape summary results: decimal places and
 * rounding type, the summary level set with its names keyed by level sequence, the score system
 * and score bounds. PerfSumCalDomainService passes it to PerfSumResultDomainService.scale for
 * rounding and reads perfLevelId and scoreSystemId to decide whether a level can be derived from
 * the score.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 考核活动的汇总结果处理设置：小数位、取位方式、汇总等级及分数范围
 */
public class PerfSumResultSetBo implements Serializable {

    /**
     * Fixed version id so serialized instances stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 小数位数
     */
    private String numAccuracy;

    /**
     * 取位方式（ScalaTypeEnum 的编码）
     */
    private String scaleType;

    /**
     * 汇总绩效等级（hbss_perflevel），不输出等级时为空
     */
    private Long perfLevelId;

    /**
     * 汇总等级序号 -> 等级名称
     */
    private Map<String, String> levelNameMap = new HashMap<>(16);

    /**
     * 评分体系
     */
    private Long scoreSystemId;

    /**
     * 汇总得分上限
     */
    private String maxScore;

    /**
     * 汇总得分下限
     */
    private String minScore;

    public String getNumAccuracy() {
        return numAccuracy;
    }

    public void setNumAccuracy(String numAccuracy) {
        this.numAccuracy = numAccuracy;
    }

    public String getScaleType() {
        return scaleType;
    }

    public void setScaleType(String scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * A null value means no level is output, and PerfSumCalDomainService.save then stores a null
     * mplop.
     */
    public Long getPerfLevelId() {
        return perfLevelId;
    }

    public void setPerfLevelId(Long perfLevelId) {
        this.perfLevelId = perfLevelId;
    }

    public Map<String, String> getLevelNameMap() {
        return levelNameMap;
    }

    /**
     * Replaces the reference outright; passing null makes the getter return null instead of the
     * empty default map.
     */
    public void setLevelNameMap(Map<String, String> levelNameMap) {
        this.levelNameMap = levelNameMap;
    }

    public Long getScoreSystemId() {
        return scoreSystemId;
    }

    public void setScoreSystemId(Long scoreSystemId) {
        this.scoreSystemId = scoreSystemId;
    }

    /**
     * Like numAccuracy, the bounds are held as strings, not numbers.
     */
    public String getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(String maxScore) {
        this.maxScore = maxScore;
    }

    public String getMinScore() {
        return minScore;
    }

    public void setMinScore(String minScore) {
        this.minScore = minScore;
    }
}
