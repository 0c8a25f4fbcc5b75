package kd.opmc.epa.common.enums.assessrule;

/**
 * 评估流程操作（自定义参数 operateType 的值）
 */
public enum EvalProcessOperationEnum {

    // 新增
    DEFAULT("default"),
    // 查看
    VIEW("view"),
    // 编辑
    EDIT("edit"),
    // 复制
    COPY("copy");

    private final String opKey;

    EvalProcessOperationEnum(String opKey) {
        this.opKey = opKey;
    }

    public String getOpKey() {
        return opKey;
    }

    /** The operation with this key, or null. */
    public static EvalProcessOperationEnum getOperation(String opKey) {
        for (EvalProcessOperationEnum operation : values()) {
            if (operation.opKey.equals(opKey)) {
                return operation;
            }
        }
        return null;
    }
}
