/*
 * Drives the area and indicator forms through FormHost and checks the output lines for error, tip
 * and confirm texts, saved and deleted records, and operation results. Each test loads a JSON
 * scenario, may edit its data or replace its steps, runs it, and matches lines by prefix plus
 * contained fragments. Scenario variants are made by changing the parsed JSON before the run, not
 * by extra files.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * JE9 (adjust an indicator area of an activity's indicator group) and JE10 (add or edit an indicator, or an
 * indicator-type requirement, in an area), run through FormHost from the group page that embeds the areas, with the
 * data of examples/activityarea-*.json: group 21 with areas 31 (normal), 32 (plus/minus), 33 (attach); its two
 * evaluation objects 61 and 62 own area instances 41.., where copies of the group's indicators carry srcindicator.
 */
class ActivityAreaTest {

    /**
     * Form id of the normal area instance. It is used as the target of form steps and as the
     * prefix of that form's output lines and saved records.
     */
    private static final String GEN = "epa_genareainstance";

    /**
     * Reads examples/activityarea-<job>.json relative to the working directory;
     * Feature.OrderedField keeps the file's key order when the script is written back out for the
     * run.
     */
    private static JSONObject example(String job) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples/activityarea-" + job + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /**
     * With steps given, the script's own steps are replaced, not extended; with null, the steps in
     * the file run unchanged.
     */
    private static List<String> run(JSONObject script, String steps) {
        if (steps != null) {
            script.put("steps", JSON.parseArray(steps));
        }
        return FormHost.run(script.toJSONString());
    }

    /**
     * True when some line starts with start and contains every one of parts. Fragments can appear
     * anywhere in the line, so their order is not checked; with no parts, only the prefix counts.
     */
    private static boolean has(List<String> out, String start, String... parts) {
        return out.stream().anyMatch(l -> l.startsWith(start) && List.of(parts).stream().allMatch(l::contains));
    }

    /**
     * Builds a two-step script that clicks row 0 of the group's entry grid and then applies the
     * given step on the normal area form; for example, "\"op\": \"addindicator\"" becomes the
     * second step's operation.
     */
    private static String onGen(String step) {
        return "[{\"rowclick\": \"indicatorgroupentry\", \"row\": 0}, {\"form\": \"" + GEN + "\", " + step + "}]";
    }

    /**
     * Runs je9's own steps. A too-high area score is refused and a valid one is saved and pushed
     * to the object instances. An added indicator is copied into each instance at entryseq 3, and
     * a deletion removes the copy too and renumbers the rows.
     */
    @Test
    void areaChangesReachTheObjectsAndIndicatorsAreAddedAndDeleted() throws IOException {
        List<String> out = run(example("je9"), null);
        assertTrue(out.contains(GEN + ": showErrorNotification 指标合计分值需≤区域分值"), out::toString);
        // the valid score is saved and pushed to both objects' instances; the plus/minus upper limit likewise
        assertTrue(has(out, "saved epa_genareainstance 31 ", "\"areascore\":90"), out::toString);
        // Instance 42 belongs to an evaluation object, so this shows the score reached beyond the
        // group's own area 31.
        assertTrue(has(out, "saved epa_genareainstance 42 ", "\"areascore\":90"), out::toString);
        assertTrue(has(out, "saved epa_addsubareains 43 ", "\"maxareascore\":8"), out::toString);
        // the added indicator is copied into each object's instance
        assertTrue(has(out, "saved epa_genareaindicator ", "\"instanceid\":31,\"entryseq\":3", "新客户开发"), out::toString);
        // The object's copy carries srcindicator, which links it back to the group's indicator.
        assertTrue(has(out, "saved epa_genareaindicator ", "\"instanceid\":42,\"entryseq\":3", "\"srcindicator\""), out::toString);
        assertTrue(has(out, GEN + ": operation addindicator success"), out::toString);
        // deleting 回款率 (52) also deletes object 61's copy (54) and renumbers its rows
        assertTrue(out.contains(GEN + ": showConfirm 该分组已经指定给人员，则对应人员的指标也被删除，是否确认操作？ [DELETEROW]"), out::toString);
        // Both the copy 54 and the source 52 are deleted. 新客户开发 is then saved again in instance 41
        // at entryseq 2.
        assertTrue(out.contains("deleted epa_genareaindicator 54"), out::toString);
        assertTrue(out.contains("deleted epa_genareaindicator 52"), out::toString);
        assertTrue(has(out, "saved epa_genareaindicator ", "\"instanceid\":41,\"entryseq\":2", "新客户开发"), out::toString);
        assertTrue(has(out, GEN + ": showForm epa_genareaindicator pk=51 EDIT "), out::toString);
    }

