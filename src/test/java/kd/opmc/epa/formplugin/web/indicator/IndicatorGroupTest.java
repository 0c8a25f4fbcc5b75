/*
 * Drives the indicator-group forms through FormHost and checks the text lines the host returns,
 * such as notifications, shown forms, saves and deletes. Each test loads a JSON script from
 * examples, which holds the data, the form and the UI steps. It may swap in other steps or add an
 * evaluation object before running, and then matches output lines exactly or through the line
 * helper. The import tests write a real .xls with Apache POI and upload its local path through the
 * script. fileOf reads the downloaded report back as pipe-joined rows.
 */
package kd.opmc.epa.formplugin.web.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.FormHost;

/**
 * Indicator groups of an activity (JF26), their guide (JF27) and the Excel import (JF28), run from the
 * examples/indicator-*.json scripts (same data) through FormHost.
 */
class IndicatorGroupTest {

    private static JSONObject example(String job) throws IOException {
        // Feature.OrderedField keeps the keys in file order, so toJSONString writes the script
        // back in the same order. The path is relative, so the tests must run with the project
        // root as the working directory.
        return JSON.parseObject(Files.readString(Path.of("examples/indicator-" + job + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /** The example's data, parent and form with other steps. */
    private static JSONObject script(String job, String steps) throws IOException {
        JSONObject script = example(job);
        // put replaces the example's whole steps array. The data, parent and form keys stay as
        // loaded.
        script.put("steps", JSON.parseArray(steps));
        return script;
    }

    private static List<String> run(JSONObject script) {
        // The host takes the script as a JSON string and returns one text line per event, in order
        // of occurrence.
        return FormHost.run(script.toJSONString());
    }

    private static void addEvalObj(JSONObject script, long groupId, long assessNode, String nodeStatus) {
        // getJSONArray gives null when the data has no epa_actevalobj array, and add would then
        // throw. The row always has id 62 and activity 1. groupId links it to a group, and
        // assessNode with nodeStatus decides whether that group counts as in process: node 1 with
        // "20" or "30" blocks it, while node 1 with "10" does not.
        script.getJSONObject("data").getJSONArray("epa_actevalobj").add(JSON.parseObject("{\"id\": 62, \"activity\": {\"id\": 1}, \"indigroup\": {\"id\": "
                + groupId + "}, \"assessnode\": " + assessNode + ", \"nodestatus\": \"" + nodeStatus + "\"}"));
    }

    private static String line(List<String> out, String prefix, String part) {
        // Returns null when no line matches, so callers test presence with == null or != null. An
        // empty part matches any line with the prefix, because every string contains "".
        return out.stream().filter(l -> l.startsWith(prefix) && l.contains(part)).findFirst().orElse(null);
    }

    @Test
    void jf26CreatesCopiesEditsAndDeletesGroups() throws IOException {
        // The jf26 example carries its own steps: empty required fields, a duplicate name, a
        // creation, a copy, a refused and an allowed delete, and a rename.
        List<String> out = run(example("jf26"));
        assertTrue(out.contains("epa_indicatorgroup_base: showErrorNotification 必填项不能为空。"), out::toString);
        assertTrue(out.contains("epa_indicatorgroup_base: showErrorNotification 在同一考核活动中，制定指标分组名称不能重复。"), out::toString);
        String created = line(out, "saved epa_indicatorgroup ", "\"name\":\"销售四组\"");
        // Cuts the created record's JSON from the "indareaconfentry" key up to the first ']' after
        // it, so the area checks see only that entry array. If no group named 销售四组 were saved,
        // created would be null and this line would throw.
        String areas = created.substring(created.indexOf("\"indareaconfentry\""), created.indexOf("]", created.indexOf("\"indareaconfentry\"")));
        // Areas 11 and 12 must be in the entry, and area 14 must not be.
        assertTrue(areas.contains("\"areaconf\":11") && areas.contains("\"areaconf\":12") && !areas.contains("\"areaconf\":14"), out::toString);
        assertTrue(out.contains("epa_indicatorgroup: list epa_indicatorgroup rows [21, 23, 22, 100015]"), out::toString);
        assertTrue(out.contains("epa_indicatorgroupset: showSuccessNotification 复制成功。"), out::toString);
        String copied = line(out, "saved epa_genareaindicator ", "销售额");
        // The copied indicator named 销售额 must exist and must not carry instanceid 33.
        assertTrue(copied != null && !copied.contains("\"instanceid\":33"), out::toString);
        assertTrue(out.contains("epa_indicatorgroupset: showErrorNotification 该指标分组已经被指定给制定对象，不可删除。"), out::toString);
        // The refused delete leaves group 21. Group 23 goes, together with instance 35.
        assertFalse(out.contains("deleted epa_indicatorgroup 21"), out::toString);
        assertTrue(out.contains("deleted epa_genareainstance 35") && out.contains("deleted epa_indicatorgroup 23"), out::toString);
        assertTrue(line(out, "saved epa_indicatorgroup 100015", "销售四组（华南）") != null, out::toString);
    }

    @Test
    void cancelledDeleteKeepsTheGroup() throws IOException {
        // Row 1 is group 23, the same row that opens pk=23 in the edit tests. Answering No to the
        // confirm keyed donothing_delete must leave it in place.
        List<String> out = run(script("jf26", "[{\"rowclick\": \"indicatorgroupentry\", \"row\": 1}, {\"op\": \"donothing_delete\"},"
                + " {\"confirm\": \"donothing_delete\", \"result\": \"No\"}]"));
        assertTrue(out.contains("epa_indicatorgroupset: showConfirm 删除选中的指标分组后将无法恢复， 确定要删除该指标分组吗？ [donothing_delete]"), out::toString);
        assertFalse(out.contains("deleted epa_indicatorgroup 23"), out::toString);
    }

    @Test
    void groupInProcessCannotBeEditedAndACopyNeedsAFreeName() throws IOException {
        JSONObject script = script("jf26", "[{\"rowclick\": \"indicatorgroupentry\", \"row\": 1}, {\"op\": \"donothing_edit\"},"
                + " {\"click\": \"copyindicatorgroup\"}, {\"select\": [21]}, {\"click\": \"btnok\"}]");
        // Status "20" at node 1 puts group 23 in process, so editing is refused. Copying group 21
        // fails because its name is already used in the activity.
        addEvalObj(script, 23, 1, "20");
        List<String> out = run(script);
        assertTrue(out.contains("epa_indicatorgroupset: showErrorNotification 该指标分组对应人员已经开启制定流程/统一派发，不可编辑指标分组。"), out::toString);
        assertFalse(out.contains("epa_indicatorgroupset: showForm epa_indicatorgroup_base pk=23 EDIT {activityid=null}"), out::toString);
        assertTrue(out.contains("epa_indicatorgroupset: showMessage 复制失败。 当前考核活动中已有名称为“销售一组”的指标分组，不可复制。"), out::toString);
        // No line starting with "saved epa_indicatorgroup" may appear at all, so neither the
        // refused edit nor the failed copy wrote a group.
        assertTrue(line(out, "saved epa_indicatorgroup", "") == null, out::toString);
    }

    @Test
    void groupWhoseObjectsWaitToBeFormulatedCanBeEdited() throws IOException {
        // node status codes are per node: "10" at the formulation node is not one of the in-process states
        JSONObject script = script("jf26", "[{\"rowclick\": \"indicatorgroupentry\", \"row\": 1}, {\"op\": \"donothing_edit\"}]");
        // This is the same row and step as the previous test. Only the node status differs, "10"
        // instead of "20".
        addEvalObj(script, 23, 1, "10");
        List<String> out = run(script);
        assertTrue(out.contains("epa_indicatorgroupset: showForm epa_indicatorgroup_base pk=23 EDIT {activityid=null}"), out::toString);
        // The set form must raise no error notification of any kind.
        assertFalse(line(out, "epa_indicatorgroupset: showErrorNotification", "") != null, out::toString);
    }

    @Test
    void jf27WritesTheGuideOfEachLanguage() throws IOException {
        List<String> out = run(example("jf27"));
        // The guide opens with the stored text keyed by language id "1". It returns texts for ids
        // "1" and "2", and the saved group 21 keeps one guide per language entry, zh_CN and en_US.
        assertTrue(out.contains("epa_indicatorgroup: showForm epa_indicatorguide {indguide={\"1\":\"按季度目标填写\"}}"), out::toString);
        assertTrue(out.contains("epa_indicatorguide: returnDataToParent {\"1\":\"按季度目标填写，权重合计100%\",\"2\":\"Fill in quarterly targets; weights add up to 100%\"}"), out::toString);
        String saved = line(out, "saved epa_indicatorgroup 21", "");
        assertTrue(saved != null && saved.contains("\"number\":\"zh_CN\",\"name\":\"中文\"},\"indguide\":\"按季度目标填写，权重合计100%\"")
                && saved.contains("\"number\":\"en_US\",\"name\":\"English\"},\"indguide\":\"Fill in quarterly"), out::toString);
    }

    @Test
    void guideAsksToReopenWhenTheProcessPageIsGone() throws IOException {
        JSONObject script = script("jf27", "[{\"click\": \"guideap\"}]");
        // Opens epa_indicatorgroup directly on record 21 for activity "1", with
        // epa_indicatorgroupset as parent. With this setup the guide click ends in a closeView
        // confirm instead of the guide form.
        script.put("parent", JSON.parseObject("{\"form\": \"epa_indicatorgroupset\"}"));
        script.put("form", "epa_indicatorgroup");
        script.put("pk", 21);
        script.put("params", JSON.parseObject("{\"activityid\": \"1\"}"));
        List<String> out = run(script);
        assertTrue(out.contains("epa_indicatorgroup: showConfirm 执行过程管理页面已更新，请关闭页面并重新打开 [closeView]"), out::toString);
        assertFalse(out.contains("epa_indicatorgroup: showForm epa_indicatorguide {indguide={\"1\":\"按季度目标填写\"}}"), out::toString);
    }

    @Test
    void groupInProcessShowsItsGuideReadOnlyAndRefusesImport() throws IOException {
        JSONObject script = script("jf27", "[{\"rowclick\": \"indicatorgroupentry\", \"row\": 0},"
                + " {\"click\": \"imptlap1\", \"form\": \"epa_indicatorgroup\"}, {\"click\": \"guideap\", \"form\": \"epa_indicatorgroup\"}]");
        // Status "30" at node 1 on group 21 puts it in process. The guide button is then
        // relabelled for viewing and the import button is hidden. A click on import is refused,
        // and the read-only form epa_indicatorguideview opens.
        addEvalObj(script, 21, 1, "30");
        List<String> out = run(script);
        assertTrue(out.contains("epa_indicatorgroup: setText guideap 查看指标填写指引"), out::toString);
        assertTrue(out.contains("epa_indicatorgroup: setVisible false imptlap1"), out::toString);
        assertTrue(out.contains("epa_indicatorgroup: showErrorNotification 该指标分组对应人员已经开启制定流程/统一派发，不可导入指标。"), out::toString);
        assertTrue(out.contains("epa_indicatorgroup: showForm epa_indicatorguideview {indguide={\"1\":\"按季度目标填写\"}}"), out::toString);
    }

    @Test
    void jf28ImportsTheIndicatorsOfTheFile() throws IOException {
        // In jf28 a start without a file is refused first. Then three rows are imported and the
        // group is refreshed. Weights are saved with two decimals, e.g. 40.00, the third row gets
        // entryseq 3, and an hies_taskinfo record is written for epa_genareaindicator.
        List<String> out = run(example("jf28"));
        assertTrue(out.contains("epa_indicatorimportstart: showErrorNotification 请上传数据文件后操作。"), out::toString);
        assertTrue(out.contains("epa_indicatorimportstart: setText lblsuccesscount1 3"), out::toString);
        assertTrue(out.contains("epa_indicatorgroup: operation refresh success"), out::toString);
        assertTrue(line(out, "saved epa_genareaindicator ", "\"instanceid\":31,\"indctrname\":\"销售额\",\"weight\":40.00") != null, out::toString);
        assertTrue(line(out, "saved epa_genareaindicator ", "\"indctrname\":\"新客户数\",\"weight\":25.00,\"evalcriteria\":\"每新增1家得5分\",\"entryseq\":3") != null, out::toString);
        assertTrue(line(out, "saved hies_taskinfo ", "\"entitytype\":\"epa_genareaindicator\"") != null, out::toString);
    }

    /** The example's import run up to the upload of the given file, then the given steps. */
    private static List<String> importFile(String[][] rows, String permissions, String steps) throws IOException {
        // HSSFWorkbook writes the binary .xls format, which matches this suffix and the name
        // data.xls in the upload step.
        Path file = Files.createTempFile("indicators-", ".xls");
        try (Workbook workbook = new HSSFWorkbook(); OutputStream stream = Files.newOutputStream(file)) {
            // The sheet name must match the template's sheet. The template-check message and each
            // report row cite it.
            Sheet sheet = workbook.createSheet("业绩指标");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Every cell is written as a string, weights included. Parsing is therefore
                    // left to the import, which gets "三十" as text and rejects it as a non-number.
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            // The workbook is written and the stream closed before the script refers to the file,
            // so the upload sees a complete file.
            workbook.write(stream);
        }
        // Opens the import for group row 0 and uploads the temp file, with its local path as the
        // url.
        JSONObject script = script("jf28", "[{\"rowclick\": \"indicatorgroupentry\", \"row\": 0}, {\"click\": \"imptlap1\", \"form\": \"epa_indicatorgroup\"},"
                + " {\"upload\": \"fileupload\", \"urls\": [{\"url\": \"" + file + "\", \"name\": \"data.xls\", \"size\": 1}]}]");
        // The caller's steps are appended after the upload, so they act on the uploaded file.
        script.getJSONArray("steps").addAll(JSON.parseArray(steps));
        // The permissions text is parsed as JSON: "\"all\"" gives the string all, and "[]" gives
        // an empty list with no rights.
        script.put("permissions", JSON.parse(permissions));
        return run(script);
    }

    /**
     * A header plus four data rows, which are Excel rows 1 to 5. Only row 2 (销售额, 40) passes. Row
     * 3 has no name, row 4 has a non-numeric weight, and row 5 repeats 销售额. That gives 3 failed
     * rows and 1 passing, as the serial test checks.
     */
    private static final String[][] ROWS = {{"*指标名称", "*权重", "评估标准"}, {"销售额", "40", ""}, {"", "30", ""},
            {"回款率", "三十", ""}, {"销售额", "10", ""}};

    private static List<String> fileOf(List<String> out) throws IOException {
        String download = line(out, "epa_indicatorimportstart: download ", "");
        List<String> lines = new ArrayList<>();
        // The report path is the text after the first " download " on the download line; the 10
        // skips that marker's length.
        try (Workbook report = WorkbookFactory.create(Path.of(download.substring(download.indexOf(" download ") + 10)).toFile())) {
            for (Row row : report.getSheetAt(0)) {
                StringBuilder text = new StringBuilder();
                // DataFormatter renders each cell as Excel shows it, followed by '|'. A written
                // empty string still counts as a cell, so it shows as an empty field before its
                // '|'.
                row.forEach(cell -> text.append(new DataFormatter().formatCellValue(cell)).append('|'));
                lines.add(text.toString());
            }
        }
        return lines;
    }

    @Test
    void serialImportStoresNothingWhenARowFails() throws IOException {
        // Serial mode is the default and reports progress on progressbarapvali. One failed row
        // keeps every row from being saved, yet the counts still show 3 failed and 1 passing.
        List<String> out = importFile(ROWS, "\"all\"", "[{\"click\": \"btnstart\"}, {\"progress\": \"progressbarapvali\"}, {\"click\": \"btndownerror\"}]");
        assertTrue(out.contains("epa_indicatorimportstart: setText lblfailcount3 3"), out::toString);
        assertTrue(out.contains("epa_indicatorimportstart: setText lblsuccesscount3 1"), out::toString);
        assertTrue(line(out, "saved epa_genareaindicator", "") == null, out::toString);
        assertEquals(List.of("工作表|行号|结果|错误信息|", "业绩指标|3|失败|“指标名称”不能为空|", "业绩指标|4|失败|“权重”应为数字|",
                "业绩指标|5|失败|指标“销售额”在该区域中已存在|"), fileOf(out), out::toString);
    }

    @Test
    void concurrentImportStoresTheRowsThatPass() throws IOException {
        // With model set to concurrent, the one passing row is saved on its own, exactly one
        // indicator, and the group is refreshed.
        List<String> out = importFile(ROWS, "\"all\"", "[{\"set\": \"model\", \"value\": \"concurrent\"}, {\"click\": \"btnstart\"},"
                + " {\"progress\": \"progressbarap\"}, {\"progress\": \"progressbarap\"}]");
        assertTrue(out.contains("epa_indicatorimportstart: setText lblsuccesscount1 1") && out.contains("epa_indicatorimportstart: setText lblfailcount1 3"), out::toString);
        assertEquals(1, out.stream().filter(l -> l.startsWith("saved epa_genareaindicator ")).count(), out::toString);
        assertTrue(out.contains("epa_indicatorgroup: operation refresh success"), out::toString);
    }

    @Test
    void importNeedsTheTemplateColumnsAndTheProcessRight() throws IOException {
        // Headers without the '*' marks do not match the template, so the check fails. The later
        // start is then refused as if no file had been uploaded.
        List<String> out = importFile(new String[][]{{"指标名称", "权重"}, {"销售额", "40"}}, "\"all\"", "[{\"click\": \"btnstart\"}]");
        assertTrue(out.contains("epa_indicatorimportstart: showMessage 数据模板校验异常 工作表“业绩指标”的列与引入模板不一致，请下载最新的引入模板。 [checkTemplate_callBack]"), out::toString);
        assertTrue(out.contains("epa_indicatorimportstart: showErrorNotification 请上传数据文件后操作。"), out::toString);

        // With no rights, the start is refused for lack of the process-management right and no
        // hies_taskinfo record is written.
        out = importFile(ROWS, "[]", "[{\"click\": \"btnstart\"}]");
        assertTrue(out.contains("epa_indicatorimportstart: showErrorNotification 无考核活动的执行过程管理权限"), out::toString);
        assertTrue(line(out, "saved hies_taskinfo", "") == null, out::toString);
    }

    @Test
    void templateHasTheFieldsOfTheNormalArea() throws IOException {
        // The template downloaded for group row 0 has one header row with the normal area's
        // fields; the required fields are marked '*'.
        List<String> out = run(script("jf28", "[{\"rowclick\": \"indicatorgroupentry\", \"row\": 0}, {\"click\": \"imptlap1\", \"form\": \"epa_indicatorgroup\"},"
                + " {\"click\": \"btndowntpl\"}]"));
        assertEquals(List.of("*指标名称|*权重|评估标准|"), fileOf(out), out::toString);
    }
}
