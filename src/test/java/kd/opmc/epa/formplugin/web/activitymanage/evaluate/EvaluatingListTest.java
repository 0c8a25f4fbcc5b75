/*
 * Drives the evaluating-list, flow-monitor, task-sending and evaluated-list forms end to end, and
 * asserts on the lines of output they produce. Each test loads a JSON script from the examples
 * directory and may edit its seeded data, parent chain, permissions or "steps" in place. It then
 * hands the script to FormHost.run as a string and gets back the ordered output lines. Those lines
 * come in two shapes that the helpers rely on: "form: action args" for what a form showed or did,
 * and "saved entity id {json}" for a persisted row. Any edit to a parsed script has to happen
 * before run, because run serializes the object as it stands at that moment. EvaluatorTest reuses
 * the example, run and starts helpers.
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
 * JB14-JB26: the execution process's evaluating list, its flow monitor with the person/object lists and their dialogs,
 * sending waiting tasks, and the evaluated list, run through FormHost with examples/evaluating-jb14..jb26*.json.
 */
class EvaluatingListTest {

    /**
     * Reads examples/<name>.json relative to the working directory; a missing file ends the test
     * with an IOException from Files.readString. Feature.OrderedField makes the parsed objects
     * keep their keys in file order, so the seeded entities and the fields of each row are written
     * back in the same order when run serializes the script.
     */
    static JSONObject example(String name) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples/" + name + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /**
     * Passes the whole script, with its seeded data, steps and permissions, as one JSON string.
     * Each element of the returned list is one line of output, in the order the forms produced it.
     */
    static List<String> run(JSONObject script) {
        return FormHost.run(script.toJSONString());
    }

    /**
     * Keeps the example's seeded data, parents and permissions and replaces only its steps. The
     * steps text must be a JSON array; malformed text fails in JSON.parse before anything runs.
     */
    static List<String> run(String name, String steps) throws IOException {
        JSONObject script = example(name);
        script.put("steps", JSON.parse(steps));
        return run(script);
    }

    static boolean saved(List<String> out, String entityAndId, String... parts) {
        // The prefix ends in a space, so "pbs_flowrutask 912" cannot match a save of 9121. When
        // only an entity name is given, as with "epa_actobjrecord", that space falls before the
        // id, so any saved row of the entity qualifies. Each part is a plain substring test on the
        // serialized line, for example "\"taskstatus\":\"60\"". It is not a parsed field
        // comparison. With no parts given, any save of that row matches.
        return out.stream().anyMatch(l -> l.startsWith("saved " + entityAndId + " ") && List.of(parts).stream().allMatch(l::contains));
    }

    static boolean starts(List<String> out, String prefix) {
        return out.stream().anyMatch(l -> l.startsWith(prefix));
    }

    /** The seeded rows of an entity in a script. */
    static JSONArray rows(JSONObject script, String entity) {
        // Expects a "data" object in the script. getJSONArray returns null when the entity is not
        // seeded, and the row lookup then fails on that null.
        return script.getJSONObject("data").getJSONArray(entity);
    }

    static JSONObject row(JSONObject script, String entity, long id) {
        // getLongValue reads a missing id as 0, and orElseThrow throws when no row carries the id.
        // A seeded id that is mistyped therefore fails the test before the script runs, instead of
        // silently editing nothing.
        return rows(script, entity).stream().map(JSONObject.class::cast).filter(r -> r.getLongValue("id") == id).findFirst().orElseThrow();
    }

