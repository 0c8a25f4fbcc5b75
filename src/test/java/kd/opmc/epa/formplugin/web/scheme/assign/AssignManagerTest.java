/*
 * Drives the manager-assignment form of a scheme through FormHost.run with a JSON example and
 * checks the returned lines: each form's action log, the final data and the store changes. Each
 * test builds its script with run, which can swap the example's steps for its own, then looks for
 * exact lines or for a fragment of saved-record JSON.
 */
package kd.opmc.epa.formplugin.web.scheme.assign;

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
 * JF25: the managers of a scheme, listed and added through FormHost with the data of examples/assignmanager-jf25.json.
 */
class AssignManagerTest {

    /**
     * Reads the example from the examples folder with its key order kept and replaces its "steps"
     * when steps is not null. It then hands the re-serialised script to FormHost.run; with null,
     * the example's own steps are replayed.
     */
    private static List<String> run(String example, String steps) throws IOException {
        JSONObject script = JSON.parseObject(Files.readString(Path.of("examples/" + example), StandardCharsets.UTF_8), Feature.OrderedField);
        if (steps != null) {
            script.put("steps", JSON.parseArray(steps));
        }
        return FormHost.run(script.toJSONString());
    }

    @Test
    void managersAreListedNewestFirstAndAddedWithinTheScheme() throws IOException {
        List<String> out = run("assignmanager-jf25.json", null);
        // Row 72 must come before 71 here, so the list shows the higher id first.
        assertTrue(out.contains("epa_assignmanager: list epa_assignmanager rows [72, 71]"), out::toString);
        assertTrue(out.contains("epa_assignmanager: row 71 {sysperson.name=李四, org.name=不限, objectscope.name=不限, assessgroup.name=不限}"), out::toString);
        // pickers offer only the scheme's orgs (with lower ones), scopes and the groups of the chosen scope
        assertTrue(out.contains("epa_assignmanager: f7 org haos_adminorghr rows [11, 12]"), out::toString);
        assertTrue(out.contains("epa_assignmanager: f7 objectscope epa_objectscope rows [101, 102]"), out::toString);
        assertTrue(out.contains("epa_assignmanager: f7 assessgroup epa_assessgroup rows [201]"), out::toString);
        // the HR person fills the system user; the list shows the new manager first after the form closes
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_assignmanager ") && l.contains("\"sysperson\":{\"id\":1101")), out::toString);
        assertTrue(out.contains("epa_assignmanager: row 100002 {sysperson.name=张三, org.name=招聘组, objectscope.name=管理人员, assessgroup.name=默认考核组}"), out::toString);
        // After the save the list holds the new id 100002 ahead of 72 and 71, so it was reloaded
        // when the form closed.
        assertTrue(out.contains("epa_assignmanager: list epa_assignmanager rows [100002, 72, 71]"), out::toString);
    }

    @Test
    void aScopeChangeDropsGroupsOfOtherScopesAndADisabledSchemeBlocksTheList() throws IOException {
        // Picks scopes 101 and 102 and groups 201 and 203, then narrows the scope to 102 before
        // saving. The save must keep 203 and drop 201, the group of the removed scope.
        List<String> out = run("assignmanager-jf25.json", "[{\"op\": \"new\"}, {\"f7\": \"objectscope\", \"select\": [101, 102]},"
                + " {\"f7\": \"assessgroup\", \"select\": [201, 203]}, {\"f7\": \"objectscope\", \"select\": [102]}, {\"op\": \"save\"}]");
        String saved = out.stream().filter(l -> l.startsWith("saved epa_assignmanager ")).findFirst().orElse("");
        assertTrue(saved.contains("\"fbasedataid_id\":203") && !saved.contains("\"fbasedataid_id\":201"), out::toString);

        // In the disabled-scheme example a tip is shown, both new and delete are cancelled, and no
        // "deleted " store change may appear.
        out = run("assignmanager-jf25-disabled.json", null);
        assertTrue(out.contains("epa_assignmanager: showTipNotification 考核计划已禁用，不可维护。"), out::toString);
        assertTrue(out.contains("epa_assignmanager: operation new cancelled"), out::toString);
        assertTrue(out.contains("epa_assignmanager: operation delete cancelled"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.startsWith("deleted ")), out::toString);
    }
}
