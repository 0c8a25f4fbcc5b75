/*
 * Checks the performance summary lists by running examples through FormHost and comparing output
 * lines, mostly as whole lines through has, which asserts each line in turn. script swaps in new
 * steps and row finds a data row by id, so a test can change a rule or a flag before running. Each
 * variant parses the example afresh, so a change made for one run never reaches another. Several
 * expected scores can be traced by hand from the weights and period results that the jd30 dialog
 * shows.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * JD30-JD36: the performance summary of an activity's objects (to-be-summarized and completed lists and what they
 * open), run through FormHost with the data of examples/perfsummary-*.json.
 */
class PerfSummaryTest {

    /**
     * Ends with ": " so that LIST + text forms a complete expected line.
     */
    private static final String LIST = "epa_tobeperfsum: ";

    private static JSONObject example(String name) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples/perfsummary-" + name + ".json"), StandardCharsets.UTF_8),
                Feature.OrderedField);
    }

    private static List<String> run(JSONObject script) {
        return FormHost.run(script.toJSONString());
    }

    private static List<String> run(String name) throws IOException {
        return run(example(name));
    }

    /** The example with other steps. */
    private static JSONObject script(String name, String steps) throws IOException {
        JSONObject script = example(name);
        // The parsed array replaces the example's steps whole; none of the old steps remain.
        script.put("steps", JSON.parseArray(steps));
        return script;
    }

    private static JSONObject row(JSONObject script, String entity, long id) {
        JSONArray rows = script.getJSONObject("data").getJSONArray(entity);
        // Returns the live row object, so put on it changes the script; when no row has the id,
        // orElseThrow throws NoSuchElementException and the test fails.
        return rows.stream().map(r -> (JSONObject) r).filter(r -> r.getLongValue("id") == id).findFirst().orElseThrow();
    }

    /**
     * Unlike has in the other tests, this one takes whole lines and asserts each in turn, stopping
     * at the first one absent; the failure message is built only when needed.
     */
    private static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> line + " not in " + out);
        }
    }

    /**
     * Counts every line with the prefix, so repeated saves of one kind each count.
     */
    private static long count(List<String> out, String start) {
        return out.stream().filter(l -> l.startsWith(start)).count();
    }

    @Test
    void jd30CalculatesFinishesAndSkipsTheSummary() throws IOException {
        List<String> out = run("jd30");
        // Worked case for 202: periods weighted 20, 20 and 30 with results 70, 75 and 80 give
        // (1400+1500+2400)/70 = 75.71, which matches both the row and the dialog score.
        has(out, LIST + "showErrorNotification 无结果汇总记录。",
                LIST + "showMessage 共3条：成功2条，失败1条 王五 P003：无参与汇总的考核结果。",
                LIST + "row 201 {perffile.name=张三, mpgroup.name=, mpsop=88.50, mplop=B}",
                LIST + "row 202 {perffile.name=李四, mpgroup.name=, mpsop=75.71, mplop=B}",
                LIST + "showSuccessNotification 结束汇总成功",
                "epa_mpresultdialog: setText score 75.71/B",
                "epa_mpresultdialog: updateView entryentity [{period=2026Q1, adminorg=销售部, result=70.00|C, number=ACT-Q1,"
                        + " proportion=20.00}, {period=2026Q2, adminorg=销售部, result=75.00|B, number=ACT-Q2, proportion=20.00},"
                        + " {period=2026Q3, adminorg=销售部, result=80.00|B, number=ACT-Q3, proportion=30.00}]",
                LIST + "showSuccessNotification 操作成功",
                LIST + "list epa_actevalobj rows [202]");
        // 201 finished, 203 skipped: both completed the summary node
        assertEquals(2, count(out, "saved epa_actobjrecord"));
    }

    @Test
    void jd30FirstStepSummaryFinishingWithoutResultAndResetAreRefused() throws IOException {
        // Finishing without a summary result fails for that object, and when the summary is the
        // first step the whole function is refused.
        has(run("jd30-errors"), LIST + "showMessage 共1条：成功0条，失败1条 张三 P001：尚无汇总结果，请先汇总计算。",
                LIST + "showErrorNotification 检测到“结果汇总”为考核活动中的首个考核步骤，本功能无法使用。");
        List<String> out = run("jd30-reset");
        // The object that has reached the next node stays in the completed list as row 202, while
        // the other object's record 501 is deleted.
        has(out, "epa_perfsumcompleted: showMessage 共2条：成功1条，失败1条 李四 P002：评估对象已进入下一节点，不能重置汇总结果。",
                "epa_perfsumcompleted: list epa_actevalobj rows [202]", "deleted epa_actobjrecord 501");
    }

    @Test
    void missingPeriodsModesLevelsAndObjectsNoLongerWaiting() throws IOException {
        // Selects 201 and 202 and calculates; each variant below parses its own copy of the
        // example.
        String calc = "[{\"select\": [201, 202]}, {\"op\": \"donothing_sumcal\"}]";
        JSONObject zero = script("jd30", calc);
        row(zero, "epa_mprule", 301).put("erdealrule", 2);
        // 53.00 is the same weighted sum, 5300, divided by 100 instead of 70.
        has(run(zero), LIST + "row 202 {perffile.name=李四, mpgroup.name=, mpsop=53.00, mplop=C}");
        JSONObject notCalc = script("jd30", calc);
        row(notCalc, "epa_mprule", 301).put("erdealrule", 3);
        // With erdealrule 3 the object lacking a Q4 result is not calculated and is reported as a
        // failure.
        has(run(notCalc), LIST + "showMessage 共2条：成功1条，失败1条 李四 P002：缺少Q4的考核结果，不计算汇总结果。");
        JSONObject average = script("jd30", calc);
        row(average, "epa_mprule", 301).put("mpmode", 1);
        row(average, "epa_perfworkflow", 61).put("ismplevelexchange", false);
        // 75.00 is the plain mean of 70, 75 and 80; with ismplevelexchange false both rows show no
        // level.
        has(run(average), LIST + "row 201 {perffile.name=张三, mpgroup.name=, mpsop=87.50, mplop=}",
                LIST + "row 202 {perffile.name=李四, mpgroup.name=, mpsop=75.00, mplop=}");
        // Calculating, ending and calculating again on 201: the second calculation fails because
        // the object has left the waiting list.
        has(run(script("jd30", "[{\"select\": [201]}, {\"op\": \"donothing_sumcal\"}, {\"op\": \"donothing_evalendsum\"},"
                        + " {\"op\": \"donothing_sumcal\"}]")),
                LIST + "showMessage 共1条：成功0条，失败1条 张三 P001：评估对象已不在结果汇总-待汇总列表，操作失败");
    }

    @Test
    void jd31GroupsGetTheirOwnRuleAndItsObjectsAreRecalculated() throws IOException {
        List<String> out = run("jd31");
        has(out, LIST + "operation groupsettingps success {isgroupid=1, mpgroup=701, nodeindex=2, prenode=4}",
                "epa_groupconf: showErrorNotification 该分组已被引用，不支持删除",
                "epa_mpgroupedit: showErrorNotification 权重之和须=100",
                "epa_mpgroupedit: operation save success");
        // reduce keeping b returns the last save of 201, its state after recalculation;
        // orElseThrow fails the test when no such save exists.
        String last201 = out.stream().filter(l -> l.startsWith("saved epa_actevalobj 201")).reduce((a, b) -> b).orElseThrow();
        assertTrue(last201.contains("\"mpsop\":90.00,\"mplop\":\"1\"") && last201.contains("\"mprsource\":\"3\""), last201);
        // The formula's weights 10, 20, 30 and 40 add up to the 100 that the group editor
        // requires.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_mprule") && l.contains("Q1*10%+Q2*20%+Q3*30%+Q4*40%")));
    }

    @Test
    void jd32OneObjectsRuleIsChangedRecalculatedAndReset() throws IOException {
        List<String> out = run("jd32");
        has(out, LIST + "showTipNotification 本功能仅支持单选，请重新选择",
                LIST + "showErrorNotification 参与汇总的数据不能为空。",
                "epa_mpmodifyrule: updateView ruleentryentity [{rulename=Q1.ACT-Q1, percent=20.00, ruletimetag=Q1},"
                        + " {rulename=Q2.ACT-Q2, percent=20.00, ruletimetag=Q2}, {rulename=Q3.ACT-Q3, percent=30.00, ruletimetag=Q3}]",
                "epa_mpmodifyrule: showTipNotification 参与汇总的考核结果的权重和须=100%",
                LIST + "row 201 {perffile.name=张三, mpgroup.name=, mpsop=85.50, mplop=B}",
                LIST + "showSuccessNotification 修改成功，汇总结果已重新计算",
                LIST + "operation resetrule success",
                // after the rule is reset the activity's rule applies again, without the unused Q4 item
                LIST + "row 201 {perffile.name=张三, mpgroup.name=, mpsop=85.71, mplop=B}");
        // endsWith requires isused false to be the saved item's last field, so the check depends
        // on field order.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_mpcalcitem 404") && l.endsWith("\"isused\":false}")));
    }

    @Test
    void jd33ScoresAndLevelsAreModifiedByHand() throws IOException {
        List<String> out = run("jd33");
        has(out, "epa_modifympeval: setComboItems levelfield [601:A, 602:B, 603:C]",
                "epa_modifympeval: showErrorNotification 请填写 李四 P002 的汇总等级",
                "epa_modifympeval: showErrorNotification 汇总得分已超出分数范围：[-9999999999999.99,9999999999999.99]",
                LIST + "showSuccessNotification 操作成功",
                LIST + "row 201 {perffile.name=张三, mpgroup.name=, mpsop=92.00, mplop=A}",
                LIST + "row 202 {perffile.name=李四, mpgroup.name=, mpsop=76.50, mplop=B}");
        // The modify log must hold mpsopgenway "2" directly followed by the reason.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_mpmodifylog") && l.contains("\"mpsopgenway\":\"2\",\"reason\":\"补录\"")));
    }

    @Test
    void jd34ResultsAreExportedAndImported() throws IOException {
        List<String> out = run("jd34");
        // Import check lines for rows 2, 3 and 1, a failed line and a 2 rows line must all appear,
        // in any order, since has does not check sequence.
        has(out, LIST + "showMessage 引出失败，检查引出失败结果： 王五 P003: 评估对象已不在结果汇总-待汇总列表，操作失败",
                LIST + "export epa_actevalobj [ACT-Y, P001, 张三, 88.50, B]",
                "epa_mpresultimportlist: export epa_actevalobj [ACT-Y, P002, 李四, 75.71, B]",
                "epa_mpresultimport: import epa_actevalobj row 2: 第E列的字段“员工姓名”与绩效档案不符。",
                "epa_mpresultimport: import epa_actevalobj row 3: 评估对象已不在结果汇总-待汇总列表。",
                "epa_mpresultimport: import epa_actevalobj row 1: 数据校验正确",
                "epa_mpresultimport: import epa_actevalobj failed",
                "epa_mpresultimport: import epa_actevalobj 2 rows");
        assertEquals(2, count(out, "saved epa_mpmodifylog"));
        // The imported score appears as 91.5, without the two decimals seen elsewhere, so the
        // fragment must match that exact text.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_actevalobj 201") && l.contains("\"mpsop\":91.5,\"mplop\":\"1\"")));
    }

    @Test
    void jd35ObjectsOfOtherPeriodsAreAdded() throws IOException {
        List<String> out = run("jd35");
        // The other-period lookup lists only file 84; adding two files gives one success and one
        // failure for a file that has stopped assessment.
        has(out, "epa_listf7tips: list pmd_perffile rows [84]",
                "epa_actevalobj: operate log addothercycle 确定: 添加非本周期保存成功",
                LIST + "showMessage 共2条数据，添加成功1条，失败1条 钱七 P005：绩效档案已停止考核。",
                LIST + "row 3000000002 {perffile.name=赵六, mpgroup.name=, mpsop=0.00, mplop=}");
        // The node, status and iscurperiod fragment is one substring, so those three keys must be
        // serialized next to each other in that order.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_actevalobj") && l.contains("\"perffile\":84")
                && l.contains("\"assessnode\":5,\"nodestatus\":\"20\",\"iscurperiod\":false")));
        // When the activity's status is not "in progress", the function is refused.
        has(run("jd35-errors"), LIST + "showErrorNotification 考核活动状态不为“执行中”，该功能不可用");
    }

    @Test
    void jd36UnusedCalculationItemsAreDeleted() throws IOException {
        List<String> out = run("jd36");
        has(out, "epa_mpcalcitemquery: row 405 {number=ACT-Q4, calc_perffile.name=张三, timetag=H2, sop=93, lop=A, isused=false}",
                "epa_mpcalcitemquery: showErrorNotification 存在数据被引用，无法删除，请重新选择。",
                "epa_mpcalcitemquery: log 参与汇总的数据: 删除参与汇总的数据成功");
        // Comparing the whole list of deleted lines proves that 405 was the only deletion, the
        // referenced item having been refused.
        assertEquals(List.of("deleted epa_mpcalcitem 405"), out.stream().filter(l -> l.startsWith("deleted")).toList());
    }
}
