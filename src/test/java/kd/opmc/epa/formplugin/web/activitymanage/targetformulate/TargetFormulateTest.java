/*
 * Covers the list of objects awaiting formulation: distributing or starting the flow, indicator
 * groups, copying history indicators, switching the flow and setting formulators per node. It also
 * holds the static helpers FormulatingTest calls: example loads a script in file order, run passes
 * it to FormHost, the two-argument run replaces the steps first, and saved finds "saved <entity>
 * <id>" lines that contain given fragments. Assertions check the list's messages, saved and
 * deleted records, and lines from the forms it opens, such as export, epa_check_show and the
 * pickers.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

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
 * JD1-JD5: the list of objects to be formulated (distribute or start, indicator groups, history indicators, switching the
 * flow, formulators per node), run through FormHost with examples/formulate-jd1..jd5.json.
 */
class TargetFormulateTest {

    static JSONObject example(String name) throws IOException {
        // The path is built as "examples/<name>.json" relative to the working directory.
        // OrderedField keeps the keys in file order when the script is written back out.
        return JSON.parseObject(Files.readString(Path.of("examples/" + name + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    static List<String> run(JSONObject script) {
        return FormHost.run(script.toJSONString());
    }

    /**
     * The parsed steps replace whatever steps the example already held; the data, params and
     * permissions stay as loaded.
     */
    static List<String> run(String name, String steps) throws IOException {
        JSONObject script = example(name);
        script.put("steps", JSON.parse(steps));
        return run(script);
    }

    static boolean saved(List<String> out, String entityAndId, String... parts) {
        // The space after entityAndId stops "epa_actevalobj 50" from matching 501. With no parts,
        // allMatch over an empty stream is true, so only the prefix counts.
        return out.stream().anyMatch(l -> l.startsWith("saved " + entityAndId + " ") && List.of(parts).stream().allMatch(l::contains));
    }

    @Test
    void jd1DistributesStartsAndShowsTheFailures() throws IOException {
        List<String> out = run(example("formulate-jd1"));
        // Two objects are distributed: 1 succeeds and 1 fails because its evaluation table has no
        // indicators.
        assertTrue(out.contains("epa_tobeformaletemplate: showMessage 共2条数据，统一派发成功1条，失败1条 刘七 PF0005：该制定对象的考核表没有指标，不能统一派发。"), out::toString);
        // A distributed object is saved with no formulate flow and nodestatus "30".
        assertTrue(saved(out, "epa_actevalobj 506", "\"formulateflow\":null", "\"nodestatus\":\"30\""), out::toString);
        assertTrue(out.contains("epa_tobeformaletemplate: showSuccessNotification 全部成功"), out::toString);
        // the started instance stands in the object's row of its definition process
        assertTrue(saved(out, "epa_actevalobj 501", "\"assessstaus\":\"20\"", "\"nodestatus\":\"20\"",
                "\"evalflowentry\":[{\"evalflowdef\":{\"id\":701,\"name\":\"标准制定\"},\"evalflowru\":{\"id\":801,"), out::toString);
        assertTrue(saved(out, "pbs_flowrutask 9111", "\"taskstatus\":\"20\""), out::toString);
        // Each failure from starting the flow is exported as a row of name, number and reason. The
        // checks that follow expect a tip and a download link for the same workbook.
        assertTrue(out.contains("export: 启动制定流程失败明细 [李四, PF0002, 制定流程首个节点的角色“员工本人”没有制定人，不能启动制定流程。]"), out::toString);
        assertTrue(out.contains("epa_check_show: tips tips 启动制定流程失败，请核对详情后重试"), out::toString);
        assertTrue(out.contains("epa_check_show: download tempfile/启动制定流程失败明细.xlsx"), out::toString);
        // The process page recounts the formulating tab to 2.
        assertTrue(out.contains("epa_processmanage: setText formulatingap 制定中（2）"), out::toString);
    }

    @Test
    void jd1OnlyJoinedObjectsWithAFlowStart() throws IOException {
        // Both selected objects are refused, 503 for its status and 505 for having no flow, so no
        // object record is saved.
        List<String> out = run("formulate-jd1", "[{\"select\": [503, 505]}, {\"op\": \"startprocess\"}]");
        assertTrue(out.contains("export: 启动制定流程失败明细 [王五, PF0003, 制定对象当前活动状态已不在“待制定”，不能启动制定流程。]"), out::toString);
        assertTrue(out.contains("export: 启动制定流程失败明细 [刘七, PF0005, 该制定对象没有指标制定流程，不能启动制定流程。]"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.startsWith("saved epa_actevalobj")), out::toString);
    }

    @Test
    void jd2AssignsTheGroupsIndicatorsAndRemovesThem() throws IOException {
        List<String> out = run(example("formulate-jd2"));
        // The group picker returns group 21 to the list.
        assertTrue(out.contains("epa_indicatorf7: returnDataToParent {confirm=21}"), out::toString);
        assertTrue(out.contains("epa_tobeformaletemplate: showMessage 共2条数据，指定指标分组成功1条，失败1条 王五 PF0003：制定对象当前活动状态已不在“待制定”，不能指定指标分组。"), out::toString);
        // the group's indicators are preset copies in the object's own instance, after its own indicator
        assertTrue(saved(out, "epa_genareaindicator 100018", "\"instanceid\":41", "\"entryseq\":2", "\"indctrname\":\"销售额\"",
                "\"ispreinstall\":true", "\"srcindicator\":5101"), out::toString);
        assertTrue(out.contains("epa_tobeformaletemplate: showMessage 共2条数据，删除指标分组成功1条，失败1条 王五 PF0003：制定对象当前活动状态已不在“待制定”，不能删除指标分组。"), out::toString);
        // Removing the group deletes its copies 100018 and 100019 but keeps 5501, the object's own
        // indicator.
        assertTrue(out.contains("deleted epa_genareaindicator 100018") && out.contains("deleted epa_genareaindicator 100019"), out::toString);
        assertFalse(out.contains("deleted epa_genareaindicator 5501"), out::toString);
        assertTrue(out.contains("epa_tobeformaletemplate: showForm epa_indicatorgroupset {activityid=1}"), out::toString);
    }

    @Test
    void jd2GroupOfAnObjectWithoutTableGetsANewAreaInstance() throws IOException {
        // Object 505 has no table, so a new area instance 100018 with area 1 and config 11 is
        // saved. The object's areaentry then refers to that instance and to group 21.
        List<String> out = run("formulate-jd2", "[{\"select\": [505]}, {\"op\": \"groupsetting\"}, {\"select\": [21]}, {\"op\": \"confirm\"}]");
        assertTrue(out.contains("epa_tobeformaletemplate: showSuccessNotification 指定指标分组成功"), out::toString);
        assertTrue(saved(out, "epa_genareainstance 100018", "\"area\":1", "\"areaconf\":11"), out::toString);
        assertTrue(saved(out, "epa_actevalobj 505", "\"areaentry\":[{\"areareg\":{\"id\":1},\"areaconf\":11,\"areains\":100018",
                "\"indigroup\":{\"id\":21}"), out::toString);
    }

    @Test
    void jd2ConfirmWithoutAGroupKeepsThePickerOpen() throws IOException {
        // Confirming with no group still reports success, but the picker must stay open and no
        // object is saved.
        List<String> out = run("formulate-jd2", "[{\"select\": [505]}, {\"op\": \"groupsetting\"}, {\"op\": \"confirm\"}]");
        assertTrue(out.contains("epa_indicatorf7: operation confirm success"), out::toString);
        assertFalse(out.contains("epa_indicatorf7: close"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.startsWith("saved epa_actevalobj")), out::toString);
    }

    @Test
    void jd3CopiesTheHistoryIndicatorsAndReportsEachObject() throws IOException {
        List<String> out = run(example("formulate-jd3"));
        // with nothing selected the picker does not open
        assertTrue(out.stream().filter(l -> l.startsWith("epa_tobeformaletemplate: showForm epa_copyhisindecatolistf7")).count() == 1, out::toString);
        assertTrue(out.contains("epa_copyhisindecatolistf7: setText have 1"), out::toString);
        assertTrue(out.contains("epa_copyhisindecatolistf7: list epa_activity rows [2]"), out::toString);
        // Three objects give 1 full copy, 1 partial and 1 failed, and the result grid lists
        // messages only for the partial and the failed ones.
        assertTrue(out.contains("epa_indicatorcopyresult: setText title 共3条数据，复制成功1条，部分成功部分失败1条，失败1条"), out::toString);
        assertTrue(out.contains("epa_indicatorcopyresult: updateView entryentity [{msg=李四 PF0002：考核表没有“加减分项区”，该区域的指标未复制。}, "
                + "{msg=刘七 PF0005：所选历史活动中没有该人员的考核表。}]"), out::toString);
        // Indicator 5501 is deleted and replaced by a copied, non-preset indicator in instance 41.
        assertTrue(out.contains("deleted epa_genareaindicator 5501"), out::toString);
        assertTrue(saved(out, "epa_genareaindicator 100018", "\"instanceid\":41", "\"indctrname\":\"季度销售额\"", "\"ispreinstall\":false"), out::toString);
        assertTrue(out.contains("epa_tobeformaletemplate: operation copyhisindicator_record success"), out::toString);
    }

    @Test
    void jd3KeepsPresetIndicators() throws IOException {
        JSONObject script = example("formulate-jd3");
        // Marking 5501 as preset means the copy must keep it and add the new indicator after it,
        // at entryseq 2.
        script.getJSONObject("data").getJSONArray("epa_genareaindicator").stream().map(JSONObject.class::cast)
                .filter(indicator -> indicator.getLongValue("id") == 5501).forEach(indicator -> indicator.put("ispreinstall", true));
        script.put("steps", JSON.parse("[{\"select\": [501]}, {\"op\": \"copyhisindicator\"}, {\"select\": [2]}, {\"click\": \"btnok\"}]"));
        List<String> out = run(script);
        assertTrue(out.contains("epa_indicatorcopyresult: setText title 共1条数据，复制成功1条，失败0条"), out::toString);
        assertFalse(out.contains("deleted epa_genareaindicator 5501"), out::toString);
        assertTrue(saved(out, "epa_genareaindicator 100018", "\"instanceid\":41", "\"entryseq\":2"), out::toString);
    }

    @Test
    void jd4SwitchesToANewInstanceOfTheChosenFlow() throws IOException {
        List<String> out = run(example("formulate-jd4"));
        // The flow picker returns flow 602 keyed by its own id.
        assertTrue(out.contains("epa_changeassgroupflow: returnDataToParent {602=602}"), out::toString);
        assertTrue(out.contains("epa_tobeformaletemplate: showMessage 共2条数据，切换流程成功1条，失败1条 王五 PF0003：制定对象当前活动状态已不在“待制定”，不能切换制定流程"), out::toString);
        // the not-started instance of the old flow is dropped, one of the new flow is made
        assertTrue(out.contains("deleted pbs_flowruproc 801") && out.contains("deleted pbs_flowrutask 9111"), out::toString);
        // The new instance 100018 is tied to object 501 and flow definition 702, and the object
        // now points to flow 602 and that instance.
        assertTrue(saved(out, "pbs_flowruproc 100018", "\"actevalobj\":501", "\"flowdefproc\":{\"id\":702"), out::toString);
        assertTrue(saved(out, "epa_actevalobj 501", "\"formulateflow\":{\"id\":602", "\"formulateflowins\":{\"id\":100018"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("epa_tobeformaletemplate: row 501 ") && l.contains("formulateflow.name=简易制定流程")), out::toString);
    }

    @Test
    void jd4IsClosedForAnEndedActivity() throws IOException {
        JSONObject script = example("formulate-jd4");
        // Setting the first activity to status "40" should make the switch-flow operation show the
        // ended-activity tip without opening the picker.
        script.getJSONObject("data").getJSONArray("epa_activity").getJSONObject(0).put("activitystatus", "40");
        script.put("steps", JSON.parse("[{\"select\": [501]}, {\"op\": \"changeprocess\"}]"));
        List<String> out = run(script);
        assertTrue(out.contains("epa_tobeformaletemplate: showTipNotification 考核活动已结束，该功能不可用"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.contains("showForm epa_changeassgroupflow")), out::toString);
    }

    @Test
    void jd5ExportsAndSetsTheFormulatorsOfANode() throws IOException {
        List<String> out = run(example("formulate-jd5"));
        // The combo shows flow 601 with a count of 2, in the same form as on the process page.
        assertTrue(out.contains("epa_sethandler: setComboItems flowcombo [601:标准制定流程（2）]"), out::toString);
        // Before the change, object 张三's node is held by U2001; after set-handler it reads U2002,
        // which matches handlers=[2002] in the returned data.
        assertTrue(out.contains("epa_formulateroleqrylst: row 8111 {epa_actevalobj.perffile.name=张三, flowdefrole.rolename=员工本人, formulator=赵经理（U2001）}"), out::toString);
        // The export file name varies after its prefix, so only the prefix and the full row of
        // values are checked.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("export: 导出列表_设置制定人_")
                && l.endsWith(" [PF0001, 张三, E3001, 标准制定流程, 上级审核, 钱总监（U2002）, 是, 直接上级, 销售代表, 华东销售部, 星河科技]")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("epa_sethandler: download tempfile/导出列表_设置制定人_")), out::toString);
        // Picking a handler whose platform account is missing or disabled is refused in the
        // dialog.
        assertTrue(out.contains("epa_setformulator: showErrorNotification 处理人孙离职的平台账号不存在或已禁用，请重新选择。"), out::toString);
        assertTrue(out.contains("epa_setformulator: returnDataToParent {handlers=[2002], selectIds=[8111, 8211]}"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("epa_formulateroleqrylst: operation sethandler success {OP_SOURCE=epa_sethandler, return_str=")), out::toString);
        assertTrue(out.contains("epa_formulateroleqrylst: operation refresh success {system_refresh=true}"), out::toString);
        assertTrue(out.contains("epa_formulateroleqrylst: row 8111 {epa_actevalobj.perffile.name=张三, flowdefrole.rolename=员工本人, formulator=钱总监（U2002）}"),
                out::toString);
        // Task 9111 is saved at status "60", and role 8211 is flagged with issethandler true.
        assertTrue(saved(out, "pbs_flowrutask 9111", "\"taskstatus\":\"60\""), out::toString);
        assertTrue(saved(out, "pbs_flowrurole 8211", "\"issethandler\":true"), out::toString);
    }

    @Test
    void jd5NeedsObjectsWithAFormulateFlow() throws IOException {
        String steps = "[{\"click\": \"setformulatorap\"}]";
        JSONObject script = example("formulate-jd5");
        script.put("steps", JSON.parse(steps));
        // Pointing the list at activity 2 is expected to give only the no-data tip.
        script.getJSONObject("params").put("activity", 2);
        assertTrue(run(script).contains("epa_tobeformaletemplate: showTipNotification 暂无数据"));
        // The example is reloaded so that the second case runs against activity 1 again and not
        // the edited params.
        script = example("formulate-jd5");
        script.put("steps", JSON.parse(steps));
        // This strips formulateflow from every object, so set-formulator must stop with a tip and
        // never open epa_sethandler.
        for (Object obj : script.getJSONObject("data").getJSONArray("epa_actevalobj")) {
            ((JSONObject) obj).remove("formulateflow");
        }
        List<String> out = run(script);
        assertTrue(out.contains("epa_tobeformaletemplate: showTipNotification 当前列表制定对象均无指标制定流程，无法设置制定人。"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.contains("showForm epa_sethandler")), out::toString);
    }
}