    /**
     * Two runs. With no permissions, the score change meets a permission confirm and is not saved.
     * With the second evaluation object started, both the score edit and adding an indicator are
     * refused.
     */
    @Test
    void withoutPermissionOrOnceTheGroupIsInProcessTheScoreIsPutBack() throws IOException {
        JSONObject script = example("je9");
        script.put("permissions", JSON.parseArray("[]"));
        List<String> out = run(script, onGen("\"set\": \"areascore\", \"value\": 90"));
        assertTrue(out.contains(GEN + ": showConfirm 无“考核活动”的“执行过程管理”权限，请联系管理员。"), out::toString);
        assertFalse(has(out, "saved epa_genareainstance", "\"areascore\":90"), out::toString);

        script = example("je9");
        // fluentPut returns the same object, so assessnode 1 and nodestatus "20" both land on the
        // second evaluation object.
        script.getJSONObject("data").getJSONArray("epa_actevalobj").getJSONObject(1).fluentPut("assessnode", 1).put("nodestatus", "20");
        out = run(script, "[{\"rowclick\": \"indicatorgroupentry\", \"row\": 0}, {\"form\": \"" + GEN + "\", \"set\": \"areascore\", \"value\": 90},"
                + " {\"form\": \"" + GEN + "\", \"op\": \"addindicator\"}]");
        assertTrue(out.contains(GEN + ": showErrorNotification 该分组对应人员已经开启制定流程/统一派发，不支持编辑分值。"), out::toString);
        assertTrue(out.contains(GEN + ": showErrorNotification 该分组对应人员已经开启制定流程/统一派发，不可添加指标。"), out::toString);
        assertFalse(has(out, "saved epa_genareainstance", "\"areascore\":90"), out::toString);
    }

    @Test
    void weightsAreLimitedByTheIndicatorsAndTheOtherAreas() throws IOException {
        JSONObject script = example("je9");
        JSONObject data = script.getJSONObject("data");
        data.getJSONArray("epa_assessform").getJSONObject(0).put("scorecalcway", "2");
        data.getJSONArray("epa_normalconf").add(JSON.parseObject("{\"id\": 14, \"areacustname\": \"能力指标\"}"));
        // the second normal area (34, weight 60) opens first, so the steps reach area 31
        data.getJSONArray("epa_indicatorgroup").getJSONObject(0).getJSONArray("indareaconfentry")
                .add(0, JSON.parseObject("{\"area\": {\"id\": 1}, \"areainstance\": 34, \"areaconf\": 14}"));
        data.getJSONArray("epa_genareainstance").add(JSON.parseObject("{\"id\": 34, \"area\": 1, \"areaconf\": 14, \"areaweight\": 60}"));
        data.getJSONArray("epa_genareaindicator").getJSONObject(0).put("weight", 25);
        data.getJSONArray("epa_genareaindicator").getJSONObject(1).put("weight", 10);
        // Trace with indicators weighted 25+10=35 and area 34 at 60: 120 is over 100; 20 is below
        // 35; 50+60=110 is over 100; only 40, with 40+60=100, passes.
        List<String> out = run(script, "[{\"rowclick\": \"indicatorgroupentry\", \"row\": 0}, {\"form\": \"" + GEN + "\", \"set\": \"areaweight\", \"value\": 120},"
                + " {\"form\": \"" + GEN + "\", \"set\": \"areaweight\", \"value\": 20}, {\"form\": \"" + GEN + "\", \"set\": \"areaweight\", \"value\": 50},"
                + " {\"form\": \"" + GEN + "\", \"set\": \"areaweight\", \"value\": 40}]");
        assertTrue(out.contains(GEN + ": showErrorNotification 区域权重不能超过100%："), out::toString);
        assertTrue(out.contains(GEN + ": showErrorNotification 指标合计权重需≤区域权重"), out::toString);
        assertTrue(out.contains(GEN + ": showErrorNotification 区域合计权重需≤100%"), out::toString);
        // The accepted 40 appears on object instance 41, while the refused 50 is never saved on
        // area 31.
        assertTrue(has(out, "saved epa_genareainstance 41 ", "\"areaweight\":40"), out::toString);
        assertFalse(has(out, "saved epa_genareainstance 31 ", "\"areaweight\":50"), out::toString);
    }

