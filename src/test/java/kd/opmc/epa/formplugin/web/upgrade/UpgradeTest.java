/*
 * Exercises the permission upgrade pages (the upgrade page, the update-record list and the upgrade
 * manager list) by running JSON examples through FormHost.run. run parses an example, lets a test
 * edit it (extra rows, replaced steps) and replays it. has then finds an output line by its prefix
 * and some fragments, so checks on saved JSON ignore its other fields. An update record's status
 * decides what a page allows: "1" finished, "0" failed and "" running.
 */
package kd.opmc.epa.formplugin.web.upgrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.FormHost;

/**
 * JE26: upgrading the permission data of schemes and activities and inspecting failures, run through FormHost with
 * examples/upgrade-je26*.json; error cases change one thing in a script.
 */
class UpgradeTest {

    /**
     * Prefix of the lines the upgrade page logs; each logged line starts with the form id and a
     * colon.
     */
    private static final String PAGE = "epa_upgradepage: ";

    private static final String RECORDS = "epa_dynpermupdaterecord: ";

    /** The progress page that a page opens for a job, with its caption. */
    private static final String PROGRESS = "showForm sch_taskprogress";

    /**
     * Three progress-bar polls on the task progress form. Each poll has a leading comma, so
     * "[{op}" + TICKS + "]" gives a four-step array.
     */
    private static final String TICKS = ", {\"progress\": \"progressbarap\", \"form\": \"sch_taskprogress\"}".repeat(3);

