/*
 * Runs interview-activity scenarios through FormHost: the activity bill, its start dialog and the
 * activity list. Each test loads an examples script and may replace one top-level key, such as
 * steps, permissions or permOrgs, through run. It then checks the output lines. TICKS appends
 * three progress steps on sch_taskprogress, so a started background task is dispatched and
 * finishes, and its result reaches the parent before later steps run. One test registers an
 * extension through HRPluginProxy that turns off the start dialog, and resets it in finally.
 */
package kd.opmc.epa.formplugin.web.intactivity;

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
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.epa.formplugin.web.intactivity.extpoint.IntActiNeedDialogService;

/**
 * JE12-JE14: the interview activity bill, its start and the interview activity list, run through FormHost with the
 * data of examples/intactivity-je*.json.
 */
class IntActivityTest {

    /** The three ticks of a started progress page: the task is dispatched, ends, and its result goes to the parent. */
    private static final String TICKS = ", {\"progress\": \"progressbarap\", \"form\": \"sch_taskprogress\"}".repeat(3);

    static JSONObject example(String name) throws IOException {
        // OrderedField keeps the script's keys in file order when it is written back.
        return JSON.parseObject(Files.readString(Path.of("examples/" + name + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    static List<String> run(JSONObject script, String key, Object value) {
        // A null key runs the example unchanged.
        if (key != null) {
            // String values are parsed as JSON, so step or permission text becomes arrays. Other
            // values are put as they are. The key replaces whatever the example held.
            script.put(key, value instanceof String s ? JSON.parse(s) : value);
        }
        return FormHost.run(script.toJSONString());
    }

    @Test
    void je12LinksTheActivitiesOfPermittedSchemesAndSaves() throws IOException {
        List<String> out = run(example("intactivity-je12"), null, null);
        // activity 3 belongs to a scheme of org 200, outside the user's org permission
        assertTrue(out.contains("epa_interactconf: f7 activityids epa_activity rows [1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, "
            + "15, 16, 17, 18, 19, 20, 21, 22]"), out::toString);
        // Only workflow 61 is offered in the perfworkflow F7.
        assertTrue(out.contains("epa_interactconf: f7 perfworkflow epa_perfworkflow rows [61]"), out::toString);
        assertTrue(out.contains("epa_interactconf: updateView activityentry [{activity=2026Q1销售部考核活动, objectscope=销售部, scheme=销售季度考核}, "
            + "{activity=2026Q1华东销售考核活动, objectscope=华东销售, scheme=销售季度考核}]"), out::toString);
        // 21 activities: the two picked before are put back
        int tip = out.indexOf("epa_interactconf: showTipNotification 最多关联20个考核活动");
        // tip > 0 also requires that the tip is not the first line. Picking 21 activities goes
        // over the limit of 20, so two lines later the entry must show the two activities that
        // were picked before.
        assertTrue(tip > 0 && out.get(tip + 2).endsWith("{activity=2026Q1华东销售考核活动, objectscope=华东销售, scheme=销售季度考核}]"), out::toString);
        assertTrue(out.contains("epa_interactconf: showSuccessNotification 删除成功"), out::toString);
        String saved = out.stream().filter(l -> l.startsWith("saved epa_interactconf")).findFirst().orElseThrow();
        // After the entry delete, activity 1 stays linked and activity 2 does not. The saved
        // activity has status "10".
        assertTrue(saved.contains("\"fbasedataid_id\":1") && !saved.contains("\"fbasedataid_id\":2"), saved);
        assertTrue(saved.contains("\"name\":\"2026Q1销售面谈\"") && saved.contains("\"activitystatus\":\"10\""), saved);
    }

    @Test
    void je12WithoutPermittedSchemeOrgsNoActivityIsOffered() throws IOException {
        JSONObject script = example("intactivity-je12");
        // The scheme permission lists no orgs, and the workflow permission lists org 100. With no
        // permitted scheme org, the activity F7 offers no rows.
        script.put("permOrgs", JSON.parse("[[\"24E05ECYZ6K0\", \"epa_scheme\", \"47150e89000000ac\", []],"
            + " [\"24E05ECYZ6K0\", \"epa_perfworkflow\", \"47150e89000000ac\", [100]]]"));
        List<String> out = run(script, "steps", "[{\"op\": \"newactentry\"}, {\"f7\": \"activityids\"}]");
        assertTrue(out.contains("epa_interactconf: f7 activityids epa_activity rows []"), out::toString);
    }

    @Test
    void je12EditWithoutAddPermissionKeepsTheEntry() throws IOException {
        JSONObject script = example("intactivity-je13-savestart");
        // With an empty permission list, both newactentry and deleteentry are cancelled, and the
        // entry stays as it was built on opening.
        script.put("permissions", JSON.parse("[]"));
        List<String> out = run(script, "steps", "[{\"op\": \"newactentry\"}, {\"f7\": \"activityids\", \"select\": [1]}, {\"op\": \"deleteentry\"}]");
        // opened on a saved activity: the entry is rebuilt from activityids
        assertTrue(out.get(0).equals("epa_interactconf: updateView activityentry [{activity=2026Q1销售部考核活动}, {activity=2026Q1华东销售考核活动}]"), out::toString);
        assertTrue(out.contains("epa_interactconf: showErrorNotification 无“面谈活动”的“新增”权限，请联系管理员。"), out::toString);
        assertTrue(out.contains("epa_interactconf: operation newactentry cancelled"), out::toString);
        assertTrue(out.contains("epa_interactconf: operation deleteentry cancelled"), out::toString);
        assertFalse(out.contains("epa_interactconf: showSuccessNotification 删除成功"), out::toString);
        assertTrue(out.contains("epa_interactconf: updateView activityentry [{activity=2026Q1销售部考核活动}, {activity=2026Q1华东销售考核活动}]"), out::toString);
    }

    @Test
    void je13ListStartsActivitiesThroughTheDialogAndAddsTheLinkedObjects() throws IOException {
        List<String> out = run(example("intactivity-je13-start"), null, null);
        assertTrue(out.contains("epa_interactconf: showTipNotification 请选择要执行的数据"), out::toString);
        assertTrue(out.contains("epa_interactconf: showErrorNotification 只允许启动状态为“待执行”的数据"), out::toString);
        assertTrue(out.contains("epa_intactivitystartup: returnDataToParent {data=1, int_activity_id=2}"), out::toString);
        assertTrue(out.contains("sch_taskprogress: setText lblprogress 任务执行完毕"), out::toString);
        assertTrue(out.contains("epa_interactconf: showSuccessNotification 添加面谈对象成功2条"), out::toString);
        // List row 2 shows the started activity with all 2 and joined 2 objects, and none in
        // progress or completed.
        assertTrue(out.contains("epa_interactconf: row 2 {number=INT-002, name=2026Q1全员面谈, activitystatus=20, all=2, joined=2, haveinhand=0, completed=0}"), out::toString);
        // object 112 (assessstaus 40) is not added; the activity's default interview flow is given
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_interobj") && l.contains("\"evalobj\":{\"id\":111}")
            && l.contains("\"interflow\":{\"id\":1002}") && l.contains("\"interstatus\":\"10\"")), out::toString);
        // Object 112 appears in no output line at all, not only in no saved line.
        assertFalse(out.stream().anyMatch(l -> l.contains("\"evalobj\":{\"id\":112}")), out::toString);
        // an activity outside evaluation also gets the dialog; start only
        assertTrue(out.contains("epa_intactivitystartup: returnDataToParent {data=2, int_activity_id=3}"), out::toString);
        assertTrue(out.contains("epa_interactconf: showSuccessNotification 启动成功。"), out::toString);
        // Activity 3 is saved with status "20" after the start.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_interactconf 3 ") && l.contains("\"activitystatus\":\"20\"")), out::toString);
    }

    @Test
    void je13BillSavesStartsAndGoesToTheProcessPage() throws IOException {
        List<String> out = run(example("intactivity-je13-savestart"), null, null);
        assertTrue(out.contains("epa_interactconf: showForm epa_intactivitystartup {int_activity_id=2}"), out::toString);
        assertTrue(out.contains("epa_interactconf: showForm epa_intactsaveandstart {intActivityId=2, intActivityName=2026Q1全员面谈, title=添加面谈对象成功2条}"), out::toString);
        assertTrue(out.contains("epa_intactsaveandstart: setText result 添加面谈对象成功2条"), out::toString);
        assertTrue(out.contains("epa_interactconf: showForm epa_interviewprocess {interact=2}"), out::toString);
        assertTrue(out.contains("epa_interviewprocess: setText tobeinterviewap 待面谈（2）"), out::toString);
        // A second start on an activity in status "执行中" is refused and the operation is cancelled.
        assertTrue(out.contains("epa_interactconf: showErrorNotification 面谈活动状态为“执行中”，不可再次启动"), out::toString);
        assertTrue(out.contains("epa_interactconf: operation donothing_savestartup cancelled"), out::toString);
    }

    @Test
    void je13WithoutTheDialogAnExtensionStartsDirectly() throws IOException {
        // The extension is keyed by the interface name plus "#isNeedDialog", and the lambda always
        // returns false, so both the list and the bill start without epa_intactivitystartup.
        HRPluginProxy.register(IntActiNeedDialogService.class.getName() + "#isNeedDialog", (IntActiNeedDialogService) () -> false);
        try {
            List<String> out = run(example("intactivity-je13-start"), "steps",
                "[{\"select\": [2]}, {\"op\": \"startupactivity\"}" + TICKS + ", {\"select\": [3]}, {\"op\": \"startupactivity\"}]");
            assertFalse(out.stream().anyMatch(l -> l.contains("showForm epa_intactivitystartup")), out::toString);
            // evaluation activity: started and its objects added; the other one only started
            assertTrue(out.contains("sch_taskprogress: setText lblprogress 任务执行完毕"), out::toString);
            assertTrue(out.contains("epa_interactconf: showSuccessNotification 添加面谈对象成功2条"), out::toString);
            assertTrue(out.contains("epa_interactconf: showSuccessNotification 启动成功。"), out::toString);
            // Exactly two activities, 2 and 3, are saved with status "20".
            assertTrue(out.stream().filter(l -> l.startsWith("saved epa_interactconf") && l.contains("\"activitystatus\":\"20\"")).count() == 2, out::toString);

            // on the bill: activity 2 takes part in evaluation, activity 3 not
            JSONObject bill = example("intactivity-je13-savestart");
            // The bill needs TICKS here because it adds objects through a background task before
            // epa_intactsaveandstart opens.
            out = run(bill, "steps", "[{\"op\": \"donothing_savestartup\"}" + TICKS + "]");
            assertTrue(out.contains("epa_interactconf: showForm epa_intactsaveandstart {intActivityId=2, intActivityName=2026Q1全员面谈, title=添加面谈对象成功2条}"), out::toString);
            // The same script object is reused, and its steps were already replaced by run. pk 3
            // switches to the activity outside evaluation, which only starts.
            bill.put("pk", 3);
            out = run(bill, "steps", "[{\"op\": \"donothing_savestartup\"}]");
            assertTrue(out.contains("epa_interactconf: showSuccessNotification 启动成功"), out::toString);
            // After the direct start, the save-and-start button is hidden.
            assertTrue(out.contains("epa_interactconf: setVisible false buttonsavestart"), out::toString);
        } finally {
            // The reset in finally keeps the registration from reaching other tests, even when an
            // assert fails.
            HRPluginProxy.reset();
        }
    }

    @Test
    void je13StartDialogWithoutStartPermissionStaysOpen() {
        // This inline script needs no example: user 1001 with no rights opens the start dialog for
        // activity 2 and clicks flexpanelap3, then btnok.
        List<String> out = FormHost.run("{\"user\": 1001, \"permissions\": [], \"form\": \"epa_intactivitystartup\","
            + " \"params\": {\"int_activity_id\": 2}, \"steps\": [{\"click\": \"flexpanelap3\"}, {\"click\": \"btnok\"}]}");
        assertTrue(out.contains("epa_intactivitystartup: showErrorNotification 无“面谈活动”的“启动”权限，请联系管理员。"), out::toString);
        // No returnDataToParent and no close line appear, so the dialog stays open.
        assertFalse(out.stream().anyMatch(l -> l.contains("returnDataToParent") || l.endsWith(": close")), out::toString);
    }

    @Test
    void je14LinksEndsAndDeletesActivities() throws IOException {
        List<String> out = run(example("intactivity-je14"), null, null);
        assertTrue(out.contains("epa_interactconf: row 3 {number=INT-003, name=2025Q4销售面谈, activitystatus=20, all=2, joined=0, haveinhand=0, completed=2}"), out::toString);
        // A record being edited elsewhere is refused with a lock notification.
        assertTrue(out.contains("epa_interactconf: showErrorNotification 李经理正在PC端编辑该记录，请稍后再试或联系系统管理员。"), out::toString);
        assertTrue(out.contains("epa_interactconf: showForm epa_interviewprocess {interact=1}"), out::toString);
        assertTrue(out.contains("epa_interactconf: showErrorNotification 当前活动中还有未完成的面谈任务，暂不支持结束面谈，请稍后重试。"), out::toString);
        assertTrue(out.contains("epa_interactconf: showErrorNotification 当前面谈活动中已有参与人，不支持删除"), out::toString);
        assertTrue(out.contains("epa_interactconf: showTipNotification 只允许结束状态为“执行中”的面谈活动"), out::toString);
        assertTrue(out.contains("epa_interactconf: showConfirm 面谈活动将结束，继续结束吗？ [endactivity]"), out::toString);
        assertTrue(out.contains("epa_interactconf: showSuccessNotification 结束成功"), out::toString);
        // Activity 2 is deleted. Activity 3 is saved with status "30", and activity 1 is neither
        // saved nor deleted.
        assertTrue(out.contains("deleted epa_interactconf 2"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_interactconf 3 ") && l.contains("\"activitystatus\":\"30\"")), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.startsWith("saved epa_interactconf 1 ") || l.equals("deleted epa_interactconf 1")), out::toString);
    }

    @Test
    void je14EndingAnActivityWithoutObjectsAsksOtherwiseAndNeedsPermissions() throws IOException {
        JSONObject script = example("intactivity-je14");
        // Only the endactivity right is granted, so the delete and the name link to the process
        // page are both refused, and nothing is shown or deleted.
        script.put("permissions", JSON.parse("[[\"24E05ECYZ6K0\", \"epa_interactconf\", \"endactivity\"]]"));
        List<String> out = run(script, "steps", "[{\"select\": [2]}, {\"item\": \"tbldel\", \"op\": \"delete\"}, {\"link\": \"name\", \"row\": 0},"
            + " {\"select\": [1]}, {\"op\": \"endactivity\"}]");
        assertTrue(out.contains("epa_interactconf: showErrorNotification 无“面谈活动”的“删除”权限，请联系管理员。"), out::toString);
        assertTrue(out.contains("epa_interactconf: showErrorNotification 无“面谈活动”的“执行过程管理”权限，请联系管理员。"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.startsWith("epa_interactconf: showForm") || l.startsWith("deleted")), out::toString);
        // activity 1 still has an object in an interview
        assertTrue(out.contains("epa_interactconf: showErrorNotification 当前活动中还有未完成的面谈任务，暂不支持结束面谈，请稍后重试。"), out::toString);

        script = example("intactivity-je14");
        // Removing every epa_interobj record changes the end check into a confirm about having no
        // participants. Answering No leaves the activity running.
        script.getJSONObject("data").remove("epa_interobj");
        out = run(script, "steps", "[{\"select\": [1]}, {\"op\": \"endactivity\"}, {\"confirm\": \"endactivity\", \"result\": \"No\"}]");
        assertTrue(out.contains("epa_interactconf: showConfirm 面谈活动中无参与面谈的评估对象，是否继续结束？ [endactivity]"), out::toString);
        assertFalse(out.contains("epa_interactconf: showSuccessNotification 结束成功"), out::toString);
    }
}
