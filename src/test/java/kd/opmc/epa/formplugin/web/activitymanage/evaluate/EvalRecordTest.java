/*
 * Each test loads a JSON script from the examples directory and may edit its data section in
 * memory. It then serializes the script, passes it to FormHost.run and checks the printed lines
 * that come back. Every printed form line starts with the form key, a colon and a space, so the
 * three constants let assertions name the evaluation record form, the score import list and the
 * task progress form. The has helper needs whole lines to match exactly, while any only checks a
 * line's start. No test relies on state left by another.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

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
 * JA10-JA16: an object's evaluation record (area results, one indicator's details, per-node summary details), the
 * indicator-score template download and import, and the background task progress form, run through FormHost with the
 * data of examples/evalrecord-*.json and examples/scoreimport-*.json.
 */
class EvalRecordTest {

    /**
     * Prefix of the record form's lines. The trailing colon and space are part of it because has
     * compares whole lines.
     */
    private static final String RECORD = "epa_actevalobj_evalres: ";

    private static final String LIST = "epa_objimportscoreind: ";

    private static final String PROGRESS = "sch_taskprogress: ";

    /**
     * Feature.OrderedField keeps keys in file order, so an edited script is written back with its
     * keys in the order they were read. The path is relative, so the tests must run with the
     * project root as the working directory.
     */
    private static JSONObject example(String name) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples/" + name + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /**
     * Used for scripts edited in memory. The whole object, including a replaced data entry, is
     * turned back into a string for FormHost.
     */
    private static List<String> run(JSONObject script) {
        return FormHost.run(script.toJSONString());
    }

    private static List<String> run(String name) throws IOException {
        return run(example(name));
    }