    /**
     * Opens the normal area form directly under an indicator group form rather than from the
     * process page. Adding an indicator then asks to reopen the page and cancels the operation,
     * and answering Yes closes the outer group-set form.
     */
    @Test
    void anAreaOutsideTheProcessPageAsksToReopenIt() throws IOException {
        JSONObject script = example("je9");
        script.remove("params");
        // Both parents carry an empty plugin list, so no page logic runs above the area form.
        script.put("parent", JSON.parseObject("{\"form\": \"epa_indicatorgroup\", \"pk\": 21, \"plugins\": [],"
                + " \"parent\": {\"form\": \"epa_indicatorgroupset\", \"plugins\": []}}"));
        script.put("form", GEN);
        script.put("pk", 31);
        script.put("params", JSON.parseObject("{\"confid\": 11, \"scorecalcway\": \"1\", \"scoresystem\": 9, \"numaccuracy\": \"2\", \"indicatorgroup\": 21}"));
        List<String> out = run(script, "[{\"op\": \"addindicator\"}, {\"confirm\": \"closeView\", \"result\": \"Yes\"}]");
        assertTrue(out.contains(GEN + ": showConfirm 执行过程管理页面已更新，请关闭页面并重新打开 [closeView]"), out::toString);
        assertTrue(out.contains(GEN + ": operation addindicator cancelled"), out::toString);
        assertTrue(out.contains("epa_indicatorgroupset: close"), out::toString);
    }

    /**
     * Runs je10's own steps. The hint shows the area's used and total score. Invalid input raises
     * each error, exactly four saves are cancelled, and the valid indicator is saved to area 31
     * and copied to instances 41 and 42.
     */
    @Test
    void anIndicatorIsCheckedAddedToTheObjectsAndEdited() throws IOException {
        List<String> out = run(example("je10"), null);
        // 70 of the area's 80 is taken, which leaves 10, the same indctrscore as the indicator
        // saved below.
        assertTrue(out.contains("epa_genareaindicator: setText completelable 【70/80】区域累计分值/区域总分值，不含当前新增或编辑的指标。"), out::toString);
        assertTrue(out.contains("epa_genareaindicator: showErrorNotification 请填写必填项。"), out::toString);
        assertTrue(out.contains("epa_genareaindicator: showErrorNotification 区域已有“回款率”相同的指标，不能添加/编辑。"), out::toString);
        // object 62 has its own 客户拜访
        assertTrue(out.contains("epa_genareaindicator: showErrorNotification 当前分组中已有制定对象相同名称的指标，不能添加/编辑。"), out::toString);
        assertTrue(out.contains("epa_genareaindicator: showErrorNotification 调整分上限需＞调整分下限"), out::toString);
        assertTrue(out.contains("epa_genareaindicator: showErrorNotification 指标分值之和已超过区域分值，请重新设置。"), out::toString);
        // The count must be exact, so one extra or one missing cancelled save fails the test.
        assertEquals(4, out.stream().filter(l -> l.equals("epa_genareaindicator: operation save cancelled")).count(), out::toString);
        // The saved adjust limits -5 and 5 meet the upper-above-lower rule that an earlier attempt
        // broke.
        assertTrue(has(out, "saved epa_genareaindicator ", "\"instanceid\":31,\"entryseq\":3,\"indctrscore\":10", "\"minevalscore\":-5,\"maxevalscore\":5"), out::toString);
        assertTrue(has(out, "saved epa_genareaindicator ", "\"instanceid\":41,", "\"srcindicator\"", "每新增1家客户计2分"), out::toString);
        assertTrue(has(out, "saved epa_genareaindicator ", "\"instanceid\":42,", "\"srcindicator\"", "每新增1家客户计2分"), out::toString);
        assertTrue(has(out, "epa_genareaindicator: returnDataToParent "), out::toString);
        assertTrue(has(out, GEN + ": showForm epa_genareaindicator pk=", " EDIT "), out::toString);
    }

