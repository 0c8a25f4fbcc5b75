/*
 * Translates a sort-page field code into the key used to read that value from card data.
 */
package kd.opmc.epa.common.enums.evaloverall;

/**
 * 评估总览排序字段：排序页 sortfield 的值 -> 卡片数据的键（"40"按评分、"50"按等级由排序页追加）
 */
public enum SortFieldEnum {

    // 按工号
    NUMBER("10", "num"),
    // 按员工
    NAME("20", "person"),
    // 按评分
    SCORE("40", "ose"),
    // 按等级
    LEVEL("50", "olevalue");

    private final String code;

    private final String field;

    SortFieldEnum(String code, String field) {
        this.code = code;
        this.field = field;
    }

    /**
     * A null or unknown code returns null; "40" gives SCORE, whose field is "ose". No getter
     * exposes the code itself.
     */
    public static SortFieldEnum get(String code) {
        for (SortFieldEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public String getField() {
        return field;
    }
}
