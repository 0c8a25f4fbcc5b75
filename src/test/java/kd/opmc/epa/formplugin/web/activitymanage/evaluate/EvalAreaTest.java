/*
 * Runs the area pages of the evaluation form through FormHost with examples/evalarea-*.json
 * scripts and checks the output lines. These pages are the general, adjust, plus/minus, attached,
 * custom and summary areas, plus the return dialog, the area-check view and the tips popups.
 * Several tests load a script, change one data row, its params or its steps, and run the result,
 * so one example file covers several cases. Besides UI actions, the output includes "data: " lines
 * with the form's model JSON, "saved" and "deleted" store lines and "operation ... result" lines
 * from the submit check.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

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
 * JA1-JA9: the area pages of the evaluation form (general, adjust, plus/minus, attached, custom, summary), the return
 * dialog, the area check view and the tips popups, run through FormHost with the data of examples/evalarea-*.json.
 */
class EvalAreaTest {

    /**
     * Form keys of the general-area record page, the evaluation host page and the summary-area
     * instance page.
     */
    private static final String GEN = "epa_genarearecord: ";

    private static final String EVAL = "epa_actevalobj_eval: ";

    private static final String SUM = "epa_evalsumareains: ";

    /**
     * OrderedField keeps the script's key order on parsing, so edited scripts serialize back with
     * their steps and data in the original order.
     */
    private static JSONObject example(String name) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples/evalarea-" + name + ".json"), StandardCharsets.UTF_8),
                Feature.OrderedField);
    }

    private static List<String> run(JSONObject script) {
        return FormHost.run(script.toJSONString());
    }

    private static List<String> run(String name) throws IOException {
        return run(example(name));
    }

    /**
     * Finds a data row by id and throws when no row of that entity has the id, so a wrong id fails
     * the test immediately.
     */
    private static JSONObject row(JSONObject script, String entity, long id) {
        JSONArray rows = script.getJSONObject("data").getJSONArray(entity);
        return rows.stream().map(r -> (JSONObject) r).filter(r -> r.getLongValue("id") == id).findFirst().orElseThrow();
    }

    private static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> line + " not in " + out);
        }
    }

    /**
     * Prefix plus one substring; an empty part turns it into a plain prefix check.
     */
    private static boolean any(List<String> out, String start, String part) {
        return out.stream().anyMatch(l -> l.startsWith(start) && l.contains(part));
    }

    @Test
    void ja1ScoresTheGeneralAreaFromThePreviousRoleAndTheImportedScore() throws IOException {
        List<String> out = run("ja1");
        // Rows 0 and 1 carry the previous role's scores and an adjustval of 0. The imported third
        // row has no adjustval and is locked at row index 2.
        has(out, GEN + "updateView entryentity [{indicator=3000005101, soe=85, adjustval=0, iscanedit=true}, {indicator=3000005102,"
                        + " soe=78, adjustval=0, iscanedit=true}, {indicator=3000005103, soe=92, iscanedit=true}]",
                GEN + "setRowLock entryentity true [2]",
                GEN + "setText areatitle 业绩指标(70%)",
                EVAL + "operation calculateose success {ishasright=true}",
                GEN + "showTipNotification 请在0~100范围内评分。",
                GEN + "operation submitvalid result 业绩指标(70%): [1. 销售额指标存在评价项未填写, 2. 回款率指标存在评价项未填写]",
                EVAL + "setText indicatorlabel 销售额 (50%)");
        // 90 x 50% + 0 x 30% (reset to the default) + 92 x 20% (imported); the imported row is not saved with the area
        assertTrue(any(out, "data: ", "\"ssr\":63.40"), out::toString);
        assertTrue(any(out, "saved epa_genarearecord", "\"soe\":90"), out::toString);
        // The imported indicator 3000005103 must not be in any save of the general-area record.
        assertFalse(any(out, "saved epa_genarearecord", "3000005103"), out::toString);
    }

    @Test
    void ja2AdjustsCarriedScoresAndRejectsAdjustmentsOutOfRange() throws IOException {
        List<String> out = run("ja2");
        // Each shown score equals a base of 100 plus its adjustment (106 = 100 + 6, 98 = 100 - 2,
        // 92 = 100 - 8). The raised row is coloured green and the lowered row red.
        has(out, GEN + "updateView entryentity [{indicator=3000005101, soe=106, adjustval=6, iscanedit=true}, {indicator=3000005102,"
                        + " soe=98, adjustval=-2, iscanedit=true}, {indicator=3000005103, soe=92, adjustval=-8, iscanedit=true}]",
                GEN + "setCellStyle entryentity [soe row 0 #19994D]",
                GEN + "setCellStyle entryentity [soe row 1 #D80C1E]",
                GEN + "setColumnProperty entryentity adjustval tips=评分范围: 所有指标评分范围 : [-10.00 ~ 10.00]\n",
                GEN + "showTipNotification 请在-10.00~10.00范围内评分。",
                GEN + "setCellStyle entryentity [soe row 0 null]");
        // an empty adjustment is out of range too and goes back to its start value (0: the range holds 0)
        assertTrue(out.stream().filter(l -> l.equals(GEN + "showTipNotification 请在-10.00~10.00范围内评分。")).count() == 2);
    }

    @Test
    void ja3ChecksIndicatorAndAreaLimitsAndReplacesTheTasksRecord() throws IOException {
        List<String> out = run("ja3");
        // The plus/minus area checks both each indicator's own range and the area's range of -10
        // to 3. A refused value cancels the save, and the task's old record 901 is deleted before
        // the new record with -3 is saved.
        has(out, "epa_addsubarearecord: setColumnProperty entryentity soe tips=分数限制: 重大失误扣分 : [-10.00 ~ 0.00]\n创新加分 : [0.00 ~ 5.00]\n",
                "epa_addsubarearecord: showTipNotification 区域评分范围为：-10~3。",
                "epa_addsubarearecord: showTipNotification 评分已超出可评分范围，范围：-10~0。",
                "epa_addsubarearecord: operation save cancelled",
                "deleted epa_addsubarearecord 901");
        assertTrue(any(out, "saved epa_addsubarearecord", "\"soe\":-3"), out::toString);
    }

    @Test
    void ja4CarriesTheKeyWorkNotesAndMarksMissingMustInputs() throws IOException {
        List<String> out = run("ja4");
        // The key-work note from the earlier record is carried into the first row; the second row
        // stays empty and is reported as missing.
        has(out, "epa_attacharearecord: updateView entryentity [{indicator=3000009401, customfield=已签约5家新客户, iscanedit=true},"
                        + " {indicator=3000009402, iscanedit=true}]",
                "epa_attacharearecord: operation submitvalid result 重点工作: [1. 团队建设指标存在评价项未填写]",
                EVAL + "setText indicatorlabel 重点工作",
                EVAL + "setVisible true emptyap",
                "epa_attacharearecord: operation save success");
    }

    @Test
    void ja5FillsTheCustomAreaAndRemovesTheAttachmentFromLaterNodes() throws IOException {
        List<String> out = run("ja5");
        // Fields 1 to 10 take captions and must-input flags from configuration, and unused fields
        // are hidden. A text over 1000 characters gets a tip.
        has(out, "epa_objcustomareains: setCaption customfield1 本期总结",
                "epa_objcustomareains: setMustInput customfield4 true",
                "epa_objcustomareains: setVisible false customfield3,customfield5,customfield6,customfield7,customfield8,customfield9,customfield10",
                "epa_objcustomareains: showTipNotification customfield1长度需小于等于1000。",
                "epa_objcustomareains: operation submitvalid result 工作总结: [1. 本期总结存在评价项未填写。]",
                EVAL + "updateView issaving");
        // On this later node the attachment field customfield4 is saved as an empty list.
        assertTrue(any(out, "saved epa_objcustomareains 960", "\"customfield4\":[]"), out::toString);
        // the previous role's texts were carried into the new record
        assertTrue(any(out, "saved epa_objcustomareains 3000009411", "加强回款管理"), out::toString);
    }

    @Test
    void ja5OnAClosedTaskTheFieldsAreReadOnly() throws IOException {
        JSONObject script = example("ja5");
        // Setting the task to status "40" and dropping the steps shows the read-only state on
        // load.
        row(script, "pbs_flowrutask", 3000009121L).put("taskstatus", "40");
        script.remove("steps");
        has(run(script), "epa_objcustomareains: setEnable false customfield1");
    }

    @Test
    void ja5TheFirstRoleSeesItsOwnSavedRecord() throws IOException {
        // the self-evaluation task has its own saved record and no previous role
        JSONObject script = example("ja5");
        // The params now point at the self-evaluation task, node and role, so the page loads that
        // task's own saved texts and attachment instead of carrying a previous role's.
        script.getJSONObject("params").fluentPut("flowrutask", 3000009111L).fluentPut("taskId", 3000009111L)
                .fluentPut("flowrunode", 8011L).fluentPut("flowrurole", 8111L).fluentPut("mergeTaskIds", "[3000009111]");
        script.remove("steps");
        List<String> out = run(script);
        assertTrue(any(out, "data: ", "\"customfield1\":\"本季度完成销售目标118%\",\"customfield2\":\"加强回款管理\""), out::toString);
        assertTrue(any(out, "data: ", "\"fbasedataid_id\":9801"), out::toString);
    }

    @Test
    void ja6ClampsTheTotalDerivesTheLevelAndRejectsScoresOutOfRange() throws IOException {
        List<String> out = run("ja6");
        // The total label shows 88.00, then is clamped to 100.00 with level A, then shows 86.50
        // with level B after a valid edit.
        has(out, EVAL + "setText oselabel 88.00",
                EVAL + "setText oselabel 100.00",
                EVAL + "setText olelabel A",
                EVAL + "setText oselabel 86.50",
                EVAL + "setText olelabel B",
                SUM + "showMessage 评分已超出可评分范围，范围：0~100。",
                SUM + "operation submitvalid result 综合评估: [总分未填写]",
                SUM + "operation save cancelled",
                "deleted epa_sumevalrecord 973");
        assertTrue(any(out, "saved epa_sumevalrecord", "\"ose\":86.5"), out::toString);
    }

    @Test
    void ja6TakesTheTotalOnlyFromARoleThatPassesItOnAndClampsToTheFormLimit() throws IOException {
        JSONObject script = example("ja6");
        // The role's configuration is switched so that it passes the total on to the next role.
        row(script, "pbs_flowdefrole", 7111L).put("confjson", "{\"isgradecompute\":true,\"isevaluatenext\":true}");
        JSONObject form = row(script, "epa_assessform", 5L);
        // The form limits the total to the range 60 to 95.
        form.put("evasumlimit", "1");
        form.put("limitminscore", 60);
        form.put("limitmaxscore", 95);
        // A total of 105 on a later update must end up clamped to 95.00, and the initial 88.00
        // must never be drawn.
        script.put("steps", JSON.parseArray("[{\"op\": \"updatetotalscore\", \"option\": {\"totalScore\": \"105\", \"firstInit\": \"false\"}}]"));
        List<String> out = run(script);
        has(out, EVAL + "setVisible false oselabel", EVAL + "setText oselabel 95.00");
        assertFalse(out.contains(EVAL + "setText oselabel 88.00"), out::toString);
    }

    @Test
    void ja7ReturnsTheTaskWithAReason() throws IOException {
        List<String> out = run("ja7");
        has(out, "epa_evalback_confirm: showTipNotification 请填写退回原因。",
                "epa_actevalobj_eval_multi: showSuccessNotification 退回成功",
                EVAL + "setStatus VIEW",
                "epa_evalback_confirm: close");
        // Returning sets the current task to "80" and marks the previous role's task as rolled
        // back.
        assertTrue(any(out, "saved pbs_flowrutask 3000009121", "\"taskstatus\":\"80\""), out::toString);
        assertTrue(any(out, "saved pbs_flowrutask 3000009111", "\"isrollbacked\":true"), out::toString);
        // A task that someone else has already returned cannot be returned again.
        has(run("ja7-returned"), "epa_actevalobj_eval_multi: showErrorNotification 退回失败,任务已被他人操作退回");
    }

    @Test
    void ja7RefusesWhenTheTasksIndicatorsChanged() throws IOException {
        JSONObject script = example("ja7");
        // Removing the third indicator entry makes the task's indicators differ from what the page
        // loaded.
        row(script, "pbs_flowrutask", 3000009121L).getJSONArray("indentry").remove(2);
        List<String> out = run(script);
        has(out, "epa_evalback_confirm: showTipNotification 当前任务指标数据已发生变动，请刷新界面。");
        // The empty part makes this a prefix check, so no flow task may be saved at all.
        assertFalse(any(out, "saved pbs_flowrutask", ""), out::toString);
    }

    @Test
    void ja8ShowsOneCardPerAreaCheckAndClosesWithoutChecks() throws IOException {
        List<String> out = run("ja8");
        // One card per area check: row 0 passed and shows the success vector, while row 2 failed
        // and shows the error vector and info.
        has(out, "epa_actevalvalidview: setChildVisible entryentity true row 0 truevectorap",
                "epa_actevalvalidview: setChildVisible entryentity true row 2 falsevectorap,errorinfoap");
        // The error text numbers each problem and joins them with newlines.
        assertTrue(any(out, "epa_actevalvalidview: updateView entryentity", "errorinfo=1. 本期总结存在评价项未填写。\n2. 佐证材料存在附件项未上传。"));
        // With no checks to show, the view closes itself.
        has(run("ja8-empty"), "epa_actevalvalidview: close");
    }

    @Test
    void ja9DrawsTheTipsTheAreaPageCachedAndNothingWithoutThem() throws IOException {
        List<String> out = run("ja9");
        has(out, "epa_actevalindfieldtips: setText titleap 分数限制");
        // The tips popup draws each range as a localized name map.
        assertTrue(any(out, "epa_actevalindfieldtips: updateControlMetadata listap", "name={zh_CN=[0.00 ~ 100.00]}"), out::toString);
        has(run("ja9-adjust"), "epa_actevaladjusttips: setText titleap 评分范围");
        // The score-list tips give one row per indicator with its range.
        has(run("ja9-scorelist"), "epa_genareascoretips: updateView entryentity [{indicatorname=销售额, scorerange=[0 ~ 50]},"
                + " {indicatorname=回款率, scorerange=[0 ~ 30]}]");
        // With no cached tips the adjustment popup emits no line at all.
        assertFalse(any(run("ja9-blank"), "epa_actevaladjusttips: ", ""));
    }
}
