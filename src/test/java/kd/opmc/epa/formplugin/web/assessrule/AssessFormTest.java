/*
 * Runs the assessment form's example scripts through FormHost.run and checks the output lines, and
 * also supplies the shared helpers that AreaConfigTest imports. example reads a script from the
 * examples directory, run parses it in key order and swaps in new params and steps, saved recovers
 * the last saved row of an entity as JSON, and has matches line prefixes. Tests either run an
 * example unchanged or rebuild its steps or data before handing the serialized script to
 * FormHost.run.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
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
 * The assessment form (JF1-JF3) run from the examples' scripts through FormHost: the wizard, the list, adding areas.
 */
class AssessFormTest {

    /**
     * Resolves examples/name against the working directory, so the tests must run from a directory
     * that contains examples.
     */
    static String example(String name) {
        try {
            return Files.readString(Path.of("examples", name), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Rethrowing unchecked lets callers use example inside lambdas and expressions without
            // a throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /** An example's script with its params and steps replaced (data, user and form kept). */
    static List<String> run(String name, String params, String steps) {
        // OrderedField keeps the example's key order when the script is serialized again for
        // FormHost.
        JSONObject script = JSON.parseObject(example(name), Feature.OrderedField);
        // A null params keeps the example's own params, while "{}" replaces them with an empty
        // object, as the history-list test does.
        if (params != null) {
            script.put("params", JSON.parseObject(params));
        }
        // Steps are always replaced, and the argument must be a JSON array text; "[]" runs the
        // script with no steps.
        script.put("steps", JSON.parseArray(steps));
        return FormHost.run(script.toJSONString());
    }

    /** The row of the last "saved <entity> ..." line. */
    static JSONObject saved(List<String> out, String entity) {
        // reduce keeps the last match, and orElseThrow fails the test with NoSuchElementException
        // when the entity was never saved. The space after the entity keeps a longer entity name
        // with the same start from matching.
        String line = out.stream().filter(l -> l.startsWith("saved " + entity + " ")).reduce((a, b) -> b).orElseThrow();
        // The JSON starts at the first '{', so anything printed between the entity and the row,
        // such as an id, is skipped.
        return JSON.parseObject(line.substring(line.indexOf('{')));
    }

    /**
     * Only the start of each line is compared, so callers check a fixed prefix and leave the rest
     * free.
     */
    static boolean has(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    @Test
    void wizardMakesTheDefaultAreasAndSaveStoresTheNewConfigs() {
        // The wizard script first triggers the missing-name error, then opens one page per default
        // area and confirms the zero-range plus/minus warning before saving.
        List<String> out = FormHost.run(example("assessform-jf1.json"));
        assertTrue(out.contains("epa_assessform: showErrorNotification 请填写\"名称\"。"), out::toString);
        assertTrue(has(out, "epa_assessform: showForm epa_empinfoarea "), out::toString);
        assertTrue(has(out, "epa_assessform: showForm epa_normindctrarea "), out::toString);
        assertTrue(has(out, "epa_assessform: showForm epa_plusminusarea "), out::toString);
        assertTrue(has(out, "epa_assessform: showForm epa_sumarea "), out::toString);
        assertTrue(out.contains("epa_assessform: showConfirm 加减分项区：可评分值为0（评分上下限：0~0）， 请确认是否继续保存? [PlusMinusConfirmAction]"), out::toString);
        JSONObject form = saved(out, "epa_assessform");
        // After save the stored config ids must equal the new ones the wizard made, both on the
        // header and on every area row.
        assertEquals(form.getLong("empinfoconfnew"), form.getLong("empinfoconf"));
        assertEquals(form.getLong("sumconfnew"), form.getLong("sumconf"));
        JSONArray areas = form.getJSONArray("areaconfentry");
        // Of the default areas, exactly two end up as rows in areaconfentry.
        assertEquals(2, areas.size());
        for (int i = 0; i < areas.size(); i++) {
            assertEquals(areas.getJSONObject(i).getLong("areaconfnew"), areas.getJSONObject(i).getLong("areaconf"));
        }
        assertEquals("常规指标区", saved(out, "epa_normalconf").getString("areacustname"));
    }

    @Test
    void historyListFreezesColumnsAndHidesCopyAndRevise() {
        List<String> out = FormHost.run(example("assessform-jf2.json"));
        assertTrue(out.contains("epa_assessform: setVisible false versionchangecomparebtn,insertdatabtn,his_copy"), out::toString);
        assertTrue(out.contains("epa_assessform: columns fixed number,name,fseq"), out::toString);
        assertTrue(out.contains("epa_assessform: row 501 {number=PGBD01, name=2026年度评估表单, operatecolumn=[view]}"), out::toString);
        // With empty params and no steps, the same list row shows his_copy and revise as well,
        // which contrasts with the example's own params above.
        out = run("assessform-jf2.json", "{}", "[]");
        assertTrue(out.contains("epa_assessform: row 501 {number=PGBD01, name=2026年度评估表单, operatecolumn=[his_copy, revise, view]}"), out::toString);
    }

    @Test
    void addAreaRejectsAUsedNameThenAppendsARowWithItsOwnConfig() {
        List<String> out = FormHost.run(example("assessform-jf3.json"));
        assertTrue(out.contains("epa_addareadlg: showErrorNotification 评估表单区域名称不能重复。"), out::toString);
        assertTrue(out.contains("epa_addareadlg: operation ok cancelled"), out::toString);
        // The second condition scans all lines, so confedit, index=3 and size=4 must share one
        // line, but that line need not be the showForm line matched first.
        assertTrue(has(out, "epa_assessform: showForm epa_normindctrarea {confid=") && out.stream()
                .anyMatch(l -> l.contains("conftype=confedit") && l.contains("index=3") && l.contains("size=4")), out::toString);
        JSONArray areas = saved(out, "epa_assessform").getJSONArray("areaconfentry");
        assertEquals(4, areas.size());
        assertEquals(saved(out, "epa_normalconf").getLong("id"), areas.getJSONObject(3).getLong("areaconf"));
        assertEquals("能力指标", saved(out, "epa_normalconf").getString("areacustname"));
    }

    @Test
    void areaPickerHidesAreasAtTheirLimitAndTenAreasBlockAdding() {
        // Keeps the example's data and only moves to the next page, opens the add dialog and opens
        // the area picker.
        List<String> out = run("assessform-jf3.json", null,
                "[{\"op\": \"bar_next\"}, {\"click\": \"addarea\"}, {\"f7\": \"areareg\"}]");
        // one plus/minus area is the extension's limit; interview areas (7-10) never; normal and custom below their limits
        assertTrue(out.contains("epa_addareadlg: f7 areareg epa_areareg rows [1, 3, 4, 5, 6]"), out::toString);

        // Builds ten identical rows joined by ", ", with no separator before the first, each
        // pointing at area 1 and config 530.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            rows.append(i == 0 ? "" : ", ").append("{\"areareg\": {\"id\": 1}, \"areaconf\": 530, \"areaconfnew\": 0}");
        }
        JSONObject script = JSON.parseObject(example("assessform-jf3.json"), Feature.OrderedField);
        // Only the first epa_assessform record gets the ten rows; the rest of the example data
        // stays as it is.
        script.getJSONObject("data").getJSONArray("epa_assessform").getJSONObject(0).put("areaconfentry", JSON.parseArray("[" + rows + "]"));
        // The single step clicks addarea directly, and at ten areas the click must stop before the
        // add dialog opens.
        script.put("steps", JSON.parseArray("[{\"click\": \"addarea\"}]"));
        out = FormHost.run(script.toJSONString());
        assertTrue(out.contains("epa_assessform: showErrorNotification 指标区数量已达上限10个，无法再添加。"), out::toString);
        assertFalse(has(out, "epa_assessform: showForm epa_addareadlg"), out::toString);
    }

    @Test
    void copiedFormGetsItsOwnConfigForEveryArea() {
        // iscopy makes the page treat the form as a copy; only the first step of the wizard runs.
        List<String> out = run("assessform-jf3.json", "{\"iscopy\": true}", "[{\"op\": \"bar_next\"}]");
        JSONArray areas = JSON.parseObject(out.stream().filter(l -> l.startsWith("data: ")).findFirst().orElseThrow().substring(6))
                .getJSONArray("areaconfentry");
        for (int i = 0; i < areas.size(); i++) {
            long conf = areas.getJSONObject(i).getLongValue("areaconf");
            // None of the example's config ids 530, 540 or 550 may remain, so every area must
            // point at a config of its own.
            assertTrue(conf != 530 && conf != 540 && conf != 550, out::toString);
        }
        assertEquals(10, saved(out, "epa_plusminusconf").getIntValue("pluslimit"));
        assertEquals("自评", saved(out, "epa_customareaconf").getString("areacustname"));
        assertTrue(has(out, "saved epa_empinfoconf ") && has(out, "saved epa_sumconf "), out::toString);
    }

    @Test
    void switchingToWeightRepointsTheScoreFieldAndCancelRestoresTheWay() {
        // The %s is filled by String.format with the confirmation result, so any other % placed in
        // these steps would break the format call.
        String steps = "[{\"set\": \"number\", \"value\": \"PGBD02\"}, {\"set\": \"name\", \"value\": \"评估表\"}, {\"op\": \"bar_next\"},"
                + " {\"set\": \"scorecalcway\", \"value\": \"2\"}, {\"confirm\": \"ScoreCalcWayConfirmAction\", \"result\": \"%s\"}]";
        List<String> out = run("assessform-jf1.json", null, String.format(steps, "Yes"));
        // the score field (分值) of the new normal area now points at the weight field (权重（%）)
        List<Long> fields = saved(out, "epa_normalconf").getJSONArray("entryentity").stream()
                .map(f -> ((JSONObject) f).getJSONObject("areafield").getLong("id")).toList();
        assertTrue(fields.contains(1539295507585707008L) && !fields.contains(1539747497394589696L), out::toString);

        // Answering Cancel must refresh the field on the view and leave the data at its earlier
        // value "1".
        out = run("assessform-jf1.json", null, String.format(steps, "Cancel"));
        assertTrue(out.contains("epa_assessform: updateView scorecalcway"), out::toString);
        assertEquals("1", JSON.parseObject(out.stream().filter(l -> l.startsWith("data: ")).findFirst().orElseThrow().substring(6))
                .getString("scorecalcway"));
    }
}
