/*
 * Drives the interview-object list pages through FormHost and checks the text lines it returns.
 * Each test loads a JSON script from the examples directory through run. It may edit that script
 * in memory first, for example by adding data rows, replacing the steps or disabling a user. It
 * then asserts on the output: whole lines are matched with contains, and save lines with has,
 * which only needs several fragments on the same line. The helpers run, json and has are static
 * and package-visible because InterviewTaskTest imports them, so a change to their signatures
 * affects both classes.
 */
package kd.opmc.epa.formplugin.web.interview;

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
 * Interview objects of an interview activity (JE17-JE20, JE22), run through FormHost on the examples' scripts, some changed.
 */
class InterviewObjTest {

    /**
     * Reads examples/<name>.json as UTF-8 and passes the parsed object to change so it can be
     * edited in place. It then sends the re-serialized text to FormHost.run and returns its output
     * lines. An IOException, such as one for a missing example file, is rethrown unchecked, so
     * test methods need no throws clause.
     */
    static List<String> run(String name, Consumer<JSONObject> change) {
        try {
            // OrderedField keeps the keys in the order the file has them, so toJSONString writes
            // them back in that order and not in hash order.
            JSONObject script = JSON.parseObject(Files.readString(Path.of("examples", name + ".json"), StandardCharsets.UTF_8),
                Feature.OrderedField);
            // The edit runs before serialization, so anything change puts into the script reaches
            // FormHost; the one-argument overload passes a lambda that does nothing.
            change.accept(script);
            return FormHost.run(script.toJSONString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static List<String> run(String name) {
        return run(name, s -> { });
    }

    /**
     * Parses a JSON array literal with key order kept; tests use it to build a replacement "steps"
     * array, and any text that is not an array fails the cast with ClassCastException.
     */
    static JSONArray json(String array) {
        return (JSONArray) JSON.parse(array, Feature.OrderedField);
    }

    /** Whether one line contains all the parts. */
    static boolean has(List<String> out, String... parts) {
        // Every part must occur within one single line, so fragments spread over different lines
        // do not count as a match. With no parts, allMatch is vacuously true and the result only
        // depends on whether out has any line at all.
        return out.stream().anyMatch(l -> Arrays.stream(parts).allMatch(l::contains));
    }

    @Test
    void je17StartsObjectsWhoseFirstNodeHasHandlersAndDeletesWaitingOnes() {
        // Of the two selected objects, one starts and the other fails for lack of a handler. The
        // started object 501, its task, its process, its first node and its role are each expected
        // to be saved with status "20".
        List<String> out = run("interview-je17");
        assertTrue(out.contains("epa_todointerviewobj: showMessage 共2条数据，启动成功1条，失败1条 李四：角色“直接上级”未设置处理人，不能启动。"),
            out::toString);
        assertTrue(has(out, "saved epa_interobj 501 ", "\"interstatus\":\"20\""), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 9111 ", "\"taskstatus\":\"20\""), out::toString);
        // The process must point at node 8011 as its current node, the same node whose save is
        // checked on the next line.
        assertTrue(has(out, "saved pbs_flowruproc 801 ", "\"currentnode\":{\"id\":8011", "\"procstatus\":\"20\""), out::toString);
        assertTrue(has(out, "saved pbs_flowrunode 8011 ", "\"nodestatus\":\"20\"") && has(out, "saved pbs_flowrurole 8111 ", "\"rolestatus\":\"20\""),
            out::toString);
        assertTrue(out.contains("epa_todointerviewobj: showSuccessNotification 删除成功。"), out::toString);
        // the flow instance made for 李四 at the start goes with him
        assertTrue(out.contains("deleted pbs_flowruproc 100004") && out.contains("deleted epa_interobj 502"), out::toString);
        // Once one object is started and the other deleted, the to-do list is expected to be
        // empty.
        assertTrue(out.contains("epa_todointerviewobj: list epa_interobj rows []"), out::toString);
    }

    @Test
    void je17RefusesEmptyOrChangedSelectionsAndDeletesOnlyWaitingObjects() {
        // One script walks through several refusals in turn: an empty selection, a selection that
        // no longer matches the page, and a mixed delete in which object 503 has already started.
        List<String> out = run("interview-je17-errors");
        assertTrue(out.contains("epa_todointerviewobj: showTipNotification 请选择要执行的数据。"), out::toString);
        assertTrue(out.contains("epa_todointerviewobj: showTipNotification 页面数据已变更，将为您刷新页面。请在页面刷新后重新操作"), out::toString);
        assertTrue(out.contains("epa_todointerviewobj: operation startup cancelled"), out::toString);
        assertTrue(out.contains("epa_todointerviewobj: showMessage 共2条数据，删除面谈对象成功1条，失败1条 王五 PF0003：面谈对象已开始面谈，删除失败。"
            + "您可以在【面谈中】列表进行相关操作。"), out::toString);
        assertTrue(out.contains("epa_todointerviewobj: showErrorNotification 王五 PF0003：面谈对象已开始面谈，删除失败。您可以在【面谈中】列表进行相关操作。"),
            out::toString);
        // There is no trailing space after the id here, so this negative check also excludes ids
        // that merely start with 503.
        assertFalse(has(out, "deleted epa_interobj 503"), out::toString);
    }

    @Test
    void je17EveryOperationNeedsTheProcessPermission() {
        List<String> out = run("interview-je17-noperm");
        assertTrue(out.contains("epa_todointerviewobj: showErrorNotification 无“面谈活动”的“执行过程管理”权限，请联系管理员。"), out::toString);
        assertTrue(out.contains("epa_todointerviewobj: operation startup cancelled"), out::toString);
        // The bare "saved " prefix means that no record of any entity may be saved once the
        // permission check fails.
        assertFalse(has(out, "saved "), out::toString);
    }

    @Test
    void je18SwitchesAWaitingObjectToThePickedFlowWithANewInstance() {
        // The switch dialog opens with perfWorkFlowId 5 and returns flow 602. Instance 100004 is
        // then rebuilt against definition 702, and object 502 is saved with a reference to 602 and
        // a new embedded flow instance.
        List<String> out = run("interview-je18");
        assertTrue(out.contains("epa_todointerviewobj: showForm epa_changeinterview {perfWorkFlowId=5}"), out::toString);
        assertTrue(out.contains("epa_changeinterview: returnDataToParent {602=602}"), out::toString);
        assertTrue(out.contains("epa_todointerviewobj: showSuccessNotification 切换成功"), out::toString);
        // No node id follows the entity name, so any newly created node matches; only its parent
        // instance and index 1 are pinned.
        assertTrue(has(out, "saved pbs_flowrunode ", "\"flowruproc\":{\"id\":100004},\"index\":1", "\"nodestatus\":\"10\""), out::toString);
        assertTrue(has(out, "saved pbs_flowruproc 100004 ", "\"flowdefproc\":{\"id\":702}", "\"procstatus\":\"10\""), out::toString);
        assertTrue(has(out, "saved pbs_flowrurole ", "\"flowruproc\":{\"id\":100004}", "\"rolestatus\":\"10\""), out::toString);
        assertTrue(has(out, "saved epa_interobj 502 ", "\"interflow\":{\"id\":602", "\"interflowins\":{\"actevalobj\":502,"), out::toString);
        assertTrue(out.contains("epa_todointerviewobj: row 502 {perffile.name=李四, perffile.billno=PF0002, ruflowinfo=快速面谈流程}"), out::toString);
    }

    @Test
    void je18KeepsStartedObjectsDropsTheOldInstanceAndRefusesEndedActivities() {
        // The test runs two scripts and reuses out for the second. The first mixes one object that
        // switches and one that has started, and it checks that the old instance 801 and its task
        // 9111 are deleted.
        List<String> out = run("interview-je18-errors");
        assertTrue(out.contains("epa_changeinterview: showTipNotification 请选择要执行的数据。"), out::toString);
        assertTrue(out.contains("epa_todointerviewobj: showMessage 共2条数据，切换流程成功1条，失败1条 王五 PF0003：面谈对象当前面谈状态已不在“待面谈”，"
            + "不能切换面谈流程"), out::toString);
        assertTrue(out.contains("deleted pbs_flowruproc 801") && out.contains("deleted pbs_flowrutask 9111"), out::toString);
        assertFalse(has(out, "saved epa_interobj 503"), out::toString);

        out = run("interview-je18-ended");
        assertTrue(out.contains("epa_todointerviewobj: showTipNotification 面谈活动已结束，该功能不可用"), out::toString);
        // For an ended activity the tip is shown and the switch dialog is never opened.
        assertFalse(has(out, "showForm epa_changeinterview"), out::toString);
    }

    @Test
    void je19TheSetHandlerPageShowsTheNodesOfTheWaitingObjectsFlowsAndTheirRoles() {
        // The handler page lists flow 601 in its combo and marks the first node as selected. It
        // then opens the role list for definition 601, node 711 and seq 1, and the handler dialog
        // returns handler 2002 for role 8111.
        List<String> out = run("interview-je19");
        assertTrue(out.contains("epa_intersethandler: setComboItems flowcombo [601:标准面谈流程（2）]"), out::toString);
        assertTrue(has(out, "epa_intersethandler: updateView entryentity [{flownode=面谈填写, nodeseq=1, nodeposition=top, isselected=true},"),
            out::toString);
        assertTrue(out.contains("epa_intersethandler: showForm bos_list epa_setinterviewerlist {flowDefId=601, flownode=711, interact=1, seq=1}"),
            out::toString);
        assertTrue(out.contains("epa_setinterviewer: returnDataToParent {handlers=[2002], selectIds=[8111]}"), out::toString);
    }

    @Test
    void je19TheDialogsHandlersComeBackToTheListWhichSetsThem() {
        List<String> out = run("interview-je19-list");
        assertTrue(out.contains("epa_setinterviewerlist: list epa_interrolequery rows [8111]"), out::toString);
        assertTrue(out.contains("epa_setinterviewerlist: row 8111 {epa_interobj.perffile.name=张三, rolename=直接上级, evalpersonshow=赵经理（U2001）}"),
            out::toString);
        assertTrue(out.contains("epa_setinterviewerlist: showForm epa_setinterviewer {count=1, evaluaties=[8111]}"), out::toString);
        assertTrue(out.contains("epa_setinterviewer: returnDataToParent {handlers=[2002], selectIds=[8111]}"), out::toString);
        // Only the start and the end of the operation line are pinned, because the value of
        // return_str is left open.
        assertTrue(has(out, "epa_setinterviewerlist: operation sethandler success {OP_SOURCE=epa_setinterviewer, return_str=", "systeminvoke=true}"),
            out::toString);
        assertTrue(out.contains("epa_setinterviewerlist: operation refresh success"), out::toString);
    }

    @Test
    void je19ChangedRowsAndHandlersWithoutAUsableAccountAreRefused() {
        // The loop adds 101 employee rows with ids 7000 to 7100, all for person 3101, and collects
        // those ids in many. Picking all of them exceeds the cap of 100 that the expected tip
        // states.
        JSONArray many = new JSONArray();
        List<String> out = run("interview-je19-list", s -> {
            for (int i = 0; i < 101; i++) {
                s.getJSONObject("data").getJSONArray("hrpi_depemp").add(JSON.parse("{\"id\": " + (7000 + i) + ", \"person\": 3101}"));
                many.add(7000 + i);
            }
            // Selecting 8199 triggers the changed-data refusal, and selecting 8111 opens the
            // dialog. The three picks that follow are the 101 ids and then 6003 and 6004, each
            // expected to produce one of the three handler errors.
            s.put("steps", json("[{\"select\": [8199]}, {\"op\": \"sethandler\"}, {\"select\": [8111]}, {\"op\": \"sethandler\"},"
                + " {\"f7\": \"depempf7\", \"select\": " + many + "}, {\"f7\": \"depempf7\", \"select\": [6003]},"
                + " {\"f7\": \"depempf7\", \"select\": [6004]}]"));
        });
        assertTrue(out.contains("epa_setinterviewerlist: showTipNotification 页面数据已变更，请手动刷新页面后重新操作"), out::toString);
        assertTrue(out.contains("epa_setinterviewer: showTipNotification 处理人最多只能设置100个（含），请重新选择。"), out::toString);
        assertTrue(out.contains("epa_setinterviewer: showErrorNotification 所选处理人在平台账号存在异常，请联系系统管理员。"), out::toString);
        assertTrue(out.contains("epa_setinterviewer: showErrorNotification 处理人孙离职的平台账号不存在或已禁用，请重新选择。"), out::toString);
        // None of the refused picks may send handlers back to the parent list.
        assertFalse(has(out, "returnDataToParent"), out::toString);
    }

    @Test
    void je20RemindsResetsAndEndsInterviewsInProgress() {
        // Object 503 is in progress, and the row must show its current node and handler. Urging
        // raises urgecount on task 9311 to 1, the process page opens, and reset saves the object,
        // process, node, role and task with status "10".
        List<String> out = run("interview-je20");
        assertTrue(has(out, "epa_interviewingobj: row 503 {", "ruflowinfo=标准面谈流程（面谈填写）", "currenthandler=直接上级：赵经理（U2001）"),
            out::toString);
        assertTrue(out.contains("epa_interviewingobj: showSuccessNotification 共勾选1个面谈对象，可催办面谈任务共1条，全部催办成功"), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 9311 ", "\"urgecount\":1"), out::toString);
        assertTrue(out.contains("epa_interviewingobj: showForm epa_interprocess {interact=1}"), out::toString);
        assertTrue(out.contains("epa_interviewingobj: operation reset success {OP_SOURCE=epa_interviewingobj, systeminvoke=true}"),
            out::toString);
        // back to 待面谈 with its flow not started: the handlers' tasks stay, not active
        assertTrue(has(out, "saved epa_interobj 503 ", "\"interstatus\":\"10\""), out::toString);
        assertTrue(has(out, "saved pbs_flowruproc 803 ", "\"currentnode\":null", "\"procstatus\":\"10\""), out::toString);
        assertTrue(has(out, "saved pbs_flowrunode 8031 ", "\"nodestatus\":\"10\"") && has(out, "saved pbs_flowrurole 8311 ", "\"rolestatus\":\"10\""),
            out::toString);
        // Task 9311 still keeps handler 2001 after the reset.
        assertTrue(has(out, "saved pbs_flowrutask 9311 ", "\"handler\":{\"id\":2001", "\"taskstatus\":\"10\""), out::toString);
        assertTrue(out.contains("epa_interviewingobj: list epa_interobj rows []"), out::toString);
        // A second run replaces the steps with ending object 503. It expects status "40" on the
        // object and the process, "60" on task 9321, and a recount on the process page.
        out = run("interview-je20", s -> s.put("steps", json("[{\"select\": [503]}, {\"op\": \"interend\"}]")));
        assertTrue(out.contains("epa_interviewingobj: showSuccessNotification 结束成功"), out::toString);
        assertTrue(has(out, "saved epa_interobj 503 ", "\"interstatus\":\"40\""), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 9321 ", "\"taskstatus\":\"60\""), out::toString);
        assertTrue(has(out, "saved pbs_flowruproc 803 ", "\"procstatus\":\"40\""), out::toString);
        assertTrue(out.contains("epa_interviewprocess: operation refreshnum success"), out::toString);
    }

