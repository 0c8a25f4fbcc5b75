package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

/**
 * The start dialog of an activity and the result dialog after a start, opened through FormHost.
 */
class ActivityStartTest {

    private static List<String> run(String permissions, String form, String params, String steps) {
        return FormHost.run("{\"user\": 1001, \"permissions\": " + permissions + ", \"form\": \"" + form
            + "\", \"params\": " + params + ", \"steps\": " + steps + "}");
    }

    @Test
    void startOnlyReturnsTheChoiceToTheParent() {
        List<String> out = run("[[\"epa\", \"epa_activity\", \"1//K7E3YE3D6\"]]", "epa_activitystartup",
            "{\"activity_id\": 1, \"periodstartdate\": \"2026-01-01\", \"periodenddate\": \"2026-03-31\"}",
            "[{\"click\": \"flexpanelap31\"}, {\"click\": \"btnok\"}]");
        assertTrue(out.contains("epa_activitystartup: setText datemessage 启动后考核周期的起止日期“2026-01-01 至 2026-03-31”不支持修改。"), out::toString);
        assertTrue(out.contains("epa_activitystartup: returnDataToParent {activityId=1, data=2}"), out::toString);
        assertTrue(out.contains("epa_activitystartup: close"), out::toString);
    }

    @Test
    void confirmUpdateSwapsThePanelsAndStartAndAddWritesOne() {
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
        List<String> out = run("[]", "epa_activitystartup", "{\"activity_id\": 1}", "[{\"click\": \"btnok\"}]");
        assertTrue(out.contains("epa_activitystartup: showErrorNotification 无“考核活动”的“启动”权限，请联系管理员。"), out::toString);
        assertFalse(out.contains("epa_activitystartup: close"), out::toString);
    }

    @Test
    void resultDialogShowsTheDefaultTextAndGoesToTheProcessPage() {
        List<String> out = run("[[\"epa\", \"epa_activity\", \"37LTQSOQE94P\"]]", "epa_activitysaveandstart",
            "{\"activityId\": 5, \"activityName\": \"Q1\"}", "[{\"click\": \"btntoproc\"}]");
        assertTrue(out.contains("epa_activitysaveandstart: setText result 启动成功"), out::toString);
        assertTrue(out.contains("epa_activitysaveandstart: returnDataToParent {activityId=5, activityName=Q1}"), out::toString);
        assertTrue(out.contains("epa_activitysaveandstart: close"), out::toString);
    }

    @Test
    void resultDialogFromTheProcessPageHidesTheButtonAndChecksPermission() {
        List<String> out = run("[]", "epa_activitysaveandstart",
            "{\"activityId\": 5, \"title\": \"成功添加3条。\", \"source\": \"epa_processmanage\"}", "[{\"click\": \"btntoproc\"}]");
        assertTrue(out.contains("epa_activitysaveandstart: setText result 成功添加3条。"), out::toString);
        assertTrue(out.contains("epa_activitysaveandstart: setVisible false btntoproc"), out::toString);
        assertTrue(out.contains("epa_activitysaveandstart: showErrorNotification 无“考核活动”的“执行过程管理”权限，请联系管理员。"), out::toString);
        assertFalse(out.contains("epa_activitysaveandstart: close"), out::toString);
    }
}
