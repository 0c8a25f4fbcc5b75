/*
 * Tests the assessment scheme forms through FormHost, and holds the static helpers that
 * AssessObjectTest imports. run reads examples/<name>.json with key order kept, lets a Consumer
 * change the parsed script in place, then passes the serialised script to FormHost and returns the
 * recorded lines. json parses array text for new steps or data. has looks for a single line
 * holding all the given parts. Several tests compare indexOf positions to prove that one line came
 * after another.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.FormHost;

/**
 * Assessment schemes (JF13-JF16), run through FormHost on the examples' scripts, some of them changed.
 */
class SchemeTest {

    /** Runs examples/{name}.json after the change. */
    static List<String> run(String name, Consumer<JSONObject> change) {
        try {
            JSONObject script = JSON.parseObject(Files.readString(Path.of("examples", name + ".json"), StandardCharsets.UTF_8),
                Feature.OrderedField);
            // The Consumer edits the script object before it is serialised; anything it returns is
            // not used.
            change.accept(script);
            return FormHost.run(script.toJSONString());
        } catch (IOException e) {
            // Wrapping the IOException lets tests and the lambdas that call run skip a throws
            // clause.
            throw new UncheckedIOException(e);
        }
    }

    static List<String> run(String name) {
        // A no-op change runs the example as stored.
        return run(name, s -> { });
    }

    static JSONArray json(String array) {
        // The cast means the text must be a JSON array; object text would throw
        // ClassCastException. OrderedField keeps key order inside the array's objects.
        return (JSONArray) JSON.parse(array, Feature.OrderedField);
    }

    /** Whether one line contains all the parts. */
    static boolean has(List<String> out, String... parts) {
        // has(out, "saved epa_scheme 7 ", "\"schstatus\":\"20\"") is true only if one line holds
        // both parts; parts split over two lines do not count. With no parts, allMatch is true, so
        // any non-empty list matches.
        return out.stream().anyMatch(l -> Arrays.stream(parts).allMatch(l::contains));
    }

    @Test
    void jf13ListShowsPeriodCyclesStopsAndOpensSchemes() {
        // The list shows scheme 8's period cycles and stops scheme 7 by saving status "20".
        // Opening a record that another user is editing is refused.
        List<String> out = run("scheme-jf13");
        assertTrue(out.contains("epa_scheme: row 8 {periodcycletype=年度-季度}"), out::toString);
        assertTrue(has(out, "saved epa_scheme 7 ", "\"schstatus\":\"20\""), out::toString);
        assertTrue(out.contains("epa_scheme: operation refresh success"), out::toString);
        assertTrue(out.contains("epa_scheme: showErrorNotification 张三正在PC端编辑该记录，请稍后再试或联系系统管理员。"), out::toString);
        // the stopped scheme opens read-only
        assertTrue(out.indexOf("epa_scheme: setStatus VIEW") > out.indexOf("epa_scheme: showForm epa_scheme {}"), out::toString);
    }

    @Test
    void jf13ManagementListShowsAssignedSchemesAndOpeningWaitsForTheUpgrade() {
        // On the management list, only scheme 8, which is assigned to person 1001, is listed.
        List<String> out = run("scheme-jf13", s -> {
            s.put("form", "epa_schememanagement");
            s.getJSONObject("data").put("epa_assignmanager", json("[{\"id\": 1, \"scheme\": 8, \"sysperson\": 1001}]"));
            s.put("steps", json("[]"));
        });
        assertTrue(out.contains("epa_schememanagement: list epa_scheme rows [8]"), out::toString);

        // Without the epa_dynpermupdaterecord data, opening the list is cancelled and no list line
        // appears.
        out = run("scheme-jf13", s -> {
            s.getJSONObject("data").remove("epa_dynpermupdaterecord");
            s.put("steps", json("[]"));
        });
        assertTrue(has(out, "epa_scheme: openCancelled 功能实施部署中"), out::toString);
        assertFalse(has(out, "list epa_scheme"), out::toString);
    }

