/*
 * Runs indicator-assignment scripts from examples/assignind-*.json through FormHost and checks the
 * returned transcript lines. These cover the workbench, the area instances created at startup, and
 * area weight and score limits. They also cover indicator add, edit and delete, and the
 * evaluation-object picker. Tests either run a named script unchanged through run(String) or load
 * it, change data or steps, and pass it to run(JSONObject). Assertions look for form-prefixed
 * event lines plus "saved …" and "deleted …" rows, mostly through has.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator;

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
 * Indicator assignment (JD12-JD16), run from the examples/assignind-*.json scripts through FormHost.
 */
class AssignIndicatorTest {

    /**
     * Form key of the general area instance editor; tests append ": " and the event text.
     */
    private static final String GEN = "epa_genareains_assign";

    private static JSONObject example(String name) throws IOException {
        // example("jd12") reads examples/assignind-jd12.json, keeping key order for the round trip
        // in run.
        return JSON.parseObject(Files.readString(Path.of("examples/assignind-" + name + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    private static List<String> run(JSONObject script) {
        return FormHost.run(script.toJSONString());
    }

    private static List<String> run(String name) throws IOException {
        // Shortcut for scripts run without edits.
        return run(example(name));
    }

    /** Whether a line starts with the prefix and contains every part. */
    private static boolean has(List<String> out, String prefix, String... parts) {
        // With no parts the prefix alone decides. Parts are plain substrings, not patterns.
        return out.stream().anyMatch(l -> l.startsWith(prefix) && List.of(parts).stream().allMatch(l::contains));
    }

    @Test
    void jd12SubmitsTheOneObjectOfTheWorkbench() throws IOException {
        List<String> out = run("jd12");
        assertTrue(out.contains("epa_assindworkbench: showForm epa_actevalobj_single pk=501 EDIT {}"), out::toString);
        assertTrue(out.contains("epa_assindworkbench: showSuccessNotification 提交成功"), out::toString);
        assertTrue(out.contains("epa_actevalobj_single: setStatus VIEW"), out::toString);
        // Object 501 is saved twice, first with indicatortype "20" and then "30".
        assertTrue(has(out, "saved epa_actevalobj 501", "\"indicatortype\":\"20\""), out::toString);
        assertTrue(has(out, "saved epa_actevalobj 501", "\"indicatortype\":\"30\""), out::toString);
    }

    @Test
    void workbenchOfSeveralObjectsReportsEachAndWithoutTodosOrLockCloses() throws IOException {
        List<String> out = run("jd12-batch");
        // The batch tips form reports the total of 2, the 2 that fit, and each person's success.
        assertTrue(has(out, "epa_assindworkbench: showForm pbs_batchoptips", "lbl_allnum=本次共为2人提交指标，其中", "lbl_fitnum=2",
                "issuccess=是, name=李四"), out::toString);
        assertTrue(out.contains("epa_assignind_batch: setStatus VIEW"), out::toString);
        assertTrue(has(out, "saved epa_actevalobj 502", "\"indicatortype\":\"30\""), out::toString);

        // With no to-dos the workbench asks, then closes.
        out = run("jd12-none");
        assertTrue(out.contains("epa_assindworkbench: showConfirm 您暂时没有指标制定待办任务"), out::toString);
        assertTrue(out.contains("epa_assindworkbench: close"), out::toString);

        // A lock held by user 2001 stops the workbench from opening at all.
        out = run("jd12-locked");
        assertTrue(out.contains("epa_processmanage: showErrorNotification 数据已被用户2001锁定。"), out::toString);
        assertFalse(has(out, "epa_assindworkbench: showForm"), out::toString);
    }

    @Test
    void jd13StartupGivesTheObjectAnInstancePerAreaOfTheForm() throws IOException {
        List<String> out = run("jd13");
        // Startup makes one instance per area: a general instance for area 1 (config 11) and an
        // add/subtract instance for area 2 (config 12). Object 503 is saved with status "10" and
        // an area entry pointing at area 1.
        assertTrue(has(out, "saved epa_genareainstance ", "\"area\":1,\"areaconf\":11"), out::toString);
        assertTrue(has(out, "saved epa_addsubareains ", "\"area\":2,\"areaconf\":12"), out::toString);
        assertTrue(has(out, "saved epa_actevalobj 503", "\"assessstaus\":\"10\"", "\"areaentry\":[{\"areareg\":{\"id\":1"), out::toString);
    }

    @Test
    void savingACommonTableCopiesItToTheOtherCommonObjects() throws IOException {
        JSONObject script = example("jd13-common");
        // 502 has an own indicator in its instance 42: the copy replaces it
        script.getJSONObject("data").getJSONArray("epa_genareaindicator").add(JSON.parseObject(
                "{\"id\": 5201, \"instanceid\": 42, \"entryseq\": 1, \"indctrname\": \"新客户数\", \"weight\": 100}"));
        List<String> out = run(script);
        // The copy deletes 5201 and saves 销售额 into instance 42 along with the -5…5 add/subtract
        // range. Instance 41 gets no new indicator row.
        assertTrue(out.contains("deleted epa_genareaindicator 5201"), out::toString);
        assertTrue(has(out, "saved epa_genareaindicator ", "\"instanceid\":42", "销售额"), out::toString);
        assertTrue(has(out, "saved epa_addsubareains ", "\"minareascore\":-5,\"maxareascore\":5"), out::toString);
        assertFalse(has(out, "saved epa_genareaindicator ", "\"instanceid\":41"), out::toString);
    }

    @Test
    void jd14KeepsTheAreaWeightWithinItsLimits() throws IOException {
        List<String> out = run("jd14");
        // Both limits are refused, so 95 is the only area weight saved, never 120 or 80.
        assertTrue(out.contains(GEN + ": showErrorNotification 区域权重不能超过100%："), out::toString);
        assertTrue(out.contains(GEN + ": showErrorNotification 指标合计权重需≤区域权重"), out::toString);
        assertTrue(has(out, "saved epa_genareainstance 41", "\"areaweight\":95"), out::toString);
        assertFalse(has(out, "saved epa_genareainstance 41", "\"areaweight\":120"), out::toString);
        assertFalse(has(out, "saved epa_genareainstance 41", "\"areaweight\":80"), out::toString);
    }

    @Test
    void areaScoreAndTypeRequirementsStayWithinTheScores() throws IOException {
        List<String> out = run("jd14-score");
        // The area score may not exceed the scoring scale's maximum of 100, and the indicator
        // total may not exceed the area score. 85 is saved.
        assertTrue(out.contains(GEN + ": showErrorNotification 区域分值不能超过评分分制的基准最高分：100。"), out::toString);
        assertTrue(out.contains(GEN + ": showErrorNotification 指标合计分值需≤区域分值"), out::toString);
        assertTrue(has(out, "saved epa_genareainstance 41", "\"areascore\":85"), out::toString);
        // An indicator-type requirement needs a type and a score within the area score; 60 for
        // 定量指标 is saved.
        assertTrue(out.contains("epa_genareaindreq_assign: showErrorNotification 请选择指标类型。"), out::toString);
        assertTrue(out.contains("epa_genareaindreq_assign: showErrorNotification 设置的指标类型分值不能超过区域分值"), out::toString);
        assertTrue(has(out, "saved epa_genareaindreq ", "\"score\":60", "定量指标"), out::toString);
    }

    @Test
    void jd15AddsEditsAndDeletesIndicatorsOfTheArea() throws IOException {
        List<String> out = run("jd15");
        assertTrue(out.contains("epa_genareaind_assign: showErrorNotification 名称不能为空。"), out::toString);
        assertTrue(out.contains("epa_genareaind_assign: showErrorNotification 区域已有“销售额”相同的指标，不能添加/编辑。"), out::toString);
        // The new indicator goes to instance 41 at entryseq 3, and the grid shows it with weight 5
        // and score 0.
        assertTrue(has(out, "saved epa_genareaindicator ", "\"instanceid\":41,\"entryseq\":3", "\"indctrname\":\"新客户数\""), out::toString);
        assertTrue(has(out, GEN + ": updateView entryentity", "{indctrname=新客户数, indctrscore=0, weight=5}"), out::toString);
        assertTrue(out.contains(GEN + ": showTipNotification 预设的指标不允许删除"), out::toString);
        assertTrue(out.contains(GEN + ": showTipNotification [回款率]为上一节点制定的指标，不可删除。"), out::toString);
        // Neither 5101 nor 5102 may be deleted, while some row whose id starts with 1 and has at
        // least two digits is.
        assertFalse(out.contains("deleted epa_genareaindicator 5101") || out.contains("deleted epa_genareaindicator 5102"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.matches("deleted epa_genareaindicator 1\\d+")), out::toString);
    }

    @Test
    void noIndicatorIsAddedOnceTheFormulationStarted() throws IOException {
        List<String> out = run("jd15-formulating");
        // Once formulation has started no indicator row is written.
        assertTrue(out.contains("epa_genareaind_assign: showErrorNotification 该人员已经开启制定流程/统一派发，不可添加指标"), out::toString);
        assertFalse(has(out, "saved epa_genareaindicator "), out::toString);
    }

    @Test
    void jd16ReturnsThePickedObjects() throws IOException {
        List<String> out = run("jd16");
        // The picker lists 501 to 503 and refuses an empty pick. It asks before overwriting, then
        // returns 502 and 503.
        assertTrue(out.contains("epa_evalobjselect: rows billlistap [501, 502, 503]"), out::toString);
        assertTrue(out.contains("epa_evalobjselect: showTipNotification 请至少选择一名评估对象"), out::toString);
        assertTrue(out.contains("epa_evalobjselect: showConfirm 被选中的所有人员的绩效指标都将被覆盖，确认要复制吗？ [copyindicator]"), out::toString);
        assertTrue(out.contains("epa_evalobjselect: returnDataToParent [502, 503]"), out::toString);
        // A second script returns just 501.
        out = run("jd16-confirm");
        assertTrue(out.contains("epa_evalobjselect: returnDataToParent [501]"), out::toString);
    }

    @Test
    void jd16CancelledCopyReturnsNothingAndStaysOpen() throws IOException {
        JSONObject script = example("jd16");
        // Step index 3 is the answer to the overwrite confirm; setting it to "Cancel" turns the
        // run into a refusal.
        JSONObject answer = script.getJSONArray("steps").getJSONObject(3);
        answer.put("result", "Cancel");
        List<String> out = run(script);
        assertTrue(out.contains("epa_evalobjselect: showConfirm 被选中的所有人员的绩效指标都将被覆盖，确认要复制吗？ [copyindicator]"), out::toString);
        // After Cancel nothing is returned and the picker stays open.
        assertFalse(has(out, "epa_evalobjselect: returnDataToParent"), out::toString);
        assertFalse(out.contains("epa_evalobjselect: close"), out::toString);
    }
}
