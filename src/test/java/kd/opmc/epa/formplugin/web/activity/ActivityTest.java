/*
 * Exercises the activity list of a scheme and the forms it opens: single and batch creation,
 * ending, undoing a start, deleting, summary-rule sync, and object import. Each test feeds a JSON
 * script from examples/activity-*.json to FormHost.run and matches its output lines. Before
 * running, a test may edit the permissions, locks, parent, params or data rows of a freshly loaded
 * example, so edits never leak between tests. The example, run and has helpers are package-visible
 * so that ActivityStartTest can share them. Expected lines are exact strings, including messages,
 * row maps and serialized saves, so both wording and key order matter.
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
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.FormHost;

/**
 * JE1-JE3, JE5, JE6, JE11: the activity list of a scheme and what it opens, run through FormHost with the data of
 * examples/activity-je*.json (JE4 is in ActivityStartTest).
 */
class ActivityTest {

    /**
     * Reads examples/activity-<name>.json as UTF-8, so "je1-browse" gives
     * examples/activity-je1-browse.json. OrderedField keeps the file's key order when the script
     * is serialized again.
     */
    static JSONObject example(String name) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples/activity-" + name + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /**
     * Null steps keeps the file's steps, and any other text replaces them. The script is changed
     * in place, so running the same object twice reuses that replacement.
     */
    static List<String> run(JSONObject script, String steps) {
        if (steps != null) {
            script.put("steps", JSON.parseArray(steps));
        }
        return FormHost.run(script.toJSONString());
    }

