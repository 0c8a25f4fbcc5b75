/*
 * Drives the evaluator-setting and export forms, and the submit of a flow's last task, through the
 * same script runner as EvaluatingListTest. Each test loads an example script, may edit its data
 * or steps, runs it and asserts on the output lines. The export test also reads back the workbook
 * that the run put in the temp file cache and compares each sheet row by row. The static helpers
 * delegate to EvaluatingListTest, so both classes read the same examples directory and the same
 * output format.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;

/**
 * JB27-JB29: setting evaluators before the evaluation starts (per role, per cross-node indicator with role weights) and
 * exporting them, run through FormHost with examples/evaluator-jb27..jb29*.json; and the evaluator's submit of the last
 * task of a two-node flow, which the object's process page then shows finished (examples/evaluate-jb13-finish.json).
 */
class EvaluatorTest {

    static JSONObject example(String name) throws IOException {
        return EvaluatingListTest.example(name);
    }

    static List<String> run(JSONObject script) {
        return EvaluatingListTest.run(script);
    }

    static List<String> run(String name, String steps) throws IOException {
        return EvaluatingListTest.run(name, steps);
    }

    static boolean starts(List<String> out, String prefix) {
        return EvaluatingListTest.starts(out, prefix);
    }

    @Test
    void jb13SubmittingTheLastTaskFinishesTheFlowOnTheProcessPage() throws IOException {
        List<String> out = run(example("evaluate-jb13-finish"));
        // Submitting the last task saves it with status 40, and the process page's second flow
        // label shows it finished.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved pbs_flowrutask 5000000722 ") && l.contains("\"taskstatus\":\"40\"")), out::toString);
        assertTrue(out.contains("epa_evaluatingprocess: setText flowstatus_2 （已完成）"), out::toString);
        // subList starts at the line where the node page opens, so the checks below see only that
        // page's output. If that line is missing, indexOf gives -1 and subList throws, failing the
        // test.
        List<String> nodes = out.subList(out.indexOf("epa_evaluatingprocess: showForm epa_evaluatingprocessnode {FLOW_RU_ID=701, SHOW_TAB_IDX=2}"), out.size());
        // The not-active, processing and returned markers of both nodes are hidden, and only the
        // last-finished marker is shown.
        assertTrue(nodes.contains("epa_evaluatingprocessnode: setVisible false notactivevector,processingvector,returnedvector"), out::toString);
        assertTrue(nodes.contains("epa_evaluatingprocessnode: setVisible false notactivevector1,processingvector1,returnedvector1"), out::toString);
        assertTrue(nodes.contains("epa_evaluatingprocessnode: setVisible true lastfinishedvector"), out::toString);
    }

    @Test
    void jb27SetsTheEvaluatorsOfARole() throws IOException {
        List<String> out = run(example("evaluator-jb27"));
        // The base page's flow combo lists the flow with its count in brackets. Picking the second
        // node embeds the role list with the node id, index and sequence.
        assertTrue(out.contains("epa_setevaluator_base: setComboItems flowcombo [901:标准评估流程（1）]"), out::toString);
        assertTrue(out.contains("epa_setevaluator_base: showForm bos_list epa_evalobjrolequery_all {activity=1, flowDefId=901, flownode=9112, nodeindex=2, seq=2}"),
                out::toString);
        // Each role row shows the object, the role name, its evaluators as "name（number）" and
        // whether they were set by hand.
        assertTrue(out.contains("epa_evalobjrolequery_all: list pbs_flowrurole rows [8422, 8421]"), out::toString);
        assertTrue(out.contains("epa_evalobjrolequery_all: row 8421 {epa_actevalobj.perffile.name=陈六, flowdefrole.rolename=直接上级, evalpersonshow=赵经理（U2001）, "
                + "issethandler=true}"), out::toString);
        assertTrue(out.contains("epa_evalobjrolequery_all: showForm epa_setevaluator {count=1, evaluaties=[8421]}"), out::toString);
        // The dialog returns the chosen handler ids, and the list passes them to seteval as
        // evaluaties, then refreshes with systeminvoke set.
        assertTrue(out.contains("epa_setevaluator: returnDataToParent [2002, 2003]"), out::toString);
        assertTrue(out.contains("epa_evalobjrolequery_all: operation seteval success {batchop_batchsize=0, evaluaties=[2002,2003]}"), out::toString);
        assertTrue(out.contains("epa_evalobjrolequery_all: operation refresh success {systeminvoke=true}"), out::toString);
        // the role's evaluators are now the chosen ones: 2001's task lapses, 2002 and 2003 get one each
        assertTrue(out.contains("epa_evalobjrolequery_all: row 8421 {epa_actevalobj.perffile.name=陈六, flowdefrole.rolename=直接上级, "
                + "evalpersonshow=钱总监（U2002），孙同事（U2003）, issethandler=true}"), out::toString);
        // The replaced evaluator's task is voided with status 60.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved pbs_flowrutask 9421 ") && l.contains("\"taskstatus\":\"60\"")), out::toString);
        out = run(example("evaluator-jb27-parentgone"));
        // Without the process page parent, the base page asks the user to close and reopen, and
        // embeds no list.
        assertTrue(out.contains("epa_setevaluator_base: showConfirm 执行过程管理页面已更新，请关闭页面并重新打开 [closeView]"), out::toString);
        assertFalse(starts(out, "epa_setevaluator_base: showForm"), out::toString);
    }

