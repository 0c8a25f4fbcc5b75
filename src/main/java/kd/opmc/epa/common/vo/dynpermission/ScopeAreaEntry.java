/*
 * Mutable row that links one score content to the show area chosen for it at a node, with an
 * order; all three values are null until set.
 */
package kd.opmc.epa.common.vo.dynpermission;

/**
 * 流程权限设置：范围区域（评分内容与其展示范围）
 */
public class ScopeAreaEntry {

    // 评分内容id
    private Long scoreContentId;

    // 展示范围id
    private Long scoreShowAreaId;

    // 顺序
    private Integer seq;

    public Long getScoreContentId() {
        return scoreContentId;
    }

    public void setScoreContentId(Long scoreContentId) {
        this.scoreContentId = scoreContentId;
    }

    public Long getScoreShowAreaId() {
        return scoreShowAreaId;
    }

    public void setScoreShowAreaId(Long scoreShowAreaId) {
        this.scoreShowAreaId = scoreShowAreaId;
    }

    /**
     * seq is an Integer, so a row whose order was never set returns null.
     */
    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