    @Test
    void jf14NewSchemeSavesItsOrgsAndSummaryRule() {
        List<String> out = run("scheme-jf14");
        // The default rule averages the four quarters.
        assertTrue(has(out, "saved epa_mprule ", "\"mpformula\":\"(Q1+Q2+Q3+Q4)/4\""), out::toString);
        assertTrue(has(out, "saved epa_scheme ", "\"orgentryentity\":[{\"orgbasedata\":{\"id\":10,", "{\"orgbasedata\":{\"id\":12,",
            "\"mpsoptimetag\":{\"id\":103040,", "\"isgenextmpsop\":true"), out::toString);
    }

    @Test
    void jf14PeriodAssessmentOffersShorterCyclesAndSumsAllPeriods() {
        // Adds a monthly cycle type. Both runs below build on it through andThen before setting
        // their own steps.
        Consumer<JSONObject> month = s -> s.getJSONObject("data").getJSONArray("hbss_cycletype")
            .add(JSON.parseObject("{\"id\": 1363180276724933632, \"name\": \"月度\", \"number\": \"1040_S\"}"));
        List<String> out = run("scheme-jf14", month.andThen(s -> s.put("steps", json("[{\"set\": \"cycletype\", \"value\": 1363179570613844992},"
            + " {\"set\": \"isperiodassess\", \"value\": true}, {\"f7\": \"cycletypef7\", \"select\": [1363180109330260992]},"
            + " {\"op\": \"neworgentry\"}, {\"f7\": \"orgf7\", \"select\": [10]}, {\"item\": \"bar_save\", \"op\": \"save\"}]"))));
        // With period assessment on, the period picker offers the two shorter cycle types.
        assertTrue(out.contains("epa_scheme: f7 cycletypef7 hbss_cycletype rows [1363180109330260992, 1363180276724933632]"), out::toString);
        // Adding the yearly result to the four quarters gives five terms, so the average divides
        // by 5.
        assertTrue(has(out, "saved epa_mprule ", "\"mpformula\":\"(Q1+Q2+Q3+Q4+Y)/5\""), out::toString);
        assertTrue(has(out, "saved epa_scheme ", "\"periodconfentity\":[{", "\"pcycletype\":{\"id\":1363179570613844992,",
            "\"pcycletype\":{\"id\":1363180109330260992,", "\"mpsoptimetag\":{\"id\":101010,"), out::toString);

        // With the monthly type as the main cycle, no shorter type is left. The error shows and
        // the period picker never opens.
        out = run("scheme-jf14", month.andThen(s -> s.put("steps", json("[{\"set\": \"cycletype\", \"value\": 1363180276724933632},"
            + " {\"set\": \"isperiodassess\", \"value\": true}]"))));
        assertTrue(out.contains("epa_scheme: showErrorNotification 当前无可选的期间周期类型。"), out::toString);
        assertFalse(has(out, "f7 cycletypef7"), out::toString);
    }

    @Test
    void jf14SaveNeedsAnOrgAndOrderedTags() {
        // The first save lacks an org row. The second sets start tag 103040 after end tag 103010
        // in the same year. Both saves fail, so no scheme is saved.
        List<String> out = run("scheme-jf14", s -> s.put("steps", json("[{\"set\": \"cycletype\", \"value\": 1363180109330260992},"
            + " {\"set\": \"startyear\", \"value\": \"2026-01-01\"}, {\"set\": \"endyear\", \"value\": \"2026-01-01\"},"
            + " {\"item\": \"bar_save\", \"op\": \"save\"},"
            + " {\"set\": \"starttimetag\", \"value\": 103040}, {\"set\": \"endtimetag\", \"value\": 103010},"
            + " {\"item\": \"bar_save\", \"op\": \"save\"}]")));
        assertTrue(out.contains("epa_scheme: showErrorNotification 适用组织至少保留一条。"), out::toString);
        assertTrue(out.contains("epa_scheme: showErrorNotification [起始年份]应小于或等于[终止年份]"), out::toString);
        assertFalse(has(out, "saved epa_scheme"), out::toString);
    }

