/*
 * Drives scripted page sessions through FormHost.run and checks the text lines it returns for the
 * evaluation-object lists of an activity. Each test reads a JSON script from the examples
 * directory, sometimes edits its steps, runs it and asserts on output lines. These lines are
 * notifications and messages prefixed with a form key, "operation … cancelled", "list … rows […]"
 * and "saved <entity> <id> <json>" rows. The helpers saved and resperson pull the last saved row
 * for an entity and id, and the ids of that row's responsible persons. Every assertion passes
 * out::toString, so a failure prints the whole transcript.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/**
 * JD24-JD29: the evaluation objects of an activity on its process page (joined, exited and not-joined lists, the
 * send-back dialog, the score import), run through FormHost with examples/actevalobj-*.json and notjoin-*.json.
 */
class ActEvalObjTest {

    /**
     * Prefix of the output lines raised by the joined list form; tests append the expected event
     * text to it.
     */
    private static final String JOINED = "epa_actevalobjjoined: ";

    static JSONObject example(String name) throws IOException {
        // Feature.OrderedField keeps the keys in file order, so run writes them back in that
        // order. example("actevalobj-jd24") reads examples/actevalobj-jd24.json relative to the
        // working directory, and an IOException fails the test.
        return JSON.parseObject(Files.readString(Path.of("examples", name + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    static List<String> run(JSONObject script) {
        // The whole script goes to FormHost as one JSON string; the returned list holds the
        // recorded events in the order they were emitted.
        return FormHost.run(script.toJSONString());
    }

    /** The row last saved with this entity and id, or null. */
    static JSONObject saved(List<String> out, String entity, long id) {
        // The trailing space stops id 11 from matching a line such as "saved epa_actevalobj 111
        // {…}".
        String start = "saved " + entity + " " + id + " ";
        // reduce((a, b) -> b) keeps the last matching line, so a row saved several times yields
        // its final state. The JSON after the prefix is parsed, and null comes back when no line
        // matches.
        return out.stream().filter(l -> l.startsWith(start)).reduce((a, b) -> b).map(l -> JSON.parseObject(l.substring(start.length()))).orElse(null);
    }

    static List<Long> resperson(JSONObject row) {
        JSONArray rows = row.getJSONArray("resperson");
        // Each resperson entry holds the person under fbasedataid. A missing array gives an empty
        // list, which is what the cleared row 111 is compared with.
        return rows == null ? List.of() : rows.stream().map(r -> ((JSONObject) r).getJSONObject("fbasedataid").getLong("id")).toList();
    }

    @Test
    void jd24ChangesTheGroupAndTheResponsiblePersons() throws IOException {
        List<String> out = run(example("actevalobj-jd24"));
        assertTrue(out.contains(JOINED + "showSuccessNotification 变更考核组成功"), out::toString);
        assertTrue(out.contains("epa_processmanage: showSuccessNotification 设置考核责任人成功"), out::toString);
        assertTrue(out.contains("epa_processmanage: showSuccessNotification 清除考核负责人成功"), out::toString);
        // This row and the empty person list below both come from the last save of 111, so that
        // save must carry group 52 and no persons.
        assertEquals(52L, saved(out, "epa_actevalobj", 111).getJSONObject("assgroup").getLongValue("id"));
        assertEquals(List.of(95L, 96L), resperson(saved(out, "epa_actevalobj", 112)));
        // the scheme's assess object of the same perf file gets the same persons
        assertEquals(List.of(95L, 96L), resperson(saved(out, "epa_assessobject", 102)));
        assertEquals(List.of(), resperson(saved(out, "epa_actevalobj", 111)));
    }

    @Test
    void jd24EndedActivityRefusesTheGroupChange() throws IOException {
        List<String> out = run(example("actevalobj-jd24-ended"));
        assertTrue(out.contains(JOINED + "showErrorNotification 考核活动已结束，该功能不可用"), out::toString);
        assertTrue(out.contains(JOINED + "operation changegroup cancelled"), out::toString);
        // An ended activity must write nothing: no output line may start with "saved ".
        assertFalse(out.stream().anyMatch(l -> l.startsWith("saved ")), out::toString);
    }

    @Test
    void jd25AddsPerfFilesInThePeriodAndReportsTheOthers() throws IOException {
        List<String> out = run(example("actevalobj-jd25"));
        assertTrue(out.contains("epa_processmanage: showMessage 共3条单据，添加成功2条，失败1条。 周八（工号：E006）：档案有效期间不在考核周期起止日期内。"), out::toString);
        // Cutting at the first '{' drops the "saved epa_actevalobj <id> " prefix whatever the id's
        // length.
        List<JSONObject> added = out.stream().filter(l -> l.startsWith("saved epa_actevalobj "))
                .map(l -> JSON.parseObject(l.substring(l.indexOf('{')))).toList();
        // The list follows output order, so 84 must be saved before 85.
        assertEquals(List.of(84L, 85L), added.stream().map(o -> o.getJSONObject("perffile").getLong("id")).toList());
        // Every added row must be saved with assessstaus "10".
        assertTrue(added.stream().allMatch(o -> "10".equals(o.getString("assessstaus"))), out::toString);
        // 85 was not in the scheme: it joins the scheme in the activity's first group
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_assessobject ") && l.contains("\"perfile\":{\"id\":85,")
                && l.contains("\"assgroup\":{\"id\":51,")), out::toString);
    }

    @Test
    void jd25StartsAWaitingActivityFirstAndNeedsTheStartPermission() throws IOException {
        List<String> out = run(example("actevalobj-jd25-start"));
        assertTrue(out.contains(JOINED + "operation addevalobj cancelled"), out::toString);
        // The addevalobj operation reports cancelled, yet the activity row is saved with status
        // "30" and all 4 objects are added.
        assertEquals("30", saved(out, "epa_activity", 1).getString("activitystatus"));
        assertTrue(out.contains(JOINED + "showMessage 共4条单据，成功添加4条。 null"), out::toString);
        // Here the reference is matched up to its closing brace, so it must carry the id alone.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_actevalobj ") && l.contains("\"perffile\":{\"id\":84}")), out::toString);

        // Same flow for a user without the start permission.
        out = run(example("actevalobj-jd25-noperm"));
        assertTrue(out.contains(JOINED + "showErrorNotification 无“考核活动”的“启动”权限，请联系管理员。"), out::toString);
        assertTrue(out.contains(JOINED + "operation addevalobj cancelled"), out::toString);
        // Without the permission the file picker pmd_perff7list must never open.
        assertFalse(out.stream().anyMatch(l -> l.contains("showForm pmd_perff7list")), out::toString);
    }

    @Test
    void jd26BringsInPlannedObjectsButNotStoppedFiles() throws IOException {
        // Not-joined list: 3 planned objects are listed, then an empty selection is refused. Of 3
        // additions, 2 succeed and the stopped file E006 fails and stays behind as row 106.
        List<String> out = run(example("notjoin-jd26"));
        assertTrue(out.contains("epa_actevalobjnotjoin: list epa_assessobject rows [104, 105, 106]"), out::toString);
        assertTrue(out.contains("epa_actevalobjnotjoin: showTipNotification 请选择要执行的数据。"), out::toString);
        assertTrue(out.contains("epa_actevalobjnotjoin: showMessage 共3条单据，添加成功2条，失败1条。 周八-E006：档案状态为“停止考核”"), out::toString);
        assertTrue(out.contains("epa_actevalobjnotjoin: list epa_assessobject rows [106]"), out::toString);
        // Exactly two rows are written, one per successful addition.
        assertEquals(2, out.stream().filter(l -> l.startsWith("saved epa_actevalobj ")).count(), out::toString);

        // The same stopped-file rule applied from the joined list.
        out = run(example("actevalobj-jd26"));
        assertTrue(out.contains(JOINED + "showMessage 共2条单据，添加成功1条，失败1条。 周八-E006：档案状态为“停止考核”"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_actevalobj ") && l.contains("\"perffile\":{\"id\":84,")), out::toString);
    }

