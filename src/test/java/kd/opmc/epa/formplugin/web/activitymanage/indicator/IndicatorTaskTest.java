/*
 * Covers indicator tasks of the formulation flow: each test loads an example, may change its data
 * or steps, runs it through FormHost and checks the output lines. Scripts are parsed with their
 * key order kept, edited through rows, which returns the live entity array, and written back as
 * text for run. has accepts a line by prefix plus fragments, and assertFalse around has checks
 * that no save of a given kind occurred.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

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
 * Indicator tasks of the formulation flow (JD17-JD20), run from the examples/indtask-*.json scripts through FormHost.
 */
class IndicatorTaskTest {

    /**
     * Prefix of the single-object indicator form's lines; most expected lines are built as SINGLE
     * + ": " + text.
     */
    private static final String SINGLE = "epa_indicator_single";

    /**
     * OrderedField keeps the file's key order, so the toJSONString call in run writes the fields
     * back in the same sequence.
     */
    private static JSONObject example(String name) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples/indtask-" + name + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    private static List<String> run(JSONObject script) {
        return FormHost.run(script.toJSONString());
    }

    private static List<String> run(String name) throws IOException {
        return run(example(name));
    }

    /** Whether a line starts with the prefix and contains every part. */
    private static boolean has(List<String> out, String prefix, String... parts) {
        return out.stream().anyMatch(l -> l.startsWith(prefix) && List.of(parts).stream().allMatch(l::contains));
    }

    /**
     * Returns the array held inside the script, so changes to its rows alter the data that run
     * receives; if the data or entity key is absent, the call ends in a NullPointerException.
     */
    private static JSONArray rows(JSONObject script, String entity) {
        return script.getJSONObject("data").getJSONArray(entity);
    }

    @Test
    void jd17SubmitsTheTaskAndTheFlowGoesToTheNextNode() throws IOException {
        List<String> out = run("jd17");
        assertTrue(out.contains(SINGLE + ": showForm epa_indicatorguideview {indguide={\"1\":\"按季度目标填写，权重合计100%\"}}"), out::toString);
        // The submit validity operation must succeed with ishasright=true.
        assertTrue(out.contains("epa_genareains_assign: operation submitvalid success {ishasright=true}"), out::toString);
        assertTrue(out.contains(SINGLE + ": showSuccessNotification 提交成功"), out::toString);
        // The submit saves task 8101 with status 40 and 8102, the next node's task, with status
        // 20.
        assertTrue(has(out, "saved pbs_flowrutask 8101", "\"taskstatus\":\"40\""), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 8102", "\"taskstatus\":\"20\""), out::toString);
        assertTrue(has(out, "saved epa_actevalobj 501", "\"totalweight\":90"), out::toString);
    }

    @Test
    void unfilledRequiredFieldsOrAHandledTaskAreNotSubmitted() throws IOException {
        List<String> out = run("jd17-invalid");
        // Validation errors are listed, numbered, in the validity view's entry rows, and the
        // submit is cancelled.
        assertTrue(has(out, "epa_actindvalidview: updateView entryentity", "errorinfo=1. 回款率指标必填项存在未填写"), out::toString);
        assertTrue(out.contains(SINGLE + ": operation assindsubmit cancelled"), out::toString);
        // out is reused for the second script: a handled task is refused, and no task is saved at
        // all.
        out = run("jd17-handled");
        assertTrue(out.contains(SINGLE + ": showErrorNotification 已处理数据不能提交。"), out::toString);
        assertFalse(has(out, "saved pbs_flowrutask"), out::toString);
    }

    @Test
    void submitChecksTheIndicatorTotalsOfTheArea() throws IOException {
        // a formulation node: the weights may not go over the area's
        JSONObject script = example("jd17");
        // With the second row's weight set to 50 the message reports a total of 110, so the other
        // rows sum to 60; 110 is over the area's 100.
        rows(script, "epa_genareaindicator").getJSONObject(1).put("weight", 50);
        List<String> out = run(script);
        assertTrue(out.contains(SINGLE + ": showTipNotification 张三 PF0001：“业绩指标”的指标权重合计110超过了区域权重100。"), out::toString);
        // the last node: they must add up to the area's, and names must differ
        script = example("jd18");
        // The steps are replaced by a single submit on the single form instead of the script's own
        // steps.
        script.put("steps", JSON.parseArray("[{\"form\": \"" + SINGLE + "\", \"op\": \"assindsubmit\"}]"));
        // Renaming the second row is expected to produce the duplicate-name tip, and this script's
        // weights sum to 90, which the last node rejects as not equal to 100.
        rows(script, "epa_genareaindicator").getJSONObject(1).put("indctrname", "销售额");
        out = run(script);
        assertTrue(out.contains(SINGLE + ": showTipNotification 业绩指标中有重复名称的指标，请修改"), out::toString);
        assertTrue(out.contains(SINGLE + ": showTipNotification 张三 PF0001：“业绩指标”的指标权重合计90需等于区域权重100。"), out::toString);
        // A failed submit must leave no save of 8102 with status 40.
        assertFalse(has(out, "saved pbs_flowrutask 8102", "\"taskstatus\":\"40\""), out::toString);
    }

    @Test
    void jd18ReturnsTheTaskToThePreviousNode() throws IOException {
        List<String> out = run("jd18");
        assertTrue(out.contains(SINGLE + ": showSuccessNotification 退回成功"), out::toString);
        // The return saves 8102 with status 80 and the entered reason, and saves 8101 with status
        // 20 again.
        assertTrue(has(out, "saved pbs_flowrutask 8102", "\"taskstatus\":\"80\"", "回款率目标偏低，请调整"), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 8101", "\"taskstatus\":\"20\""), out::toString);
        assertTrue(out.contains("epa_indicatorback_confirm: close"), out::toString);
    }

    @Test
    void expiredTasksAreNotReturnedAndABatchReturnsEachSelectedTask() throws IOException {
        List<String> out = run("jd18-expired");
        // The failure message carries the check name [checkExpired], and the confirm page is never
        // opened.
        assertTrue(has(out, SINGLE + ": showMessage 该任务处理失败", "[checkExpired]"), out::toString);
        assertFalse(has(out, SINGLE + ": showForm epa_indicatorback_confirm"), out::toString);
        // The batch first shows a tip when nothing is selected, then opens one confirm for both
        // tasks, whose ids are passed as a comma-separated list.
        out = run("jd18-batch");
        assertTrue(out.contains("epa_indicatorworkbench: showTipNotification 请选择数据"), out::toString);
        assertTrue(out.contains("epa_indicatorworkbench: showForm epa_indicatorback_confirm {batchTaskIds=8102,8202}"), out::toString);
        assertTrue(out.contains("epa_indicatorback_confirm: showMessage 共2条数据，退回成功2条，失败0条 "), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 8202", "\"taskstatus\":\"80\""), out::toString);
    }

    @Test
    void jd19SubmitsTheSelectedTasksOfTheBatch() throws IOException {
        List<String> out = run("jd19");
        assertTrue(out.contains("epa_indicatorworkbench: showTipNotification 请选择数据"), out::toString);
        assertTrue(out.contains("epa_indicatorworkbench: showMessage 共2条数据，通过成功2条，失败0条 "), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 8202", "\"taskstatus\":\"40\""), out::toString);
    }

    @Test
    void aBatchSubmitNamesTheObjectsWithUnfilledFields() throws IOException {
        JSONObject script = example("jd19");
        // Blanking evalcriteria on the third indicator row makes one of the two objects fail, with
        // that indicator named, while the other object still passes.
        rows(script, "epa_genareaindicator").getJSONObject(2).put("evalcriteria", "");
        List<String> out = run(script);
        assertTrue(has(out, "epa_indicatorworkbench: showMessage 共2条数据，通过成功1条，失败1条", "李四 PF0002：指标“新客户数”的必填项存在未填写。"), out::toString);
        assertFalse(has(out, "saved pbs_flowrutask 8202", "\"taskstatus\":\"40\""), out::toString);
    }

    @Test
    void jd20ImportsTheIndicatorsOfTheFileIntoTheObjectsArea() throws IOException {
        List<String> out = run("jd20");
        assertTrue(out.contains("epa_objindimportstart: showErrorNotification 请上传数据文件后操作。"), out::toString);
        // The imported indicator is saved for instance 42 at entry sequence 3; the trailing space
        // in the prefix accepts any id.
        assertTrue(has(out, "saved epa_genareaindicator ", "\"instanceid\":42", "\"indctrname\":\"新客户数\"", "\"entryseq\":3"), out::toString);
        assertTrue(out.contains(SINGLE + ": operation refresh success"), out::toString);
    }

    @Test
    void importNeedsTheProcessRightAndAnObjectNotYetInFormulation() throws IOException {
        List<String> out = run("jd20-noperm");
        assertTrue(out.contains("epa_objindimportstart: showErrorNotification 无考核活动的执行过程管理权限"), out::toString);
        // out is reused: an object whose formulation has already started is refused, and nothing
        // is saved.
        out = run("jd20-formulating");
        assertTrue(out.contains("epa_objindimportstart: showMessage 该人员已经开启制定流程/统一派发，不可导入指标。"), out::toString);
        assertFalse(has(out, "saved epa_genareaindicator "), out::toString);
    }
}
