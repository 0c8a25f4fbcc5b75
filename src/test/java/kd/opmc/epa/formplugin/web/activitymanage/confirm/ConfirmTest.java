/*
 * Runs the result-confirmation pages through FormHost with examples/confirm-*.json scripts and
 * checks the output lines. Each line names the form that produced it, such as the to-be-confirmed
 * list, the confirming list, the employee detail, the process page or a dialog, or reports a store
 * write as "saved <entity> [id] <json>". Most tests run a success script, then variants and an
 * error script, reassigning out each time. The helpers differ in strictness: has needs exact
 * lines, saved needs the first save of a row to contain JSON fragments, and any needs only a
 * prefix.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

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
 * JC1-JC10: starting, monitoring, urging, changing, re-initiating and ending result confirmation, the employee's own
 * confirmation, the detail and record pages and the confirmed list, run through FormHost with examples/confirm-*.json.
 */
class ConfirmTest {

    /**
     * Form keys that prefix expected lines; the text before the colon tells which form emitted the
     * line.
     */
    private static final String TOBE = "epa_tobeconfirm: ";

    private static final String LIST = "epa_confirming: ";

    private static final String DETAIL = "epa_actevalobj_confirm: ";

    private static final String PAGE = "epa_processmanage: ";

    /**
     * Same loader as in the other tests: the script path is relative to the working directory.
     */
    private static List<String> run(String name) throws IOException {
        return FormHost.run(Files.readString(Path.of("examples/" + name + ".json"), StandardCharsets.UTF_8));
    }

