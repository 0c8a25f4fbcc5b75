// Stand-in for the performance base services' role of a flow node (a pbs_flowdefrole row, kept as JSON) with the defaults a new role starts from.
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.RandomStringUtils;

import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class NodeRoleBo implements Serializable {
    private long id;
    private String flag;
    private int roleSeq;
    private String roleName;
    private Long roleType;
    private double roleWeight;
    private int minNum;
    private String outFlow;
    private int turnoverSort;
    private boolean turnoversortChange;
    private boolean reviewercanedit;
    private long secondF7;
    private List<Long> multiUserOrPost = new ArrayList<>();
    private List<FlowUserBo> userBoList = new ArrayList<>();
    private JSONObject confjson = new JSONObject();

    /** A new role of a node of the given type: the only one (seq), full weight, first in turn. */
    public NodeRoleBo initNodeRole(int nodeSeq, int roleSeq, Long nodeType) {
        return initNodeRoleForAddNode(roleSeq, nodeType);
    }

    /** A new role of a node added to a flow; an interview audit lets the reviewer edit. */
    public NodeRoleBo initNodeRoleForAddNode(int roleSeq, Long nodeType) {
        flag = RandomStringUtils.randomAlphanumeric(6);
        this.roleSeq = roleSeq;
        roleName = "";
        roleType = 0L;
        roleWeight = 100.0;
        minNum = 5;
        turnoverSort = 1;
        outFlow = NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType) || NodeTypeConstants.INDICATOR_FORMULATE.equals(nodeType)
                || NodeTypeConstants.INDICATOR_CONFIRM.equals(nodeType) || NodeTypeConstants.INTERVIEW_AUDIT.equals(nodeType) ? "10" : "30";
        reviewercanedit = NodeTypeConstants.INTERVIEW_AUDIT.equals(nodeType);
        confjson.put("isscoreconfig", true);
        confjson.put("isscoredesc", false);
        confjson.put("isscorenext", false);
        confjson.put("isgradeedit", false);
        confjson.put("isgradecompute", true);
        confjson.put("isgradelevel", false);
        confjson.put("isevaluatenext", false);
        confjson.put("isgradenext", false);
        confjson.put("isevaluate", false);
        confjson.put("totalrating", "A");
        return this;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public int getRoleSeq() {
        return roleSeq;
    }

    public void setRoleSeq(int roleSeq) {
        this.roleSeq = roleSeq;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public Long getRoleType() {
        return roleType;
    }

    public void setRoleType(Long roleType) {
        this.roleType = roleType;
    }

    public double getRoleWeight() {
        return roleWeight;
    }

    public void setRoleWeight(double roleWeight) {
        this.roleWeight = roleWeight;
    }

    public int getMinNum() {
        return minNum;
    }

    public void setMinNum(int minNum) {
        this.minNum = minNum;
    }

    public String getOutFlow() {
        return outFlow;
    }

    public void setOutFlow(String outFlow) {
        this.outFlow = outFlow;
    }

    public int getTurnoverSort() {
        return turnoverSort;
    }

    public void setTurnoverSort(int turnoverSort) {
        this.turnoverSort = turnoverSort;
    }

    public boolean isTurnoversortChange() {
        return turnoversortChange;
    }

    public void setTurnoversortChange(boolean turnoversortChange) {
        this.turnoversortChange = turnoversortChange;
    }

    public boolean isReviewercanedit() {
        return reviewercanedit;
    }

    public void setReviewercanedit(boolean reviewercanedit) {
        this.reviewercanedit = reviewercanedit;
    }

    public long getSecondF7() {
        return secondF7;
    }

    public void setSecondF7(long secondF7) {
        this.secondF7 = secondF7;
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

    public JSONObject getConfjson() {
        return confjson;
    }

    public void setConfjson(JSONObject confjson) {
        this.confjson = confjson;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