    static boolean has(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    /**
     * Finds the row with the given id in data.<entity>. orElseThrow fails the test when no row
     * matches, and edits to the returned row change the script.
     */
    private static JSONObject row(JSONObject script, String entity, long id) {
        JSONArray rows = script.getJSONObject("data").getJSONArray(entity);
        return rows.stream().map(r -> (JSONObject) r).filter(r -> r.getLongValue("id") == id).findFirst().orElseThrow();
    }

    @Test
    void je1CountColumnsAndLinksOpenTheProcessPageOfTheManagersActivities() throws IOException {
        List<String> out = run(example("je1-browse"), null);
        // activity 3 is outside the manager's object scopes
        assertTrue(out.contains("epa_activity: list epa_activity rows [1, 2]"), out::toString);
        // Row 1 shows its counts as all=4, joined=1, haveinhand=1 and completed=1.
        assertTrue(out.contains("epa_activity: row 1 {number=001, name=2026Q1销售部考核活动, activitystatus=30, all=4, joined=1, haveinhand=1, completed=1}"), out::toString);
        // One link opens the process page with a filter (assessstaus 10, labid -6, tabkey
        // joinedap); another opens it with no params.
        assertTrue(out.contains("epa_activity: showForm epa_processmanage pk=1 VIEW {assessstaus=10, labid=-6, tabkey=joinedap}"), out::toString);
        assertTrue(out.contains("epa_activity: showForm epa_processmanage pk=1 VIEW {}"), out::toString);
        // An edit lock held by another user gives an error that names that user, instead of
        // opening the bill.
        assertTrue(out.contains("epa_activity: showErrorNotification 王五正在编辑该记录，请稍后再试或联系系统管理员。"), out::toString);
    }

    @Test
    void je1ListIsGuardedByPermissionAndUpgradeAndShowsTheEmptyPage() throws IOException {
        JSONObject script = example("je1-browse");
        // With no parent and one permission entry, the completed link of row 0 gives the
        // permission error and opens nothing.
        script.remove("parent");
        script.put("permissions", JSON.parseArray("[[\"epa\", \"epa_activity\", \"1//K7E3YE3D6\"]]"));
        List<String> out = run(script, "[{\"link\": \"completed\", \"row\": 0}]");
        assertTrue(out.contains("epa_activity: showErrorNotification 无“考核活动”的“执行过程管理”权限，请联系管理员。"), out::toString);
        assertFalse(has(out, "epa_activity: showForm"), out::toString);

        script = example("je1-browse");
        // An upgrade flag plus dynamicpermission 0 on activity 2 cancels the opening with the
        // deployment message.
        script.getJSONObject("data").put("epa_upgradeparam", JSON.parseArray("[{\"id\": 1, \"isupgrade\": true}]"));
        row(script, "epa_activity", 2).put("dynamicpermission", 0);
        out = run(script, "[]");
        assertTrue(has(out, "epa_activity: openCancelled 功能实施部署中，请前往“目标绩效云>个人绩效考核>基础配置>系统升级管理”升级功能"), out::toString);

        // a scheme without activities: the list hides and its empty page replays the batch button on it
        script = example("je3-batch");
        // With no activities and scheme 7 as parent, batchnew on the empty page opens the batch
        // form with schemeId 7 taken from the parent's pk.
        script.getJSONObject("data").getJSONArray("epa_activity").clear();
        script.put("parent", JSON.parseObject("{\"form\": \"epa_scheme\", \"pk\": 7, \"plugins\": []}"));
        out = run(script, "[{\"form\": \"epa_activitylistemppage\", \"op\": \"batchnew\"}]");
        assertTrue(out.contains("epa_activity: setVisible false billlistap"), out::toString);
        assertTrue(out.contains("epa_activity: showForm epa_activitylistemppage {}"), out::toString);
        assertTrue(out.contains("epa_activity: showForm epa_batchaddactivity {schemeId=7}"), out::toString);
    }

    @Test
    void je2NewActivityIsFilledFromItsPlanAndSavedWithARuleSnapshot() throws IOException {
        // Replays activity-je2-create.json. Before the save it expects a plan-missing tip and a
        // refusal for a plan that already has an activity.
        List<String> out = run(example("je2-create"), null);
        assertTrue(out.contains("epa_addevalactivity: showTipNotification 请按要求填写“考核执行计划”。"), out::toString);
        assertTrue(out.contains("epa_addevalactivity: showErrorNotification Q1销售部-已生成考核活动。"), out::toString);
        // The year is passed to the new bill as a date at 2026-01-01, together with plan 34.
        assertTrue(out.contains("epa_activity: showForm epa_evalactivity {executescheme=34, year=Thu Jan 01 00:00:00 UTC 2026}"), out::toString);
        assertTrue(has(out, "epa_evalactivity: updateView treeentryentity [{treeperiod=2026Q1, treedaterangefield=2026-01-01~2026-03-31}"), out::toString);
        // The new activity 100016 gets number 002, status 20 and all counts at zero.
        assertTrue(out.contains("epa_activity: row 100016 {number=002, name=2026Q4销售部考核活动, activitystatus=20, all=0, joined=0, haveinhand=0, completed=0}"), out::toString);
        String saved = out.stream().filter(l -> l.startsWith("saved epa_activity 100016")).findFirst().orElseThrow();
        // Period 2026Q4 is saved with its name and a period start of 2026-10-01.
        assertTrue(saved.contains("\"period\":\"2026Q4\",\"periodname\":\"2026年4季度\""), saved);
        assertTrue(saved.contains("\"periodstartdate\":\"2026-10-01 00:00:00\""), saved);
        assertTrue(saved.contains("\"processpermsetting\":{\"id\":202"), saved);
        // the rule set in the summary-rule dialog is saved as the activity's own rule
        assertTrue(saved.contains("\"mpruleformula\":\"Q1*20%+Q2*20%+Q3*20%+Q4*40%\""), saved);
        // The same formula is also saved nested under mprule, with mpmode 2 and erdealrule 1.
        assertTrue(saved.contains("\"mprule\":{\"mpmode\":2,\"erdealrule\":1,\"mpformula\":\"Q1*20%+Q2*20%+Q3*20%+Q4*40%\""), saved);
    }

    @Test
    void je2SaveNeedsTheAddPermissionAndThePlanLock() throws IOException {
        JSONObject script = example("je2-create");
        // A lock on plan 34 held by user 2002 stops the save with the plan-being-generated error.
        script.put("locks", JSON.parseArray("[{\"entity\": \"epa_executescheme\", \"id\": 34, \"user\": 2002}]"));
        List<String> out = run(script, null);
        assertTrue(out.contains("epa_evalactivity: showErrorNotification Q4销售部-该考核执行计划正在生成中，请稍后重试。"), out::toString);
        assertFalse(has(out, "saved epa_activity"), out::toString);

        script = example("je2-create");
        // With this single permission entry, the save reports that the add permission is missing.
        script.put("permissions", JSON.parseArray("[[\"epa\", \"epa_activity\", \"47150e89000000ac\"]]"));
        // without it the summary-rule dialog does not open either
        script.getJSONArray("steps").removeIf(step -> step.toString().contains("mpruleset"));
        // The steps that opened the summary-rule dialog were removed before this run.
        out = run(script, null);
        assertTrue(out.contains("epa_evalactivity: showErrorNotification 无“考核活动”的“新增”权限，请联系管理员。"), out::toString);
        assertFalse(has(out, "saved epa_activity"), out::toString);
    }

    @Test
    void je2PlanPickerKeepsToTheYearTheSchemeAndThePermittedOrgs() throws IOException {
        // the scheme runs 2026-2027: in 2028 the picker offers none of its plans
        List<String> out = run(example("je2-create"), "[{\"op\": \"donothing_add\"}, {\"set\": \"datefield\", \"value\": \"2028-01-01\"},"
                + " {\"f7\": \"scheme\", \"select\": [7]}, {\"f7\": \"executescheme\"}]");
        // After setting datefield to 2028 and picking scheme 7, the plan picker lists no rows.
        assertTrue(out.contains("epa_addevalactivity: f7 executescheme epa_executescheme rows []"), out::toString);

        // without a year, the plan of another org's scheme is still kept out
        JSONObject script = example("je2-create");
        // Empty permissions, permOrgs limited to org 100, and data with only scheme 8 of org 200
        // and its plan 35. The picker must give 31, 32 and 34, and never 35.
        script.put("permissions", JSON.parseArray("[]"));
        script.put("permOrgs", JSON.parseArray("[[\"24E05ECYZ6K0\", \"epa_activity\", \"47150e89000000ac\", [100]]]"));
        script.put("data", JSON.parseObject("{\"epa_scheme\": [{\"id\": 8, \"name\": \"市场季度考核\", \"org\": 200}],"
                + " \"epa_executescheme\": [{\"id\": 35, \"name\": \"Q1市场部\", \"scheme\": 8}]}"));
        out = run(script, "[{\"op\": \"donothing_add\"}, {\"f7\": \"scheme\", \"select\": [7]}, {\"f7\": \"executescheme\"}]");
        assertTrue(out.contains("epa_addevalactivity: f7 executescheme epa_executescheme rows [31, 32, 34]"), out::toString);
    }

    @Test
    void je3PlansOfAYearBecomeActivitiesWithTheirNodesGroupsAndPermissions() throws IOException {
        // Replays activity-je3-batch.json. The missing-year, missing-plan and already-generated
        // errors come before the success notice.
        List<String> out = run(example("je3-batch"), null);
        assertTrue(out.contains("epa_batchaddactivity: showErrorNotification 年份未填写"), out::toString);
        assertTrue(out.contains("epa_batchaddactivity: showErrorNotification 请填写考核执行计划。"), out::toString);
        assertTrue(out.contains("epa_batchaddactivity: showErrorNotification Q1销售部-已生成考核活动。"), out::toString);
        assertTrue(out.contains("epa_activity: showSuccessNotification 生成成功。"), out::toString);
        // After generation, the list holds 1, 100016 and 100018.
        assertTrue(out.contains("epa_activity: list epa_activity rows [1, 100016, 100018]"), out::toString);
        String q4 = out.stream().filter(l -> l.startsWith("saved epa_activity 100016")).findFirst().orElseThrow();
        assertTrue(q4.contains("\"name\":\"2026Q4销售部考核活动\",\"number\":\"002\",\"activitystatus\":\"20\""), q4);
        // The first time-plan row of the Q4 activity refers to activity id 1 with seq 0.
        assertTrue(q4.contains("\"timeplanentry\":[{\"activity\":{\"id\":1},\"seq\":0,"), q4);
        assertTrue(q4.contains("\"assgroupentry\":[{\"assgroup\":{\"id\":51,"), q4);
        assertTrue(q4.contains("\"processpermsetting\":{\"id\":202,"), q4);
        // The dynamic permission is created as P-34, named after plan 34, linked to plan 34 and
        // bound with type "2".
        assertTrue(q4.contains("\"dynamicpermission\":{\"number\":\"P-34\",\"name\":\"Q4销售部权限\",\"excutescheme\":{\"id\":34},\"bindtype\":\"2\""), q4);
    }

    @Test
    void je3AScopeWithoutGroupsStillGivesActivitiesAndThePickerKeepsToTheYear() throws IOException {
        JSONObject script = example("je3-batch");
        // Without any epa_assessgroup rows, generation still reports success.
        script.getJSONObject("data").remove("epa_assessgroup");
        List<String> out = run(script, null);
        assertTrue(out.contains("epa_activity: showSuccessNotification 生成成功。"), out::toString);

        // the scheme runs 2026-2027: in 2028 the bulk picker offers none of its plans
        out = run(example("je3-batch"), "[{\"op\": \"batchnew\"}, {\"f7\": \"scheme\", \"select\": [7]},"
                + " {\"set\": \"year\", \"value\": \"2028-01-01\"}, {\"f7\": \"mulexecutescheme\"}]");
        // Here the scheme is picked before the year, the reverse of the order used in the
        // single-create case.
        assertTrue(out.contains("epa_batchaddactivity: f7 mulexecutescheme epa_executescheme rows []"), out::toString);
    }

    @Test
    void je3StopsForATerminatedSchemeOrALockedPlan() throws IOException {
        JSONObject script = example("je3-batch");
        // schstatus "20" on scheme 7 stops generation with the terminated-scheme error, and
        // nothing is saved.
        row(script, "epa_scheme", 7).put("schstatus", "20");
        List<String> out = run(script, null);
        assertTrue(out.contains("epa_batchaddactivity: showErrorNotification 销售季度考核考核计划已终止，不可生成考核活动"), out::toString);
        assertFalse(has(out, "saved epa_activity"), out::toString);

        script = example("je3-batch");
        // A lock on plan 32 held by user 2002 stops the whole batch, and no activity is saved.
        script.put("locks", JSON.parseArray("[{\"entity\": \"epa_executescheme\", \"id\": 32, \"user\": 2002}]"));
        out = run(script, null);
        assertTrue(out.contains("epa_batchaddactivity: showErrorNotification Q2销售部考核执行计划正在生成，请稍后重试。"), out::toString);
        assertFalse(has(out, "saved epa_activity"), out::toString);
    }

    @Test
    void je5EndUndoAndDelete() throws IOException {
        // Replays activity-je5-end.json. Ending a non-running activity and undoing a start that
        // has objects are both refused first.
        List<String> out = run(example("je5-end"), null);
        assertTrue(out.contains("epa_activity: showTipNotification 只允许结束状态为“执行中”的考核活动"), out::toString);
        assertTrue(out.contains("epa_activity: showErrorNotification 考核活动中已存在评估对象，可删除评估对象后再撤销启动"), out::toString);
        assertTrue(out.contains("epa_activity: showConfirm 考核活动将结束，继续结束吗？ [endactivity]"), out::toString);
        assertTrue(out.contains("epa_activity: showSuccessNotification 结束成功"), out::toString);
        // After the end, row 1 shows status 40 with completed 1 and joined 0, out of all 2.
        assertTrue(out.contains("epa_activity: row 1 {number=001, name=2026Q1销售部考核活动, activitystatus=40, all=2, joined=0, haveinhand=0, completed=1}"), out::toString);
        assertTrue(out.contains("epa_activity: row 2 {number=002, name=2026Q1市场部考核活动, activitystatus=20, all=0, joined=0, haveinhand=0, completed=0}"), out::toString);
        assertTrue(out.contains("epa_activity: showErrorNotification 只可删除状态为待执行的数据"), out::toString);
        // Deleting a non-pending activity is refused; only activity 3 is deleted.
        assertTrue(out.contains("deleted epa_activity 3"), out::toString);
        // The saves are checked in output order: status 40 with an enddate starting with "2", then
        // status 30 with a null enddate, then status 20 with a null startupdate.
        List<String> saved = out.stream().filter(l -> l.startsWith("saved epa_activity")).toList();
        assertTrue(saved.get(0).contains("\"activitystatus\":\"40\"") && saved.get(0).contains("\"enddate\":\"2"), saved::toString);
        assertTrue(saved.get(1).contains("\"activitystatus\":\"30\"") && saved.get(1).contains("\"enddate\":null"), saved::toString);
        assertTrue(saved.get(2).contains("\"startupdate\":null") && saved.get(2).contains("\"activitystatus\":\"20\""), saved::toString);
    }

    @Test
    void je5EndIsRefusedWhileObjectsAreOpenAndAsksWithoutObjects() throws IOException {
        JSONObject script = example("je5-end");
        // Object 112 is set to assessstaus "20". The steps end first with nothing selected, then
        // with activity 1 selected, then with activity 2 selected.
        row(script, "epa_actevalobj", 112).put("assessstaus", "20");
        List<String> out = run(script, "[{\"op\": \"endactivity\"}, {\"select\": [1]}, {\"op\": \"endactivity\"}, {\"select\": [2]}, {\"op\": \"endactivity\"}]");
        assertTrue(out.contains("epa_activity: showTipNotification 请选择要执行的数据。"), out::toString);
        assertTrue(out.contains("epa_activity: showTipNotification 考核活动中存在评估对象未完成考核，不可结束。"), out::toString);
        assertTrue(out.contains("epa_activity: showConfirm 考核活动中无参与考核的评估对象，是否继续结束？ [endactivity]"), out::toString);
        // None of the steps answers the confirm, and no save line may appear.
        assertFalse(has(out, "saved"), out::toString);

        // under scheme management, a manager whose scopes no longer cover the activity may not delete it
        script = example("je5-end");
        script.put("parent", JSON.parseObject("{\"form\": \"epa_schememanagement\", \"plugins\": []}"));
        script.put("params", JSON.parseObject("{\"schemeId\": 7}"));
        // Manager 501 of scheme 7 for person 1001 has isscopecheck false, object scope 42 and
        // manageitems "2".
        script.getJSONObject("data").put("epa_assignmanager", JSON.parseArray(
                "[{\"id\": 501, \"scheme\": 7, \"sysperson\": 1001, \"isscopecheck\": false, \"objectscope\": [42], \"manageitems\": \"2\"}]"));
        // Selecting activity 3 and deleting through tbldel gives the permission-changed tip, and
        // nothing is deleted.
        out = run(script, "[{\"select\": [3]}, {\"item\": \"tbldel\", \"op\": \"delete\"}]");
        assertTrue(out.contains("epa_activity: showTipNotification 对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面"), out::toString);
        assertFalse(has(out, "deleted"), out::toString);
    }

    @Test
    void je6SyncCopiesTheSchemeRuleAndClearsTheSummaryGroups() throws IOException {
        // Replays activity-je6-syncrule.json. A sync without a yearly summary setup fails before a
        // later sync succeeds.
        List<String> out = run(example("je6-syncrule"), null);
        assertTrue(out.contains("epa_activity: showErrorNotification 考核计划尚未配置本考核周期“年度需汇总”或“生成年度结果”，同步汇总规则失败。"), out::toString);
        assertTrue(out.contains("epa_activity: showSuccessNotification 同步汇总规则成功。"), out::toString);
        // The successful sync deletes summary group 601 and saves rule 100012 with mpmode 1 and
        // formula (Q1+Q2+Q3+Q4)/4.
        assertTrue(out.contains("deleted epa_mpgroup 601"), out::toString);
        assertTrue(has(out, "saved epa_mprule 100012 {\"mpmode\":1,\"erdealrule\":1,\"mpformula\":\"(Q1+Q2+Q3+Q4)/4\""), out::toString);
        String saved = out.stream().filter(l -> l.startsWith("saved epa_activity 4")).findFirst().orElseThrow();
        assertTrue(saved.contains("\"isneedmpgenway\":true,\"mpgenway\":\"1\",\"isgenextmpsop\":false,\"mpsopcategory\":\"1\",\"mprule\":{\"mpmode\":1"), saved);
        // Object 121 is saved again with its mpgroup set to null.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_actevalobj 121") && l.contains("\"mpgroup\":null")), out::toString);
    }

    @Test
    void je6SyncIsRefusedForEndedSummarizedOrArchivedActivitiesAndWithoutPermission() throws IOException {
        // Selects activity 4 and runs sync_mprule. Each case below uses it on a freshly loaded
        // script.
        String sync = "[{\"select\": [4]}, {\"op\": \"sync_mprule\"}]";
        JSONObject script = example("je6-syncrule");
        row(script, "epa_activity", 4).put("activitystatus", "40");
        assertTrue(run(script, sync).contains("epa_activity: showErrorNotification 考核活动已结束，无法使用本功能。"));

        script = example("je6-syncrule");
        // A node record of object 121 with nodestatus "30" triggers the already-summarized error.
        script.getJSONObject("data").put("epa_actobjrecord", JSON.parseArray(
                "[{\"id\": 50, \"actevalobj\": 121, \"activity\": 4, \"assessnode\": 5, \"nodestatus\": \"30\"}]"));
        assertTrue(run(script, sync).contains("epa_activity: showErrorNotification 考核活动中存在评估对象已完成结果汇总，同步汇总规则失败。"));

        script = example("je6-syncrule");
        // ressyncstatus "20" on object 121 triggers the archived error.
        row(script, "epa_actevalobj", 121).put("ressyncstatus", "20");
        assertTrue(run(script, sync).contains("epa_activity: showErrorNotification 考核活动中存在评估对象已归档结果，同步汇总规则失败。"));

        script = example("je6-syncrule");
        script.put("permissions", JSON.parseArray("[[\"epa\", \"epa_activity\", \"37LTQSOQE94P\"]]"));
        // "}]" appears only at the end of sync, so replace appends a Yes answer to the confirm.
        // Even with that answer, this single permission entry gives the error and no save.
        List<String> out = run(script, sync.replace("}]", "}, {\"confirm\": \"sync_mprule\", \"result\": \"Yes\"}]"));
        assertTrue(out.contains("epa_activity: showErrorNotification 无“考核活动”的“同步汇总规则”权限，请联系管理员。"), out::toString);
        assertFalse(has(out, "saved"), out::toString);
    }

    @Test
    void je11ImportOverridesOnlyByPerfFileAndActivity() throws IOException {
        // Replays activity-je11-import.json. The dialog hides both radio fields and locks
        // keyfields.
        List<String> out = run(example("je11-import"), null);
        assertTrue(out.contains("epa_actevalobj_import: setVisible false radiofield,radiofield2"), out::toString);
        assertTrue(out.contains("epa_actevalobj_import: setEnable false keyfields"), out::toString);
        // The import runs in override mode, with perffile and activity as key fields.
        assertTrue(out.contains("epa_actevalobj_import: import type override, key fields perffile,activity, override fields [activity, perffile]"), out::toString);
        // the row of the same file and activity is overridden, the other one added
        assertTrue(out.contains("epa_actevalobj_import: import epa_actevalobj 2 rows"), out::toString);
        // Row 121, with file 81 and activity 4, is rewritten with group 52. New row 100000 is
        // saved for file 82.
        assertTrue(out.contains("saved epa_actevalobj 121 {\"id\":121,\"perffile\":{\"id\":81},\"activity\":{\"id\":4},\"assgroup\":{\"id\":52}}"), out::toString);
        assertTrue(has(out, "saved epa_actevalobj 100000 {\"perffile\":82,"), out::toString);
    }
}