    @Test
    void jf14DroppedOrgsLoseTheirObjectsAndCyclesStayFixed() {
        List<String> out = run("scheme-jf14-orgs");
        // One org row is deleted and reported as 1 of 1 succeeded. Changing the cycle is then
        // refused because the scheme already has objects or plans.
        assertTrue(out.contains("epa_scheme: showMessage 共1条数据，成功1条，失败0条 "), out::toString);
        assertTrue(out.contains("epa_scheme: showErrorNotification 考核计划中存在评估对象/考核执行计划，考核周期信息不可修改"), out::toString);
        // 903 (子公司, its row deleted) and 902 (华东分部, lower orgs of 总部 switched off) go; 901 (总部) stays
        assertTrue(out.contains("deleted epa_assessobject 903"), out::toString);
        assertTrue(out.contains("deleted epa_assessobject 902"), out::toString);
        assertFalse(out.contains("deleted epa_assessobject 901"), out::toString);
        // Org row 71 stays, now saved with iscontainlower false.
        assertTrue(has(out, "saved epa_scheme 7 ", "\"orgentryentity\":[{\"id\":71,", "\"iscontainlower\":false"), out::toString);
    }

    @Test
    void jf14OrgWithObjectsInAnActivityStaysAndNoRightMeansReadOnly() {
        List<String> out = run("scheme-jf14-orgs", s -> {
            // Activity 41 of scheme 7 holds an object whose file belongs to org 20. The empty
            // permission list leaves no rights.
            s.getJSONObject("data").put("epa_activity", json("[{\"id\": 41, \"scheme\": 7}]"));
            s.getJSONObject("data").put("epa_actevalobj",
                json("[{\"id\": 51, \"activity\": 41, \"perffile\": {\"id\": 603, \"affiliateadminorg\": 20}}]"));
            s.put("permissions", json("[]"));
            s.put("steps", json("[{\"selectrows\": \"orgentryentity\", \"rows\": [1]}, {\"op\": \"deleteorgentry\"},"
                + " {\"confirm\": \"deleteorgentry\", \"result\": \"Yes\"}]"));
        });
        // Without rights the form turns read-only, and deleting row 1 is reported as failing
        // because of the activity.
        assertTrue(out.contains("epa_scheme: setStatus VIEW"), out::toString);
        assertTrue(out.contains("epa_scheme: showMessage 共1条数据，成功0条，失败1条 子公司：该组织或其下级组织存在评估对象已加入考核活动，不可删除"),
            out::toString);
        assertFalse(has(out, "deleted epa_assessobject"), out::toString);
    }

    @Test
    void jf14SavedOrgsSelectedBesideANewCurrentRowAreConfirmedAndChecked() {
        List<String> out = run("scheme-jf14-orgs", s -> {
            s.getJSONObject("data").put("epa_activity", json("[{\"id\": 41, \"scheme\": 7}]"));
            s.getJSONObject("data").put("epa_actevalobj",
                json("[{\"id\": 51, \"activity\": 41, \"perffile\": {\"id\": 603, \"affiliateadminorg\": 20}}]"));
            // A new org row 11 is added and becomes current. Rows 2 and 1 are selected and
            // deleted, and the confirm appears because saved row 1 is among them.
            s.put("steps", json("[{\"op\": \"neworgentry\"}, {\"f7\": \"orgf7\", \"select\": [11]},"
                + " {\"selectrows\": \"orgentryentity\", \"rows\": [2, 1]}, {\"op\": \"deleteorgentry\"},"
                + " {\"confirm\": \"deleteorgentry\", \"result\": \"Yes\"}]"));
        });
        assertTrue(out.contains("epa_scheme: showConfirm 将立即删除该组织下已加入绩效考核方案的评估对象，确认删除吗？ [deleteorgentry]"), out::toString);
        // Of the two rows, one succeeds and 子公司 fails for its activity.
        assertTrue(out.contains("epa_scheme: showMessage 共2条数据，成功1条，失败1条 子公司：该组织或其下级组织存在评估对象已加入考核活动，不可删除"),
            out::toString);
    }

