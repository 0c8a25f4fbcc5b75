/*
 * Exercises interview tasks through FormHost. These are the per-node task list opened from the
 * process page together with its dialogs, and the task record page where a handler fills in and
 * submits or a reviewer returns. It reuses InterviewObjTest's run, json and has, so scripts come
 * from the examples directory with optional in-memory edits. L names the task list form that
 * prefixes most expected lines.
 */
package kd.opmc.epa.formplugin.web.interview;

import static kd.opmc.epa.formplugin.web.interview.InterviewObjTest.has;
import static kd.opmc.epa.formplugin.web.interview.InterviewObjTest.json;
import static kd.opmc.epa.formplugin.web.interview.InterviewObjTest.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

/**
 * Interview tasks: per flow node on the process page (JE21) and the interview record (JE23), run through FormHost on the examples' scripts, some changed.
 */
class InterviewTaskTest {

    /**
     * The form of the per-node task list, used both to build steps and to match output.
     */
    private static final String L = "epa_intertaskviewlist";

    @Test
    void je21NodeCardsListTheTasksAndTheDialogsReinvokeTheOperations() {
        List<String> out = run("interview-je21");
        // Only the second node's card is pinned, with object count 1; the other entries of the
        // grid are not checked.
        assertTrue(has(out, "epa_interprocess: updateView entryentity [", "{flownode=面谈审核, nodeseq=2, nodeposition=bottom, isselected=false, objnum=1}"),
            out::toString);
        // The node card opens the task list for node 712 with seq 2, with objectscope passed as
        // null.
        assertTrue(out.contains("epa_interprocess: showForm bos_list epa_intertaskviewlist {flownode=712, interact=1, interflow=601, nodeseq=2, objectscope=null}"),
            out::toString);
        assertTrue(out.contains(L + ": list pbs_flowrutask rows [9321]"), out::toString);
        assertTrue(out.contains(L + ": operation urging success {OP_SOURCE=formulate, systeminvoke=true}"), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 9321 ", "\"urgecount\":1"), out::toString);
        // The adjust dialog returns handler 2001 for task 9321, and the list re-invokes
        // adjusthandler with a selection size of 1.
        assertTrue(out.contains("epa_setupinterviewer: returnDataToParent {handlers=[2001], selectIds=[9321]}"), out::toString);
        assertTrue(has(out, L + ": operation adjusthandler success {OP_SOURCE=epa_interprocess, return_str=", "select_size=1, systeminvoke=true}"),
            out::toString);
        assertTrue(has(out, L + ": row 9321 {handler.name=赵经理, taskstatus=20"), out::toString);
        // Returning task 9321 is refused while it is pending. The list then shows task 9311, which
        // is the one the return dialog acts on.
        assertTrue(out.contains(L + ": showErrorNotification 王五 PF0003：赵经理任务状态处于“待处理”不能退回。"), out::toString);
        assertTrue(out.contains(L + ": list pbs_flowrutask rows [9311]"), out::toString);
        assertTrue(out.contains("epa_interviewreturn: setText tipslab 已选择 1 条数据执行退回面谈操作，已完成的节点和角色将依次重新面谈，确定继续吗？"), out::toString);
        // The return dialog refuses an empty reason before the operation runs with the reason that
        // is filled in.
        assertTrue(out.contains("epa_interviewreturn: showErrorNotification 请填写退回原因。"), out::toString);
        assertTrue(out.contains(L + ": operation returnformulate success {reason=面谈记录不完整，请补充改进计划}"), out::toString);
        // the handled task goes back to its handler with the reason; its node is current again
        assertTrue(has(out, "saved pbs_flowrutask 9311 ", "\"taskstatus\":\"20\"", "\"reason\":\"面谈记录不完整，请补充改进计划\""), out::toString);
        assertTrue(has(out, "saved pbs_flowruproc 803 ", "\"currentnode\":{\"id\":8031"), out::toString);
        assertTrue(out.contains(L + ": operation delhandler success {OP_SOURCE=formulate, systeminvoke=true}"), out::toString);
        // Task 9311 is saved twice, first with status "20" and then with "60" after delhandler.
        // has matches each save on its own line, so both checks can pass.
        assertTrue(has(out, "saved pbs_flowrutask 9311 ", "\"taskstatus\":\"60\""), out::toString);
        assertTrue(out.contains("epa_interprocess: close"), out::toString);
    }

    @Test
    void je21TooManyOrDisabledHandlersAreRefused() {
        // Builds the text "[6001, 6002, …, 6101" with 101 ids, since i runs from 1 to 100 after
        // the initial 6001. The closing bracket is appended where many is spliced into the steps.
        StringBuilder many = new StringBuilder("[6001");
        for (int i = 1; i <= 100; i++) {
            many.append(", ").append(6001 + i);
        }
        // The steps select 9321 in the list, adjust its handler, pick the 101 ids and then pick
        // 6004 alone.
        List<String> out = run("interview-je21", s -> s.put("steps", json("[{\"select\": [9321], \"form\": \"" + L + "\"},"
            + " {\"op\": \"adjusthandler\", \"form\": \"" + L + "\"}, {\"f7\": \"simdepempf7\", \"select\": " + many + "]},"
            + " {\"f7\": \"simdepempf7\", \"select\": [6004]}]")));
        // This text differs by one character from the similar tip on the set-handler page, and
        // contains needs it exact.
        assertTrue(out.contains("epa_setupinterviewer: showErrorNotification 处理人最多只能设置100个（含），请重试选择。"), out::toString);
        assertTrue(out.contains("epa_setupinterviewer: showErrorNotification 处理人孙离职的平台账号不存在或已禁用，请重新选择。"), out::toString);
        assertFalse(has(out, "returnDataToParent"), out::toString);
    }

    @Test
    void je21AListWhoseProcessPageIsGoneAsksToReopen() {
        // The script opens the task list itself, with node parameters and a parent
        // epa_interprocess form that has an empty plugin list. Urging from it must then show the
        // close-and-reopen confirm and cancel the operation.
        List<String> out = run("interview-je21", s -> {
            s.put("form", L);
            s.put("params", JSON.parseObject("{\"interact\": 1, \"interflow\": 601, \"nodeseq\": {\"int\": 2}}"));
            s.put("parent", JSON.parseObject("{\"form\": \"epa_interprocess\", \"plugins\": []}"));
            s.put("steps", json("[{\"select\": [9321]}, {\"op\": \"urging\"}]"));
        });
        assertTrue(out.contains(L + ": list pbs_flowrutask rows [9321]"), out::toString);
        assertTrue(out.contains(L + ": showConfirm 面谈活动执行过程管理页面已更新，请关闭页面并重新打开 [closeView]"), out::toString);
        assertTrue(out.contains(L + ": operation urging cancelled"), out::toString);
    }

    @Test
    void je23FillingInSavesTheRecordAndSubmittingMovesTheFlowToTheReview() {
        // The handler's page shows the task as in process with close, save and submit visible.
        // Saving stores place and time on record 9301 and the record text on 9302. Submitting
        // moves process 803 to node 8032 and sets task 9321 to status "20".
        List<String> out = run("interview-je23");
        assertTrue(out.contains("epa_intertaskprocess: setText interstatustxt 处理中"), out::toString);
        assertTrue(out.contains("epa_intertaskprocess: setVisible true close,save,submit"), out::toString);
        assertTrue(has(out, "saved epa_actins 9301 ", "\"user\":2001,\"interplace\":\"B座5楼小会议室\",\"intertime\":\"2024-05-10 14:00:00\""),
            out::toString);
        assertTrue(has(out, "saved epa_interins 9302 ", "\"confirmation\":\"客户回款目标完成\"", "\"improvement\":\"加强新人带教\""), out::toString);
        assertTrue(out.contains("epa_intertaskprocess: showSuccessNotification 提交成功"), out::toString);
        assertTrue(out.contains("epa_intertaskprocess: setText interstatustxt 已处理"), out::toString);
        assertTrue(has(out, "saved pbs_flowruproc 803 ", "\"currentnode\":{\"id\":8032,"), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 9321 ", "\"taskstatus\":\"20\""), out::toString);
    }

    @Test
    void je23TheReviewerReturnsTheRecordWithAReason() {
        // The reviewer sees approve in place of submit, and the return dialog needs a reason.
        // Returning sets task 9321 to status "80" with that reason and reactivates the earlier
        // task 9311.
        List<String> out = run("interview-je23-review");
        assertTrue(out.contains("epa_intertaskprocess: setVisible true close,approved,save"), out::toString);
        assertTrue(out.contains("epa_interviewreturndialog: showErrorNotification 请填写退回原因。"), out::toString);
        assertTrue(out.contains("epa_intertaskprocess: operation interviewback success {reason=改进计划未写}"), out::toString);
        assertTrue(out.contains("epa_intertaskprocess: showSuccessNotification 退回成功"), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 9321 ", "\"taskstatus\":\"80\"", "\"reason\":\"改进计划未写\""), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 9311 ", "\"taskstatus\":\"20\""), out::toString);
    }

    @Test
    void je23ExpiredOrForeignTasksDoNotOpenAndDoneTasksCannotBeSaved() {
        // The expired script is refused on opening. Opening the normal script as user 2002 with no
        // steps is refused as not that user's task. Saving a handled task is cancelled, leaves
        // epa_actins unsaved and asks before closing.
        List<String> out = run("interview-je23-expired");
        assertTrue(out.contains("epa_intertaskprocess: openCancelled 该任务已失效。"), out::toString);
        out = run("interview-je23", s -> {
            s.put("user", 2002);
            s.remove("steps");
        });
        assertTrue(out.contains("epa_intertaskprocess: openCancelled 该任务已失效或不属于当前处理人。"), out::toString);
        out = run("interview-je23-errors");
        assertTrue(out.contains("epa_intertaskprocess: showErrorNotification 已处理任务不能保存。"), out::toString);
        assertTrue(out.contains("epa_intertaskprocess: operation save cancelled"), out::toString);
        assertTrue(has(out, "epa_intertaskprocess: showConfirm 检测到您有更改内容，是否不保存直接退出？"), out::toString);
        assertFalse(has(out, "saved epa_actins"), out::toString);
    }
}