    @Test
    void jb14ShowsTheEvaluatingObjectsAndOpensTheirPages() throws IOException {
        // Runs the example with its own steps: loading the list, opening the result and flow pages
        // of the rows, and the process page's tab count.
        List<String> out = run(example("evaluating-jb14"));
        assertTrue(out.contains("epa_evallisttemplate: list epa_actevalobj rows [501, 502]"), out::toString);
        // The duration column depends on the current time, so only the text before "duration=" is
        // pinned here. The next check pins the text after the "d" unit up to the end of the row.
        assertTrue(starts(out, "epa_evallisttemplate: row 502 {perffile.name=李四, currentnode=自评, duration="), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("epa_evallisttemplate: row 502 ") && l.endsWith("d, currenthandler=李四（U3002）, "
                + "starttype=手动启动, assessstarttime=2026-03-06 09:00, ruflowinfo=自评：李四（U3002）；上级评：吴离职（U2004）, waittingsend=1}")), out::toString);
        // Result and workflow pages open in VIEW mode. The workflow call passes assessruleid=0 and
        // flowType=2 as its parameters.
        assertTrue(out.contains("epa_evallisttemplate: showForm epa_actevalobj_evalres pk=501 VIEW {}"), out::toString);
        assertTrue(out.contains("epa_evallisttemplate: showForm epa_assessworkflow pk=901 VIEW {assessruleid=0, flowType=2}"), out::toString);
        assertTrue(out.contains("epa_evallisttemplate: showForm bos_list pbs_flowrumonitor {}"), out::toString);
        // The process page's evaluating tab label carries the count of objects still in
        // evaluation: two in this example.
        assertTrue(out.contains("epa_processmanage: setText evaluatingap 评估中（2）"), out::toString);
        // In the variant without a flow, opening the monitor is cancelled, and the "no data" tip
        // must appear exactly twice, with no form opened at all.
        out = run(example("evaluating-jb14-noflow"));
        assertTrue(out.contains("epa_evallisttemplate: operation evalschmonitor cancelled"), out::toString);
        assertTrue(out.stream().filter("epa_evallisttemplate: showTipNotification 暂无数据"::equals).count() == 2, out::toString);
        assertFalse(starts(out, "epa_evallisttemplate: showForm"), out::toString);
    }

    @Test
    void jb14FiltersTheWaitingObjectsWhenTheFirstLoadWasEmpty() throws IOException {
        JSONObject script = example("evaluating-jb14");
        // the list opens empty, then the objects are started and the user filters the waiting ones
        Object objects = script.getJSONObject("data").remove("epa_actevalobj");
        // The steps array must be in place before the next line, which reaches into its first
        // step's empty data object and puts the removed rows there.
        script.put("steps", JSON.parse("[{\"data\": {}}, {\"filter\": \"waittingsend\", \"values\": [\"1\"]}]"));
        script.getJSONArray("steps").getJSONObject(0).getJSONObject("data").put("epa_actevalobj", objects);
        List<String> out = run(script);
        // Only 502 has waittingsend 1 in this example, so filtering on "1" after the rows arrive
        // leaves that one row.
        assertTrue(out.contains("epa_evallisttemplate: list epa_actevalobj rows [502]"), out::toString);
    }

    @Test
    void jb15UrgesTheOpenTasksOfEnabledEvaluators() throws IOException {
        List<String> out = run(example("evaluating-jb15"));
        // One object is selected and three of its tasks can be urged. Two succeed, and the third
        // fails because its evaluator's platform account is disabled, so the message names that
        // evaluator.
        assertTrue(out.contains("epa_evallisttemplate: showMessage 共勾选1个评估对象，可催办评估任务共3条，催办成功2条，失败1条 "
                + "张三 E3001：评估人吴离职（U2004）的平台账号已禁用，催办失败。"), out::toString);
        // The urged task's urgecount is saved as 1, while the task with the disabled evaluator is
        // never saved.
        assertTrue(saved(out, "pbs_flowrutask 9121", "\"urgecount\":1"), out::toString);
        assertFalse(starts(out, "saved pbs_flowrutask 9122"), out::toString);
        // A second urge in the same script finds zero tasks that can still be urged and reports
        // failure as a tip.
        assertTrue(out.contains("epa_evallisttemplate: showTipNotification 共勾选1个评估对象，可催办评估任务共0条，催办失败"), out::toString);
    }

    @Test
    void jb16EndsTheEvaluationWithTheGivenScore() throws IOException {
        List<String> out = run(example("evaluating-jb16"));
        // The end-evaluation dialog opens with evalCount=2 for the two selected objects and
        // operationType=1.
        assertTrue(out.contains("epa_evallisttemplate: showForm epa_notparticipateeval {activity=1, evalCount=2, operationType=1}"), out::toString);
        assertTrue(out.contains("epa_notparticipateeval: returnDataToParent {level=2, reason={zh_CN=提前结束}, score=88.50}"), out::toString);
        // Of the two objects, one is still in evaluation and one is not. The result is one
        // success, plus one failure naming the object that has already left evaluation.
        assertTrue(out.contains("epa_evallisttemplate: showMessage 共2条数据，成功1条，失败1条 王五 (E3003) : 评估对象已不在评估中"), out::toString);
        // Ending the evaluation closes the flow: the process gets status 40, its open task status
        // 60, and the object keeps the returned score and level.
        assertTrue(saved(out, "pbs_flowruproc 801", "\"procstatus\":\"40\""), out::toString);
        assertTrue(saved(out, "pbs_flowrutask 9121", "\"taskstatus\":\"60\""), out::toString);
        assertTrue(saved(out, "epa_actevalobj 501", "\"fsop\":88.50", "\"flop\":\"2\"", "\"nodestatus\":\"30\"", "\"evalfinishtype\":\"10\"",
                "\"fsopscoresystem\":9", "\"floplevel\":21"), out::toString);
        assertTrue(starts(out, "saved epa_objsetscorerecord"), out::toString);
        // A record row is written for the ended object. It carries the object's id, node status 30
        // and the entered score as "ose".
        assertTrue(saved(out, "epa_actobjrecord", "\"actevalobj\":501", "\"nodestatus\":\"30\"", "\"createtime\":\"2026-03-05 09:00:00\"",
                "\"starttype\":\"10\"", "\"ose\":88.50"), out::toString);
        // After one object ends, the process page's evaluating count drops to one.
        assertTrue(out.contains("epa_processmanage: setText evaluatingap 评估中（1）"), out::toString);
    }

    @Test
    void jb16ReturnsTheLevelWhenTheFormHasNoScoreSystem() throws IOException {
        JSONObject script = example("evaluating-jb16");
        // no score system and no sum limit, but a level scheme: the picked level still comes back
        row(script, "epa_assessform", 5).remove("scoresystem");
        // Enters score 0 and level 2102, so the check below shows the returned data still holding
        // a level next to a zero score.
        script.put("steps", JSON.parse("[{\"select\": [501]}, {\"op\": \"donothing_endeval\"}, {\"set\": \"scorefield\", \"value\": 0},"
                + " {\"set\": \"levelfield\", \"value\": \"2102\"}, {\"set\": \"reason\", \"value\": \"提前结束\"}, {\"op\": \"donothing_comfire\"}]"));
        List<String> out = run(script);
        assertTrue(out.contains("epa_notparticipateeval: returnDataToParent {level=2, reason={zh_CN=提前结束}, score=0.00}"), out::toString);
    }

    @Test
    void jb16CompletesOnTheLastNodeAndReportsAFailedStop() throws IOException {
        JSONObject script = example("evaluating-jb16");
        // the evaluation node is the activity's last node; the flow of 502 has already ended
        row(script, "epa_activity", 1).getJSONArray("timeplanentry").remove(2);
        // Setting the process of 502 to status 30 makes its stop fail, which the message reports
        // as a flow handling failure.
        row(script, "pbs_flowruproc", 802).put("procstatus", "30");
        script.put("steps", JSON.parse("[{\"select\": [501, 502]}, {\"op\": \"donothing_endeval\"}, {\"set\": \"scorefield\", \"value\": 90},"
                + " {\"set\": \"levelfield\", \"value\": \"2101\"}, {\"op\": \"donothing_comfire\"}, {\"close\": true}]"));
        List<String> out = run(script);
        assertTrue(out.contains("epa_evallisttemplate: showMessage 共2条数据，成功1条，失败1条 李四 (E3002) : 流程处理失败"), out::toString);
        // On the last node, 501 is completed outright: assessstaus 30, node status and assessment
        // node cleared, and a completetime saved.
        assertTrue(saved(out, "epa_actevalobj 501", "\"assessstaus\":\"30\"", "\"nodestatus\":null", "\"assessnode\":null", "\"completetime\""), out::toString);
        assertTrue(saved(out, "epa_actevalobj 502", "\"nodestatus\":\"20\""), out::toString);
        // The failed object 502 is saved back with node status 20 but gets no record row.
        assertFalse(saved(out, "epa_actobjrecord", "\"actevalobj\":502"), out::toString);
    }

    @Test
    void jb17MonitorsTheFlowNodeByNode() throws IOException {
        List<String> out = run(example("evaluating-jb17"));
        // The monitor opens with the activity and objectscope 41. Its flow combo shows the flow
        // with its object count in brackets.
        assertTrue(out.contains("epa_evallisttemplate: showForm epa_evalflowmonitor {activity=1, objectscope=41}"), out::toString);
        assertTrue(out.contains("epa_evalflowmonitor: setComboItems flowcombo [901:标准评估流程（2）]"), out::toString);
        // Node rows are in sequence order: the first node is marked top and selected, the last is
        // marked bottom, and each row carries its object count.
        assertTrue(out.contains("epa_evalflowmonitor: updateView entryentity [{flownode=自评, nodeseq=1, nodeposition=top, isselected=true, objnum=1}, "
                + "{flownode=上级评, nodeseq=2, isselected=false, objnum=1}, {flownode=交叉评, nodeseq=3, nodeposition=bottom, isselected=false, objnum=0}]"),
                out::toString);
        // Clicking the second node embeds the person list with that node's id and sequence, taken
        // from the selected entry row.
        assertTrue(out.contains("epa_evalflowmonitor: showForm bos_list epa_evalpersonlist {activity=1, evalflow=901, nodeId=9112, nodeseq=2, objectscope=41}"),
                out::toString);
        // The person list shows one task row per evaluator on the node. The cohandler column lists
        // cooperators by name and number, and the wait time depends on the clock.
        assertTrue(out.contains("epa_evalpersonlist: list pbs_flowrutask rows [9221, 9121, 9122]"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("epa_evalpersonlist: row 9121 {epa_actevalobj.perffile.name=张三, handler.name=赵经理, taskstatus=30, "
                + "evalwaittime=") && l.endsWith("d, cohandler=孙同事（U2003）}")), out::toString);
        // The object tab gives one row per object, with each role's status joined together.
        assertTrue(out.contains("epa_evaluatingobjlist: row 501 {perffile.name=张三, rolestatus=直接上级（进行中）、部门负责人（进行中）}"), out::toString);
        // A second node selection reloads the person list with that node's tasks.
        assertTrue(out.contains("epa_evalpersonlist: list pbs_flowrutask rows [9211, 9111]"), out::toString);
        assertTrue(out.contains("epa_evaluatingobjlist: row 502 {perffile.name=李四, rolestatus=员工本人（进行中）}"), out::toString);
        assertTrue(out.contains("epa_evalflowmonitor: activeTab tabap evalobjtab"), out::toString);
        // a user refresh of a list goes to the monitor page
        assertTrue(out.contains("epa_evalpersonlist: operation refresh cancelled"), out::toString);
        assertTrue(out.contains("epa_evalflowmonitor: operation refresh success"), out::toString);
        out = run(example("evaluating-jb17-parentgone"));
        // When the process management parent page is gone, the monitor shows a confirm that asks
        // to close and reopen, with a closeView callback.
        assertTrue(out.contains("epa_evalflowmonitor: showConfirm 执行过程管理页面已更新，请关闭页面并重新打开 [closeView]"), out::toString);
    }

    @Test
    void jb17ListsNeedTheProcessPage() throws IOException {
        JSONObject script = example("evaluating-jb19");
        // Removes the grandparent from the person list's parent chain, so the list finds no
        // process page above its monitor.
        script.getJSONObject("parent").remove("parent");
        script.put("steps", JSON.parse("[{\"select\": [9122]}, {\"op\": \"addevalperson\"}]"));
        List<String> out = run(script);
        assertTrue(out.contains("epa_evalpersonlist: showConfirm 执行过程管理页面已更新，请关闭页面并重新打开 [closeView]"), out::toString);
        // Without the process page the add action stops at the confirm and opens no dialog.
        assertFalse(starts(out, "epa_evalpersonlist: showForm"), out::toString);
    }

    @Test
    void jb18SendsTheWaitingTasks() throws IOException {
        List<String> out = run(example("evaluating-jb18-open"));
        // Opening task management passes the activity and nodeindex 2.
        assertTrue(out.contains("epa_evallisttemplate: showForm epa_evaltaskmanage {activity=1, nodeindex=2}"), out::toString);
        out = run(example("evaluating-jb18"));
        // The query list shows only tasks still waiting to be sent.
        assertTrue(out.contains("epa_evaltaskquerylist: list pbs_flowrutask rows [9211]"), out::toString);
        // Of the two selected tasks, one is sent and one fails because it is no longer in the
        // waiting status.
        assertTrue(out.contains("epa_evaltaskquerylist: showMessage 共2条数据，成功1条，失败1条 评估对象 - 张三 ( E3001 ) :评估人 - 赵经理 ( U2001 ) "
                + "的评估任务已不在“等待中”。"), out::toString);
        // The sent task moves to status 20 and so leaves the waiting list, which then reloads
        // empty.
        assertTrue(saved(out, "pbs_flowrutask 9211", "\"taskstatus\":\"20\""), out::toString);
        assertTrue(out.contains("epa_evaltaskquerylist: list pbs_flowrutask rows []"), out::toString);
        // A later send with nothing left to send reports failure.
        assertTrue(out.contains("epa_evaltaskquerylist: showErrorNotification 发送失败"), out::toString);
    }

    @Test
    void jb18NeedsThePermission() throws IOException {
        JSONObject script = example("evaluating-jb18");
        // An empty permissions array removes the process management right, so sending is refused
        // with an error and nothing is saved.
        script.put("permissions", JSON.parse("[]"));
        script.put("steps", JSON.parse("[{\"select\": [9211, 9121]}, {\"op\": \"donothing_sendtask\"}]"));
        List<String> out = run(script);
        assertTrue(out.contains("epa_evaltaskquerylist: showErrorNotification 无考核活动的执行过程管理权限"), out::toString);
        assertFalse(starts(out, "saved pbs_flowrutask"), out::toString);
    }

    @Test
    void jb19AddsEvaluatorsToTheRole() throws IOException {
        List<String> out = run(example("evaluating-jb19"));
        // The add dialog receives the role ids of the selected tasks.
        assertTrue(out.contains("epa_evalpersonlist: showForm epa_addevaldialog {roleIds=[8122]}"), out::toString);
        // The dialog shows one entry row per role and object pair.
        assertTrue(out.contains("epa_addevaldialog: updateView entryentity [{flowrurole=8122, actobj=501}]"), out::toString);
        assertTrue(out.contains("epa_evalpersonlist: operation addevalperson success {evalPersonList=true}"), out::toString);
        // The new evaluator's task is saved for the role with status 20 and is not a cooperator
        // task (iscotask 0).
        assertTrue(saved(out, "pbs_flowrutask", "\"flowrurole\":{\"id\":8122}", "\"handler\":{\"id\":2003}", "\"taskstatus\":\"20\"", "\"iscotask\":\"0\""),
                out::toString);
        // An object no longer in evaluation is reported as unfit for adding an evaluator.
        assertTrue(out.contains("epa_evalpersonlist: showMessage 存在数据不符合本操作的条件 评估对象-王五（E3003）：已不在评估中，不可添加评估人。"), out::toString);
    }

    @Test
    void jb19RefusesAnEvaluatorTheRoleAlreadyHasAndEmptyChoices() throws IOException {
        // The first batch-add, made before any row is picked, is answered with a tip asking to
        // pick data. Row 0 is then picked and given an evaluator who already holds the role.
        List<String> out = run("evaluating-jb19", "[{\"select\": [9121]}, {\"op\": \"addevalperson\"}, {\"op\": \"addbatch\"},"
                + " {\"selectrows\": \"entryentity\", \"rows\": [0]}, {\"f7\": \"depempf7\", \"select\": [6001]}, {\"op\": \"confirm\"}]");
        assertTrue(out.contains("epa_addevaldialog: showTipNotification 请选择要执行的数据。"), out::toString);
        // The duplicate evaluator is refused with a count of zero successes and one failure, so no
        // task is saved and no success reaches the list.
        assertTrue(out.contains("epa_addevaldialog: showMessage 共1条单据：添加评估人成功0条，失败1条 赵经理（U2001）已是角色“直接上级”的评估人。"), out::toString);
        assertFalse(starts(out, "saved pbs_flowrutask"), out::toString);
        assertFalse(starts(out, "epa_evalpersonlist: operation addevalperson success"), out::toString);
    }

    @Test
    void jb20AddsEvaluatorsForCrossNodeIndicators() throws IOException {
        List<String> out = run(example("evaluating-jb20"));
        // The task-indicator list shows the cross-node indicator rows of the selected task.
        assertTrue(out.contains("epa_rutaskindlist: list pbs_flowrutaskindentry rows [9801, 9802]"), out::toString);
        assertTrue(out.contains("epa_addevalcross_dv: updateView entryentity [{flowrurole=8131, actobj=501, indicator=701}]"), out::toString);
        assertTrue(out.contains("epa_rutaskindlist: operation addevalcross success {systeminvoke=true}"), out::toString);
        // A cross-node evaluator gets a new task in status 10 and an indicator entry tied to the
        // evaluated object's indicator.
        assertTrue(saved(out, "pbs_flowrutask", "\"flowrurole\":{\"id\":8131}", "\"handler\":{\"id\":2002}", "\"taskstatus\":\"10\""), out::toString);
        assertTrue(saved(out, "pbs_flowrutaskindentry", "\"indicator\":7001", "\"epa_actevalobjind\":{\"id\":701}"), out::toString);
        // The newly saved indicator entry appears as a list row, with the new evaluator as its
        // task's handler.
        assertTrue(starts(out, "epa_rutaskindlist: row 100017 {epa_actevalobjind.person.name=张三, epa_actevalobjind.indctrname=客户满意度, "
                + "epa_evalflowrutask.handler.name=钱总监,"), out::toString);
    }

    @Test
    void jb20RefusesRolesThatAreNotOpen() throws IOException {
        JSONObject script = example("evaluating-jb20");
        // Setting the cross role's status to 40 makes it not open, so adding an evaluator to it
        // fails and nothing is saved.
        row(script, "pbs_flowrurole", 8131).put("rolestatus", "40");
        List<String> out = run(script);
        assertTrue(starts(out, "epa_addevalcross_dv: showMessage 共1条单据：添加评估人成功0条，失败1条 评估对象-张三（E3001）：指标-“客户满意度”所在当前节点下的角色-"),
                out::toString);
        assertFalse(starts(out, "saved pbs_flowrutask"), out::toString);
    }

    @Test
    void jb21ChangesTheEvaluatorOfATask() throws IOException {
        List<String> out = run(example("evaluating-jb21"));
        // The first selection includes a task in a status that cannot be changed, so a tip lists
        // the statuses that allow a change.
        assertTrue(out.contains("epa_evalpersonlist: showTipNotification 评估状态为“未激活/等待中/待评估/评估中/已挂起”的数据才可调整评估人，请重新选择。"), out::toString);
        // Choosing several tasks of the same object and role would put one evaluator on all of
        // them, so that selection is refused.
        assertTrue(out.contains("epa_evalpersonlist: showMessage 所选数据不可调整评估人，请重新选择 评估对象-张三（E3001）：在角色-“直接上级”下勾选了多条数据，"
                + "不可将同一评估对象同一角色的多个评估人调整为同一评估人。"), out::toString);
        assertTrue(out.contains("epa_evalpersonlist: showForm epa_modifyevaldialog {count=1}"), out::toString);
        // One candidate's platform account is faulty, which shows as an error in the dialog. The
        // next pick, 2002, is returned to the list.
        assertTrue(out.contains("epa_modifyevaldialog: showErrorNotification 所选处理人在平台账号存在异常，请联系系统管理员。"), out::toString);
        assertTrue(out.contains("epa_modifyevaldialog: returnDataToParent 2002"), out::toString);
        assertTrue(out.contains("epa_evalpersonlist: operation modifyevalperson success {evaluaties=2002}"), out::toString);
        // The task keeps status 30 and takes the new handler, and the list row shows the new name.
        assertTrue(saved(out, "pbs_flowrutask 9121", "\"handler\":{\"id\":2002}", "\"taskstatus\":\"30\""), out::toString);
        assertTrue(starts(out, "epa_evalpersonlist: row 9121 {epa_actevalobj.perffile.name=张三, handler.name=钱总监, taskstatus=30"), out::toString);
    }

    @Test
    void jb21RefusesADisabledAccount() throws IOException {
        // Picking depemp 6004, whose account is missing or disabled, is refused in the dialog.
        List<String> out = run("evaluating-jb21", "[{\"select\": [9121]}, {\"op\": \"modifyevalperson\"}, {\"f7\": \"depempf7\", \"select\": [6004]}]");
        assertTrue(out.contains("epa_modifyevaldialog: showErrorNotification 处理人吴离职的平台账号不存在或已禁用，请重新选择。"), out::toString);
    }

    @Test
    void jb22ReturnsEvaluatedTasks() throws IOException {
        List<String> out = run(example("evaluating-jb22"));
        // A task that is not yet evaluated cannot be returned, and the tip names its evaluator.
        assertTrue(out.contains("epa_evalpersonlist: showTipNotification 张三 E3001：赵经理（U2001）的评估任务不是“已评估”，不能退回评估。"), out::toString);
        // The return dialog counts the selected rows and warns that the finished tasks will be
        // handled again in order.
        assertTrue(out.contains("epa_returntaskdialog: setText tipslab 已选择 1 条数据，将执行退回评估操作，已完成的任务将依次重新处理。确定继续？"), out::toString);
        assertTrue(out.contains("epa_evalpersonlist: operation returneval success {reason=自评内容不完整，请补充}"), out::toString);
        // the self-evaluation goes back to its evaluator with the reason; its node is current again, the later open tasks are returned
        assertTrue(saved(out, "pbs_flowrutask 9111", "\"taskstatus\":\"20\"", "\"reason\":\"自评内容不完整，请补充\""), out::toString);
        // The process goes back to status 20 with the returned node as its current node. The open
        // task of the later node is marked returned (80).
        assertTrue(saved(out, "pbs_flowruproc 801", "\"procstatus\":\"20\"", "\"currentnode\":{\"id\":8011"), out::toString);
        assertTrue(saved(out, "pbs_flowrutask 9121", "\"taskstatus\":\"80\""), out::toString);
        // the node passed back and its roles are returned, the node returned to and its role run again
        assertTrue(saved(out, "pbs_flowrunode 8012", "\"nodestatus\":\"80\"") && saved(out, "pbs_flowrurole 8122", "\"rolestatus\":\"80\"")
                && saved(out, "pbs_flowrunode 8011", "\"nodestatus\":\"20\"") && saved(out, "pbs_flowrurole 8111", "\"rolestatus\":\"20\""), out::toString);
        // A reason 256 characters long is one over the 255 limit, so confirming is refused and the
        // return never reaches the list.
        String steps = "[{\"select\": [9111]}, {\"op\": \"returneval\"}, {\"set\": \"reason\", \"value\": \"" + "长".repeat(256) + "\"}, {\"op\": \"confirm\"}]";
        out = run("evaluating-jb22", steps);
        assertTrue(out.contains("epa_returntaskdialog: showErrorNotification 字段“原因”输入长度超出限定范围[0,255]。"), out::toString);
        assertFalse(starts(out, "epa_evalpersonlist: operation returneval success"), out::toString);
    }

    @Test
    void jb22NeedsTheObjectStillEvaluating() throws IOException {
        JSONObject script = example("evaluating-jb22");
        // Node status 30 takes the object out of evaluation, so the return is refused at
        // selection.
        row(script, "epa_actevalobj", 501).put("nodestatus", "30");
        script.put("steps", JSON.parse("[{\"select\": [9111]}, {\"op\": \"returneval\"}]"));
        List<String> out = run(script);
        assertTrue(out.contains("epa_evalpersonlist: showTipNotification 张三 E3001：评估对象当前活动状态已不在“评估中”，不能退回评估。"), out::toString);
    }

    @Test
    void jb23SetsAndDeletesCooperators() throws IOException {
        List<String> out = run(example("evaluating-jb23"));
        // Selecting a task already handled is refused before the cooperator dialog opens.
        assertTrue(out.contains("epa_evalpersonlist: showErrorNotification 检测到存在处于“已处理”状态的评估任务数据，请重新选择。"), out::toString);
        // The dialog returns the chosen handlers and the selected task ids together.
        assertTrue(out.contains("epa_evalsetcooperator: returnDataToParent {handlers=[2003], selectIds=[9121, 9122]}"), out::toString);
        // 2003 is already the cooperator of 9121: that task gets nobody, 9122 gets 2003
        assertTrue(starts(out, "epa_evalpersonlist: showMessage 共2条数据，涉及需新增2条协办人数据，成功1条，失败1条 张三 E3001 : 孙同事 U2003:已是该任务的协办人。"),
                out::toString);
        // The new cooperator task is saved as iscotask 1, linked to its main task 9122.
        assertTrue(saved(out, "pbs_flowrutask", "\"handler\":{\"id\":2003}", "\"iscotask\":\"1\"", "\"maintask\":{\"id\":9122}"), out::toString);
        // Deleting cooperators asks first. Confirming voids the cooperator task (status 60), and
        // the row's cohandler column becomes empty.
        assertTrue(out.contains("epa_evalpersonlist: showConfirm 已选择1条数据，删除后其协办人评估任务将全部失效，确定继续吗？ [delcooperator]"), out::toString);
        assertTrue(out.contains("epa_evalpersonlist: operation delcooperator success {OP_SOURCE=formulate, systeminvoke=true}"), out::toString);
        assertTrue(saved(out, "pbs_flowrutask 9123", "\"taskstatus\":\"60\""), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("epa_evalpersonlist: row 9121 ") && l.endsWith("cohandler=}")), out::toString);
    }

    @Test
    void jb23SetsAllCooperatorsOfATaskOrNone() throws IOException {
        // Of the two handlers picked here, one cannot be set, so the whole setting fails and
        // nothing is saved.
        List<String> out = run("evaluating-jb23", "[{\"select\": [9121]}, {\"op\": \"setcooperator\"},"
                + " {\"f7\": \"handlers\", \"select\": [2002, 2004]}, {\"op\": \"confirm\"}, {\"close\": true}]");
        assertTrue(out.contains("epa_evalpersonlist: showTipNotification 设置失败"), out::toString);
        assertFalse(starts(out, "saved pbs_flowrutask"), out::toString);
        // With only the valid handler picked, the setting succeeds, and the row lists the existing
        // cooperator followed by the new one.
        out = run("evaluating-jb23", "[{\"select\": [9121]}, {\"op\": \"setcooperator\"},"
                + " {\"f7\": \"handlers\", \"select\": [2002]}, {\"op\": \"confirm\"}, {\"close\": true}]");
        assertTrue(out.contains("epa_evalpersonlist: showSuccessNotification 设置成功"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("epa_evalpersonlist: row 9121 ") && l.endsWith("cohandler=孙同事（U2003），钱总监（U2002）}")), out::toString);
    }

    @Test
    void jb23DeleteNeedsThePermission() throws IOException {
        JSONObject script = example("evaluating-jb23");
        // With no permissions, deleting cooperators is refused after the confirm, and no success
        // is reported.
        script.put("permissions", JSON.parse("[]"));
        script.put("steps", JSON.parse("[{\"select\": [9121]}, {\"op\": \"delcooperator\"}, {\"confirm\": \"delcooperator\", \"result\": \"Yes\"}]"));
        List<String> out = run(script);
        assertTrue(out.contains("epa_evalpersonlist: showErrorNotification 无考核活动的执行过程管理权限"), out::toString);
        assertFalse(starts(out, "epa_evalpersonlist: operation delcooperator success"), out::toString);
    }

    @Test
    void jb23DeleteIsDroppedWhenTheUserCancels() throws IOException {
        // Answering Cancel to the confirm leaves the cooperator task unsaved.
        List<String> out = run("evaluating-jb23", "[{\"select\": [9121]}, {\"op\": \"delcooperator\"}, {\"confirm\": \"delcooperator\", \"result\": \"Cancel\"}]");
        assertTrue(out.contains("epa_evalpersonlist: showConfirm 已选择1条数据，删除后其协办人评估任务将全部失效，确定继续吗？ [delcooperator]"), out::toString);
        assertFalse(starts(out, "epa_evalpersonlist: operation delcooperator success"), out::toString);
        assertFalse(starts(out, "saved pbs_flowrutask 9123"), out::toString);
    }

    @Test
    void jb24ReviewsTheEvaluatedObjects() throws IOException {
        List<String> out = run(example("evaluating-jb24"));
        // Only completed objects are listed; the row shows the score, the level name and the
        // evaluation period.
        assertTrue(out.contains("epa_evaluated: list epa_actevalobj rows [503, 505]"), out::toString);
        assertTrue(out.contains("epa_evaluated: row 503 {perffile.name=王五, sop=86.46, lop=优秀, assessstarttime=2026-03-05 09:00, "
                + "assessendtime=2026-03-22 10:00, ruflowinfo=自评：张三（U3001）；上级评：赵经理（U2001）}"), out::toString);
        assertTrue(out.contains("epa_evaluated: showForm epa_actevalobj_evalres pk=503 VIEW {}"), out::toString);
        // An object that never took part in the flow has no detail page, so a tip replaces the
        // form.
        assertTrue(out.contains("epa_evaluated: showTipNotification 评估对象未参与评估流程，无评估详情记录"), out::toString);
        assertTrue(out.contains("epa_evaluated: operation resetevaled success"), out::toString);
    }

    @Test
    void jb24LeavesOutObjectsBackInEvaluation() throws IOException {
        JSONObject script = example("evaluating-jb24");
        // Node status 20 puts 503 back in evaluation. With no steps, only the first load runs, and
        // 503 is left out of the list.
        row(script, "epa_actevalobj", 503).put("nodestatus", "20");
        script.put("steps", JSON.parse("[]"));
        List<String> out = run(script);
        assertTrue(out.contains("epa_evaluated: list epa_actevalobj rows [505]"), out::toString);
    }

    @Test
    void jb25ModifiesResultsAndRefreshes() throws IOException {
        List<String> out = run(example("evaluating-jb25"));
        // Modifying results opens the dialog with the selected object ids, and the list then
        // refreshes.
        assertTrue(out.contains("epa_evaluated: showForm epa_modifyeval {activity=1, evalObjectIds=[503]}"), out::toString);
        assertTrue(out.contains("epa_evaluated: operation refresh success"), out::toString);
        // After the refresh, the process page's completed label counts two objects.
        assertTrue(out.contains("epa_processmanage: setText evaluatedap 已完成（2）"), out::toString);
    }

    @Test
    void jb26EntersResultsOnlyWhileTheActivityRuns() throws IOException {
        List<String> out = run(example("evaluating-jb26"));
        assertTrue(out.contains("epa_evaluated: showForm epa_enterevalresult {activity=1, nodeindex=2}"), out::toString);
        // the entered results join the completed list, the picked level kept as its seq, and the process page counts them
        assertTrue(starts(out, "epa_evaluated: row 100016 {perffile.name=周八, sop=88.00, lop=良好,")
                && starts(out, "epa_evaluated: row 100017 {perffile.name=吴九, sop=64.25, lop=合格,"), out::toString);
        // The entered score and level are saved both as the entered values (ose, ole) and as the
        // final ones (sop, lop), in that field order.
        assertTrue(saved(out, "epa_actevalobj 100016", "\"ose\":88.00,\"ole\":\"2\",\"sop\":88.00,\"lop\":\"2\""), out::toString);
        // The two entered objects raise the completed count on the process page to four.
        assertTrue(out.contains("epa_processmanage: setText evaluatedap 已完成（4）"), out::toString);
        out = run(example("evaluating-jb26-ended"));
        // When the activity is no longer running, entering results is refused and no form opens.
        assertTrue(out.contains("epa_evaluated: showErrorNotification 考核活动状态不为“执行中”，该功能不可用。"), out::toString);
        assertFalse(starts(out, "epa_evaluated: showForm"), out::toString);
    }
}
