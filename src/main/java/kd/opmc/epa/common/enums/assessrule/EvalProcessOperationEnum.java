/*
 * Defines the operations of a process card's "more" menu, each with a key and display name, and
 * builds the menu lists. getListByBo derives the menu from a workflow's publish, availability,
 * default and usage flags, getListByOldPerf returns a fixed list, and getOperation turns a key
 * back into its operation.
 */
package kd.opmc.epa.common.enums.assessrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.opmc.epa.common.vo.PerfworkflowBO;

/**
 * 评估流程操作：流程卡片"更多"菜单的操作（名称、标识），标识也是打开流程页的自定义参数 operateType
 */
public enum EvalProcessOperationEnum {

    // 设为默认（新建流程时也以此打开）
    DEFAULT("default", "设为默认"),
    // 查看
    VIEW("view", "查看"),
    // 编辑
    EDIT("edit", "编辑"),
    // 复制
    COPY("copy", "复制"),
    // 启用
    START("start", "启用"),
    // 禁用
    BAN("ban", "禁用"),
    // 删除
    DELETE("delete", "删除"),
    // 发布
    PUBLISH("publish", "发布"),
    // 权限配置
    PERM_CONFIG("permconfig", "权限配置");

    private final String opKey;

    private final String opName;

    EvalProcessOperationEnum(String opKey, String opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpName() {
        return opName;
    }

    /** The operation with this key, or null. */
    public static EvalProcessOperationEnum getOperation(String opKey) {
        // A null or unknown key returns null.
        for (EvalProcessOperationEnum operation : values()) {
            if (operation.opKey.equals(opKey)) {
                return operation;
            }
        }
        return null;
    }

    /**
     * 考核活动流程页（编辑状态）的流程卡片菜单：编辑、查看、复制；未发布时发布；可用时禁用，否则启用；非默认时设为默认；
     * 已发布且可用时权限配置；未被使用时删除
     */
    public static List<EvalProcessOperationEnum> getListByBo(PerfworkflowBO bo) {
        // A fresh mutable list on each call, so callers may change it; edit, view and copy always
        // lead, in that order.
        List<EvalProcessOperationEnum> operations = new ArrayList<>(Arrays.asList(EDIT, VIEW, COPY));
        if (!bo.isPublish()) {
            operations.add(PUBLISH);
        }
        // Exactly one of ban or start is always present, chosen by availability.
        operations.add(bo.isAvailable() ? BAN : START);
        if (!bo.isDefault()) {
            operations.add(DEFAULT);
        }
        // Permission configuration needs both flags; e.g. published, available, default and used
        // gives [EDIT, VIEW, COPY, BAN, PERM_CONFIG], while unpublished, unavailable, non-default
        // and unused gives [EDIT, VIEW, COPY, PUBLISH, START, DEFAULT, DELETE].
        if (bo.isPublish() && bo.isAvailable()) {
            operations.add(PERM_CONFIG);
        }
        if (!bo.isUsed()) {
            operations.add(DELETE);
        }
        return operations;
    }

    /** 考核流程页的流程卡片菜单：启用、禁用、设为默认、删除 */
    public static List<EvalProcessOperationEnum> getListByOldPerf() {
        // Ignores any workflow state and lists all four actions, both start and ban included; a
        // new list is built on each call.
        return new ArrayList<>(Arrays.asList(START, BAN, DEFAULT, DELETE));
    }
}