    @Test
    void jd27ExitsAndReAddsAnObject() throws IOException {
        List<String> out = run(example("actevalobj-jd27"));
        // After 112 exits, the joined list shows 111 and 113, the process page's tab reads 1
        // exited, and the exited list shows 112. Re-adding it saves 112 with status "10" and
        // empties the exited list.
        assertTrue(out.contains(JOINED + "list epa_actevalobj rows [111, 113]"), out::toString);
        assertTrue(out.contains("epa_processmanage: setText planpartap 已退出（1）"), out::toString);
        assertTrue(out.contains("epa_actevalobjexited: list epa_actevalobj rows [112]"), out::toString);
        assertEquals("10", saved(out, "epa_actevalobj", 112).getString("assessstaus"));
        assertTrue(out.contains("epa_actevalobjexited: list epa_actevalobj rows []"), out::toString);

        out = run(example("notjoin-jd27-ended"));
        assertTrue(out.contains("epa_actevalobjexited: showErrorNotification 考核活动已结束，该功能不可用"), out::toString);
        // With the activity ended, exited row 114 is never saved.
        assertNull(saved(out, "epa_actevalobj", 114), out::toString);
    }

    @Test
    void jd28SendsAnObjectBackToAStepAndReportsTheArchivedOne() throws IOException {
        List<String> out = run(example("actevalobj-jd28"));
        assertTrue(out.contains("epa_backnode: showTipNotification 请选择相同角色的任务。"), out::toString);
        assertTrue(out.contains(JOINED + "showMessage 共2条单据，退回成功1条，失败1条。 王五-E003：结果已归档，无法退回。"), out::toString);
        // One send-back writes task 722 with status "20" and the reason, moves process 701 to node
        // 712, and sets object 111 to assessnode 4 with nodestatus "20". The archived object 113
        // is not saved.
        JSONObject task = saved(out, "pbs_flowrutask", 722);
        assertEquals("20", task.getString("taskstatus"));
        assertEquals("上级评分需重评", task.getString("backreason"));
        assertEquals(712L, saved(out, "pbs_flowruproc", 701).getJSONObject("currentnode").getLongValue("id"));
        JSONObject evalObj = saved(out, "epa_actevalobj", 111);
        assertEquals(4L, evalObj.getJSONObject("assessnode").getLongValue("id"));
        assertEquals("20", evalObj.getString("nodestatus"));
        assertNull(saved(out, "epa_actevalobj", 113), out::toString);
    }

