/*
 * Anonymity codes of node anonymity settings; getCode gives "anonymous" or "not_anonymous".
 */
package kd.opmc.epa.common.enums.evaloverall;

/**
 * 流程权限：评分内容是否匿名（节点匿名设置的 "anonymous" 值）
 */
public enum ProcPermAnonymityEnum {

    // 匿名
    ANONYMOUS("anonymous"),
    // 不匿名
    NOT_ANONYMOUS("not_anonymous");

    private final String code;

    ProcPermAnonymityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
