/*
 * Drives the activity execution-process page and its co-organizer tab through FormHost, then
 * checks the text lines the host prints. Each test loads a JSON script from the examples directory
 * and may edit its data or drop its steps. The script is then turned back into a string and run,
 * and FormHost.run returns the output lines. Assertions match whole lines with contains, or use
 * has where the end of a line is left open. PAGE marks lines printed by the process page itself;
 * lines from the lists it embeds start with their own form key.
 */
package kd.opmc.epa.formplugin.web.activitymanage.process;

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
 * JD23 (an activity's execution-process page) and JD37 (its co-organizers), run through FormHost with
 * examples/process-jd23.json, process-counts.json and coorganizer-jd37.json.
 */
class ProcessPageTest {

    /**
     * The prefix ends with a colon and a space and is joined directly to the command text, so
     * "setText addcount 4" is matched as "epa_processmanage: setText addcount 4".
     */
    private static final String PAGE = "epa_processmanage: ";

    /**
     * The path is relative to the working directory, and a missing file throws IOException.
     * Feature.OrderedField keeps the keys in file order, so the script sent to the host keeps that
     * order after it is turned back into text.
     */
    static JSONObject example(String name) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples", name + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /**
     * FormHost.run takes text, so any edits made to the JSONObject before this call are exactly
     * what the host sees.
     */
    static List<String> run(JSONObject script) {
        return FormHost.run(script.toJSONString());
    }

    /**
     * This is used where the tail of a line is not pinned by the test, such as a showForm
     * parameter map that goes on past the last key it checks.
     */
    static boolean has(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    @Test
    void jd23CountsTheNodesOpensTheTabListsAndTheDrawers() throws IOException {
        List<String> out = run(example("process-jd23"));
        // node 1 holds the joined object, node 4 the one being evaluated; the page opens on node 4, the node with work
        assertTrue(out.contains(PAGE + "updateView activityentry [{activitynode=目标制定, nodename=指标制定, nodeseq=1, nodeseqselected=1, nodecount=1, "
                + "istop=true, isselected=false}, {activitynode=绩效评估, nodename=绩效评估, nodeseq=2, nodeseqselected=2, nodecount=1, istop=false, "
                + "isselected=true}, {activitynode=结果汇总, nodename=结果汇总, nodeseq=3, nodeseqselected=3, nodecount=0, istop=false, isselected=false}]"), out::toString);
        // The count sits in full-width parentheses, so the expected text must use the same
        // characters for contains to match.
        assertTrue(out.contains(PAGE + "setText evaluatingap 评估中（1）"), out::toString);
        assertTrue(out.contains(PAGE + "showForm epa_tobeevaltemplate epa_tobeevaluated {activity=1, activitystatus=30, billFormId=epa_tobeevaluated, "
                + "nodeindex=2, objectscope=41, prenode=1}"), out::toString);
        // participants: 4 objects, one of them exited
        assertTrue(out.contains(PAGE + "setText addcount 4"), out::toString);
        // Three joined objects plus one exited object give the addcount of 4 checked above.
        assertTrue(out.contains(PAGE + "setText joinedap 已参与考核（3）"), out::toString);
        assertTrue(out.contains(PAGE + "setText planpartap 已退出（1）"), out::toString);
        // The rows of each list agree with the tab counts: 111, 112 and 113 make 3 joined, and 114
        // makes 1 exited.
        assertTrue(out.contains("epa_actevalobjjoined: list epa_actevalobj rows [111, 112, 113]"), out::toString);
        assertTrue(out.contains("epa_actevalobjexited: list epa_actevalobj rows [114]"), out::toString);
        assertTrue(out.contains(PAGE + "setText coorganizerap 协办人（1）"), out::toString);
        // the sub page asks for the evaluating tab
        assertTrue(has(out, PAGE + "showForm epa_evallisttemplate epa_evaluating {activity=1, activitystatus=30, billFormId=epa_evaluating, nodeindex=2"), out::toString);
        assertTrue(has(out, PAGE + "showForm epa_evalactivity pk=1 VIEW {source=epa_processmanage}"), out::toString);
        // This is an exact match, unlike the VIEW line above: the EDIT open is expected with an
        // empty parameter map.
        assertTrue(out.contains(PAGE + "showForm epa_evalactivity pk=1 EDIT {}"), out::toString);
        assertTrue(has(out, PAGE + "showForm epa_activity_perfworkflow pk=61 EDIT {activity.id=1"), out::toString);
    }

    @Test
    void jd23WithoutTheProcessPermissionsNothingOpens() throws IOException {
        // Besides the error, the test asserts that neither a bos_list nor the activity form is
        // opened.
        List<String> out = run(example("process-jd23-noperm"));
        assertTrue(out.contains(PAGE + "showErrorNotification 无“考核活动”的“查询”和“执行过程管理”权限，请联系管理员。"), out::toString);
        assertFalse(has(out, PAGE + "showForm bos_list"), out::toString);
        assertFalse(has(out, PAGE + "showForm epa_evalactivity"), out::toString);
    }

    @Test
    void jd23OpeningLabFollowsTheActivityStatus() throws IOException {
        // Each pair maps an activity status to the list the page should open first: 20 opens the
        // joined-object list and 40 opens the completed one.
        for (String[] status : new String[][]{{"20", "epa_actevalobjjoined"}, {"40", "epa_actevalobjcompleted"}}) {
            JSONObject script = example("process-jd23");
            script.getJSONObject("data").getJSONArray("epa_activity").getJSONObject(0).put("activitystatus", status[0]);
            // With the steps removed, only the page's opening runs, so the showForm line checked
            // comes from the initial load.
            script.remove("steps");
            List<String> out = run(script);
            assertTrue(has(out, PAGE + "showForm bos_list " + status[1] + " {activity=1, activitystatus=" + status[0]), out::toString);
        }
    }

    @Test
    void jd23EachNodeTabCountsTheRowsOfItsList() throws IOException {
        List<String> out = run(example("process-counts"));
        // Each triple holds the tab label with its count, the list form key and the rows that list
        // shows. The count must equal the number of ids, for example 5 for [111, 113, 115, 117,
        // 118] and 0 for [].
        String[][] tabs = {{"formulatingap 制定中（0）", "epa_formalingtemplate", "[]"},
                {"formulatedap 已完成（5）", "epa_targetformulated", "[111, 113, 115, 117, 118]"},
                {"tobeevaluatedap 待启动（1）", "epa_tobeevaltemplate", "[113]"}, {"evaluatingap 评估中（1）", "epa_evallisttemplate", "[111]"},
                {"evaluatedap 已完成（5）", "epa_evaluated", "[115, 116, 117, 118, 119]"}, {"tobeconfirmedap 待确认（2）", "epa_tobeconfirm", "[115, 116]"},
                {"confirmingap 确认中（1）", "epa_confirming", "[117]"}, {"confirmedap 已完成（2）", "epa_confirmed", "[118, 119]"}};
        for (String[] tab : tabs) {
            // The label and the list rows must both be present, and tab[0] serves as the failure
            // message so the failing tab is named.
            assertTrue(out.contains(PAGE + "setText " + tab[0]) && out.contains(tab[1] + ": list epa_actevalobj rows " + tab[2]), tab[0]);
        }
    }

    @Test
    void jd37AddingAndDeletingCoOrganizersRecountsTheTab() throws IOException {
        List<String> out = run(example("coorganizer-jd37"));
        // The trailing comma in "\"id\":1," keeps the activity check from matching ids such as 10
        // or 1003.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_coorganizer ") && l.contains("\"activity\":{\"id\":1,")
                && l.contains("\"coorganizer\":{\"id\":1003,")), out::toString);
        // indexOf returns -1 when the count-2 label is missing, and the test uses added > 0. The
        // recount to 1 is then searched only from that line onward, so it must come after the
        // addition.
        int added = out.indexOf(PAGE + "setText coorganizerap 协办人（2）");
        assertTrue(added > 0 && out.subList(added, out.size()).contains(PAGE + "setText coorganizerap 协办人（1）"), out::toString);
        assertTrue(out.contains("deleted epa_coorganizer 121"), out::toString);
    }
}
