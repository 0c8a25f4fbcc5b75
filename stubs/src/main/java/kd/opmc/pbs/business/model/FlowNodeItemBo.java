// Stand-in for the performance base services' node of a flow definition as it is saved (a pbs_flowdefnode row with its roles, kept as JSON).
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class FlowNodeItemBo implements Serializable {
    private long id;
    private String nodeOp;
    private long sourceNodeId;
    private int nodeSeq;
    private boolean isLast;
    private boolean isMajorNode;
    private boolean isMatrixNode;
    private String nodeName;
    private Long nodeType;
    private String nodeTypeCode;
    private double nodeWeight;
    private Long handlerType;
    private long appointment;
    private List<Long> multiUserOrPost = new ArrayList<>();
    private List<FlowUserBo> userBoList = new ArrayList<>();
    private List<NodeRoleBo> nodeRoleList = new ArrayList<>();
    private BigDecimal adjusetScoreLowerlimit;
    private BigDecimal adjustScoreUplimit;
    private boolean crossScore;
    private boolean supportTotalScore;
    private boolean copy;
    private long copyPerson;
    private long copyAppointPerson;
    private long copyAppointAdminOrg;
    private long copyAppointPos;
    private boolean manualop;
    private boolean sameauditjump;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNodeOp() {
        return nodeOp;
    }

    public void setNodeOp(String nodeOp) {
        this.nodeOp = nodeOp;
    }

    public long getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(long sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public int getNodeSeq() {
        return nodeSeq;
    }

    public void setNodeSeq(int nodeSeq) {
        this.nodeSeq = nodeSeq;
    }

    public boolean getIsLast() {
        return isLast;
    }

    public void setIsLast(boolean isLast) {
        this.isLast = isLast;
    }

    public boolean getIsMajorNode() {
        return isMajorNode;
    }

    public void setIsMajorNode(boolean isMajorNode) {
        this.isMajorNode = isMajorNode;
    }

    public boolean getIsMatrixNode() {
        return isMatrixNode;
    }

    public void setIsMatrixNode(boolean isMatrixNode) {
        this.isMatrixNode = isMatrixNode;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public Long getNodeType() {
        return nodeType;
    }

    public void setNodeType(Long nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodeTypeCode() {
        return nodeTypeCode;
    }

    public void setNodeTypeCode(String nodeTypeCode) {
        this.nodeTypeCode = nodeTypeCode;
    }

    public double getNodeWeight() {
        return nodeWeight;
    }

    public void setNodeWeight(double nodeWeight) {
        this.nodeWeight = nodeWeight;
    }

    public Long getHandlerType() {
        return handlerType;
    }

    public void setHandlerType(Long handlerType) {
        this.handlerType = handlerType;
    }

    public long getAppointment() {
        return appointment;
    }

    public void setAppointment(long appointment) {
        this.appointment = appointment;
    }

    public List<Long> getMultiUserOrPost() {
        return multiUserOrPost;
    }

    public void setMultiUserOrPost(List<Long> multiUserOrPost) {
        this.multiUserOrPost = multiUserOrPost;
    }

    public List<FlowUserBo> getUserBoList() {
        return userBoList;
    }

    public void setUserBoList(List<FlowUserBo> userBoList) {
        this.userBoList = userBoList;
    }

    public List<NodeRoleBo> getNodeRoleList() {
        return nodeRoleList;
    }

    public void setNodeRoleList(List<NodeRoleBo> nodeRoleList) {
        this.nodeRoleList = nodeRoleList;
    }

    public BigDecimal getAdjusetScoreLowerlimit() {
        return adjusetScoreLowerlimit;
    }

    public void setAdjusetScoreLowerlimit(BigDecimal adjusetScoreLowerlimit) {
        this.adjusetScoreLowerlimit = adjusetScoreLowerlimit;
    }

    public BigDecimal getAdjustScoreUplimit() {
        return adjustScoreUplimit;
    }

    public void setAdjustScoreUplimit(BigDecimal adjustScoreUplimit) {
        this.adjustScoreUplimit = adjustScoreUplimit;
    }

    public boolean isCrossScore() {
        return crossScore;
    }

    public void setCrossScore(boolean crossScore) {
        this.crossScore = crossScore;
    }

    public boolean isSupportTotalScore() {
        return supportTotalScore;
    }

    public void setSupportTotalScore(boolean supportTotalScore) {
        this.supportTotalScore = supportTotalScore;
    }

    public boolean isCopy() {
        return copy;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public long getCopyPerson() {
        return copyPerson;
    }

    public void setCopyPerson(long copyPerson) {
        this.copyPerson = copyPerson;
    }

    public long getCopyAppointPerson() {
        return copyAppointPerson;
    }

    public void setCopyAppointPerson(long copyAppointPerson) {
        this.copyAppointPerson = copyAppointPerson;
    }

    public long getCopyAppointAdminOrg() {
        return copyAppointAdminOrg;
    }

    public void setCopyAppointAdminOrg(long copyAppointAdminOrg) {
        this.copyAppointAdminOrg = copyAppointAdminOrg;
    }

    public long getCopyAppointPos() {
        return copyAppointPos;
    }

    public void setCopyAppointPos(long copyAppointPos) {
        this.copyAppointPos = copyAppointPos;
    }

    public boolean isManualop() {
        return manualop;
    }

    public void setManualop(boolean manualop) {
        this.manualop = manualop;
    }

    public boolean isSameauditjump() {
        return sameauditjump;
    }

    public void setSameauditjump(boolean sameauditjump) {
        this.sameauditjump = sameauditjump;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