    @Test
    void jb27AllowsAtMostHundredEvaluators() throws IOException {
        JSONObject script = example("evaluator-jb27");
        List<Long> depemps = new ArrayList<>();
        // Adds 101 depemp rows with ids 7000 to 7100, all pointing to one person, which is one
        // over the limit of 100.
        for (long i = 0; i < 101; i++) {
            script.getJSONObject("data").getJSONArray("hrpi_depemp").add(JSON.parse("{\"id\": " + (7000 + i) + ", \"person\": 3103}"));
            depemps.add(7000 + i);
        }
        script.put("steps", JSON.parse("[{\"rowclick\": \"entryentity\", \"row\": 1}, {\"select\": [8421], \"form\": \"epa_evalobjrolequery_all\"},"
                + " {\"op\": \"seteval\", \"form\": \"epa_evalobjrolequery_all\"}, {\"f7\": \"depempf7\", \"select\": " + depemps + "}, {\"op\": \"confirm\"}]"));
        List<String> out = run(script);
        assertTrue(out.contains("epa_setevaluator: showTipNotification 评估人最多只能设置100个（含），请重新选择。"), out::toString);
        // Over the limit, the dialog shows a tip and returns an empty list.
        assertTrue(out.contains("epa_setevaluator: returnDataToParent []"), out::toString);
    }

    @Test
    void jb28SetsCrossNodeEvaluatorsAndWeights() throws IOException {
        List<String> out = run(example("evaluator-jb28"));
        assertTrue(out.contains("epa_evalobjindlist_corss: list epa_actevalobjind rows [741, 742]"), out::toString);
        // The cross dialog gets the selected indicator ids and the node id. Each of the node's two
        // roles starts enabled with weight 50.
        assertTrue(out.contains("epa_evalobjindlist_corss: showForm epa_setevaluator_corss {count=1, flownode=9113, selectIds=[741]}"), out::toString);
        assertTrue(out.contains("epa_setevaluator_corss: updateView entryentity [{flowdefrole=91131, roleweight=50, enable=true}, "
                + "{flowdefrole=91132, roleweight=50, enable=true}]"), out::toString);
        // both checks speak on one confirm (no return after the weight check)
        assertTrue(out.contains("epa_setevaluator_corss: showErrorNotification 角色权重之和须=100"), out::toString);
        assertTrue(out.contains("epa_setevaluator_corss: showTipNotification 请按要求填写“评估人”。"), out::toString);
        // A later confirm returns true, and the indicator row shows each role's evaluators joined
        // with "；".
        assertTrue(out.contains("epa_setevaluator_corss: returnDataToParent true"), out::toString);
        assertTrue(out.contains("epa_evalobjindlist_corss: row 741 {person.name=陈六, indctrname=客户满意度, evaluaties=同事：孙同事（U2003）；直接上级：赵经理（U2001）, "
                + "issetted=1}"), out::toString);
        // The saved setting keeps node, object, indicator, role, weight, turnover order and its
        // handler entry, with new ids from 100016 on.
        assertTrue(out.contains("saved epa_crossevaluator 100016 {\"nodedef\":9113,\"actevalobj\":504,\"indicator\":7401,\"area\":11,\"defroleid\":{\"id\":91131},"
                + "\"roleweight\":50.0,\"turnoversort\":1,\"entryentity\":[{\"handlerid\":{\"id\":2003},\"id\":100017}],\"id\":100016}"), out::toString);
    }

    @Test
    void jb28ReopensWithTheSavedSettingsAndKeepsOneRole() throws IOException {
        JSONObject script = example("evaluator-jb28");
        // Seeds a saved setting for the second role alone, with weight 100 and turnover order 2.
        script.getJSONObject("data").put("epa_crossevaluator", JSON.parse("[{\"id\": 7601, \"nodedef\": 9113, \"actevalobj\": 504, \"indicator\": 7401,"
                + " \"area\": 11, \"defroleid\": 91132, \"roleweight\": 100, \"turnoversort\": 2, \"entryentity\": [{\"handlerid\": 2001}]}]"));
        script.put("steps", JSON.parse("[{\"rowclick\": \"entryentity\", \"row\": 2}, {\"select\": [741], \"form\": \"epa_evalobjindlist_corss\"},"
                + " {\"op\": \"seteval\", \"form\": \"epa_evalobjindlist_corss\"}, {\"selectrows\": \"entryentity\", \"rows\": [1]},"
                + " {\"set\": \"enable\", \"value\": false, \"entry\": \"entryentity\", \"row\": 1}]"));
        List<String> out = run(script);
        // the role without a setting comes disabled and empty
        assertTrue(out.contains("epa_setevaluator_corss: updateView entryentity [{flowdefrole=91131, roleweight=0, enable=false}, "
                + "{flowdefrole=91132, roleweight=100, enable=true}]"), out::toString);
        assertTrue(out.contains("epa_setevaluator_corss: showErrorNotification 至少启用一个角色。"), out::toString);
    }

