/*
 * Checks the activity start dialog and the result dialog shown after a start. Most tests open one
 * dialog directly, by building a FormHost script string with user 1001, a permission list, the
 * form, its params and its steps. They then check the dialog's text, what it returns to its
 * parent, and whether it closes. The permission list ranges from "all" to one entry to none. The
 * last two tests reuse ActivityTest's loader and runner on the je4 example files, to follow a
 * start from the list or the bill through these dialogs.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.FormHost;

/**
 * JE4: the start dialog of an activity and the result dialog after a start, opened through FormHost; and their
 * parents, the activity list and the activity bill (examples/activity-je4-start.json, activity-je4-savestart.json).
 */
class ActivityStartTest {

    /**
     * The pieces are joined as raw JSON text. permissions, params and steps must each already be
     * valid JSON, and form is placed between quotes as is, so it must not contain a quote or
     * backslash.
     */
    private static List<String> run(String permissions, String form, String params, String steps) {
        return FormHost.run("{\"user\": 1001, \"permissions\": " + permissions + ", \"form\": \"" + form
            + "\", \"params\": " + params + ", \"steps\": " + steps + "}");
    }

    @Test
    void startOnlyReturnsTheChoiceToTheParent() {
        // Clicking flexpanelap31 returns data=2, while the next test's flexpanelap3 returns
        // data=1, so the panel clicked decides the code sent to the parent.
        List<String> out = run("[[\"epa\", \"epa_activity\", \"1//K7E3YE3D6\"]]", "epa_activitystartup",
            "{\"activity_id\": 1, \"periodstartdate\": \"2026-01-01\", \"periodenddate\": \"2026-03-31\"}",
            "[{\"click\": \"flexpanelap31\"}, {\"click\": \"btnok\"}]");
        // The message repeats periodstartdate and periodenddate exactly as given in params.
        assertTrue(out.contains("epa_activitystartup: setText datemessage 启动后考核周期的起止日期“2026-01-01 至 2026-03-31”不支持修改。"), out::toString);
        assertTrue(out.contains("epa_activitystartup: returnDataToParent {activityId=1, data=2}"), out::toString);
        assertTrue(out.contains("epa_activitystartup: close"), out::toString);
    }

    @Test
    void confirmUpdateSwapsThePanelsAndStartAndAddWritesOne() {
        // "all" is passed as a JSON string, not a list. confirmupdate true swaps flexpanelap1 for
        // flexpanelap11 and puts the dates in datemessagenewline.
        List<String> out = run("\"all\"", "epa_activitystartup",
            "{\"activity_id\": 1, \"periodstartdate\": \"2026-01-01\", \"periodenddate\": \"2026-03-31\", \"confirmupdate\": true}",
            "[{\"click\": \"flexpanelap3\"}, {\"click\": \"btnok\"}]");
        assertTrue(out.contains("epa_activitystartup: setVisible true flexpanelap11"), out::toString);
        assertTrue(out.contains("epa_activitystartup: setVisible false flexpanelap1"), out::toString);
        assertTrue(out.contains("epa_activitystartup: setText datemessagenewline 考核活动启动后，考核周期起止日期“2026-01-01至2026-03-31”将不支持修改。确定启动？"), out::toString);
        assertTrue(out.contains("epa_activitystartup: returnDataToParent {activityId=1, data=1}"), out::toString);
    }

    @Test
    void startWithoutPermissionKeepsTheDialogOpen() {
        // With an empty permission list and only activity_id, btnok shows the error and no close
        // line may follow.
        List<String> out = run("[]", "epa_activitystartup", "{\"activity_id\": 1}", "[{\"click\": \"btnok\"}]");
        assertTrue(out.contains("epa_activitystartup: showErrorNotification 无“考核活动”的“启动”权限，请联系管理员。"), out::toString);
        assertFalse(out.contains("epa_activitystartup: close"), out::toString);
    }

    @Test
    void resultDialogShowsTheDefaultTextAndGoesToTheProcessPage() {
        // With no title param, the default result text is shown. btntoproc returns activityId and
        // activityName unchanged and then closes.
        List<String> out = run("[[\"epa\", \"epa_activity\", \"37LTQSOQE94P\"]]", "epa_activitysaveandstart",
            "{\"activityId\": 5, \"activityName\": \"Q1\"}", "[{\"click\": \"btntoproc\"}]");
        assertTrue(out.contains("epa_activitysaveandstart: setText result 启动成功"), out::toString);
        assertTrue(out.contains("epa_activitysaveandstart: returnDataToParent {activityId=5, activityName=Q1}"), out::toString);
        assertTrue(out.contains("epa_activitysaveandstart: close"), out::toString);
    }