    private static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> line + " not in " + out);
        }
    }

    /** The store line that saved this row, checked to hold these JSON fragments. */
    private static void saved(List<String> out, String entityAndId, String... fragments) {
        // Only the first matching save is checked, so a later save of the same row is never
        // inspected. The appended space stops "epa_actevalobj 11" from matching a save of 111. An
        // entity passed without an id, such as "epa_actobjrecord", matches a save of any id.
        String line = out.stream().filter(l -> l.startsWith("saved " + entityAndId + " ")).findFirst().orElse(null);
        // Checked before the loop, so the fragment checks below never run on a null line.
        assertTrue(line != null, () -> entityAndId + " not saved in " + out);
        for (String fragment : fragments) {
            assertTrue(line.contains(fragment), () -> fragment + " not in " + line);
        }
    }

    private static boolean any(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    @Test
    void jc1StartsConfirmationAndReportsRecalculatingAndDisabledPersons() throws IOException {
        List<String> out = run("confirm-jc1");
        // Starting confirmation for object 111 sends a message to user 1091, while 112 and 113
        // stay in the to-be-confirmed list.
        has(out, "epa_actevalobj: message 1802961363883146240 to [1091] {formId=epa_actevalobj_confirm, pkId=111} 结果确认-启动 for 111",
                TOBE + "showSuccessNotification 启动确认成功。", TOBE + "list epa_actevalobj rows [112, 113]");
        // The object moves to node 8 at index 3 with status "20", and the confirmation score 95.0
        // and level "1" are stored on it.
        saved(out, "epa_actevalobj 111", "\"assessnode\":{\"id\":8},\"nodeindex\":3,\"nodestatus\":\"20\"", "\"cfsop\":95.0,\"cflop\":\"1\"");
        // Starting also writes a history record that points back to object 111 with the same
        // status.
        saved(out, "epa_actobjrecord", "\"actevalobj\":111", "\"nodestatus\":\"20\"");

        // with an enabled confirmation workflow the objects are submitted to it, and a disabled user is no obstacle
        out = run("confirm-jc1-wf");
        has(out, TOBE + "showSuccessNotification 启动确认成功。");
        saved(out, "epa_actevalobj_confirm 113", "\"nodestatus\":\"20\"");
        // On the workflow path the objects are submitted to the workflow, and no direct message
        // may be sent.
        assertFalse(any(out, "epa_actevalobj: message"));

        out = run("confirm-jc1-err");
        // The result dialog counts 1 success and 2 failures and gives one reason line per failed
        // person, a recalculation in progress and a disabled account.
        has(out, "epa_confirmtpl: setText sucessnumlab 1", "epa_confirmtpl: setText failnumlap 2",
                "epa_confirmtpl: setText labelap11 李四PF002：员工考核评估重算中，请稍后启动确认。",
                "epa_confirmtpl: setText labelap12 王五PF003：员工已在平台禁用。");
        assertFalse(any(out, "saved epa_actevalobj 112") || any(out, "saved epa_actevalobj 113"));
    }

    @Test
    void jc2ShowsHandlersStartTimesAndGuardsTheFlowChart() throws IOException {
        List<String> out = run("confirm-jc2");
        // Row lines show scores with two decimals and show display text instead of level and
        // status codes; an object with no handler prints an empty currenthandler.
        has(out, LIST + "row 111 {cfsop=95.00, cflop=优秀, assessstarttime=2026-04-02 10:00:00, currenthandler=王五U093, nodestatus=确认中, operation=查看确认记录}",
                LIST + "row 112 {cfsop=80.00, cflop=良好, assessstarttime=2026-04-03 11:00:00, currenthandler=李四U002, nodestatus=确认中, operation=查看确认记录}",
                LIST + "row 113 {cfsop=60.00, cflop=合格, assessstarttime=2026-04-03 11:00:00, currenthandler=, nodestatus=待申诉, operation=查看确认记录}",
                LIST + "showTipNotification 仅可查看单条数据流程图。", LIST + "operation viewflowchart success",
                LIST + "showTipNotification 单据不在流程中，无法查看流程图。");
    }

    @Test
    void jc3UrgesByWorkflowOrMessageOnlyConfirmingResults() throws IOException {
        List<String> out = run("confirm-jc3");
        has(out, LIST + "showConfirm 已选择2人，发起催办后，对应人员将收到通知。 [confirm_urge]",
                "epa_actevalobj: message 1802962625622061056 to [1092] {formId=epa_actevalobj_confirm, pkId=112} 结果确认-催办 for 112",
                LIST + "showSuccessNotification 催办消息发送成功。");
        // The workflow-backed object gets a reminder on process instance 9001 for assignee 1093,
        // while object 112 gets a direct message instead.
        saved(out, "wf_reminder", "\"procinstid\":9001", "2026Q1销售部考核活动中张三（工号：PF001）的结果请尽快处理。", "\"assignees\":\"1093\"");

        out = run("confirm-jc3-err");
        has(out, "epa_confirmtpl: setText labelap11 王五PF003：仅支持对状态为“确认中”的绩效结果进行催办。");
    }

    @Test
    void jc4ChangesADisputedResultAndRestartsConfirmation() throws IOException {
        List<String> out = run("confirm-jc4");
        has(out, "epa_confirmuptrestpl: returnDataToParent {level=2, reason=补充了季度销售数据, score=78.0}",
                LIST + "showSuccessNotification 启动确认成功。");
        // The changed score 78.0 and level "2" are stored both on the object and in a score record
        // that keeps the reason.
        saved(out, "epa_actevalobj 113", "\"nodestatus\":\"20\"", "\"cfsop\":78.0,\"cflop\":\"2\"");
        saved(out, "epa_objsetscorerecord", "\"score\":78.0,\"level\":\"2\",\"reason\":\"补充了季度销售数据\"");

        out = run("confirm-jc4-whole");
        has(out, LIST + "showSuccessNotification 启动确认成功。");
        // In the whole-form variant the score is saved as 78 without a decimal, so the fragment
        // must match that exact form.
        saved(out, "epa_actevalobj 113", "\"cfsop\":78,\"cflop\":\"2\"");

        out = run("confirm-jc4-err");
        has(out, LIST + "showTipNotification 不支持批量修改结果，请重新选择单条数据。",
                LIST + "showTipNotification 仅支持修改状态为“不认同”绩效结果。",
                "epa_confirmuptrestpl: showFieldTip scorefield Error 已超出评分限制最低/最高分范围[0~100]",
                "epa_confirmuptrestpl: showErrorNotification 请填写“确认等级”。");
        // None of the four error paths may write: the batch selection, the wrong status, the score
        // outside 0 to 100 and the missing level are all refused.
        assertFalse(any(out, "saved"));
    }

    @Test
    void jc5ReinitiatesOnlyDisagreedResults() throws IOException {
        List<String> out = run("confirm-jc5");
        has(out, LIST + "showSuccessNotification 再次发起成功");
        saved(out, "epa_actevalobj 113", "\"nodestatus\":\"20\"", "\"cfsop\":60.0,\"cflop\":\"3\"");

        out = run("confirm-jc5-err");
        has(out, LIST + "showErrorNotification 仅支持状态为“不认同”的绩效结果，再次发起确认。");
        assertFalse(any(out, "saved"));
    }

    @Test
    void jc6EndsTerminatedResultsSingleOrBatch() throws IOException {
        List<String> out = run("confirm-jc6");
        has(out, LIST + "showSuccessNotification 已结束确认");
        // Ending a terminated result sets assessment status "30" and clears the current node.
        saved(out, "epa_actevalobj 112", "\"assessstaus\":\"30\",\"assessnode\":null", "\"cfsop\":91.0,\"cflop\":\"1\"");
        // the process page's tabs count what their lists show: the completed object in the confirmed tab
        has(out, LIST + "list epa_actevalobj rows [111, 113]", PAGE + "setText confirmingap 确认中（2）", PAGE + "setText confirmedap 已完成（1）");

        // a changed score sets the level of its row (the batch dialog's own rule)
        out = run("confirm-jc6-multi");
        has(out, "epa_confirmendmultitpl: setText labelap1 1", LIST + "showSuccessNotification 已结束确认");
        // The batch dialog writes a history record with status "70" and the chosen score 91.0 and
        // level "1".
        saved(out, "epa_actobjrecord", "\"actevalobj\":112", "\"nodestatus\":\"70\"", "\"ose\":91.0,\"ole\":\"1\"");

        out = run("confirm-jc6-err");
        has(out, LIST + "showTipNotification 仅可结束确认状态为“已终止”的绩效结果。",
                "epa_confirmendmultitpl: showErrorNotification 请输入第1行的“绩效等级”\r\n");
        assertFalse(any(out, "saved"));
    }

    @Test
    void jc7TheEmployeeAgreesOrDisagrees() throws IOException {
        List<String> out = run("confirm-jc7");
        // After agreeing, both decision buttons are hidden so the employee cannot answer twice.
        has(out, DETAIL + "showSuccessNotification 结果确认已完成", DETAIL + "setVisible false agree,disagree");
        saved(out, "epa_actevalobj 111", "\"nodestatus\":\"30\"");

        out = run("confirm-jc7-disagree");
        // The disagree dialog first rejects an empty reason, and the second attempt with a reason
        // is saved as status "40".
        has(out, "epa_confirmtpl_disagree: showFieldTip reason Error 值不能为空", DETAIL + "showSuccessNotification 结果不认同，已反馈。");
        saved(out, "epa_actevalobj 112", "\"nodestatus\":\"40\"", "\"description\":\"季度回款未计入\"");

        out = run("confirm-jc7-err");
        // When the status has already changed, the confirm operation is cancelled and nothing is
        // saved.
        has(out, DETAIL + "showTipNotification 确认状态已改变，无法执行此操作。", DETAIL + "operation confirm_complete cancelled");
        assertFalse(any(out, "saved"));
    }

    @Test
    void jc8ShowsTheDetailWithAreasSummaryAndRecordDialogs() throws IOException {
        String info = "epa_confirmmsg_info: ";
        List<String> out = run("confirm-jc8");
        has(out, LIST + "showForm epa_actevalobj_confirm pk=501 VIEW {}", DETAIL + "setVisible false disagree,agree",
                info + "setText assgrouplab 销售组", info + "setText bottomsoplabel 86.50", info + "setText toploplabel B",
                "epa_genareaconfirm: setText lblareaname 业绩指标（70.00%）", "epa_customareaconfirm: setCaption customfield1 本期总结",
                "epa_confirm_genareatpl: setFormTitle 评估详情-销售额（50.00%）");
        // Only the start of the summary grid is checked, so rows after the first may differ.
        assertTrue(any(out, "epa_confirm_sumareatpl: updateView sumrecordentry [{handler=张三, sumrecord=971, flowrunode=员工自评,"
                + " flowrurole=8111, nodeweight=40, roleweight=100, ose=88.00, evaldes=自评：目标基本完成, ole=B}"));
        assertTrue(any(out, "epa_confirm_genareatpl: updateView entryentity [{handler=张三, indrecord=61, flowrunode=员工自评,"
                + " flowrurole=8111, nodeweight=40, roleweight=100, ose=85.00, evaldes=超额完成}"));

        out = run("confirm-jc8-person");
        has(out, "epa_confirm_personinfo: setText value1 华东公司", "epa_confirm_personinfo: setText value4 2021-07-01",
                "epa_confirm_personinfo: setVisible false ap5");

        out = run("confirm-jc8-err");
        has(out, DETAIL + "showErrorNotification null的评估记录不存在。");
        assertFalse(any(out, DETAIL + "showForm"));
    }

    @Test
    void jc9ShowsTheConfirmationHistory() throws IOException {
        List<String> out = run("confirm-jc9");
        // A single updateView line must hold both the confirming record and the later
        // pending-appeal record, whose level prints as "-".
        assertTrue(out.stream().anyMatch(l -> l.startsWith("epa_confirm_record: updateView entryentity [{nodestatus=确认中, label=确认结果：, ose=60.00, ole=合格,")
                && l.contains("{nodestatus=待申诉, label=确认结果：, ose=60.00, ole=-,")), () -> out.toString());
        has(out, "epa_confirm_record: setVisible false flexpanelap2,labelap511,labelap5111");

        List<String> none = run("confirm-jc9-err");
        // For an object without records the history form draws neither the grid nor the hidden
        // panels.
        assertFalse(any(none, "epa_confirm_record: updateView") || any(none, "epa_confirm_record: setVisible"));
    }

    @Test
    void jc10ListsConfirmedResultsWithTheirTimes() throws IOException {
        String list = "epa_confirmed: ";
        List<String> out = run("confirm-jc10");
        // Row 114 has no start or end time, so both print as empty strings.
        has(out, list + "row 111 {cfsop=95.00, cflop=优秀, assessstarttime=2026-04-02 10:00:00, assessendtime=2026-04-04 16:30:00, operation=查看确认记录}",
                list + "row 112 {cfsop=91.00, cflop=优秀, assessstarttime=2026-04-03 11:00:00, assessendtime=2026-04-06 10:00:00, operation=查看确认记录}",
                list + "row 114 {cfsop=70.00, cflop=合格, assessstarttime=, assessendtime=, operation=查看确认记录}",
                list + "operation refresh success", list + "list epa_actevalobj rows [111, 114, 112]", PAGE + "setText confirmedap 已完成（3）");

        // when confirmation is not the flow's last node, only objects with a confirmed record are listed
        has(run("confirm-jc10-notlast"), list + "list epa_actevalobj rows [111, 112]", PAGE + "setText confirmedap 已完成（2）");

        out = run("confirm-jc10-err");
        // Without both permissions the refresh is cancelled after the error.
        has(out, list + "showErrorNotification 需“考核活动”的“查询”和“执行过程管理”权限，请联系管理员。", list + "operation refresh cancelled");
    }
}
