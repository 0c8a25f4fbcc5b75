/*
 * Runs the scheme plans of a scheme through FormHost from the jf18, jf19 and jf20 example scripts,
 * and checks the recorded lines. example reads a script with its key order kept. run may replace
 * the script's steps before serialising it for FormHost. onRow builds the two steps that click one
 * row of the plan tree on the embedded entry form and run an operation there. Most tests reload
 * the example for each scenario and change its permissions, locks or data to reach refusals. Any
 * change to a script lasts only until the next example call.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.FormHost;

/**
 * JF18-JF20: execute plans of a scheme (view/search/edit, batch generation, process permissions), run through FormHost
 * from the scheme form as the wizard embeds them, with the data of examples/executescheme-jf18/19/20.json.
 */
class ExecuteSchemeTest {

    /**
     * Form key of the embedded plan list. It prefixes that form's output lines and names the form
     * in the steps built by onRow.
     */
    private static final String ENTRY = "epa_excutescheme_entry";

    /**
     * Feature.OrderedField keeps the keys in file order, so toJSONString writes the script back to
     * FormHost in that same order.
     */
    private static JSONObject example(String job) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples/executescheme-" + job + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    private static List<String> run(JSONObject script, String steps) {
        // A null steps argument keeps the example's own steps. Otherwise the given JSON array text
        // replaces them in the passed script object itself.
        if (steps != null) {
            script.put("steps", JSON.parseArray(steps));
        }
        return FormHost.run(script.toJSONString());
    }

    /**
     * Prefix match on any line, unlike SchemeTest.has, which looks for parts anywhere in one line.
     */
    private static boolean has(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    /**
     * onRow(0, "permissionset") yields {"form": "epa_excutescheme_entry", "rowclick":
     * "treeentryentity", "row": 0}, {"form": "epa_excutescheme_entry", "op": "permissionset"}.
     * These are two objects joined by a comma with no brackets, so callers wrap them in [ ].
     */
    private static String onRow(int row, String op) {
        return "{\"form\": \"" + ENTRY + "\", \"rowclick\": \"treeentryentity\", \"row\": " + row + "}, {\"form\": \"" + ENTRY
                + "\", \"op\": \"" + op + "\"}";
    }

    @Test
    void plansAreSearchedEditedWithTheirPermissionsAndDeleted() throws IOException {
        // The example's own steps run unchanged (null).
        List<String> out = run(example("jf18"), null);
        // The Q2 plan already has an activity and cannot be edited. The search for Q1 then opens
        // the entry form restricted to ids [301].
        assertTrue(out.contains(ENTRY + ": showErrorNotification 2026季度考核-Q2-管理人员考核活动已生成，无法编辑。"), out::toString);
        assertTrue(out.contains("epa_executescheme_base: showForm epa_excutescheme_entry {adminorg=10, ids=[301], name=管理人员, objectscope=101, org=1, schemeId=7, searchtext=Q1}"), out::toString);
        // Changing the plan's assessment form asks whether to redo permissions before the plan is
        // returned to its parent.
        assertTrue(out.contains("epa_executescheme: showConfirm 考核周期的评估表单或流程已调整，对应权限设置将发生变化。是否重新调整权限？ [SaveConfirmAction]"), out::toString);
        assertTrue(out.contains("epa_executescheme: returnDataToParent 301"), out::toString);
        // the edited plan's permission is made again for the new form and the permission page opens on it
        assertTrue(out.contains("deleted epa_dynamicpermission 701"), out::toString);
        assertTrue(has(out, "saved epa_dynamicpermission 100003 {\"number\":\"KH01001\",\"name\":\"2026季度考核-Q1-管理人员\",\"excutescheme\":{\"id\":301},\"assessform\":{\"id\":502}"), out::toString);
        assertTrue(out.contains(ENTRY + ": showForm epa_permissionsetting {BATCH_SETTING=false, executeschemeId=301, locknumber=2026季度考核-Q1-管理人员, processpermsetting=100003, status=EDIT}"), out::toString);
        // refused while its permission page is open; closed, the plan is deleted once the user confirms
        assertTrue(out.contains(ENTRY + ": showErrorNotification 考核执行计划-2026季度考核-Q1-管理人员正在进行权限设置，请勿删除!"), out::toString);
        assertTrue(out.contains(ENTRY + ": showConfirm 删除选中的1条记录后将无法恢复，确定要删除该记录吗？ [listoperation]"), out::toString);
        assertTrue(out.contains("deleted epa_executescheme 301"), out::toString);
        // After the delete, only row Q1 loses its plan name. The entry form and the time form both
        // refresh their tree rows.
        assertTrue(out.contains(ENTRY + ": updateView treeentryentity [{number=Q1}, {executescheme=2026季度考核-Q2-管理人员, number=Q2}, {number=Q3}, {number=Q4}]"), out::toString);
        assertTrue(out.contains("epa_excutescheme_time: updateView treeentryentity [{number=Q1, name=管理人员}, {executescheme=2026季度考核-Q2-管理人员, number=Q2, name=管理人员}, {number=Q3, name=管理人员}, {number=Q4, name=管理人员}]"), out::toString);
    }

    @Test
    void editKeepingFormAndWorkflowLeavesPermissionsAndDeleteNeedsItsRight() throws IOException {
        JSONObject script = example("jf18");
        // Editing row 0 through donothing_modify, saving and closing with form and workflow
        // unchanged saves plan 301. It neither asks about permissions nor saves a permission.
        List<String> out = run(script, "[" + onRow(0, "donothing_modify") + ", {\"op\": \"save\"}, {\"close\": true}]");
        assertFalse(has(out, "epa_executescheme: showConfirm"), out::toString);
        assertTrue(has(out, "saved epa_executescheme 301 "), out::toString);
        assertFalse(has(out, "saved epa_dynamicpermission"), out::toString);

        // A fresh copy is loaded because run wrote the previous steps into the old script.
        script = example("jf18");
        // With only this one permission entry, the delete is still confirmed with Yes, yet ends in
        // the no-right error and nothing is deleted.
        script.put("permissions", JSON.parseArray("[[\"epa\", \"epa_scheme\", \"4715a0df000000ac\"]]"));
        out = run(script, "[" + onRow(0, "donothing_delete") + ", {\"form\": \"" + ENTRY + "\", \"confirm\": \"listoperation\", \"result\": \"Yes\"}]");
        assertTrue(out.contains(ENTRY + ": showErrorNotification 无“考核计划执行方案”的“删除”权限，请联系管理员。"), out::toString);
        assertFalse(has(out, "deleted epa_executescheme"), out::toString);
    }

    @Test
    void scopeLookupOpensBeforeATimeTagIsChosen() throws IOException {
        // addscheme is followed straight away by the scope picker, with no time tag set, and the
        // picker must still list scopes.
        List<String> out = run(example("jf18"), "[{\"form\": \"epa_executescheme_base\", \"op\": \"addscheme\"}, {\"f7\": \"assessscope\"}]");
        assertTrue(has(out, "epa_executescheme: f7 assessscope epa_objectscope rows "), out::toString);
    }

    @Test
    void batchGenerationSavesThePlansThatGotAWorkflow() throws IOException {
        List<String> out = run(example("jf19"), null);
        // The candidate list is checked by its first two rows and its last row, KH01008, rather
        // than in full.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("epa_executescheme_add: updateView schemeentry [{number=KH01002, name=2026季度考核-Q1-一线员工, timetag=Q1, objectscope=一线员工, org=集团, adminorg=总部}, {number=KH01003, name=2026季度考核-Q2-管理人员")
                && l.endsWith("{number=KH01008, name=2026季度考核-Q4-一线员工, timetag=Q4, objectscope=一线员工, org=集团, adminorg=总部}]")), out::toString);
        // The first execute has no rows selected and only gets the tip.
        assertTrue(out.contains("epa_executescheme_add: showTipNotification 请选择要执行的数据。"), out::toString);
        // The returned counts: 7 plans submitted and 3 saved. The base form then reports 3 new
        // plans.
        assertTrue(out.contains("epa_executescheme_add: returnDataToParent {all=7, batchsave=batchsave, success=3}"), out::toString);
        assertTrue(out.contains("epa_executescheme_base: showSuccessNotification 成功新增3个考核执行计划。"), out::toString);
        assertTrue(has(out, "saved epa_executescheme 100004 {\"scheme\":{\"id\":7},\"number\":\"KH01002\",\"name\":\"2026季度考核-Q1-一线员工\",\"timetag\":{\"id\":41},\"assessscope\":{\"id\":102},\"perfworkflow\":{\"id\":601}"), out::toString);
        assertTrue(has(out, "saved epa_executescheme 100006 {\"scheme\":{\"id\":7},\"number\":\"KH01004\",\"name\":\"2026季度考核-Q2-一线员工\""), out::toString);
        assertTrue(has(out, "saved epa_dynamicpermission 100009 {\"number\":\"KH01004\""), out::toString);
        // The pending counter on the base form reads 4 of 8 after the batch.
        assertTrue(out.contains("epa_executescheme_base: setText content 明细计划待新增 (4/8)"), out::toString);
    }

    @Test
    void batchGenerationIsRefusedWithoutRightWhenLockedOrComplete() throws IOException {
        JSONObject script = example("jf19");
        // Same single permission entry as above, here refusing the add on the batch form.
        script.put("permissions", JSON.parseArray("[[\"epa\", \"epa_scheme\", \"4715a0df000000ac\"]]"));
        List<String> out = run(script, null);
        assertTrue(out.contains("epa_executescheme_add: showErrorNotification 无“考核计划执行方案”的“新增”权限，请联系管理员。"), out::toString);

        script = example("jf19");
        // A lock on scheme 7 under id "7BATCHSAVE" held by user 2002 makes the base form report a
        // batch already running, and no plan is saved.
        script.put("locks", JSON.parseArray("[{\"entity\": \"epa_scheme\", \"id\": \"7BATCHSAVE\", \"user\": 2002}]"));
        out = run(script, null);
        assertTrue(out.contains("epa_executescheme_base: showErrorNotification 考核执行计划正在生成中，请稍后重试。"), out::toString);
        assertFalse(has(out, "saved epa_executescheme "), out::toString);

        script = example("jf19");
        // Dropping the second scope and keeping one cycle type leaves nothing to generate.
        // addbatch is refused and the add form never opens.
        script.getJSONObject("data").getJSONArray("epa_objectscope").remove(1);
        script.getJSONObject("data").put("hbss_cycletype", JSON.parseArray("[{\"id\": 30, \"name\": \"年度\", \"number\": \"1010_S\"}]"));
        out = run(script, "[{\"form\": \"epa_executescheme_base\", \"op\": \"addbatch\"}]");
        assertTrue(out.contains("epa_executescheme_base: showErrorNotification 评估对象范围的考核执行计划已全部生成，无需再次新增"), out::toString);
        assertFalse(has(out, "epa_executescheme_base: showForm epa_executescheme_add"), out::toString);
    }

    @Test
    void permissionPagesOpenForThePlans() throws IOException {
        List<String> out = run(example("jf20"), null);
        assertTrue(out.contains("epa_executescheme_base: showForm epa_permissionbatch {schemeId=7}"), out::toString);
        // The batch page gets the selected plan ids and names as a JSON text in currentSelectMap,
        // keyed on the first plan 301.
        assertTrue(out.contains("epa_executescheme_base: showForm epa_batch_permissionset {BATCH_SETTING=true, currentSelectMap={\"exeIds\":[301,302],\"exeNames\":[\"2026季度考核-Q1-管理人员\",\"2026季度考核-Q2-管理人员\"]}, executeschemeId=301, schemeCardName=管理人员}"), out::toString);
        assertTrue(out.contains(ENTRY + ": showForm epa_processpermsetting pk=751 EDIT {executeschemeId=301}"), out::toString);
        assertTrue(out.contains(ENTRY + ": showForm epa_permissionsetting {BATCH_SETTING=false, executeschemeId=301, locknumber=2026季度考核-Q1-管理人员, processpermsetting=701, status=EDIT}"), out::toString);
        // Plan 302's permission page is already open in this run, so a second attempt is refused.
        assertTrue(out.contains(ENTRY + ": showErrorNotification 考核执行计划-2026季度考核-Q2-管理人员正在进行权限设置，请勿重复设置!"), out::toString);
    }

    @Test
    void permissionPagesFollowTheRightsAndNeedPlans() throws IOException {
        JSONObject script = example("jf20");
        // With only this permission entry, the single-plan page opens in VIEW rather than EDIT,
        // and the batch button is hidden.
        script.put("permissions", JSON.parseArray("[[\"epa\", \"epa_scheme\", \"47150e89000000ac\"]]"));
        List<String> out = run(script, "[" + onRow(0, "permissionset") + "]");
        assertTrue(out.contains(ENTRY + ": showForm epa_permissionsetting {BATCH_SETTING=false, executeschemeId=301, locknumber=2026季度考核-Q1-管理人员, processpermsetting=701, status=VIEW}"), out::toString);
        assertTrue(out.contains("epa_executescheme_base: setVisible false permissionbatch"), out::toString);

        script = example("jf20");
        // An empty permission list fails earlier, on the query right of the scheme.
        script.put("permissions", JSON.parseArray("[]"));
        out = run(script, "[" + onRow(0, "permissionset") + "]");
        assertTrue(out.contains(ENTRY + ": showErrorNotification 无“考核计划”的“查询”权限，请联系管理员。"), out::toString);

        script = example("jf20");
        // Without any plans in the data, the batch permission operation is refused before any page
        // opens.
        script.getJSONObject("data").remove("epa_executescheme");
        out = run(script, "[{\"form\": \"epa_executescheme_base\", \"op\": \"permissionbatch\"}]");
        assertTrue(out.contains("epa_executescheme_base: showErrorNotification 考核周期与执行计划还未生成，请先新增考核周期与执行计划后再批量设置权限"), out::toString);
    }
}
