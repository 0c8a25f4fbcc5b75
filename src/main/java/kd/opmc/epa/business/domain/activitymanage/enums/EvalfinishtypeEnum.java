/*
 * Evaluation-completion codes stored on an evaluation object, each with a fixed label.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 评估对象的评估完成方式（epa_actevalobj.evalfinishtype）
 */
public enum EvalfinishtypeEnum {

    FINISH_EVAL("10", "流程评估完成"),
    HANDWORK_INPUT("20", "手工录入结果"),
    NOPART_EVAL("30", "不参与评估");

    /**
     * The code persisted in evalfinishtype, such as "20" for manual result entry.
     */
    private final String type;

    private final String text;

    EvalfinishtypeEnum(String type, String text) {
        this.type = type;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    /**
     * A fixed literal label, returned without localization.
     */
    public String getText() {
        return text;
    }
}
