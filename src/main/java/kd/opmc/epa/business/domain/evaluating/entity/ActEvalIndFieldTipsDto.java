/*
 * Pairs a title with a list of name/value rows to form one indicator column tip. The setter stores
 * the given list itself, so a caller that later changes that list also changes the tip.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 评估时指标列的提示：标题与各行“名称：值”
 */
public class ActEvalIndFieldTipsDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;

    /**
     * Null until it is set, so a reader must not assume an empty list.
     */
    private List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ActEvalIndFieldItemTipsDto> getActEvalIndFieldItemTipsList() {
        return actEvalIndFieldItemTipsList;
    }

    public void setActEvalIndFieldItemTipsList(List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsList) {
        this.actEvalIndFieldItemTipsList = actEvalIndFieldItemTipsList;
    }
}