    /**
     * The change always runs, so tests that keep the example pass s -> { }. An IOException becomes
     * an IllegalStateException, so the tests need no throws clause.
     */
    private static List<String> run(String example, Consumer<JSONObject> change) {
        try {
            JSONObject script = JSON.parseObject(Files.readString(Path.of("examples", example), StandardCharsets.UTF_8), Feature.OrderedField);
            change.accept(script);
            return FormHost.run(script.toJSONString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when some line starts with start and contains every part; with no parts only the prefix
     * counts, since allMatch on an empty stream is true.
     */
    private static boolean has(List<String> out, String start, String... parts) {
        return out.stream().anyMatch(l -> l.startsWith(start) && List.of(parts).stream().allMatch(l::contains));
    }

    @Test
    void schemesThenActivitiesAreUpgradedAndAFailureShowsItsReason() {
        List<String> out = run("upgrade-je26.json", s -> { });
        assertTrue(has(out, PAGE + PROGRESS, "\"caption\":\"权限迁移\""), out::toString);
        // The scheme step saves a dynamic permission bound to scheme 11 with bindtype "1" and
        // marks record 1000000 with status "1".
        assertTrue(has(out, "saved epa_dynamicpermission ", "\"excutescheme\":{\"id\":11}", "\"bindtype\":\"1\""), out::toString);
        assertTrue(has(out, "saved epa_dynpermupdaterecord 1000000 ", "\"status\":\"1\""), out::toString);
        assertTrue(out.contains(PAGE + "showTipNotification 已完成升级，请勿重复操作！"), out::toString);
        assertTrue(has(out, PAGE + PROGRESS, "\"caption\":\"升级活动\""), out::toString);
        assertTrue(has(out, "saved epa_activity 41 ", "\"dynamicpermission\":{\"number\":\"ZX-01\""), out::toString);
        // Activity 41 gets the permission ZX-01, while 42 is never saved and appears only as a
        // failed row.
        assertFalse(has(out, "saved epa_activity 42 "), out::toString);
        // failed rows sort first; clicking one shows the trace id and the reason
        assertTrue(has(out, "data: ", "{\"activity\":{\"id\":42", "\"activityupgraderesult\":\"0\""), out::toString);
        // Clicking the failed row opens the detail form with that row's record id 100006, which
        // then shows the reason.
        assertTrue(out.contains(PAGE + "showForm epa_activityupdateinfo {recordId=100006}"), out::toString);
        assertTrue(out.contains("epa_activityupdateinfo: setText exceptiondesc 考核活动没有考核执行计划。"), out::toString);
    }

    @Test
    void aFailedSchemeBlocksTheActivityUpgrade() {
        // In the blocked example the scheme migration fails, so record 1000000 is saved with
        // status "0" and the activity upgrade is refused before any progress page opens.
        List<String> out = run("upgrade-je26-blocked.json", s -> { });
        assertTrue(out.contains("epa_activityupdateinfo: setText exceptiondesc 考核执行计划“2024年度-销售人员”没有考核流程，无法生成动态权限。"), out::toString);
        assertTrue(has(out, "saved epa_dynpermupdaterecord 1000000 ", "\"status\":\"0\""), out::toString);
        assertTrue(out.contains(PAGE + "showTipNotification 升级考核活动前，请先升级考核计划，谢谢配合。"), out::toString);
        assertFalse(has(out, PAGE + PROGRESS, "\"caption\":\"升级活动\""), out::toString);
    }

    @Test
    void aFailedSchemeMigrationIsRunAgainOnlyForTheFailedSchemes() {
        // Seeds record 1000000 as failed and record 901 as a finished upgrade of scheme 1, then
        // reruns the scheme upgrade with three polls. Record 1000000 goes back to "" (running),
        // 901 is not saved again, and a new record for the failing scheme is saved with status
        // "0".
        List<String> out = run("upgrade-je26-blocked.json", s -> {
            s.getJSONObject("data").put("epa_dynpermupdaterecord", JSON.parseArray("[{\"id\": 1000000, \"status\": \"0\"},"
                    + "{\"id\": 901, \"scheme\": {\"id\": 1}, \"activity\": 0, \"status\": \"1\"}]"));
            s.put("steps", JSON.parseArray("[{\"op\": \"schemeupgrade\"}" + TICKS + "]"));
        });
        assertTrue(has(out, "saved epa_dynpermupdaterecord 1000000 ", "\"status\":\"\""), out::toString);
        assertFalse(has(out, "saved epa_dynpermupdaterecord 901 "), out::toString);
        assertTrue(has(out, "saved epa_dynpermupdaterecord ", "\"name\":\"2024年销售考核\"", "\"status\":\"0\""), out::toString);
    }

    @Test
    void aRunningMigrationOrNothingLeftToUpgradeRefusesTheOperation() {
        // A record with status "" counts as a running migration, so a second scheme upgrade only
        // shows a tip and opens no progress page.
        List<String> running = run("upgrade-je26.json", s -> {
            s.getJSONObject("data").put("epa_dynpermupdaterecord", JSON.parseArray("[{\"id\": 1000000, \"status\": \"\"}]"));
            s.put("steps", JSON.parseArray("[{\"op\": \"schemeupgrade\"}]"));
        });
        assertTrue(running.contains(PAGE + "showTipNotification 升级中，请勿重复操作！"), running::toString);
        assertFalse(has(running, PAGE + PROGRESS), running::toString);
        // Giving every activity permission 701 and marking the record done leaves nothing to
        // upgrade, so the activity upgrade is refused.
        List<String> done = run("upgrade-je26.json", s -> {
            s.getJSONObject("data").getJSONArray("epa_activity").forEach(a -> ((JSONObject) a).put("dynamicpermission", 701));
            s.getJSONObject("data").put("epa_dynpermupdaterecord", JSON.parseArray("[{\"id\": 1000000, \"status\": \"1\"}]"));
            s.put("steps", JSON.parseArray("[{\"op\": \"activityupgrade\"}]"));
        });
        assertTrue(done.contains(PAGE + "showTipNotification 当前业务升级已完成，不支持重复操作。"), done::toString);
    }

    @Test
    void recordListShowsActivityRecordsAndUpgradesTheRemainingActivities() {
        // The record list shows records 902 and 903, opens the detail of 903 and upgrades the
        // remaining activity 43; its row then shows status 1.
        List<String> out = run("upgrade-je26-records.json", s -> { });
        assertTrue(out.contains(RECORDS + "list epa_dynpermupdaterecord rows [902, 903]"), out::toString);
        assertTrue(out.contains(RECORDS + "showForm epa_activityupdateinfo {recordId=903}"), out::toString);
        assertTrue(has(out, RECORDS + PROGRESS, "\"caption\":\"升级活动\""), out::toString);
        assertTrue(has(out, "saved epa_activity 43 ", "\"dynamicpermission\":{\"number\":\"ZX-01\""), out::toString);
        assertTrue(has(out, RECORDS + "row ", "{activity.name=2024下半年管理人员考核, status=1}"), out::toString);
    }

    @Test
    void recordListRefusesWhileASchemeIsNotUpgraded() {
        // Adding scheme 2, which the example has not upgraded, makes the record list refuse the
        // activity update with the same tip the upgrade page uses.
        List<String> out = run("upgrade-je26-records.json", s -> {
            s.getJSONObject("data").getJSONArray("epa_scheme").add(JSON.parseObject("{\"id\": 2, \"name\": \"2024年销售考核\"}"));
            s.put("steps", JSON.parseArray("[{\"op\": \"activity_update\"}]"));
        });
        assertTrue(out.contains(RECORDS + "showTipNotification 升级考核活动前，请先升级考核计划，谢谢配合。"), out::toString);
        assertFalse(has(out, RECORDS + PROGRESS), out::toString);
    }

    @Test
    void upgradeListOffersTheDataUpgradeOnceTheSilentUpgradePassed() {
        // The manage example saves upgrade param 1 with isupgrade true, then offers the dataupdate
        // operation, which opens the upgrade page with no custom params.
        List<String> out = run("upgrade-je26-manage.json", s -> { });
        assertTrue(has(out, "saved epa_upgradeparam 1 ", "\"isupgrade\":true"), out::toString);
        assertTrue(out.contains("epa_upgrademanage: row 1 {name=考核权限升级, updatestatus=1, operationcolumn=[dataupdate]}"), out::toString);
        assertTrue(out.contains("epa_upgrademanage: showForm epa_upgradepage {}"), out::toString);
    }
}
