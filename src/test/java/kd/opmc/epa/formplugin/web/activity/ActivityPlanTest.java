/*
 * Checks how the activity bill builds and guards its node time plan and its assessment-group
 * evaluation flows. Each test loads a JSON script from the examples folder, may replace its steps
 * or edit its data, and hands it to FormHost.run as one JSON string. The output comes back as text
 * lines, and the tests assert on whole lines or on line prefixes, so any change in message
 * wording, spacing or date format breaks the match. Every test loads its own script, so edits made
 * in one test never reach another.
 */
package kd.opmc.epa.formplugin.web.activity;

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
 * JE7 (node dates of an activity) and JE8 (evaluation flows of an assessment group) on the activity bill, run through
 * FormHost with the data of examples/activityplan-je7.json and -je8.json.
 */
class ActivityPlanTest {

    /**
     * Reads examples/activityplan-<job>.json from the working directory as UTF-8, so job "je7"
     * gives examples/activityplan-je7.json. Feature.OrderedField keeps the keys in file order, and
     * toJSONString later writes them back in that same order.
     */
    private static JSONObject example(String job) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples/activityplan-" + job + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /**
     * A null steps keeps the steps already in the example file. Any other value replaces them, so
     * "[]" leaves no steps to replay. The script is changed in place before it is serialized.
     */
    private static List<String> run(JSONObject script, String steps) {
        if (steps != null) {
            script.put("steps", JSON.parseArray(steps));
        }
        return FormHost.run(script.toJSONString());
    }

