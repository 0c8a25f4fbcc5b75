/*
 * Runs the permission example scripts through FormHost, often after changing the parsed script in
 * memory: new steps, locks, granted rights or data. Saved dynamic permissions are read back from
 * "saved epa_dynamicpermission <id> <json>" lines. saved takes the last save of an id, and field
 * turns one field row of a node's content area into a "[display, modify, must input]" string, so a
 * test compares a whole triple at once. Runs started from a workflow do not save; they leave the
 * permission in the "commonRegion" cache under a "dynperm-" key, which two tests read back through
 * CacheFactory.
 */
package kd.opmc.epa.formplugin.web.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.FormHost;
import kd.bos.cache.CacheFactory;

/**
 * JE27-JE29: dynamic permissions of an execution plan, of several plans at once and of an activity, run through FormHost
 * with the data of examples/permission-je27/28/29(-workflow).json.
 */
class PermissionSettingTest {

    /**
     * Form ids of the plan page and the activity page; each form's output lines start with its id
     * and a colon.
     */
    private static final String PLAN = "epa_permissionsetting";

    private static final String ACT = "epa_act_permissionsetting";

    /**
     * Area field id compared through field(); the test comments call it the weight field.
     */
    private static final long WEIGHT = 1539295507585707008L;

    /**
     * Ordered parsing keeps the file's key order when run writes the script back; the path is
     * relative to the working directory.
     */
    private static JSONObject example(String name) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples/permission-" + name + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /**
     * Null keeps the example's own steps. Any other value, even "[]", replaces them, so a test can
     * run just the opening of a page. The script object is changed in place.
     */
    private static List<String> run(JSONObject script, String steps) {
        if (steps != null) {
            script.put("steps", JSON.parseArray(steps));
        }
        return FormHost.run(script.toJSONString());
    }

