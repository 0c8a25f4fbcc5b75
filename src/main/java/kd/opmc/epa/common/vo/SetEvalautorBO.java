/*
 * Mutable pair of a role weight and that role's handler ids. Both are null until set, and the ids
 * stay one string that callers must split.
 */
package kd.opmc.epa.common.vo;

import java.math.BigDecimal;

/**
 * 设置评估人：角色权重与处理人（逗号分隔的处理人id）
 */
public class SetEvalautorBO {

    // 角色权重
    private BigDecimal roleWeight;

    // 处理人id
    private String handerIds;

    public BigDecimal getRoleWeight() {
        return roleWeight;
    }

    public void setRoleWeight(BigDecimal roleWeight) {
        this.roleWeight = roleWeight;
    }

    public String getHanderIds() {
        return handerIds;
    }

    public void setHanderIds(String handerIds) {
        this.handerIds = handerIds;
    }
}