    /**
     * Checks each expected line for an exact, whole-line match, in any order. The failure message
     * is built lazily, so the full output is only stringified when a line is missing. Calling it
     * with no lines asserts nothing.
     */
    private static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> line + " not in " + out);
        }
    }

    /**
     * Prefix match for lines whose tail is too long to spell out, such as a record printed as
     * JSON.
     */
    private static boolean any(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    @Test
    void ja10ShowsTheRecordWithItsAreasSummaryAndTabs() throws IOException {
        List<String> out = run("evalrecord-ja10");
        // The two area showForm calls pass the same rule parameters and differ only in form key,
        // pk and confid.
        has(out, RECORD + "setText activitynamelab 2026Q1销售部考核",
                RECORD + "setText assessscopelab 销售部全员",
                RECORD + "showForm epa_genarearesult pk=3000000041 VIEW {confid=11, consistentwitharea=true, evalway=1,"
                        + " issupcalcsum=false, numaccuracy=2, ruleid=5, scaletype=1, scorecalcway=2, scoresystem=9}",
                RECORD + "showForm epa_customarearesult pk=952 VIEW {confid=14, consistentwitharea=true, evalway=1,"
                        + " issupcalcsum=false, numaccuracy=2, ruleid=5, scaletype=1, scorecalcway=2, scoresystem=9}",
                RECORD + "setText topsoplabel 86.50",
                RECORD + "setText toploplabel B",
                RECORD + "updateView sumrecordentry [{handler=张三, flowrunode=员工自评, flowrurole=8111, ose=88.00, ole=B,"
                        + " eval=自评：目标基本完成}, {handler=赵经理, flowrunode=上级评估, flowrurole=8121, ose=86.50, ole=B,"
                        + " eval=整体达标，回款需加强}]",
                RECORD + "showForm epa_evaluatingprocessnode {FLOW_RU_ID=801}",
                RECORD + "setVisible false tabpageap1",
                RECORD + "showForm epa_complete_evalmodinfo {assessform.id=5, epa_actevalobj=501, isEval=1, numaccuracy=2, scaletype=1}");
        // In the handwork variant the multi-person form shows a tip and the record form closes,
        // instead of areas being shown.
        has(run("evalrecord-ja10-handwork"), "epa_actevalobj_eval_multi: showTipNotification 评估对象未参与评估流程，无评估详情记录",
                RECORD + "close");
    }

    @Test
    void ja10KeepsTheScoreModificationTabWhenTheObjectHasScoreRecords() throws IOException {
        JSONObject script = example("evalrecord-ja10");
        // Adding one score record for object 501 to the data is enough to keep the
        // score-modification tab. The test only checks that the hide call is now absent.
        script.getJSONObject("data").put("epa_objsetscorerecord",
                JSON.parseArray("[{\"id\": 1, \"actevalobj\": 501, \"assessnode\": 4}]"));
        assertFalse(run(script).contains(RECORD + "setVisible false tabpageap1"));
    }

    @Test
    void ja11ShowsTheAreaResultsAndHidesTheScoreTextWhenTheAreaIsNotScored() throws IOException {
        List<String> out = run("evalrecord-ja10");
        // Reuses the JA10 script, because opening the record also fills each area's own form,
        // whose lines carry their own form keys.
        has(out, "epa_genarearesult: setText lblareaname 业绩指标（70.00%）",
                "epa_genarearesult: setText sozlab 85.60",
                "epa_addsubarearesult: setText sozlab 2.00",
                "epa_addsubarearesult: invokeControlMethod entryentity setColProp [indctrname, header, 加减分项]",
                "epa_attacharearesult: setText lblareaname 重点工作",
                "epa_customarearesult: setCaption customfield2 改进计划",
                RECORD + "setText indicatorlabel 工作总结");
        // In the ja11 script the area result is printed as JSON, so only its leading id is
        // checked.
        assertTrue(any(run("evalrecord-ja11"), "data: {\"id\":3000000041"));
        has(run("evalrecord-ja11-noeval"), "epa_genarearesult: setVisible false iestext");
    }

    @Test
    void ja12OpensOneIndicatorsDetailsOnlyForOneSelectedRow() throws IOException {
        List<String> out = run("evalrecord-ja12");
        has(out, "epa_genarearecord_dv: updateView entryentity [{handler=张三, indrecord=61, flowrunode=员工自评, flowrurole=8111,"
                + " ose=85}, {handler=赵经理, indrecord=63, flowrunode=上级评估, flowrurole=8121, ose=90}]");
        // Counting exactly one detail showForm shows that the dialog opens once, not once per row.
        assertEquals(1, out.stream().filter(l -> l.startsWith("epa_genarearesult: showForm epa_genarearecord_dv")).count());
    }

    @Test
    void ja13CopiesThePerNodeSummaryShowingNodeInfoOnceAndCrossNodesAsSuch() throws IOException {
        List<String> out = run("evalrecord-ja13");
        String dv = "epa_sumarearecord_dv: ";
        // Rows are zero-based in setChildVisible. Row 2 hides its node info and evaluation panels,
        // and row 3 shows the cross label and hides the node weight.
        has(out, RECORD + "showForm epa_sumarearecord_dv {assessformId=5}",
                dv + "setChildVisible sumrecordentry false row 2 nodeinfoap",
                dv + "setChildVisible sumrecordentry false row 2 evalap",
                dv + "setChildVisible sumrecordentry true row 3 iscrosslab",
                dv + "setChildVisible sumrecordentry false row 3 nodeweightap");
        // The summary line is long, so the check anchors on the first row's start and on the
        // closing cross-node row, which has no handler or scores.
        assertTrue(out.stream().anyMatch(l -> l.startsWith(dv + "updateView sumrecordentry [{handler=张三, flowrunode=员工自评")
                && l.contains("{handler=钱总, flowrunode=上级评估, flowrurole=8122, ose=84.00, ole=B}, {flowrunode=跨部门评估, flowrurole=8131}]")),
                out::toString);
    }

    @Test
    void ja14ExportsTheTemplateRoundedToTheFormsPrecision() throws IOException {
        // Two rows are confirmed, listed and exported, and each score is written with two
        // decimals, for example 85.46 and 0.00.
        has(run("scoreimport-ja14"), LIST + "confirm 当前操作将引出2个考核指标成绩，确认要继续吗？",
                LIST + "list epa_objimportscoreind rows [7001, 7002]",
                LIST + "export epa_objimportscoreind [HD-2026Q1, 2026Q1销售部考核, PF0001, E3001, 张三, 华东销售部, 业绩指标, 客户满意度, 85.46]",
                LIST + "export epa_objimportscoreind [HD-2026Q1, 2026Q1销售部考核, PF0002, E3002, 李四, 华东销售部, 业绩指标, 客户满意度, 0.00]");
    }

    @Test
    void ja15ImportsTheScoresAndReportsRowsOutsideTheRules() throws IOException {
        List<String> out = run("scoreimport-ja15");
        has(out, LIST + "import epa_objimportscoreind 2 rows");
        // The saved row is found by its id prefix, and its last field must be the imported score,
        // stored as the string 95.5.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_objimportscoreind 7001") && l.endsWith("\"iecs\":\"95.5\"}")), out::toString);
        // The error variant reports each failing row and then the whole import as failed. Because
        // has ignores order, listing row 2 first says nothing about the order in which lines were
        // printed.
        has(run("scoreimport-ja15-errors"), LIST + "import epa_objimportscoreind row 2: 第D列的档案编码不在所勾选的数据范围内或已不在当前列表",
                LIST + "import epa_objimportscoreind row 1: 第J列指标得分小数位不满足评估表的要求2位",
                LIST + "import epa_objimportscoreind failed");
    }

    @Test
    void ja15RejectsScoresWhenTheFormIsNotScored() throws IOException {
        JSONObject script = example("scoreimport-ja15");
        // Setting evalway to "2" on the first assessment form turns the same import into a
        // separate refusal for each row.
        script.getJSONObject("data").getJSONArray("epa_assessform").getJSONObject(0).put("evalway", "2");
        has(run(script), LIST + "import epa_objimportscoreind row 1: 指标评估方式不为评分，不允许导入指标得分",
                LIST + "import epa_objimportscoreind row 2: 指标评估方式不为评分，不允许导入指标得分");
    }

    @Test
    void ja16FollowsTheTaskToItsEndOrSendsItToTheBackground() throws IOException {
        // One script covers the start label, the stop confirmation, completion and close.
        List<String> out = run("scoreimport-ja16");
        has(out, PROGRESS + "setText lblprogress 准备启动任务",
                PROGRESS + "showConfirm 任务还没有执行完毕，您是否确认要终止执行？  [continue_stop]",
                PROGRESS + "setText lblprogress 任务执行完毕",
                PROGRESS + "close");
        // Of the returned task info, only the COMPLETED marker is checked, and the rest of the
        // payload is left open.
        assertTrue(out.stream().anyMatch(l -> l.startsWith(PROGRESS + "returnDataToParent {taskend=true, taskinfo=")
                && l.contains("COMPLETED")), out::toString);
        has(run("scoreimport-ja16-background"), PROGRESS + "showConfirm 任务还没有执行完毕，您是否确认要转入后台执行？  [continue_background]",
                PROGRESS + "close");
        // The failed variant shows an error notification, and the missing close line shows that
        // the progress form stays open.
        List<String> failed = run("scoreimport-ja16-failed");
        has(failed, PROGRESS + "showErrorNotification 任务执行出错，详情请查阅日志");
        assertFalse(failed.contains(PROGRESS + "close"));
    }
}