    /**
     * Runs je10-attach. A plus/minus area with both limits at 0 gets a tip, duplicate names are
     * refused, one plus/minus and one attach indicator are saved, and deleting 72 and 71 leaves
     * instance 44's row renumbered to 1.
     */
    @Test
    void plusMinusAndAttachIndicatorsAreAddedAndAnAttachOneDeleted() throws IOException {
        List<String> out = run(example("je10-attach"), null);
        assertTrue(out.contains("epa_addsubareains: showTipNotification 现区域评分上下限同时为0。"), out::toString);
        assertTrue(out.contains("epa_addsubareaind: showErrorNotification 区域已有“重大客户投诉”相同的指标，不能添加/编辑。"), out::toString);
        assertTrue(has(out, "saved epa_addsubareaind ", "\"instanceid\":45,\"entryseq\":1,\"addscoremax\":3,\"subscoremin\":0", "优秀案例分享"), out::toString);
        assertTrue(out.contains("epa_attachareaind: showErrorNotification 区域已有“开拓华南渠道”相同的关键举措名称，不能添加/编辑。"), out::toString);
        assertTrue(out.contains("epa_attachareaind: showErrorNotification 当前分组中已有评估对象相同关键举措名称的指标，不能添加/编辑。"), out::toString);
        assertTrue(has(out, "saved epa_attachareaind ", "\"instanceid\":46,\"entryseq\":2", "上线CRM系统"), out::toString);
        assertTrue(out.contains("deleted epa_attachareaind 72"), out::toString);
        assertTrue(out.contains("deleted epa_attachareaind 71"), out::toString);
        assertTrue(has(out, "saved epa_attachareaind ", "\"instanceid\":44,\"entryseq\":1", "上线CRM系统"), out::toString);
    }

    /**
     * Runs je10-req. A type must be chosen and enabled, and the requirement scores must fit the
     * area: 50 of 80 is taken, so the saved 30 makes exactly 80.
     */
    @Test
    void anIndicatorTypeRequirementNeedsAnEnabledTypeAndRoomInTheAreaScore() throws IOException {
        List<String> out = run(example("je10-req"), null);
        assertTrue(out.contains("epa_genareaindreq: showErrorNotification 请选择指标类型。"), out::toString);
        assertTrue(out.contains("epa_genareaindreq: showErrorNotification 指标类型“能力类”已禁用，请重新选择。"), out::toString);
        // requirement 58 already takes 50 of the area's 80
        assertTrue(out.contains("epa_genareaindreq: showErrorNotification 设置的指标类型分值不能超过区域分值"), out::toString);
        assertTrue(has(out, "saved epa_genareaindreq ", "\"instanceid\":31", "\"score\":30", "项目类"), out::toString);
    }

    /**
     * Sets an 80 ratio cap, an area weight of 100 and indicators weighted 50 and 20; adding 新客户开发
     * at 20 makes 90, over 80, so the save is cancelled and nothing is stored.
     */
    @Test
    void aWeightOverTheFormsRatioLimitIsNotSaved() throws IOException {
        JSONObject script = example("je10");
        JSONObject data = script.getJSONObject("data");
        data.getJSONArray("epa_assessform").getJSONObject(0).putAll(JSON.parseObject("{\"scorecalcway\": \"2\", \"evasumlimit\": \"3\", \"limitmaxratio\": 80}"));
        data.getJSONArray("epa_normalconf").getJSONObject(0).putAll(JSON.parseObject("{\"reversepoints\": false, \"adjusttype\": \"1\"}"));
        data.getJSONArray("epa_genareainstance").getJSONObject(0).put("areaweight", 100);
        data.getJSONArray("epa_genareaindicator").getJSONObject(0).put("weight", 50);
        data.getJSONArray("epa_genareaindicator").getJSONObject(1).put("weight", 20);
        List<String> out = run(script, "[{\"rowclick\": \"indicatorgroupentry\", \"row\": 0}, {\"form\": \"" + GEN + "\", \"op\": \"addindicator\"},"
                + " {\"set\": \"indctrname\", \"value\": \"新客户开发\"}, {\"set\": \"weight\", \"value\": 20}, {\"op\": \"save\"}]");
        assertTrue(out.contains("epa_genareaindicator: showErrorNotification 指标权重之和已超过“评估表单制定权重限制最高比例”80"), out::toString);
        assertTrue(out.contains("epa_genareaindicator: operation save cancelled"), out::toString);
        assertFalse(has(out, "saved epa_genareaindicator", "新客户开发"), out::toString);
    }
}