    @Test
    void jb28NeedsObjectsStillWaitingToStart() throws IOException {
        JSONObject script = example("evaluator-jb28");
        script.getJSONObject("data").getJSONArray("epa_actevalobjind").stream().map(JSONObject.class::cast)
                .filter(row -> row.getLongValue("id") == 741).forEach(row -> row.put("actevalobj", JSON.parse("{\"id\": 502}")));
        script.put("steps", JSON.parse("[{\"rowclick\": \"entryentity\", \"row\": 2}, {\"select\": [741], \"form\": \"epa_evalobjindlist_corss\"},"
                + " {\"op\": \"seteval\", \"form\": \"epa_evalobjindlist_corss\"}]"));
        List<String> out = run(script);
        assertTrue(out.contains("epa_evalobjindlist_corss: showMessage 存在不可设置的数据，请关闭弹窗后刷新页面 评估对象-陈六（E3004）：已不在绩效评估-待启动，不可设置"),
                out::toString);
        assertFalse(starts(out, "epa_evalobjindlist_corss: showForm"), out::toString);
    }

    @Test
    void jb29ExportsTheEvaluatorSettings() throws IOException {
        List<String> out = run(example("evaluator-jb29"));
        // one file, one sheet per node kind
        String url = out.stream().filter(l -> l.matches("epa_setevaluator_base: download tempfile/download\\.do\\?name=导出列表_设置评估人_\\d{14}\\.xls"))
                .findFirst().orElseThrow(() -> new AssertionError(out)).substring("epa_setevaluator_base: download ".length());
        // Reads the cached bytes as an old-format .xls workbook. The try block closes it.
        try (Workbook workbook = new HSSFWorkbook(new ByteArrayInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().get(url)))) {
            assertEquals(2, workbook.getNumberOfSheets());
            // The whole-node sheet has a header and one row per object, node and role in turnover
            // order. Empty evaluators show as blank cells.
            assertEquals(List.of("[绩效档案编码, 姓名, 工号, 挂靠行政组织, 流程名称, 节点名称, 角色名称, 流转顺序, 评估人, 手动设置, 岗位, 所属公司]",
                    "[PF0004, 陈六, E3004, 华东销售部, 标准评估流程, 自评, 员工本人, 1, , 否, 销售代表, 星河科技]",
                    "[PF0004, 陈六, E3004, 华东销售部, 标准评估流程, 上级评, 直接上级, 1, 赵经理（U2001）, 是, 销售代表, 星河科技]",
                    "[PF0004, 陈六, E3004, 华东销售部, 标准评估流程, 上级评, 部门负责人, 2, 钱总监（U2002）, 否, 销售代表, 星河科技]"),
                    rows(workbook.getSheet("设置评估人_整单节点")));
            // The cross-node sheet has one row per indicator, without a turnover column.
            assertEquals(List.of("[绩效档案编码, 姓名, 工号, 挂靠行政组织, 指标名称, 流程名称, 节点名称, 角色评估人, 手动设置, 岗位, 所属公司]",
                    "[PF0004, 陈六, E3004, 华东销售部, 客户满意度, 标准评估流程, 交叉评, , 否, 销售代表, 星河科技]",
                    "[PF0004, 陈六, E3004, 华东销售部, 团队协作, 标准评估流程, 交叉评, , 否, 销售代表, 星河科技]"),
                    rows(workbook.getSheet("设置评估人_交叉节点")));
        }
        List<String> noperm = run(example("evaluator-jb29-noperm"));
        // Without the right, the export shows an error and no download line appears.
        assertTrue(noperm.contains("epa_setevaluator_base: showErrorNotification 无考核活动的执行过程管理权限"), noperm::toString);
        assertFalse(starts(noperm, "epa_setevaluator_base: download"), noperm::toString);
    }

    /** Each row of the sheet as its cells' text. */
    static List<String> rows(Sheet sheet) {
        List<String> rows = new ArrayList<>();
        for (Row row : sheet) {
            List<String> cells = new ArrayList<>();
            // Row iteration skips cells that were never created, and getStringCellValue reads a
            // blank cell as "" but throws on a numeric one. The expected rows therefore assume
            // every cell, including "1", was written as text.
            row.forEach(cell -> cells.add(cell.getStringCellValue()));
            // List.toString gives "[a, b]", which is the form the expected strings use.
            rows.add(cells.toString());
        }
        return rows;
    }
}
