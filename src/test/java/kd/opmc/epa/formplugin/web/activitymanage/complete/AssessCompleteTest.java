/*
 * Runs the assessment-completion forms end to end: each test reads a script from examples/, passes
 * its text to FormHost.run and checks the returned output lines. A line is either a form key plus
 * a UI action, such as "epa_assesscomplete: showConfirm ...", or a store write in the form "saved
 * <entity> <id> <json>". Each test runs a success script and then an error script. Each error case
 * also checks for a tip or a cancelled operation, and in one case it checks that no matching save
 * line appears.
 */
package kd.opmc.epa.formplugin.web.activitymanage.complete;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

/**
 * JC11-JC13: ending an activity, filing completed results and a completed object's detail, run through FormHost with
 * examples/complete-*.json.
 */
class AssessCompleteTest {

    /**
     * Key that FormHost puts before every output line of the completion list form; expected action
     * text is appended to it.
     */
    private static final String LIST = "epa_assesscomplete: ";

    private static List<String> run(String name) throws IOException {
        // The path is relative to the working directory, so the tests must run where examples/ can
        // be found; a missing script fails the test with the IOException.
        return FormHost.run(Files.readString(Path.of("examples/" + name + ".json"), StandardCharsets.UTF_8));
    }

    /**
     * Each expected line must match an output line exactly, embedded newlines and spacing
     * included; on failure the message prints the whole output.
     */
    private static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> line + " not in " + out);
        }
    }

    /**
     * Prefix match, used where only the start of a long saved-JSON line is checked.
     */
    private static boolean any(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    @Test
    void jc11EndsTheActivityOnlyWhenAllObjectsAreDone() throws IOException {
        List<String> out = run("complete-jc11");
        has(out, LIST + "showConfirm 考核活动将结束，继续结束吗？ [complete]",
                LIST + "operation complete_confirm success {systeminvoke=true}", LIST + "showSuccessNotification 结束成功");
        // The status "40" must directly follow the name in the saved JSON, so this check depends
        // on the field order of the saved activity.
        assertTrue(any(out, "saved epa_activity 1 {\"id\":1,\"number\":\"001\",\"name\":\"2026Q1销售部考核活动\",\"activitystatus\":\"40\""));

        out = run("complete-jc11-err");
        has(out, LIST + "showTipNotification 考核活动中存在评估对象未完成考核，不可结束。", LIST + "operation complete cancelled");
        // An unfinished object cancels the operation before any write, so no activity save line
        // may appear.
        assertFalse(any(out, "saved epa_activity"));
    }

    @Test
    void jc12FilesCompletedResultsAndReportsFiledOnes() throws IOException {
        List<String> out = run("complete-jc12");
        has(out, LIST + "showMessage 归档成功，共3条数据，成功1条，失败2条 评估对象“李四 E002”：结果已归档\n评估对象“王五 E003”：已不在考核完成状态\n");
        // The two conditions are separate stream checks, so the status "20" fragment may sit on
        // any output line, not necessarily the save of row 111.
        assertTrue(any(out, "saved epa_actevalobj 111 ") && out.stream().anyMatch(l -> l.contains("\"ressyncstatus\":\"20\"")));
        // Of three objects only 111 is filed; the message reports 3 rows with 1 success and 2
        // failures, one already filed and one no longer completed, and neither failed row may be
        // saved.
        assertFalse(any(out, "saved epa_actevalobj 112 ") || any(out, "saved epa_actevalobj 113 "));
    }

    @Test
    void jc13ShowsTheDetailAndModificationRecords() throws IOException {
        String detail = "epa_complete_evalinfo: ";
        List<String> out = run("complete-jc13");
        has(out, detail + "setText assessscopelab 销售部全员", detail + "setText adminorg 华东销售部",
                detail + "showForm epa_genarearesult pk=3000000041 VIEW {confid=11, consistentwitharea=true, evalway=1,"
                        + " issupcalcsum=false, numaccuracy=2, ruleid=5, scaletype=1, scorecalcway=2, scoresystem=9}",
                detail + "setText topsoplabel 86.50", detail + "setText toploplabel B",
                detail + "updateView sumrecordentry [{handler=张三, flowrunode=员工自评, flowrurole=8111, ose=88.00, ole=B,"
                        + " eval=自评：目标基本完成}, {handler=赵经理, flowrunode=上级评估, flowrurole=8121, ose=86.50, ole=B,"
                        + " eval=整体达标，回款需加强}]",
                detail + "addTips allowexceedlab 评估表上限分：120\r\n评估表下限分：-10",
                "epa_complete_evalmodinfo: updateView entryentity [{objsetscorerecord=301, ose=86.46, ole=B},"
                        + " {objsetscorerecord=302, ose=88.00, ole=-}]",
                detail + "showForm epa_sumarearecord_dv {assessformId=5}");

        out = run("complete-jc13-err");
        has(out, LIST + "showTipNotification 评估对象未参与评估流程，无评估详情记录");
        // With no evaluation records the list shows a tip and must not open any form.
        assertFalse(any(out, LIST + "showForm"));
    }
}
