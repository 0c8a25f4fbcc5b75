// Stand-in for the performance base services' node as the flow control draws it; the starting nodes of each flow type; node types (pbs_nodetype) from the store.
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class FlowNodeBo implements Serializable {
    private int nodeSeq;
    private boolean isLast;
    private String nodeName;
    private Long nodeType;
    private String nodeTypeCode;
    private String nodeTypeName;
    private double nodeWeight;

    /** Node type id -> its pbs_nodetype row (name, number). */
    public static Map<Long, DynamicObject> getNodeTypeNodeMap() {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject type : new HRBaseServiceHelper("pbs_nodetype").query(new QFilter[0])) {
            map.put(type.getLong("id"), type);
        }
        return map;
    }

    public static FlowNodeBo getInitIndicatorFormulateNode() {
        return init(1, false, NodeTypeConstants.INDICATOR_FORMULATE, null, 0);
    }

    public static FlowNodeBo getInitIndicatorAuditNode() {
        return init(2, false, NodeTypeConstants.INDICATOR_AUDIT, null, 0);
    }

    public static FlowNodeBo getInitIndicatorConfirmNode() {
        return init(3, true, NodeTypeConstants.INDICATOR_CONFIRM, null, 0);
    }

    /** Self evaluation, 30% of the score. */
    public static FlowNodeBo getInitSelf() {
        return init(1, false, NodeTypeConstants.EVALUATE_SCORE, "自评", 30);
    }

    /** Direct superior's evaluation, 70% of the score. */
    public static FlowNodeBo getInitDirectSuperior() {
        return init(2, false, NodeTypeConstants.EVALUATE_SCORE, "上级评", 70);
    }

    /** The leader adjusts the summed scores, no weight. */
    public static FlowNodeBo getInitLeader() {
        return init(3, true, NodeTypeConstants.BATCH_ADJUSTSUMSCORE, "上级调整", 0);
    }

    public static FlowNodeBo getInitInterviewWriteNode() {
        return init(1, false, NodeTypeConstants.INTERVIEW_WRITE, null, 0);
    }

    public static FlowNodeBo getInitInterviewAuditNode() {
        return init(2, true, NodeTypeConstants.INTERVIEW_AUDIT, null, 0);
    }

    /** A starting node; without a name it is named after its node type. */
    private static FlowNodeBo init(int seq, boolean last, Long nodeType, String name, double weight) {
        FlowNodeBo node = new FlowNodeBo();
        node.setNodeSeq(seq);
        node.setIsLast(last);
        node.setNodeType(nodeType);
        node.setNodeWeight(weight);
        DynamicObject type = getNodeTypeNodeMap().get(nodeType);
        if (type != null) {
            node.setNodeTypeCode(type.getString("number"));
            node.setNodeTypeName(type.getString("name"));
        }
        node.setNodeName(name != null ? name : node.getNodeTypeName());
        return node;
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

    public String getNodeTypeName() {
        return nodeTypeName;
    }

    public void setNodeTypeName(String nodeTypeName) {
        this.nodeTypeName = nodeTypeName;
    }

    public double getNodeWeight() {
        return nodeWeight;
    }

    public void setNodeWeight(double nodeWeight) {
        this.nodeWeight = nodeWeight;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
