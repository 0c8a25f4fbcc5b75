/*
 * Sort direction codes from the sort page: "0" ascending, "1" descending.
 */
package kd.opmc.epa.common.enums.evaloverall;

/**
 * 评估总览排序方式：排序页 sortorder 的值
 */
public enum SortOrderEnum {

    // 升序
    ASC("0"),
    // 降序
    DESC("1");

    private final String code;

    SortOrderEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
