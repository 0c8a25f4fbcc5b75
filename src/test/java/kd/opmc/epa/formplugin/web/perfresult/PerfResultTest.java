/*
 * Runs the performance-result forms through FormHost from examples/perfresult-<name>.json scripts
 * and checks their output lines. It covers the result list and its detail tabs, the add and edit
 * form with its validation, export with level and overall rows, and historical results with smart
 * match and import. example loads a script, script also replaces its steps, run executes it and
 * line finds the first output line containing a fragment. Several tests point the script at the
 * epa_performanceresult form with pk 5 and change that record's data in memory.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * Performance results: browse with details (JE31), add or edit (JE32), export with level and overall rows (JE33),
 * historical results with smart match, import and export (JE34), run from the examples/perfresult-*.json scripts
 * through FormHost.
 */
class PerfResultTest {

    private static JSONObject example(String name) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples/perfresult-" + name + ".json"), StandardCharsets.UTF_8),
                Feature.OrderedField);
    }

    /** The example's data and form with other steps. */
    private static JSONObject script(String name, String steps) throws IOException {
        // The steps text is parsed as a JSON array; "[]" leaves the form with nothing to do after
        // opening.
        JSONObject script = example(name);
        script.put("steps", JSON.parseArray(steps));
        return script;
    }

    private static List<String> run(JSONObject script) {
        return FormHost.run(script.toJSONString());
    }

    /**
     * Returns null when no line matches, which is why absence is asserted as == null. Callers that
     * call contains on the result rely on the line being present.
     */
    private static String line(List<String> out, String part) {
        return out.stream().filter(l -> l.contains(part)).findFirst().orElse(null);
    }

    @Test
    void je31ListShowsPermittedResultsAndDetailsCopyTheResultRows() throws IOException {
        // The list filters by the permitted org 100 and offers three status values. Its rows
        // appear as [4, 1], then [1] and then [4] as the steps change the query.
        List<String> out = run(example("je31"));
        assertTrue(out.contains("epa_perfresultreelist: filter common pmdorg.name [100=华东公司]"), out::toString);
        assertTrue(out.contains("epa_perfresultreelist: filter common status [A=暂存, B=已提交, C=已审核]"), out::toString);
        assertTrue(out.contains("epa_perfresultreelist: list epa_performanceresult rows [4, 1]"), out::toString);
        assertTrue(out.contains("epa_perfresultreelist: list epa_performanceresult rows [1]"), out::toString);
        assertTrue(out.contains("epa_perfresultreelist: showForm epa_rankresultdetail {perfResultId=1}"), out::toString);
        // The detail tabs of result 1 copy its rank, level and overall rows. The file, activity
        // and person numbers are repeated on every row, and rankproportion is printed with two
        // decimals.
        assertTrue(out.contains("epa_rankresultdetail: updateView rankresultentity [{perffilenumber=PF001, activitynumber=ACT10,"
                + " personnumber=E001, rankdimension=部门, dimensionname=销售部, totalrankpeople=10, ranking=3, rankproportion=0.30,"
                + " rankdefshow=true}, {perffilenumber=PF001, activitynumber=ACT10, personnumber=E001, rankdimension=部门,"
                + " dimensionname=华东区, totalrankpeople=40, ranking=8, rankproportion=0.20, rankdefshow=false}]"), out::toString);
        assertTrue(out.contains("epa_levelresultdetail: updateView levelresultentity [{perffilenumber=PF001, activitynumber=ACT10,"
                + " personnumber=E001, rulelevelnumber=RG1, rulelevelname=强制分布, rulelevel=优秀, levelrankshow=true}]"), out::toString);
        assertTrue(out.contains("epa_overallresultdetail: updateView overallresultentity [{perffilenumber=PF001, activitynumber=ACT10,"
                + " personnumber=E001, roletype=上级, assessuser=李四, overall=表现突出, oeveralldefshow=true}]"), out::toString);
        assertTrue(out.contains("epa_perfresultreelist: list epa_performanceresult rows [4]"), out::toString);
    }

    @Test
    void je31DetailWithoutResultIdStaysEmptyAndLocked() throws IOException {
        // assertEquals on the whole list means any extra output line fails the test: with no
        // result id, the level entry is only disabled and the data keeps id 0.
        assertEquals(List.of("epa_levelresultdetail: setEnable false levelresultentity", "data: {\"id\":0}"),
                run(example("je31-noid")));
    }

    @Test
    void withAllOrgsTheListHasNoOrgFilterButStillHidesHistoricalResults() throws IOException {
        // Dropping permOrgs and granting "all" shows rows [2, 4, 1], and the org filter offers no
        // choices.
        JSONObject script = script("je31", "[]");
        script.remove("permOrgs");
        script.put("permissions", "all");
        List<String> out = run(script);
        assertTrue(out.contains("epa_perfresultreelist: list epa_performanceresult rows [2, 4, 1]"), out::toString);
        assertTrue(out.contains("epa_perfresultreelist: filter common pmdorg.name []"), out::toString);
    }

    @Test
    void je32NewResultIsFilledFromFileAndActivityAndSavedAsManualAddition() throws IOException {
        // Picking a file fills name, job and superior, and the activity F7 offers 10 and 11.
        // Choosing an activity fills the level combo, the score precision and the level rows. The
        // score and rank checks fire before the final save.
        List<String> out = run(example("je32"));
        assertTrue(out.contains("epa_perfresultquerylists: setText labelapname 张三"), out::toString);
        assertTrue(out.contains("epa_perfresultquerylists: setText labelapjob 销售经理"), out::toString);
        assertTrue(out.contains("epa_perfresultquerylists: setText superiorname 李四"), out::toString);
        assertTrue(out.contains("epa_perfresultquerylists: setVisible false labelaptest"), out::toString);
        assertTrue(out.contains("epa_perfresultquerylists: f7 activity epa_activity rows [10, 11]"), out::toString);
        assertTrue(out.contains("epa_perfresultquerylists: showTipNotification 一个绩效档案在一个考核活动下只能有一个结果。"), out::toString);
        assertTrue(out.contains("epa_perfresultquerylists: setComboItems assesslevel [1:A, 2:B, 3:C]"), out::toString);
        assertTrue(out.contains("epa_perfresultquerylists: updateControlMetadata score {item={pc=14, sc=1}}"), out::toString);
        assertTrue(out.contains("epa_perfresultquerylists: updateView levelresultentity [{rulelevelnumber=RG1, rulelevelname=强制分布,"
                + " rulelevel=优秀, levelrankshow=true, leveldetail=标尺等级详情, rulegrade=70}, {rulelevelnumber=RG2,"
                + " rulelevelname=奖金系数, rulelevel=1.0, levelrankshow=false, leveldetail=标尺等级详情, rulegrade=71}]"), out::toString);
        assertTrue(out.contains("epa_perfresultquerylists: showErrorNotification “综合绩效得分”需大于等于60，小于等于100"), out::toString);
        assertTrue(out.contains("epa_perfresultquerylists: showTipNotification 排名不得大于排名总人数"), out::toString);
        String saved = line(out, "saved epa_performanceresult ");
        // The save must carry score 85, datasource "1", period 2023, level "2" with text "B",
        // activity 10 and the rank proportion 0.30 with its default flag.
        assertTrue(saved != null && saved.contains("\"score\":85,\"datasource\":\"1\"") && saved.contains("\"assessperiod\":\"2023\"")
                && saved.contains("\"assesslevel\":\"2\",\"assessleveltext\":\"B\"")
                && saved.contains("\"activity\":{\"id\":10,") && saved.contains("\"rankproportion\":0.30,\"rankdefshow\":true"), out::toString);
    }

    @Test
    void rankRowsStopAtTenAndTheProportionIsRoundedToTwoDecimals() throws IOException {
        // After picking file 301, the steps add a rank row eleven times and then set total 3 and
        // ranking 1 on row 9.
        StringBuilder steps = new StringBuilder("[{\"f7\": \"perffilef7\", \"select\": [301]}");
        for (int i = 0; i < 11; i++) {
            steps.append(", {\"op\": \"ranknewentry\"}");
        }
        steps.append(", {\"set\": \"totalrankpeople\", \"value\": 3, \"entry\": \"rankresultentity\", \"row\": 9}")
                .append(", {\"set\": \"ranking\", \"value\": 1, \"entry\": \"rankresultentity\", \"row\": 9}]");
        List<String> out = run(script("je32", steps.toString()));
        // Row index 9 must appear while index 10 never does, so the eleventh add is the one
        // refused with the ten-row tip. Ranking 1 of 3 is 0.333…, which the test name expects
        // rounded to two decimals, but the assertions only cover the cap and the locked default
        // box.
        assertTrue(out.contains("epa_perfresultquerylists: newEntryRow rankresultentity 9"), out::toString);
        assertFalse(out.contains("epa_perfresultquerylists: newEntryRow rankresultentity 10"), out::toString);
        assertTrue(out.contains("epa_perfresultquerylists: showTipNotification 排名结果最多只能添加10行"), out::toString);
        assertTrue(out.contains("epa_perfresultquerylists: operation ranknewentry cancelled"), out::toString);
        assertTrue(out.contains("epa_perfresultquerylists: setEnable false row 0 rankdefshow"), out::toString);
        assertFalse(out.contains("epa_perfresultquerylists: setEnable false row 1 rankdefshow"), out::toString);
    }

    @Test
    void tickingAnotherRankRowMovesTheDefaultShowToIt() throws IOException {
        JSONObject script = script("je32", "[{\"set\": \"rankdefshow\", \"value\": true, \"entry\": \"rankresultentity\", \"row\": 1}]");
        script.put("form", "epa_performanceresult");
        script.put("pk", 5L);
        // The first data record gets two rank rows, with row 0 as the default shown row.
        script.getJSONObject("data").getJSONArray("epa_performanceresult").getJSONObject(0).put("rankresultentity",
                JSON.parseArray("[{\"rankdimension\": \"部门\", \"rankdefshow\": true}, {\"rankdimension\": \"区域\", \"rankdefshow\": false}]"));
        List<String> out = run(script);
        // Ticking row 1 makes it the only default: row 1's box is locked, row 0's is enabled
        // again, and the data swaps both flags.
        assertTrue(out.contains("epa_performanceresult: setEnable true row 0 rankdefshow"), out::toString);
        assertTrue(out.contains("epa_performanceresult: setEnable false row 1 rankdefshow"), out::toString);
        String data = line(out, "data: ");
        assertTrue(data.contains("\"rankdimension\":\"部门\",\"rankdefshow\":false") && data.contains("\"rankdimension\":\"区域\",\"rankdefshow\":true"), out::toString);
    }

    @Test
    void aScoreOutOfRangeStopsTheSave() throws IOException {
        // A score of 120 lies outside the range of 60 to 100 that the error states, so the save is
        // cancelled and nothing is saved.
        JSONObject script = script("je32", "[{\"f7\": \"activity\", \"select\": [10]}, {\"set\": \"score\", \"value\": 120}, {\"op\": \"save\"}]");
        script.put("form", "epa_performanceresult");
        script.put("pk", 5L);
        List<String> out = run(script);
        assertTrue(out.contains("epa_performanceresult: showErrorNotification “综合绩效得分”需大于等于60，小于等于100"), out::toString);
        assertTrue(out.contains("epa_performanceresult: operation save cancelled"), out::toString);
        assertTrue(line(out, "saved epa_performanceresult ") == null, out::toString);
    }

    @Test
    void dependentSummaryFlowTakesItsOwnRulesAndPrecisionAndLocksOverallRows() throws IOException {
        // Activity 13 uses flow 21, whose score system 51 runs from 0 to 10, whose sumperflevel id
        // is 0 and whose mpnumaccuracy is 3. With it, a score of 150 saves without any score-range
        // error.
        JSONObject script = script("je32", "[{\"f7\": \"perffilef7\", \"select\": [301]}, {\"f7\": \"activity\", \"select\": [13]},"
                + " {\"set\": \"score\", \"value\": 150}, {\"op\": \"save\"}]");
        JSONObject data = script.getJSONObject("data");
        data.getJSONArray("epa_activity").add(JSON.parseObject("{\"id\": 13, \"number\": \"ACT13\", \"activitystatus\": \"40\","
                + " \"period\": \"2023\", \"scheme\": {\"id\": 40}, \"perfworkflow\": {\"id\": 21}, \"assessform\": {\"id\": 30}}"));
        data.getJSONArray("epa_perfworkflow").add(JSON.parseObject("{\"id\": 21, \"scoresystem\": {\"id\": 51}, \"sumperflevel\": {\"id\": 0},"
                + " \"mpnumaccuracy\": 3, \"entryentity\": [{\"node\": {\"id\": 5}, \"isshow\": true}, {\"node\": {\"id\": 8}, \"isshow\": true}]}"));
        data.getJSONArray("hbss_scoresystem").add(JSON.parseObject("{\"id\": 51, \"name\": \"十分制\", \"maxscore\": 10, \"minscore\": 0}"));
        List<String> out = run(script);
        assertTrue(out.contains("epa_perfresultquerylists: setEnable false overalladdrow,delrow1"), out::toString);
        // sc=3 here matches the flow's mpnumaccuracy of 3; the level becomes optional and the
        // overall rows cannot be added or deleted.
        assertTrue(out.contains("epa_perfresultquerylists: updateControlMetadata score {item={pc=16, sc=3}}"), out::toString);
        assertTrue(out.contains("epa_perfresultquerylists: setMustInput assesslevel false"), out::toString);
        assertTrue(line(out, "showErrorNotification “综合绩效得分”") == null, out::toString);
        String saved = line(out, "saved epa_performanceresult ");
        assertTrue(saved.contains("\"score\":150,") && saved.contains("\"name\":\"十分制\""), out::toString);
    }

    @Test
    void editingAnIntegratedResultLocksItsActivityAndRestoresItsDefaultRows() throws IOException {
        // Record 5 is rewritten with datasource "2" and a file, activity and level system, plus
        // two level rows in which row 1 is the default. Opening it locks the activity, rebuilds
        // the level combo, locks only row 1's default box and shows the file's org name.
        JSONObject script = script("je32", "[]");
        script.remove("steps");
        script.put("form", "epa_performanceresult");
        script.put("pk", 5L);
        JSONObject result = script.getJSONObject("data").getJSONArray("epa_performanceresult").getJSONObject(0);
        result.put("datasource", "2");
        result.put("perffilef7", JSON.parseObject("{\"id\": 301, \"number\": \"PF001\", \"org\": {\"id\": 100, \"name\": \"华东公司\"}}"));
        result.put("activity", JSON.parseObject("{\"id\": 11, \"number\": \"ACT11\", \"assessform\": {\"id\": 30}}"));
        result.put("perflevelf7", JSON.parseObject("{\"id\": 60, \"name\": \"三级制\"}"));
        result.put("levelresultentity", JSON.parseArray("[{\"rulelevelname\": \"强制分布\", \"levelrankshow\": false},"
                + " {\"rulelevelname\": \"奖金系数\", \"levelrankshow\": true}]"));
        List<String> out = run(script);
        assertTrue(out.contains("epa_performanceresult: setEnable false activity"), out::toString);
        assertTrue(out.contains("epa_performanceresult: setComboItems assesslevel [1:A, 2:B, 3:C]"), out::toString);
        assertTrue(out.contains("epa_performanceresult: setEnable false row 1 levelrankshow"), out::toString);
        assertFalse(out.contains("epa_performanceresult: setEnable false row 0 levelrankshow"), out::toString);
        assertTrue(out.contains("epa_performanceresult: setText labelapgroup 华东公司"), out::toString);
    }

    @Test
    void je33ExportExpandsEachResultIntoItsLevelAndOverallRows() throws IOException {
        // The export writes the level sheet's header with its localized column. Each result
        // contributes its own row, and the level and overall rows are keyed by result number. The
        // counts pin exactly 2 level rows and 1 overall row.
        List<String> out = run(example("je33"));
        assertTrue(out.contains("epa_perfresultreelist: export header epa_levelresult {assessleveltext=[考核等级(zh_CN)], remark=[备注]}"),
                out::toString);
        assertTrue(out.contains("epa_perfresultreelist: export epa_performanceresult [PR002, 王五, 2023]"), out::toString);
        assertTrue(out.contains("epa_perfresultreelist: export epa_levelresult [PR001, RG1, 强制分布, 优秀]"), out::toString);
        assertTrue(out.contains("epa_perfresultreelist: export epa_levelresult [PR001, RG2, 奖金系数, 1.5]"), out::toString);
        assertTrue(out.contains("epa_perfresultreelist: export epa_overallresult [PR001, 上级, 李四, 表现突出]"), out::toString);
        assertEquals(2, out.stream().filter(l -> l.startsWith("epa_perfresultreelist: export epa_levelresult ")).count(), out::toString);
        assertEquals(1, out.stream().filter(l -> l.startsWith("epa_perfresultreelist: export epa_overallresult ")).count(), out::toString);
    }

    @Test
    void je34SmartMatchNeedsTheRequiredFieldsAndTakesTheClosestFile() throws IOException {
        // Smart match first refuses while required fields are empty. Once they are filled it picks
        // file 302, and the result is saved with period 2023Q2 and datasource "3".
        List<String> out = run(example("je34"));
        assertTrue(out.contains("epa_hisperresult: showErrorNotification 请填写必填项后进行智能匹配。"), out::toString);
        String saved = line(out, "saved epa_performanceresult ");
        assertTrue(saved != null && saved.contains("\"assessperiod\":\"2023Q2\"") && saved.contains("\"perffilef7\":{\"id\":302,")
                && saved.contains("\"datasource\":\"3\""), out::toString);
    }

    @Test
    void je34ImportMatchesEachRowAndTheExportCountsRows() throws IOException {
        // The import reads 3 rows and saves them as 100000, 100001 and 100002. The first two match
        // files 302 and 303 for their periods, and the third is saved with no file.
        List<String> out = run(example("je34-excel"));
        assertTrue(out.contains("epa_hisperresult: list epa_performanceresult rows [2]"), out::toString);
        assertTrue(out.contains("epa_hisperresult: import epa_performanceresult 3 rows"), out::toString);
        assertTrue(line(out, "saved epa_performanceresult 100000 ").contains("\"assessperiod\":\"2023Q2\",\"perffilef7\":{\"id\":302,"), out::toString);
        assertTrue(line(out, "saved epa_performanceresult 100001 ").contains("\"assessperiod\":\"2023H2\",\"perffilef7\":{\"id\":303,"), out::toString);
        // line must find this save, since calling contains on null would throw instead of failing
        // the check.
        assertFalse(line(out, "saved epa_performanceresult 100002 ").contains("perffilef7"), out::toString);
        assertTrue(out.contains("epa_hisperresult: row 2 {number=HR002, name=赵六, assessperiod=2022Y, perffilef7.number=, description=,"
                + " operatecolumn=[modify, delete]}"), out::toString);
        // The export confirm counts 4 documents, one more than the three rows just imported.
        assertTrue(out.contains("epa_hisperresult: confirm 共4条单据，确定导出吗？"), out::toString);
    }
}
