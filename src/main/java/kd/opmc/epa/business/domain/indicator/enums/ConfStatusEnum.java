/*
 * Enum of the confirmation node's task states. Each state has a string status code from 1 to 4, a
 * display name and three label colours for text, background and border. Every entry uses the same
 * value for text and border colour.
 */
package kd.opmc.epa.business.domain.indicator.enums;

/**
 * 指标确认节点的任务状态：状态码（指标工作台筛选的 indstatus）、名称及其在页面上的标签颜色
 */
public enum ConfStatusEnum {

    // 待确认
    TO_CONFIRM("1", "待确认", "#276FF5", "#EAF1FE", "#276FF5"),
    // 已退回
    BACK_AUDIT("2", "已退回", "#FB2323", "#FFEDEE", "#FB2323"),
    // 已确认
    DONE_CONFIRM("3", "已确认", "#1BA854", "#DCFAE4", "#1BA854"),
    // 已失效
    LOSE_CONFIRM("4", "已失效", "#999999", "#F3F5F8", "#999999");

    private final String statusCode;

    private final String name;

    private final String color;

    private final String bgColor;

    private final String borderColor;

    /**
     * Arguments come in the order code, name, text colour, background colour, border colour.
     */
    ConfStatusEnum(String statusCode, String name, String color, String bgColor, String borderColor) {
        this.statusCode = statusCode;
        this.name = name;
        this.color = color;
        this.bgColor = bgColor;
        this.borderColor = borderColor;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getBorderColor() {
        return borderColor;
    }
}
