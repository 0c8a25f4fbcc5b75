/*
 * Runs the overall-evaluation grid, its batch-evaluate and batch-return dialogs, the multi-person
 * detail and the node-record view through FormHost with examples/evaloverall-*.json,
 * evaladj-jc25.json and evalmulti-*.json. Each test runs one or two scripts and checks the output
 * lines. Exact lines are checked with contains, and save lines are checked with has, which only
 * needs a prefix and fragments. Save lines show the JSON written for a summary record or a flow
 * task, so task status codes such as "20", "30", "40" and "80" are asserted directly.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

/**
 * JC23-JC27: the overall-evaluation grid, its batch evaluation and rejection, the multi-person detail and the node records,
 * run through FormHost with examples/evaloverall-jc23..jc27*.json and examples/evalmulti-*.json.
 */
class EvalOverallTest {

    static List<String> run(String name) throws IOException {
        return FormHost.run(Files.readString(Path.of("examples/" + name + ".json"), StandardCharsets.UTF_8));
    }

    /**
     * True when some line starts with the prefix and contains every part in any order.
     */
    static boolean has(List<String> out, String prefix, String... parts) {
        return out.stream().anyMatch(l -> l.startsWith(prefix) && List.of(parts).stream().allMatch(l::contains));
    }

    @Test
    void jc23ScoresSavesAndSubmitsTheOverallTasks() throws IOException {
        List<String> out = run("evaloverall-jc23");
        // Scoring writes a summary record tied to task 9121 with a score of 92, level "1" and the
        // comment.
        assertTrue(has(out, "saved epa_sumevalrecord", "\"flowrutask\":9121", "\"ose\":92", "\"ole\":\"1\"", "\"eval\":\"业绩优秀\""), out::toString);
        assertTrue(out.contains("epa_evaloverall: showTipNotification 只能选择一条数据。"), out::toString);
        // Batch submission reports 2 total and 1 success; the failed person is listed because the
        // overall comment is required.
        assertTrue(out.contains("epa_evaloverall: showForm epa_evaloverall_batchmsg {fail=[\"李四 E3002 总评语字段为必填项。\"], success=1, total=2}"), out::toString);
        // Submitting sets the task to status "40".
        assertTrue(has(out, "saved pbs_flowrutask 9121", "\"taskstatus\":\"40\""), out::toString);
        // Submitting a task outside the waiting or in-progress states is refused.
        assertTrue(out.contains("epa_evaloverall: showErrorNotification 待评估或者评估中任务才可提交。"), out::toString);
        List<String> none = run("evaloverall-jc23-notask");
        // An invalid or foreign task cancels opening the grid.
        assertTrue(none.contains("epa_evaloverall: openCancelled 该任务已失效或不属于当前处理人。"), none::toString);
    }