    @Test
    void je20RefusesToEndObjectsNotInProgressAndHasNoProcessPageWithoutStartedOnes() {
        List<String> out = run("interview-je20-errors");
        assertTrue(out.contains("epa_interviewingobj: showTipNotification 暂无数据。"), out::toString);
        assertFalse(has(out, "showForm epa_interprocess"), out::toString);
        // The failures are joined by a newline into one message line, one object per line, so both
        // must appear in the expected text.
        assertTrue(out.contains("epa_interviewingobj: showMessage 共2条单据，结束成功0条，失败2条 张三 PF0001：面谈对象不在面谈中，不能结束。\n"
            + "李四 PF0002：面谈对象不在面谈中，不能结束。"), out::toString);
    }

    @Test
    void je20DisabledHandlersAreNotReminded() {
        // Index 1 of bos_user is the account whose disabling should make the only urgable task
        // fail. Because the task is never saved, its urgecount stays as it was.
        List<String> out = run("interview-je20", s -> {
            s.getJSONObject("data").getJSONArray("bos_user").getJSONObject(1).put("enable", "0");
            s.put("steps", json("[{\"select\": [503]}, {\"op\": \"pushobj\"}]"));
        });
        assertTrue(out.contains("epa_interviewingobj: showMessage 共勾选1个面谈对象，可催办面谈任务共1条，催办成功0条，失败1条 王五：处理人赵经理的平台账号已禁用，催办失败。"), out::toString);
        assertFalse(has(out, "saved pbs_flowrutask"), out::toString);
    }

