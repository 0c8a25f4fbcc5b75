// Stand-in for the performance base services' configuration of a role of a flow node, as a bean (kept as JSON by callers).
package kd.opmc.pbs.business.model;

public class NodeRoleConfigBo {
    private Boolean isscorenext;
    private Boolean isgradecompute;
    private Boolean isevaluate;

    public Boolean getIsscorenext() {
        return isscorenext;
    }

    public void setIsscorenext(Boolean isscorenext) {
        this.isscorenext = isscorenext;
    }

    public Boolean getIsgradecompute() {
        return isgradecompute;
    }

    public void setIsgradecompute(Boolean isgradecompute) {
        this.isgradecompute = isgradecompute;
    }

    public Boolean getIsevaluate() {
        return isevaluate;
    }

    public void setIsevaluate(Boolean isevaluate) {
        this.isevaluate = isevaluate;
    }
}
