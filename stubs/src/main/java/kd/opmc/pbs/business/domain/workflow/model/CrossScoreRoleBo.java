// Stand-in for the performance base services' role of a cross-scoring node: definition, order, weight, handlers.
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class CrossScoreRoleBo {
    private Long roleDef;
    private int turnoverSort;
    private double roleWeight;
    private List<Long> roleHandlerList;

    public Long getRoleDef() {
        return roleDef;
    }

    public void setRoleDef(Long roleDef) {
        this.roleDef = roleDef;
    }

    public int getTurnoverSort() {
        return turnoverSort;
    }

    public void setTurnoverSort(int turnoverSort) {
        this.turnoverSort = turnoverSort;
    }

    public double getRoleWeight() {
        return roleWeight;
    }

    public void setRoleWeight(double roleWeight) {
        this.roleWeight = roleWeight;
    }

    public List<Long> getRoleHandlerList() {
        return roleHandlerList;
    }

    public void setRoleHandlerList(List<Long> roleHandlerList) {
        this.roleHandlerList = roleHandlerList;
    }
}