    @Test
    void je22OpensTheRecordOfACompletedInterviewAndResetsIt() {
        // Completed object 504 opens read-only in the record page with its result shown and the
        // editing buttons hidden. The reset then returns it to status "10" while it keeps "flop"
        // as "A", and the list ends empty.
        List<String> out = run("interview-je22");
        assertTrue(out.contains("epa_interviewedobj: list epa_interobj rows [504]"), out::toString);
        assertTrue(out.contains("epa_interviewedobj: showForm epa_intertaskprocess pk=504 VIEW {InteredList=true, pkId=504}"), out::toString);
        assertTrue(out.contains("epa_intertaskprocess: setText evaresultlab 综合绩效等级：A，综合绩效得分：92.456"), out::toString);
        assertTrue(out.contains("epa_intertaskprocess: setVisible false print,approved,back,save,submit"), out::toString);
        assertTrue(out.contains("epa_interviewedobj: operation reset success {OP_SOURCE=epa_interviewedobj, systeminvoke=true}"), out::toString);
        assertTrue(has(out, "saved epa_interobj 504 ", "\"interstatus\":\"10\"", "\"flop\":\"A\""), out::toString);
        assertTrue(out.contains("epa_interviewedobj: list epa_interobj rows []"), out::toString);
        assertTrue(out.contains("epa_interviewprocess: operation refreshnum success"), out::toString);
    }

    @Test
    void je22WithoutTheProcessPermissionNothingOpensAndResetIsCancelled() {
        // Without the permission, neither the record page nor the reset goes ahead.
        List<String> out = run("interview-je22-noperm");
        assertTrue(out.contains("epa_interviewedobj: showErrorNotification 无“面谈活动”的“执行过程管理”权限，请联系管理员。"), out::toString);
        assertFalse(has(out, "showForm epa_intertaskprocess"), out::toString);
        assertTrue(out.contains("epa_interviewedobj: operation reset cancelled"), out::toString);
    }
}
