// Stand-in for the performance base services' parameters of adding handlers to a role of a running flow.
package kd.opmc.pbs.business.domain.workflow.dto;

import java.util.List;

public class AssignHandlerParamDTO {
    private Long actevaObj;
    private Long roleId;
    private List<Long> handlerIds;
    private String workFlowType;
    private short handType;
    private Long indicatorId;

    public Long getActevaObj() {
        return actevaObj;
    }

    public void setActevaObj(Long actevaObj) {
        this.actevaObj = actevaObj;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public List<Long> getHandlerIds() {
        return handlerIds;
    }

    public void setHandlerIds(List<Long> handlerIds) {
        this.handlerIds = handlerIds;
    }

    public String getWorkFlowType() {
        return workFlowType;
    }

    public void setWorkFlowType(String workFlowType) {
        this.workFlowType = workFlowType;
    }

    public short getHandType() {
        return handType;
    }

    public void setHandType(short handType) {
        this.handType = handType;
    }

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }
}