    @Test
    void jc24BatchEvaluatesTheWaitingTasks() throws IOException {
        List<String> out = run("evaloverall-jc24");
        // Batch evaluation first refuses a selection containing a task in another state.
        assertTrue(out.contains("epa_evaloverall: showErrorNotification 仅“待评估”及“评估中”的任务支持批量评估操作。"), out::toString);
        assertTrue(out.contains("epa_batcheval: showTipNotification 请填写总分、总评语。"), out::toString);
        // The dialog returns score 88, level 2 and the comment to the grid only after its
        // empty-field tip.
        assertTrue(out.contains("epa_batcheval: returnDataToParent {eval=季度表现良好, ole=2, ose=88}"), out::toString);
        assertTrue(out.contains("epa_evaloverall: showSuccessNotification 保存成功。"), out::toString);
        // The batch result is saved on the long task id, and the task moves to "30" (saved but not
        // submitted).
        assertTrue(has(out, "saved epa_sumevalrecord", "\"flowrutask\":1900000009121", "\"ose\":88", "\"ole\":\"2\""), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 1900000009121", "\"taskstatus\":\"30\""), out::toString);
    }

    @Test
    void jc25ReturnsTheTaskToThePreviousRole() throws IOException {
        List<String> out = run("evaloverall-jc25");
        assertTrue(out.contains("epa_evaloverall: showTipNotification 请选择要执行的数据。"), out::toString);
        assertTrue(out.contains("epa_batchreject: showTipNotification 请填写退回原因。"), out::toString);
        assertTrue(out.contains("epa_evaloverall: showSuccessNotification 退回成功。"), out::toString);
        // Returning sets the current task to "80" with the reason, and the previous role's task
        // 9111 becomes "20" again and is marked as rolled back.
        assertTrue(has(out, "saved pbs_flowrutask 9121", "\"taskstatus\":\"80\"", "请补充季度销售数据后重新评估"), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 9111", "\"taskstatus\":\"20\"", "\"isrollbacked\":true"), out::toString);
        // the same dialog returns an adjustment task from the adjustment grid
        List<String> adj = run("evaladj-jc25");
        assertTrue(adj.contains("epa_evaladjustment: showSuccessNotification 退回成功。"), adj::toString);
        // The same return dialog used from the adjustment grid also sets its task to "80" with its
        // own reason.
        assertTrue(has(adj, "saved pbs_flowrutask 9121", "\"taskstatus\":\"80\"", "调整依据不足"), adj::toString);
    }

    @Test
    void jc26EvaluatesOnePersonInTheDetailSortsAndStopsOnAReturnedTask() throws IOException {
        List<String> out = run("evaloverall-jc26");
        assertTrue(has(out, "saved epa_sumevalrecord", "\"flowrutask\":9121", "\"ose\":88", "\"ole\":\"2\""), out::toString);
        // After one person is evaluated in the detail, a refresh passes the new score and level
        // back with the task id.
        assertTrue(out.contains("epa_evalmulti_detail: operation refresh success {flowrutask=9121, ishasright=true, ole=2, ose=88}"), out::toString);
        assertTrue(has(out, "epa_evalmulti_detail: updateView entryentity [{actevalobj=901", "olevalue=2, ole=B, ose=88.00, taskstatus=30"), out::toString);
        // sorted by number, descending: 李四 (E3002) comes first
        assertTrue(out.contains("epa_evalmulti_detail: operation sort_confirm success"), out::toString);
        // After the sort, the first card must be object 902, whose number E3002 sorts before the
        // other in descending order.
        assertTrue(has(out, "epa_evalmulti_detail: updateView entryentity [{actevalobj=902"), out::toString);
        // Opening a task that has been returned is refused in the single detail.
        assertTrue(out.contains("epa_evaloverall_detail: showErrorNotification 任务已退回。"), out::toString);
    }

    @Test
    void jc27ShowsTheNodeRecordsOfTheObject() throws IOException {
        List<String> out = run("evaloverall-jc27");
        // The node map key joins node id, node name and weight with the literal separator; ndrMap
        // carries the node's score 86.
        assertTrue(has(out, "epa_evaloverall_view: showForm epa_actevalind_flownode", "8011__SEPARATOR__上级评估__SEPARATOR__60",
                "\"soe\":\"86\"", "\"ole\":\"B\"", "\"modifierName\":\"赵经理\"", "ndrMap={8011:86}"), out::toString);
    }

    @Test
    void jc27MasksTheHandlerOfAnAnonymousNode() throws IOException {
        List<String> out = run("evaloverall-jc27-anonymous");
        // On an anonymous node the handler name is masked as "***".
        assertTrue(out.contains("epa_actevalind_flowrole: setText nameap ***"), out::toString);
        // No output line may reveal the handler's real name.
        assertTrue(out.stream().noneMatch(l -> l.contains("赵经理")), out::toString);
    }

    @Test
    void jc26HistoryOpensWhenTheCurrentNodeHasNoPermissionSettings() throws IOException {
        List<String> out = run("evalmulti-history");
        // With no permission settings on the current node, the history still opens, with an empty
        // record list and maxRoleCount set to Integer.MAX_VALUE.
        assertTrue(out.contains("epa_evalmulti_detail: showForm epa_actevalind_flownode {flowNodeMap={\"8011__SEPARATOR__上级评估__SEPARATOR__60\":[]}, "
                + "maxRoleCount=2147483647, ndrMap={8011:\"86\"}}"), out::toString);
    }

    @Test
    void jc26HistoryKeepsTheRecordOfANodeWhoseOtherTaskHasNone() throws IOException {
        List<String> out = run("evalmulti-history-shared");
        // A node's record stays in the history even when another task on the same node has none.
        assertTrue(has(out, "epa_evalmulti_detail: showForm epa_actevalind_flownode", "60\":[{\"modifierName\":\"赵经理\"}]"), out::toString);
    }

    @Test
    void jc26NextToATaskLeftOutByTheStatusFilterSelectsTheFirstRow() throws IOException {
        List<String> out = run("evalmulti-next-filtered");
        // When "next" points to a task that the status filter hides, the first row is selected
        // instead.
        assertTrue(has(out, "epa_evalmulti_detail: updateView entryentity [{actevalobj=901, flowrutask=9121", "selected=1", "taskstatus=20, selected=1, isshowtaskstatus=1}]"), out::toString);
    }
}
