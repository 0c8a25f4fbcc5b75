/*
 * Maps process node ids to form checkbox keys and offers lookups in both directions, plus a
 * cumulative pick of every key whose node id is at or below a given id. Each lookup scans values()
 * in declaration order, so results come back in that order.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @Description 节点与复选框对应枚举
 */
public enum NodeToCheckBoxEnum {
    TARGET_FORMU_LATE(1L,"checkbox1"),
    EVAL_PROCESS(4L,"checkbox2"),
    PERF_SUM(5L,"checkbox3"),
    PERF_CALIBRATION(6L,"checkbox4"),
    /**
     * Checkbox keys do not follow node order here: node 7 maps to checkbox6 and node 8 to
     * checkbox5.
     */
    PERF_INTERVIEW(7L,"checkbox6"),
    RESULT_CONFIRM(8L,"checkbox5");
    ;
    private final Long nodeId;
    private final String checkBoxKey;

    NodeToCheckBoxEnum(Long nodeId, String checkBoxKey) {
        this.nodeId = nodeId;
        this.checkBoxKey = checkBoxKey;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getCheckBoxKey() {
        return checkBoxKey;
    }

    public static String[] getAllCheckBox(){
        List<String> allCheckBoxList = new ArrayList<>(10);
        for(NodeToCheckBoxEnum nodeToCheckBoxEnum : values()){
            allCheckBoxList.add(nodeToCheckBoxEnum.getCheckBoxKey());
        }
        return allCheckBoxList.toArray(new String[0]);
    }
    /**
     * Example: nodeId 6 yields checkbox1, checkbox2, checkbox3 and checkbox4; nodeId 0 yields an
     * empty array.
     */
    public static String[] getLessThanCheckBoxByNodeId(long nodeId){
        List<String> allCheckBoxList = new ArrayList<>(10);
        for(NodeToCheckBoxEnum nodeToCheckBoxEnum : values()){
            if(nodeToCheckBoxEnum.getNodeId() <= nodeId){
                allCheckBoxList.add(nodeToCheckBoxEnum.getCheckBoxKey());
            }
        }
        return allCheckBoxList.toArray(new String[0]);
    }

    /**
     * No constant uses node id 2 or 3, so those ids, like any unmatched id, give an empty string
     * rather than null.
     */
    public static String getCheckBoxKeyByNodeId(long nodeId){
        NodeToCheckBoxEnum checkBoxEnum = Arrays.stream(NodeToCheckBoxEnum.values())
                .filter(nodeToCheckBoxEnum -> nodeToCheckBoxEnum.getNodeId() == nodeId).findFirst().orElse(null);
        return  checkBoxEnum != null ? checkBoxEnum.getCheckBoxKey() : "";
    }

    /**
     * Returns null when no key matches, including for a null argument, so callers must check
     * before use.
     */
    public static NodeToCheckBoxEnum getNodeToCheckBoxEnumByCheckBoxKey(String checkBoxKey){
        return Arrays.stream(NodeToCheckBoxEnum.values()).filter(nodeToCheckBoxEnums -> nodeToCheckBoxEnums.checkBoxKey.equals(checkBoxKey)).findFirst().orElse(null);
    }
}