    /** The last saved state of a dynamic permission, or null. */
    private static JSONObject saved(List<String> out, long id) {
        // The trailing space keeps id 701 from matching 7010. reduce keeps the last match, so a
        // later save of the same id replaces an earlier one.
        String prefix = "saved epa_dynamicpermission " + id + " ";
        return out.stream().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b)
                .map(l -> JSON.parseObject(l.substring(prefix.length()))).orElse(null);
    }

    /** A field of a node's area in a saved permission: [display, modify, must input]. */
    private static String field(JSONObject permission, long node, long areaPageId, long fieldId) {
        // Returns the first matching row, or null when the node, area or field is absent, so
        // assertEquals fails on null instead of throwing. A missing flag comes back from
        // getBoolean as null and prints as "null" inside the triple.
        for (Object a : permission.getJSONArray("contententry")) {
            JSONObject area = (JSONObject) a;
            // getLongValue yields 0 for a missing key, so an area row without node or areapageid
            // never matches a real id.
            if (area.getLongValue("node") == node && area.getLongValue("areapageid") == areaPageId) {
                for (Object f : area.getJSONArray("fieldentry")) {
                    JSONObject fieldRow = (JSONObject) f;
                    if (fieldRow.getLongValue("areafieldid") == fieldId) {
                        return "[" + fieldRow.getBoolean("fielddisplay") + ", " + fieldRow.getBoolean("fieldmodify") + ", "
                                + fieldRow.getBoolean("fieldmustinput") + "]";
                    }
                }
            }
        }
        return null;
    }

    @Test
    void planPermissionsAreEditedPerNodeAndSaved() throws IOException {
        List<String> out = run(example("je27"), null);
        assertTrue(out.contains(PLAN + ": showSuccessNotification 保存成功"), out::toString);
        JSONObject permission = saved(out, 701);
        // weight was made read-only on the formulate node, hidden on the first evaluation node; the other nodes keep the preset
        assertEquals("[true, false, false]", field(permission, 911, 2, WEIGHT));
        assertEquals("[true, true, true]", field(permission, 912, 2, WEIGHT));
        assertEquals("[false, false, false]", field(permission, 921, 2, WEIGHT));
        assertEquals("[true, false, false]", field(permission, 922, 2, WEIGHT));
        assertEquals("[true, true, true]", field(permission, 931, 2, 1001L));
        // A save must stamp a modifytime that differs from the createtime.
        assertNotEquals(permission.getString("createtime"), permission.getString("modifytime"));
    }

    @Test
    void anActivityWithoutAnEnabledFlowCanBeShownAndLeft() throws IOException {
        JSONObject script = example("je27");
        // Disables each flow row of the first workflow bill whose passnode is 1. The steps then
        // click activity rows 1 and 0 and save, and the save must still succeed.
        for (Object e : script.getJSONObject("data").getJSONArray("epa_perfworkflow").getJSONObject(0).getJSONArray("flowentry")) {
            JSONObject flow = (JSONObject) e;
            if (flow.getIntValue("passnode") == 1) {
                flow.put("isenable", false);
            }
        }
        List<String> out = run(script, "[{\"rowclick\": \"actentryentity\", \"row\": 1}, {\"rowclick\": \"actentryentity\", \"row\": 0},"
                + " {\"op\": \"donothing_savepermission\"}]");
        assertTrue(out.contains(PLAN + ": showSuccessNotification 保存成功"), out::toString);
    }

    @Test
    void aCardsPlansGetTheBatchSettings() throws IOException {
        List<String> out = run(example("je28"), null);
        // plans are grouped by form and workflow; the second card loses a plan before it is confirmed
        assertTrue(out.contains("epa_permissionbatch: setText size 2"), out::toString);
        // exeIdsNNames is itself a JSON string holding parallel arrays of plan ids and plan names.
        assertTrue(out.contains("epa_permissionbatch: returnDataToParent {BATCH_SETTING=true, exeIdsNNames={\"exeIds\":[303,304],"
                + "\"exeNames\":[\"2026季度考核-Q3-管理人员\",\"2026季度考核-Q4-管理人员\"]}, executeschemeId=7, schemeCardName=批量设置方案2}"), out::toString);
        assertTrue(out.contains("epa_batch_permissionset: showSuccessNotification 保存成功"), out::toString);
        // the plan's permission is taken over, the plan without one gets a new one; both carry the page's settings
        JSONObject kept = saved(out, 703);
        // The new permission's id is not known beforehand, so it is found by its number 304-1 and
        // parsed from the first brace.
        JSONObject created = out.stream().filter(l -> l.startsWith("saved epa_dynamicpermission ") && l.contains("\"number\":\"304-1\""))
                .map(l -> JSON.parseObject(l.substring(l.indexOf('{')))).findFirst().orElseThrow();
        assertEquals("303-1", kept.getString("number"));
        assertEquals(304L, created.getJSONObject("excutescheme").getLongValue("id"));
        for (JSONObject permission : List.of(kept, created)) {
            assertEquals("[false, false, false]", field(permission, 921, 2, WEIGHT));
            assertEquals("[true, true, true]", field(permission, 921, 2, 1001L));
        }
        // No permission is saved for plan 305, which is not among the returned exeIds.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("saved epa_dynamicpermission") && l.contains("\"excutescheme\":{\"id\":305}")), out::toString);
    }

    @Test
    void theBatchNeedsACardWhosePlansAreFree() throws IOException {
        // Confirming without first clicking a card shows a message and returns nothing to the
        // parent.
        List<String> out = run(example("je28"), "[{\"form\": \"epa_executescheme_base\", \"op\": \"permissionbatch\"}, "
                + "{\"form\": \"epa_permissionbatch\", \"op\": \"confirm\"}]");
        assertTrue(out.contains("epa_permissionbatch: showMessage 请选择批量设置方案"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.startsWith("epa_permissionbatch: returnDataToParent")), out::toString);

        JSONObject script = example("je28");
        // A lock that user 2002 holds on plan 304 makes confirming the card that contains it fail
        // with the already-being-set error for that plan.
        script.put("locks", JSON.parseArray("[{\"entity\": \"epa_permissionsetting\", \"id\": \"304\", \"user\": 2002}]"));
        out = run(script, "[{\"form\": \"epa_executescheme_base\", \"op\": \"permissionbatch\"}, "
                + "{\"form\": \"epa_permissionbatch\", \"click\": \"schemecardapepa_permissionbatch-201\"}, "
                + "{\"form\": \"epa_permissionbatch\", \"op\": \"confirm\"}]");
        assertTrue(out.contains("epa_permissionbatch: showErrorNotification 考核执行计划-2026季度考核-Q4-管理人员正在进行权限设置，请勿重复设置!"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.startsWith("epa_permissionbatch: returnDataToParent")), out::toString);
    }

    @Test
    void activityPermissionsAreSavedFromTheProcessPageAndCachedFromAWorkflow() throws IOException {
        List<String> out = run(example("je29"), null);
        // evaluation objects already passed the target formulation: its grids are locked, the evaluation ones are not
        int locked = out.indexOf(ACT + ": setEnable false contentareaentry");
        assertTrue(locked >= 0 && out.subList(locked, out.size()).contains(ACT + ": setEnable true contentareaentry"), out::toString);
        assertTrue(out.contains(ACT + ": showSuccessNotification 保存成功"), out::toString);
        assertEquals("[true, true, true]", field(saved(out, 801), 922, 2, 1002L));
        assertTrue(out.contains(ACT + ": close"), out::toString);

        // The workflow variant cancels its change, so nothing is saved for 801, yet the edited
        // flags still reach the cache.
        out = run(example("je29-workflow"), null);
        assertNull(saved(out, 801), out::toString);
        assertTrue(out.contains("epa_assessworkflow: operation cancelchange success"), out::toString);
        String cached = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion").get("dynperm-1001");
        // The cached JSON keys its areas by node id as a string, here "922". In its first area,
        // fieldEntries index 2 has modify off while index 1 keeps it on.
        JSONArray fields = JSON.parseObject(cached).getJSONObject("contentAreaEntriesMap").getJSONArray("922")
                .getJSONObject(0).getJSONArray("fieldEntries");
        assertEquals(false, fields.getJSONObject(2).getBoolean("fieldModify"), cached);
        assertEquals(true, fields.getJSONObject(1).getBoolean("fieldModify"), cached);
    }

    @Test
    void savingNeedsTheRightOfTheEntryPoint() throws IOException {
        JSONObject script = example("je27");
        // Limits the user's grants to this single entry of app, entity and permission item. The
        // save is then refused with a missing-right error, and permission 701 is not saved.
        script.put("permissions", JSON.parseArray("[[\"epa\", \"epa_scheme\", \"47150e89000000ac\"]]"));
        List<String> out = run(script, "[{\"op\": \"donothing_savepermission\"}]");
        assertTrue(out.contains(PLAN + ": showErrorNotification 无“考核计划”的“修改”权限，请联系管理员。"), out::toString);
        assertNull(saved(out, 701), out::toString);

        script = example("je29");
        script.put("permissions", JSON.parseArray("[[\"epa\", \"epa_activity\", \"41QGVNN=M9PQ\"]]"));
        out = run(script, "[{\"op\": \"donothing_savepermission\"}]");
        assertTrue(out.contains(ACT + ": showErrorNotification 无“考核活动”的“权限修改”权限，请联系管理员。"), out::toString);
        assertNull(saved(out, 801), out::toString);

        script = example("je29-workflow");
        script.put("permissions", JSON.parseArray("[[\"epa\", \"epa_activity\", \"41QGUMQT=JKC\"]]"));
        // Field row 2 of node row 1 is switched off, but the save is refused, and the cache still
        // holds modify true for that field.
        out = run(script, "[{\"rowclick\": \"nodeentryentity\", \"row\": 1}, {\"set\": \"fieldmodifyitem\", \"row\": 2, \"value\": false}, "
                + "{\"op\": \"donothing_savepermission\"}]");
        assertTrue(out.contains(ACT + ": showErrorNotification 无“考核活动”的“绩效流程修改”权限，请联系管理员。"), out::toString);
        String cached = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion").get("dynperm-1001");
        assertTrue(JSON.parseObject(cached).getJSONObject("contentAreaEntriesMap").getJSONArray("922").getJSONObject(0)
                .getJSONArray("fieldEntries").getJSONObject(2).getBoolean("fieldModify"), cached);
    }

    @Test
    void aPlanBeingSetElsewhereIsNotOpenedAgain() throws IOException {
        JSONObject script = example("je27");
        // Another user's lock on plan 301 stops the page from opening: with no steps run, the
        // entry form shows the error and the plan page closes.
        script.put("locks", JSON.parseArray("[{\"entity\": \"epa_permissionsetting\", \"id\": \"301\", \"user\": 2002}]"));
        List<String> out = run(script, "[]");
        assertTrue(out.contains("epa_excutescheme_entry: showErrorNotification 考核执行计划-2026年度考核-管理人员正在进行权限设置，请勿重复设置!"), out::toString);
        assertTrue(out.contains(PLAN + ": close"), out::toString);
    }

    @Test
    void presetsFollowTheActivityAndTheNodeKind() throws IOException {
        // Only the save step runs, so the saved permission holds the presets untouched.
        JSONObject permission = saved(run(example("je27"), "[{\"op\": \"donothing_savepermission\"}]"), 701);
        // target formulation: the formulate node edits the indicators (name required), never the evaluation fields
        assertEquals("[true, true, true]", field(permission, 911, 2, 101L));
        assertEquals("[true, false, false]", field(permission, 911, 2, 1001L));
        // evaluation: scores and descriptions, a score is required; the batch adjust node only edits the summary area
        assertEquals("[true, true, true]", field(permission, 921, 2, 1001L));
        assertEquals("[true, true, false]", field(permission, 921, 2, 1002L));
        assertEquals("[true, false, false]", field(permission, 921, 5, 1021L));
        assertEquals("[true, true, true]", field(permission, 923, 5, 1021L));
        assertEquals("[true, true, false]", field(permission, 923, 5, 1023L));
        assertEquals("[true, false, false]", field(permission, 923, 2, 1001L));
        // result confirmation and completion only show; the employee info area never changes
        assertEquals("[true, false, false]", field(permission, 8, 2, 1001L));
        assertEquals("[true, false, false]", field(permission, 1500000000000000000L, 5, 1021L));
        assertEquals("[true, false, false]", field(permission, 921, 1, 901L));
        // score show areas: the evaluation node's own ones, the node-less ones elsewhere, none for target formulation
        JSONArray scopes = permission.getJSONArray("scopeentry");
        assertTrue(scopes.stream().anyMatch(s -> ((JSONObject) s).getLongValue("node") == 921 && ((JSONObject) s).getLongValue("scoreshowarea") == 21), scopes::toString);
        assertTrue(scopes.stream().anyMatch(s -> ((JSONObject) s).getLongValue("node") == 8 && ((JSONObject) s).getLongValue("scoreshowarea") == 23), scopes::toString);
        assertFalse(scopes.stream().anyMatch(s -> ((JSONObject) s).getLongValue("node") == 911), scopes::toString);

        // an audit node whose reviewer may not edit keeps the indicators read-only
        JSONObject script = example("je27");
        // Turns off reviewer editing on the first flow-definition role. Audit node 912, which je27
        // leaves fully editable, then shows the field read-only.
        script.getJSONObject("data").getJSONArray("pbs_flowdefrole").getJSONObject(0).put("reviewercanedit", false);
        permission = saved(run(script, "[{\"op\": \"donothing_savepermission\"}]"), 701);
        assertEquals("[true, false, false]", field(permission, 912, 2, WEIGHT));
    }

    @Test
    void untickingAConfiguredAreaAsksAndClosingWithEditsAsks() throws IOException {
        // Steps: select area row 1, untick a field's modify flag, untick the area's display,
        // answer Cancel to the warning, then try to close.
        List<String> out = run(example("je27"), "[{\"rowclick\": \"contentareaentry\", \"row\": 1}, {\"set\": \"fieldmodifyitem\", \"row\": 1, \"value\": false}, "
                + "{\"set\": \"areadisplayitem\", \"row\": 1, \"value\": false}, {\"confirm\": \"closeAreadisplay\", \"result\": \"Cancel\"}, "
                + "{\"close\": true}]");
        assertTrue(out.contains(PLAN + ": showConfirm 区域权限字段已配置，如关闭区域显示，则区域内原有字段权限设置会恢复默认值，已配置数据会被清空，请确认。 [closeAreadisplay]"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith(PLAN + ": showConfirm 检测到您有更改内容，是否不保存直接退出？")), out::toString);
        // The close confirmation is never answered, so the page must not close.
        assertFalse(out.contains(PLAN + ": close"), out::toString);
        // cancel ticks the area again
        JSONObject data = JSON.parseObject(out.get(out.size() - 2).substring("data: ".length()));
        assertTrue(data.getJSONArray("contentareaentry").getJSONObject(1).getBoolean("areadisplayitem"), data::toString);
    }
}
