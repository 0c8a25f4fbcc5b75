/*
 * Builds the column layout for a grid that shows entry details. showGridEntryDetail reads the
 * form's "entryentity" rows and starts an empty column list, then passes both, with the given
 * record map, to setAddSubAndGenDetail. That method appends five column descriptors in display
 * order. Each descriptor is a map holding a field code, a caption loaded through ResManager under
 * its own resource key, a pixel width and left alignment.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

public class EvaluationShowCartEntryTipsUtils {


    private final static int MAX_LEN = 50;
    private final static String MORE_STR = "...";

    public static void showGridEntryDetail(IFormView view, Map<Long, List<DynamicObject>> recordHisMap, AreaRegEnum areaRegEnum) {
        //子单据列表查询
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        List<Map<String, Object>> columnsList = new ArrayList<>(16);
        setAddSubAndGenDetail(view, recordHisMap, entryEntity, columnsList);
    }

    /**
     * Columns are appended to the caller's list, so they come after any columns it already holds.
     * The order of the five blocks below is the left-to-right order of the columns: flowrunode,
     * flowrurole, modifier, soe, evaldesc.
     */
    private static void setAddSubAndGenDetail(IFormView view, Map<Long, List<DynamicObject>> recordHisMap, DynamicObjectCollection entryEntity, List<Map<String, Object>> columnsList) {

        Map<String, Object> nodeMap = new HashMap<>(16);
        nodeMap.put("code", "flowrunode");
        nodeMap.put("name", ResManager.loadKDString("节点", "EvaluationShowCartEntryTipsUtils_0", "opmc-epa-formplugin", new Object[0]));
        nodeMap.put("width", 80);
        nodeMap.put("align", "left");
        columnsList.add(nodeMap);


        Map<String, Object> rolePersonMap = new HashMap<>(16);
        rolePersonMap.put("code", "flowrurole");
        rolePersonMap.put("name", ResManager.loadKDString("角色", "EvaluationShowCartEntryTipsUtils_1", "opmc-epa-formplugin", new Object[0]));
        rolePersonMap.put("width", 80);
        rolePersonMap.put("align", "left");
        columnsList.add(rolePersonMap);


        Map<String, Object> evalPersonMap = new HashMap<>(16);
        evalPersonMap.put("code", "modifier");
        evalPersonMap.put("name", ResManager.loadKDString("评估人", "EvaluationShowCartEntryTipsUtils_2", "opmc-epa-formplugin", new Object[0]));
        evalPersonMap.put("width", 80);
        evalPersonMap.put("align", "left");
        columnsList.add(evalPersonMap);


        Map<String, Object> soeMap = new HashMap<>(16);
        soeMap.put("code", "soe");
        soeMap.put("name", ResManager.loadKDString("评估得分", "EvaluationShowCartEntryTipsUtils_3", "opmc-epa-formplugin", new Object[0]));
        soeMap.put("width", 80);
        soeMap.put("align", "left");
        columnsList.add(soeMap);

        // The description column is 230 wide against 80 for each of the other four, which gives
        // free text the most room.
        Map<String, Object> evalDescMap = new HashMap<>(16);
        evalDescMap.put("code", "evaldesc");
        evalDescMap.put("name", ResManager.loadKDString("评估说明", "EvaluationShowCartEntryTipsUtils_4", "opmc-epa-formplugin", new Object[0]));
        evalDescMap.put("width", 230);
        evalDescMap.put("align", "left");
        columnsList.add(evalDescMap);

    }
}