    @Test
    void resultDialogFromTheProcessPageHidesTheButtonAndChecksPermission() {
        // The title param replaces the default text, and source epa_processmanage hides btntoproc.
        // A click on it still meets the permission check, and the dialog stays open.
        List<String> out = run("[]", "epa_activitysaveandstart",
            "{\"activityId\": 5, \"title\": \"成功添加3条。\", \"source\": \"epa_processmanage\"}", "[{\"click\": \"btntoproc\"}]");
        assertTrue(out.contains("epa_activitysaveandstart: setText result 成功添加3条。"), out::toString);
        assertTrue(out.contains("epa_activitysaveandstart: setVisible false btntoproc"), out::toString);
        assertTrue(out.contains("epa_activitysaveandstart: showErrorNotification 无“考核活动”的“执行过程管理”权限，请联系管理员。"), out::toString);
        assertFalse(out.contains("epa_activitysaveandstart: close"), out::toString);
    }

    @Test
    void listStartsTheSelectedActivityAndAddsTheSchemesObjects() throws IOException {
        // Reads examples/activity-je4-start.json through ActivityTest and keeps the file's own
        // steps.
        List<String> out = ActivityTest.run(ActivityTest.example("je4-start"), null);
        assertTrue(out.contains("epa_activity: showTipNotification 请选择要执行的数据。"), out::toString);
        assertTrue(out.contains("epa_activity: operation startupactivity cancelled"), out::toString);
        assertTrue(out.contains("epa_activity: showForm epa_activitystartup {activity_id=1, periodenddate=2026-03-31, periodstartdate=2026-01-01}"), out::toString);
        // Two of two objects were added, so row 1 shows status 30 with all=2 and joined=2.
        assertTrue(out.contains("epa_activity: showMessage 共2条单据，成功添加2条。 null"), out::toString);
        assertTrue(out.contains("epa_activity: row 1 {number=001, name=2026Q1销售部考核活动, activitystatus=30, all=2, joined=2, haveinhand=0, completed=0}"), out::toString);
        // One new object row, 100012: activity 1, file 82, person 92, group 51, assessstaus "10".
        assertTrue(out.contains("saved epa_actevalobj 100012 {\"activity\":{\"id\":1},\"perffile\":{\"id\":82},\"person\":{\"id\":92},\"assgroup\":{\"id\":51},\"assessstaus\":\"10\",\"id\":100012}"), out::toString);
        // started: a second start is refused
        assertTrue(out.contains("epa_activity: showErrorNotification 仅支持启动“待执行”的数据。"), out::toString);
    }

    @Test
    void billSavesStartsAndGoesToTheProcessPage() throws IOException {
        // The script is kept in a variable so the second run can edit its steps.
        JSONObject script = ActivityTest.example("je4-savestart");
        List<String> out = ActivityTest.run(script, null);
        // The bill passes activity 100011 and its own period, 2026-04-01 to 2026-06-30, to the
        // start dialog.
        assertTrue(out.contains("epa_evalactivity: showForm epa_activitystartup {activity_id=100011, periodenddate=2026-06-30, periodstartdate=2026-04-01}"), out::toString);
        assertTrue(out.contains("epa_activitysaveandstart: setText result 启动成功"), out::toString);
        assertTrue(out.contains("epa_evalactivity: showForm epa_processmanage pk=100011 VIEW {}"), out::toString);
        // Prefix check: the saved bill begins with its id followed by status "30".
        assertTrue(ActivityTest.has(out, "saved epa_activity 100011 {\"id\":100011,\"activitystatus\":\"30\""), out::toString);
        assertTrue(out.contains("epa_evalactivity: showErrorNotification 考核活动执行中，不支持再次启动。"), out::toString);

        // start and add: the result dialog tells how many objects joined
        script.getJSONArray("steps").set(7, JSONObject.parseObject("{\"form\": \"epa_activitystartup\", \"click\": \"flexpanelap3\"}"));
        // Step 7 now clicks flexpanelap3 on the start dialog. Each add at index 9 pushes the
        // previous insert one place later, so three progress steps fill indexes 9 to 11, and the
        // old step 9 moves to 12.
        for (int i = 0; i < 3; i++) {
            script.getJSONArray("steps").add(9, JSONObject.parseObject("{\"progress\": \"progressbarap\", \"form\": \"sch_taskprogress\"}"));
        }
        // Second run of the same edited script. The result text must now report two added objects.
        out = ActivityTest.run(script, null);
        assertTrue(out.contains("epa_activitysaveandstart: setText result 成功添加2条。"), out::toString);
    }
}