    @Test
    void jf15WeightsMustMakeHundredThenTheRuleIsSaved() {
        List<String> out = run("scheme-jf15");
        // The first OK is rejected because the weights do not make 100. The later return carries
        // weights 10, 20, 30 and 40 and the weighted formula.
        int error = out.indexOf("epa_mpruleset: showErrorNotification 权重之和须=100");
        int returned = out.indexOf("epa_mpruleset: returnDataToParent {\"entryentities\":[{\"timetag\":\"Q1\",\"weight\":10},"
            + "{\"timetag\":\"Q2\",\"weight\":20},{\"timetag\":\"Q3\",\"weight\":30},{\"timetag\":\"Q4\",\"weight\":40}],"
            + "\"erdealrule\":1,\"mpformula\":\"Q1*10%+Q2*20%+Q3*30%+Q4*40%\",\"mpmode\":2}");
        assertTrue(error >= 0 && returned > error, out::toString);
        assertTrue(has(out, "saved epa_mprule ", "\"mpmode\":2", "\"mpformula\":\"Q1*10%+Q2*20%+Q3*30%+Q4*40%\""), out::toString);
        // The formula is saved on both the rule and scheme 7.
        assertTrue(has(out, "saved epa_scheme 7 ", "\"mpruleformula\":\"Q1*10%+Q2*20%+Q3*30%+Q4*40%\""), out::toString);
    }

    @Test
    void jf15AverageRuleOfAYearlySchemeWithPeriodsListsTheirTags() {
        List<String> out = run("scheme-jf15", s -> {
            JSONObject scheme = s.getJSONObject("data").getJSONArray("epa_scheme").getJSONObject(0);
            // The yearly scheme gets period assessment on the quarter type and a half-year type,
            // added to the cycle types.
            scheme.put("isperiodassess", true);
            scheme.put("periodconfentity", json("[{\"pcycletype\": {\"id\": 1363180109330260992}},"
                + " {\"pcycletype\": {\"id\": 1363179723043240960}}]"));
            s.getJSONObject("data").getJSONArray("hbss_cycletype")
                .add(JSON.parseObject("{\"id\": 1363179723043240960, \"name\": \"半年度\", \"number\": \"1020_S\"}"));
            s.put("steps", json("[{\"op\": \"mpruleset\"}, {\"click\": \"btnok\"}]"));
        });
        // Each half-year tag follows its two quarters: six terms averaged, mode 1.
        assertTrue(has(out, "epa_mpruleset: returnDataToParent ", "\"mpformula\":\"(Q1+Q2+H1+Q3+Q4+H2)/6\"", "\"mpmode\":1"), out::toString);
    }

    @Test
    void jf16WizardSavesChangesBeforeSwitchingSteps() {
        List<String> out = run("scheme-jf16");
        int toScope = out.indexOf("epa_scheme: activeTab tabap assobjscopetab");
        int toPlans = out.indexOf("epa_scheme: activeTab tabap excuteschemetab");
        // The wizard must move to the scope step first and to the plan step later.
        assertTrue(toScope >= 0 && toPlans > toScope, out::toString);
        // The close button must be shown again at some point after the plan step.
        assertTrue(out.lastIndexOf("epa_scheme: setVisible true close") > toPlans, out::toString);
        int saved = out.indexOf("epa_scheme: operation save success");
        // The save comes after reaching the plan step and before moving to the manager step.
        assertTrue(saved > toPlans && out.indexOf("epa_scheme: activeTab tabap allotadmintab") > saved, out::toString);
        assertTrue(has(out, "saved epa_scheme 7 ", "\"name\":\"2026季度考核(改)\""), out::toString);
    }

    @Test
    void jf16InSchemeManagementOnlyTheManagedStepsShow() {
        List<String> out = run("scheme-jf16", s -> {
            s.put("form", "epa_schememanagement");
            // The manager of scheme 7 has manageitems "1,2". Clicking the name opens the activity
            // list, while the object scope step is never shown.
            s.getJSONObject("data").put("epa_assignmanager", json("[{\"id\": 1, \"scheme\": 7, \"sysperson\": 1001,"
                + " \"manageitems\": \"1,2\"}]"));
            s.put("steps", json("[{\"link\": \"name\", \"row\": 0}]"));
        });
        assertTrue(out.contains("epa_schememanagement: list epa_scheme rows [7]"), out::toString);
        assertTrue(out.contains("epa_scheme: showForm bos_list epa_activity {schemeId=7}"), out::toString);
        assertFalse(has(out, "showForm epa_objectscope_base"), out::toString);
    }
}