    @Test
    void jd28SendsBackWithoutAReason() throws IOException {
        JSONObject script = example("actevalobj-jd28");
        // With the step at index 8 removed, the counts and the task status "20" must come out the
        // same as in the full script.
        script.getJSONArray("steps").remove(8);
        List<String> out = run(script);
        assertTrue(out.contains(JOINED + "showMessage 共2条单据，退回成功1条，失败1条。 王五-E003：结果已归档，无法退回。"), out::toString);
        assertEquals("20", saved(out, "pbs_flowrutask", 722).getString("taskstatus"));
    }

    @Test
    void jd28RefusesNotStartedObjectsAndTasksOutsideTheStep() throws IOException {
        List<String> out = run(example("actevalobj-jd28-notstarted"));
        assertTrue(out.contains(JOINED + "showTipNotification 存在考核状态为“未开始”的数据，请重新选择。"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.contains("showForm epa_backnode")), out::toString);

        // a task of another step than the chosen one: the service sends nothing back
        JSONObject script = example("actevalobj-jd28");
        // Step index 7 now picks task 721, which belongs to another step. Both objects fail, and
        // their messages are joined with "\n".
        script.getJSONArray("steps").getJSONObject(7).put("value", JSON.parse("[721]"));
        out = run(script);
        assertTrue(out.contains(JOINED + "showMessage 共2条单据，退回成功0条，失败2条。 王五-E003：结果已归档，无法退回。\n张三-E001：退回的任务不在所选业务环节中。"), out::toString);
        // Since nothing was sent back, 111 is never saved.
        assertNull(saved(out, "epa_actevalobj", 111), out::toString);
    }

    @Test
    void jd29ImportsTheSelectedObjectsOrThoseDoneAtTheNode() throws IOException {
        List<String> out = run(example("actevalobj-jd29"));
        // Shared start of the import dialog's showForm line; only the selectIds list differs
        // between the two checks.
        String start = "epa_actevalobjcompleted: showForm epa_importindsoistart {ListName=考核指标成绩, RealPermissionEntityId=epa_objimportscoreind, "
                + "ServiceAppId=epa, activity=1, formId=epa_objimportscoreind, selectIds=";
        // none selected: done at node index 2 (115) or past it (113); 111 is still being evaluated there
        assertTrue(out.contains(start + "[113, 115]}"), out::toString);
        // The other import in the same run passes only 113.
        assertTrue(out.contains(start + "[113]}"), out::toString);
    }
}
