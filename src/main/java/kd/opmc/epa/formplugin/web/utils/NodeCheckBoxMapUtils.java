/*
 * Keeps the two-way link between workflow node ids and the checkbox keys that control which page
 * areas are shown. Every public lookup first rebuilds a fresh pair of maps through initMap: six
 * fixed pairs are written, then a ChangeNodeMapService extension is given the chance to change
 * both maps. The maps are never cached, so each call repeats that work and sees any extension's
 * changes. The forward map answers node-to-checkbox lookups and the reverse map answers
 * checkbox-to-node lookups, so an extension must keep the two consistent.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.epa.formplugin.web.perfworkflow.extpoint.ChangeNodeMapService;
import kd.opmc.epa.formplugin.web.perfworkflow.extpoint.impl.ChangeNodeMapServiceImpl;

/**
 * @description: 工作流节点与页面显示区域 map工具类
 */
public class NodeCheckBoxMapUtils {

    /**
     * 获取html上的所有checkBox
     */
    public static String[] getAllCheckBox(){
        // The result order follows HashMap iteration, not the order of the node ids.
        Map<Long, String> checkboxNodeMap = getCheckboxNodeMap();
        return checkboxNodeMap.values().toArray(new String[0]);
    }

    /**
     * 根据节点id 获取html对应的checkBox
     */
    public static String getCheckBoxKeyByNodeId(long nodeId){
        Map<Long, String> checkboxNodeMap = getCheckboxNodeMap();
        // Returns null for a node id with no checkbox.
        return checkboxNodeMap.get(nodeId);
    }

    /**
     * 根据节点id 获取html对应的checkBox
     */
    public static List<String> getCheckBoxKeyByNodeIds(List<Long> nodeIds){
        // Walks the map rather than nodeIds, so unknown ids are skipped and a repeated id adds its
        // key only once; with nodeIds [4, 4, 99] the result is ["checkbox2"].
        List<String> allCheckBoxList = new ArrayList<>(10);
        Map<Long, String> checkboxNodeMap = getCheckboxNodeMap();
        for(Map.Entry<Long, String> entry : checkboxNodeMap.entrySet()){
            Long nodeId = entry.getKey();
            if(nodeIds.contains(nodeId)){
                String checkboxKey = entry.getValue();
                allCheckBoxList.add(checkboxKey);
            }
        }
        return allCheckBoxList;
    }

    /**
     * 根据html checkBox对应的key 获取节点id
     */
    public static Long getNodeIdByCheckBoxKey(String checkBoxKey){
        Map<String, Long> nodeCheckboxMap = getNodeCheckboxMap();
        // Returns null when the key has no node.
        return nodeCheckboxMap.get(checkBoxKey);
    }

    /**
     * 获取工作流节点id与页面显示区域 Map
     */
    public static Map<Long, String> getCheckboxNodeMap() {
        // Both maps must be built even though only one is returned, because initMap fills them
        // together.
        Map<Long, String> checkboxNodeMap = new HashMap<>(16);
        Map<String, Long> nodeCheckboxMap = new HashMap<>(16);
        initMap(checkboxNodeMap, nodeCheckboxMap);
        return checkboxNodeMap;
    }

    /**
     * 获取页面显示区域与工作流节点id Map
     */
    public static Map<String, Long> getNodeCheckboxMap() {
        Map<Long, String> checkboxNodeMap = new HashMap<>(16);
        Map<String, Long> nodeCheckboxMap = new HashMap<>(16);
        initMap(checkboxNodeMap, nodeCheckboxMap);
        return nodeCheckboxMap;
    }

    /**
     * 初始化显示控制map
     */

    public static void initMap(Map<Long, String> checkboxNodeMap, Map<String, Long> nodeCheckboxMap) {
        // Defaults go in first so that the extension call below sees them and can change or
        // replace entries.
        initNodeCheckBoxMap(checkboxNodeMap, nodeCheckboxMap);
        ChangeNodeMapService changeNodeMapServiceImpl = new ChangeNodeMapServiceImpl();
        HRPluginProxy<ChangeNodeMapService> proxy = HRPlugInProxyFactory.create(changeNodeMapServiceImpl, ChangeNodeMapService.class, "kd.opmc.epa.formplugin.web.perfworkflow.extpoint.ChangeNodeMapService#changeNodeMap", (PluginFilter)null);
        // The lambda hands both maps to changeNodeMap; it returns null because
        // callReplaceIfPresent needs a return value.
        proxy.callReplaceIfPresent((service) -> {
            ((ChangeNodeMapService)service).changeNodeMap(checkboxNodeMap, nodeCheckboxMap);
            return null;
        });

    }

    /**
     * 初始化节点与checkBox的映射
     */
    public static void initNodeCheckBoxMap(Map<Long, String> checkboxNodeMap, Map<String, Long> nodeCheckboxMap) {
        // The node ids are not in key order: node 8 maps to checkbox5 and node 7 maps to
        // checkbox6.
        checkboxNodeMap.put(1L, "checkbox1");
        checkboxNodeMap.put(4L, "checkbox2");
        checkboxNodeMap.put(5L, "checkbox3");
        checkboxNodeMap.put(6L, "checkbox4");
        checkboxNodeMap.put(8L, "checkbox5");
        checkboxNodeMap.put(7L, "checkbox6");

        // These entries must stay the exact inverse of the ones above, or the two lookup
        // directions disagree.
        nodeCheckboxMap.put("checkbox1", 1L);
        nodeCheckboxMap.put("checkbox2", 4L);
        nodeCheckboxMap.put("checkbox3", 5L);
        nodeCheckboxMap.put("checkbox4", 6L);
        nodeCheckboxMap.put("checkbox5", 8L);
        nodeCheckboxMap.put("checkbox6", 7L);
    }

}