    /**
     * Prefix match, used where the rest of the line varies, or with assertFalse to show that no
     * line of that kind appears at all.
     */
    private static boolean has(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    /**
     * Returns the first row of data.epa_activity, which is the bill the examples open. Changes to
     * the returned object change the script that run later serializes.
     */
    private static JSONObject activity(JSONObject script) {
        return script.getJSONObject("data").getJSONArray("epa_activity").getJSONObject(0);
    }

    @Test
    void stagingActivityGetsItsPlanFromTheCycleSchemeAndBadDatesAreCleared() throws IOException {
        // Null steps means the whole step list of activityplan-je7.json is replayed.
        List<String> out = run(example("je7"), null);
        // Q2 of a quarterly cycle: the scheme's Q1 dates move three months; hidden node 503 gets no row
        assertTrue(out.contains("epa_activity: updateView timeplanentry [{activity=目标制定, starttime=Mon Apr 01 00:00:00 UTC 2024, endtime=Sat Apr 20 00:00:00 UTC 2024}, "
                + "{activity=绩效评估, starttime=Wed May 01 00:00:00 UTC 2024, endtime=Mon Jun 10 00:00:00 UTC 2024}, "
                + "{activity=结果确认, starttime=Sat Jun 15 00:00:00 UTC 2024, endtime=Sun Jun 30 00:00:00 UTC 2024}]"), out::toString);
        // Three separate date checks are expected: a node ending before it starts, a node starting
        // before the previous node ends, and an execution deadline before the last node's end.
        assertTrue(out.contains("epa_activity: showTipNotification 目标制定的“计划结束日期”须大于“计划开始日期”"), out::toString);
        assertTrue(out.contains("epa_activity: showTipNotification 绩效评估的“计划开始日期”须大于目标制定的“计划结束日期”"), out::toString);
        assertTrue(out.contains("epa_activity: showErrorNotification “考核执行截止日期”应大于或等于最有一个绩效活动的“计划结束日期”"), out::toString);
        assertTrue(out.contains("epa_activity: showTipNotification 请先保存"), out::toString);
        // Takes the first save of activity 1, or an empty string, so the contains checks below
        // fail with the output as their message instead of throwing.
        String saved = out.stream().filter(l -> l.startsWith("saved epa_activity 1 ")).findFirst().orElse("");
        // These saved node dates (end Apr 25, start Apr 28) differ from the rows shown when the
        // bill opened (end Apr 20, start May 01).
        assertTrue(saved.contains("\"starttime\":\"2024-04-01 00:00:00\",\"endtime\":\"2024-04-25 00:00:00\""), saved);
        assertTrue(saved.contains("\"starttime\":\"2024-04-28 00:00:00\",\"endtime\":\"2024-06-10 00:00:00\""), saved);
        // Period, time rule and plan range are matched as one contiguous substring, so the key
        // order of the saved JSON matters here.
        assertTrue(saved.contains("\"periodstartdate\":\"2024-04-01 00:00:00\",\"periodenddate\":\"2024-06-30 00:00:00\",\"timerule\":\"10\","
                + "\"planstarttime\":\"2024-04-01 00:00:00\",\"planendtime\":\"2024-06-30 00:00:00\""), saved);
    }

    @Test
    void reopeningAStagingActivityRebuildsItsPlanWithoutDuplicates() throws IOException {
        JSONObject script = example("je7");
        // Gives the bill existing rows for nodes 501, 502 and 504. With no steps, the view must
        // show the same three rows as a fresh bill, not the old rows plus new ones.
        activity(script).put("timeplanentry", JSON.parseArray("[{\"activity\": {\"id\": 501}}, {\"activity\": {\"id\": 502}}, {\"activity\": {\"id\": 504}}]"));
        List<String> out = run(script, "[]");
        assertTrue(out.contains("epa_activity: updateView timeplanentry [{activity=目标制定, starttime=Mon Apr 01 00:00:00 UTC 2024, endtime=Sat Apr 20 00:00:00 UTC 2024}, "
                + "{activity=绩效评估, starttime=Wed May 01 00:00:00 UTC 2024, endtime=Mon Jun 10 00:00:00 UTC 2024}, "
                + "{activity=结果确认, starttime=Sat Jun 15 00:00:00 UTC 2024, endtime=Sun Jun 30 00:00:00 UTC 2024}]"), out::toString);
    }

    @Test
    void anotherUsersLockClosesTheBillWithATipOnTheList() throws IOException {
        JSONObject script = example("je7");
        // The lock on epa_activity 1 is held by user 2002, and the expected tip names that user.
        script.put("locks", JSON.parseArray("[{\"entity\": \"epa_activity\", \"id\": 1, \"user\": 2002}]"));
        // Marks the bill as opened from the epa_activity list, the case in which both the tip and
        // the close line are expected.
        script.put("parent", JSON.parseObject("{\"form\": \"epa_activity\", \"list\": true, \"plugins\": []}"));
        List<String> out = run(script, "[]");
        assertTrue(out.contains("epa_activity: showTipNotification 数据已被用户2002锁定。"), out::toString);
        assertTrue(out.contains("epa_activity: close"), out::toString);
    }

    @Test
    void reachedNodesAreLockedAndACompletedActivityOpensReadOnly() throws IOException {
        JSONObject script = example("je7");
        // Status "30" with evaluation objects at nodeindex 2 and 1. The expected result is: both
        // range fields disabled, row 0 locked on both dates, row 1 locked on starttime only, and
        // row 2 left untouched.
        activity(script).put("activitystatus", "30");
        activity(script).put("timeplanentry", JSON.parseArray("[{\"activity\": {\"id\": 501}}, {\"activity\": {\"id\": 502}}, {\"activity\": {\"id\": 504}}]"));
        script.getJSONObject("data").put("epa_actevalobj", JSON.parseArray(
                "[{\"id\": 61, \"activity\": {\"id\": 1}, \"nodeindex\": 2}, {\"id\": 62, \"activity\": {\"id\": 1}, \"nodeindex\": 1}]"));
        // The click on assgroupinfoap must also switch tabap to assgroupinfotab.
        List<String> out = run(script, "[{\"click\": \"assgroupinfoap\"}]");
        assertTrue(out.contains("epa_activity: setEnable false daterangefield,daterangefield1"), out::toString);
        assertTrue(out.contains("epa_activity: setEnable false row 1 starttime"), out::toString);
        assertTrue(out.contains("epa_activity: setEnable false row 0 starttime,endtime"), out::toString);
        // No disable line of any kind may appear for the third plan row.
        assertFalse(has(out, "epa_activity: setEnable false row 2"), out::toString);
        assertTrue(out.contains("epa_activity: activeTab tabap assgroupinfotab"), out::toString);

        // The same script is run again, now with status "40" and no steps. It must open in VIEW
        // with the save button hidden.
        activity(script).put("activitystatus", "40");
        out = run(script, "[]");
        assertTrue(out.contains("epa_activity: setStatus VIEW"), out::toString);
        assertTrue(out.contains("epa_activity: setVisible false buttonsave"), out::toString);
    }

    @Test
    void pickedFlowsAreAddedOneDefaultIsKeptAndUsedOrDefaultFlowsStay() throws IOException {
        // Replays all of activityplan-je8.json. The flow picker first rejects an empty selection,
        // then returns three flow pairs to the bill.
        List<String> out = run(example("je8"), null);
        assertTrue(out.contains("epa_activity: showForm epa_addassgroupflow {activityId=1, flow_ids=[611], ruleId=71}"), out::toString);
        assertTrue(out.contains("epa_addassgroupflow: showTipNotification 请选择要执行的数据。"), out::toString);
        assertTrue(out.contains("epa_addassgroupflow: returnDataToParent {601=611, 602=612, 603=613}"), out::toString);
        // 611 is already the group's, so only 612 and 613 are added
        assertTrue(out.contains("epa_activity: updateView groupassflow [{flowid=601, flowvid=上级评估流程V1, afisdefault=true}, "
                + "{flowid=602, flowvid=360评估流程V2, afisdefault=false}, {flowid=603, flowvid=自评加上级评估流程V1, afisdefault=false}]"), out::toString);
        // The second view of the same three flows shows the default moved from 601 to 603. In each
        // view exactly one row is true.
        assertTrue(out.contains("epa_activity: updateView groupassflow [{flowid=601, flowvid=上级评估流程V1, afisdefault=false}, "
                + "{flowid=602, flowvid=360评估流程V2, afisdefault=false}, {flowid=603, flowvid=自评加上级评估流程V1, afisdefault=true}]"), out::toString);
        // Deleting is refused for the default flow 603 and for the referenced flow 602. Only row
        // 0, which is flow 601, is removed.
        assertTrue(out.contains("epa_activity: showTipNotification 自评加上级评估流程V1为默认评估流程，不可删除"), out::toString);
        assertTrue(out.contains("epa_activity: showTipNotification 360评估流程V2已被引用，不可删除"), out::toString);
        assertTrue(out.contains("epa_activity: deleteEntryRows groupassflow [0]"), out::toString);
        // The save must be the very last output line. Its flows then start at 602 and keep 603 as
        // the default.
        String saved = out.get(out.size() - 1);
        assertTrue(saved.startsWith("saved epa_activity 1 ") && saved.contains("\"groupassflow\":[{\"flowid\":602,") && saved.contains("{\"flowid\":603,"), saved);
        assertTrue(saved.contains("\"name\":\"自评加上级评估流程V1\"},\"afisdefault\":true"), saved);
    }

    @Test
    void aCompletedActivityRefusesFlowChanges() throws IOException {
        JSONObject script = example("je8");
        // With status "40", both flow operations are cancelled and the picker form never opens.
        activity(script).put("activitystatus", "40");
        // A group row is selected before the add, and a flow row before the delete, so each
        // operation has a row to act on.
        List<String> out = run(script, "[{\"rowclick\": \"assgroupentry\", \"row\": 0}, {\"op\": \"addassflowentry\"},"
                + " {\"rowclick\": \"groupassflow\", \"row\": 0}, {\"op\": \"deleteassflowentry\"}]");
        assertTrue(out.contains("epa_activity: showTipNotification 考核活动已结束，该功能不可用"), out::toString);
        assertTrue(out.contains("epa_activity: operation addassflowentry cancelled"), out::toString);
        assertTrue(out.contains("epa_activity: operation deleteassflowentry cancelled"), out::toString);
        assertFalse(has(out, "epa_activity: showForm epa_addassgroupflow"), out::toString);
    }
}
