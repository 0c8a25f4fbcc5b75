/*
 * Pairs each assessment task status code with the three colours used to draw its page tag: text,
 * background and border. Only getters are offered, with no lookup from code, so callers compare
 * stored statuses against getCode.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * 评估（任务）状态：状态码（任务的 taskstatus）及其在页面上的标签颜色
 */
public enum AssessStatusEnum {

    // 待评估
    ASSESS_WAITING("20", "#276FF5", "#EAF1FE", "#276FF5"),
    // 评估中
    ASSESSING("30", "#FF991C", "#FFF1D4", "#FF991C"),
    // 已评估
    ASSESSED("40", "#1BA854", "#DCFAE4", "#1BA854"),
    // 已失效
    EXPIRED("60", "#999999", "#F3F5F8", "#999999"),
    // 已退回
    RETURNED("80", "#FB2323", "#FFEDEE", "#FB2323"),
    // 已挂起
    PENDING("90", "#666666", "#F5F5F5", "#666666");

    private final String code;

    /**
     * In every constant the text colour and the border colour are the same value; only the
     * background colour differs from them.
     */
    private final String foreColor;

    private final String bgColor;

    private final String borderColor;

    AssessStatusEnum(String code, String foreColor, String bgColor, String borderColor) {
        this.code = code;
        this.foreColor = foreColor;
        this.bgColor = bgColor;
        this.borderColor = borderColor;
    }

    public String getCode() {
        return code;
    }

    public String getForeColor() {
        return foreColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getBorderColor() {
        return borderColor;
    }
}
