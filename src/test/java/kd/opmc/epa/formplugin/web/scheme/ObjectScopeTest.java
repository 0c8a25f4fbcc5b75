/*
 * Runs the evaluation-object scope forms through FormHost from one example script, and checks the
 * recorded lines for scope cards, their assessment groups and the rules that block deletion.
 * example reloads the file each time with key order kept, so every scenario starts from the same
 * data. run always replaces the steps, and tests trim or extend the data first to reach each
 * refusal. The first test instead runs the file's own steps unchanged.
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
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.FormHost;

/**
 * JF17: evaluation-object scopes and their assessment groups, run through FormHost from examples/objectscope-jf17.json.
 */
class ObjectScopeTest {

    private static JSONObject example() throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples/objectscope-jf17.json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /**
     * The steps text must be a JSON array; it always replaces the example's steps.
     */
    private static List<String> run(JSONObject script, String steps) {
        script.put("steps", JSON.parseArray(steps));
        return FormHost.run(script.toJSONString());
    }

    /**
     * Prefix match, as in ExecuteSchemeTest.has.
     */
    private static boolean has(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    @Test
    void scopesAndGroupsAreAddedDeletedAndTheDefaultMoves() throws IOException {
        JSONObject script = example();
        // Called through FormHost directly, not run, so the example's own steps are kept.
        List<String> out = FormHost.run(script.toJSONString());
        // the card of scope 102 (no default group) is deleted with its group after the confirm
        assertTrue(out.contains("epa_objectscope_card: showConfirm 删除评估对象范围时考核组将一并删除，确定删除？ [epa_objectscope_card]"), out::toString);
        assertTrue(out.contains("epa_objectscope_base: showSuccessNotification 删除成功"), out::toString);
        // Both the scope and its only group must be deleted.
        assertTrue(out.contains("deleted epa_objectscope 102") && out.contains("deleted epa_assessgroup 203"), out::toString);
        // a new scope gets its "默认考核组", numbered after the scope, and a card
        assertTrue(has(out, "saved epa_assessgroup 100001 {\"number\":\"S03003\",\"name\":\"默认考核组\""), out::toString);
        assertTrue(out.contains("epa_objectscope_base: addControls objscopepanel [{id=null, key=cardap100000, type=HRFlexPanelAp, items=[], shrink=1}]"), out::toString);
        // a group added on the card is numbered after the scope; the other group is deleted; the new one becomes default
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_assessgroup 100002 ") && l.contains("\"number\":\"S03G1\"")), out::toString);
        // The card shows the default group and the added group before the first one is removed.
        assertTrue(out.contains("epa_objectscope_card: updateView groupcard [{assessgroup=默认考核组}, {assessgroup=销售一组}]"), out::toString);
        assertTrue(out.contains("epa_objectscope_card: deleteEntryRows groupcard [0]"), out::toString);
        assertTrue(out.contains("deleted epa_assessgroup 100001"), out::toString);
        // The default moves: group 201 is saved as not default and the new group 100002 as
        // default.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_assessgroup 201 ") && l.contains("\"isdefault\":false")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_assessgroup 100002 ") && l.contains("\"isdefault\":true")), out::toString);
        // the scope now holding the default group can't be deleted
        assertTrue(out.contains("epa_objectscope_card: showErrorNotification 请设置其他考核组为默认考核组，再执行删除。"), out::toString);
    }

    @Test
    void deletingAScopeIsRefusedWhenItIsTheLastOrReferenced() throws IOException {
        JSONObject script = example();
        JSONArray scopes = script.getJSONObject("data").getJSONArray("epa_objectscope");
        // After removing the first scope only one is left, so deleting it is refused.
        scopes.remove(0);
        List<String> out = run(script, "[{\"form\": \"epa_objectscope_card\", \"op\": \"deletescope\"}]");
        assertTrue(out.contains("epa_objectscope_card: showErrorNotification 至少保留一个评估对象范围。"), out::toString);

        script = example();
        // A plan of scheme 7 that points at scope 102 blocks the delete with a reference tip.
        script.getJSONObject("data").put("epa_executescheme", JSON.parseArray(
                "[{\"id\": 301, \"name\": \"Q1\", \"scheme\": {\"id\": 7}, \"assessscope\": {\"id\": 102}}]"));
        out = run(script, "[{\"form\": \"epa_objectscope_card\", \"op\": \"deletescope\"}]");
        assertTrue(out.contains("epa_objectscope_card: showTipNotification “考核计划执行方案”字段的“评估对象范围”引用了此数据，不支持删除。"), out::toString);

        script = example();
        // A manager assignment that points at group 203 still blocks the delete after the confirm
        // is answered Yes. No line starting with "deleted " may appear.
        script.getJSONObject("data").put("epa_assignmanager", JSON.parseArray(
                "[{\"id\": 71, \"scheme\": {\"id\": 7}, \"assessgroup\": [{\"fbasedataid\": {\"id\": 203}}]}]"));
        out = run(script, "[{\"form\": \"epa_objectscope_card\", \"op\": \"deletescope\"},"
                + " {\"form\": \"epa_objectscope_card\", \"confirm\": \"epa_objectscope_card\", \"result\": \"Yes\"}]");
        assertTrue(out.contains("epa_objectscope_card: showTipNotification “管理人员”字段的“考核组”引用了此数据：一线组，不支持删除。"), out::toString);
        assertFalse(has(out, "deleted "), out::toString);
    }

    @Test
    void groupsThatAreDefaultOrLastCannotBeDeletedAndADisabledSchemeBlocksAll() throws IOException {
        JSONObject script = example();
        // Clicks row 0 of the group grid on the card and deletes it. The first two scenarios reuse
        // these steps.
        String onFirstCard = "[{\"form\": \"epa_objectscope_card\", \"rowclick\": \"groupcard\", \"row\": 0},"
                + " {\"form\": \"epa_objectscope_card\", \"op\": \"deleteentry\"}]";
        // the last card is scope 102 with its single group 203
        List<String> out = run(script, onFirstCard);
        assertTrue(out.contains("epa_objectscope_card: showErrorNotification 删除失败，请至少保留一个“考核组”。"), out::toString);

        script = example();
        // Marking the third group as default changes the refusal to the default-group message.
        script.getJSONObject("data").getJSONArray("epa_assessgroup").getJSONObject(2).put("isdefault", true);
        out = run(script, onFirstCard);
        assertTrue(out.contains("epa_objectscope_card: showErrorNotification 默认考核组不可删除。"), out::toString);

        script = example();
        // With scheme status "20", both adding a scope on the base form and deleting one on the
        // card give the disabled tip. The scope form is never opened.
        script.getJSONObject("data").getJSONArray("epa_scheme").getJSONObject(0).put("schstatus", "20");
        out = run(script, "[{\"op\": \"addscope\"}, {\"form\": \"epa_objectscope_card\", \"op\": \"deletescope\"}]");
        assertTrue(out.contains("epa_objectscope_base: showTipNotification 考核计划已禁用，不可维护。"), out::toString);
        assertTrue(out.contains("epa_objectscope_card: showTipNotification 考核计划已禁用，不可维护。"), out::toString);
        assertFalse(has(out, "epa_objectscope_base: showForm epa_objectscope "), out::toString);
    }
}
