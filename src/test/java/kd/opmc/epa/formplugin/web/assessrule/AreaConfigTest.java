/*
 * Drives the area cards, their configuration dialogs and the area field registry list by handing
 * JSON scripts to FormHost.run and checking the returned output lines for exact notifications,
 * shown forms, returned data and saved rows. Scripts are read through AssessFormTest.example, and
 * the other helpers imported from AssessFormTest either rerun a script with replaced params and
 * steps or pull the last saved row of an entity back out as JSON. Most tests run one example
 * unchanged. lockedRowsCannotBeDeleted edits one parsed script in place and runs it twice, so the
 * second run still carries the data added for the first.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static kd.opmc.epa.formplugin.web.assessrule.AssessFormTest.example;
import static kd.opmc.epa.formplugin.web.assessrule.AssessFormTest.has;
import static kd.opmc.epa.formplugin.web.assessrule.AssessFormTest.run;
import static kd.opmc.epa.formplugin.web.assessrule.AssessFormTest.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.FormHost;

/**
 * The area cards and their configuration dialogs (JF4-JF6) and the area field registry list (JF7), run through FormHost.
 */
class AreaConfigTest {

    /**
     * Maps each row of a saved config's entryentity to its areafield number and keeps row order; a
     * config without entryentity, or a row without areafield, makes the chained calls throw
     * NullPointerException.
     */
    private static List<String> fieldNumbers(JSONObject conf) {
        return conf.getJSONArray("entryentity").stream()
                .map(f -> ((JSONObject) f).getJSONObject("areafield").getString("number")).toList();
    }

    @Test
    void cardsMoveWithinTheirBoundsAndTheLastAreaCannotGo() {
        // One scripted session covers moving a card at both ends, deleting an area and the refusal
        // to delete the last remaining one.
        List<String> out = FormHost.run(example("assessform-jf4.json"));
        assertTrue(out.contains("epa_normindctrarea: showTipNotification 该区域已置顶"), out::toString);
        assertTrue(out.contains("epa_customarea: showTipNotification 该区域已置底"), out::toString);
        // The move request reaches the parent as a map with a null confid, the card's index and
        // the opcode; because contains compares whole lines, key order and spacing in the printed
        // map must match exactly.
        assertTrue(out.contains("epa_normindctrarea: returnDataToParent {confid=null, index=0, opcode=moveareadown}"), out::toString);
        // has only matches a prefix, so parameters printed after index=0 are left unchecked.
        assertTrue(has(out, "epa_assessform: showForm epa_plusminusarea {confid=540, conftype=confadd, evalway=1, evasumlimit=0, index=0,"), out::toString);
        assertTrue(has(out, "epa_plusminusarea: showForm epa_plusminusconf "), out::toString);
        assertTrue(out.contains("epa_customarea: returnDataToParent {confid=null, index=2, opcode=delarea}"), out::toString);
        assertTrue(out.contains("epa_assessform: showErrorNotification 请保留至少1个指标区域。"), out::toString);
        // The session never saves the form, so no saved line may appear for it.
        assertFalse(has(out, "saved epa_assessform"), out::toString);
    }

    @Test
    void normalPlusMinusAndCustomConfigsSaveBackToTheCards() {
        List<String> out = FormHost.run(example("assessform-jf5.json"));
        assertTrue(out.contains("epa_normalconf: showErrorNotification “名称”、“权重（%）”、“分值”、“评估得分”、“评分方式”为必选字段，不可删除。"), out::toString);
        assertTrue(out.contains("epa_normalconf: showErrorNotification 评估表单区域名称不能重复。"), out::toString);
        // saved takes the last saved line of the entity, so if the script saves the normal config
        // several times only its final state is checked.
        JSONObject normal = saved(out, "epa_normalconf");
        assertEquals("业绩目标", normal.getString("areacustname"));
        // The saved config must contain the evaltype field and must no longer contain evaldesc.
        assertTrue(fieldNumbers(normal).contains("evaltype") && !fieldNumbers(normal).contains("evaldesc"), out::toString);
        // The card returns the id of the saved config as confid, which ties the card on the form
        // to the stored row.
        assertTrue(out.contains("epa_normindctrarea: returnDataToParent {confid=" + normal.getLong("id") + ", index=0, opcode=editarea}"), out::toString);
        // After the zero-range confirmation is accepted, the plus/minus config is stored with
        // pluslimit 0.
        assertTrue(out.contains("epa_plusminusconf: showConfirm 加减分项区：可评分值为0（评分上下限：0~0）， 请确认是否继续保存? [PlusMinusConfirmAction]"), out::toString);
        assertEquals(0, saved(out, "epa_plusminusconf").getIntValue("pluslimit"));
        assertTrue(out.contains("epa_customareaconf: showErrorNotification 请添加一个字段。"), out::toString);
        assertTrue(out.contains("epa_customarea: setCaption customfield1 自定义文本"), out::toString);
        assertTrue(out.contains("epa_customarea: setCaption customfield4 自定义附件"), out::toString);
    }

    @Test
    void empInfoKeepsItsSixFixedRowsAndSumNameMustBeFree() {
        List<String> out = FormHost.run(example("assessform-jf6.json"));
        assertTrue(out.contains("epa_empinfoconf: showTipNotification 请选择要执行的数据。"), out::toString);
        assertTrue(out.contains("epa_empinfoconf: showTipNotification 头像、姓名、工号、所属公司、行政组织、岗位，默认排序，不可调整。"), out::toString);
        assertTrue(out.contains("epa_empinfoarea: setText key6 职等："), out::toString);
        assertTrue(out.contains("epa_sumconf: showErrorNotification 评估表单区域名称不能重复。"), out::toString);
        assertEquals("综合评价", saved(out, "epa_sumconf").getString("areacustname"));
        // The first line starting with "data: " carries the form's data; substring(6) drops that
        // six-character prefix to leave the JSON.
        JSONObject form = JSON.parseObject(out.stream().filter(l -> l.startsWith("data: ")).findFirst().orElseThrow().substring(6));
        // The form's new-config fields must point at the ids of the configs that were just saved.
        assertEquals(saved(out, "epa_empinfoconf").getLong("id"), form.getLong("empinfoconfnew"));
        assertEquals(saved(out, "epa_sumconf").getLong("id"), form.getLong("sumconfnew"));
    }

    @Test
    void fieldRegistryListIsOrderedByIndexAndShowsThePropertyType() {
        List<String> out = FormHost.run(example("assessform-jf7.json"));
        // The row ids are not in numeric order, so this checks the list's own sort order and not a
        // sort by id.
        assertTrue(out.contains("epa_areafieldreg: list epa_areafieldreg rows [101, 201, 301, 1539295507585707008, 202, 302,"
                + " 1539747497394589696, 203, 104, 204, 105, 205, 106, 107]"), out::toString);
        assertTrue(out.contains("epa_areafieldreg: row 105 {number=evalmode, name=评分方式, fieldprop=ComboProp}"), out::toString);
    }

    @Test
    void normalConfigChecksTheAdjustLimitsAndRebuildsFieldsWhenLeftOutOfEvaluation() {
        // The example's data and params are kept and only the steps are replaced. The values 120,
        // then 5 over 8, then -5 under -8 are chosen so that each of the three limit messages can
        // appear before save, and switching isalloweval off afterwards triggers the tip and hides
        // the three fields.
        List<String> out = run("assessform-jf5.json", null, "[{\"op\": \"bar_next\"}, {\"form\": \"epa_normindctrarea\", \"op\": \"editarea\"},"
                + " {\"set\": \"upperscore\", \"value\": 120}, {\"set\": \"reversepoints\", \"value\": true},"
                + " {\"set\": \"upperscore\", \"value\": 5}, {\"set\": \"lowerscore\", \"value\": 8},"
                + " {\"set\": \"lowerscore\", \"value\": -5}, {\"set\": \"upperscore\", \"value\": -8}, {\"op\": \"save\"},"
                + " {\"set\": \"isalloweval\", \"value\": false}]");
        assertTrue(out.contains("epa_normalconf: showErrorNotification “调整分上限”应小于评分分制“基准最高分”。"), out::toString);
        assertTrue(out.contains("epa_normalconf: showErrorNotification “调整分下限”应小于“调整分上限”。"), out::toString);
        assertTrue(out.contains("epa_normalconf: showErrorNotification “调整分上限”应大于“调整分下限”。"), out::toString);
        assertTrue(out.contains("epa_normalconf: operation save cancelled"), out::toString);
        assertTrue(out.contains("epa_normalconf: showTipNotification 切换开关将影响该区域是否参与评分/评级及相关配置参数。"), out::toString);
        assertTrue(out.contains("epa_normalconf: setVisible false ispartin,weight,reversepoints"), out::toString);
    }

    @Test
    void lockedRowsCannotBeDeleted() {
        // OrderedField keeps the example's key order, so the script serialized again below lists
        // its parts in the same order.
        JSONObject script = JSON.parseObject(example("assessform-jf5.json"), Feature.OrderedField);
        // Adds attach config 560 with two rows; row 0, selected below, is the one the page must
        // refuse to delete.
        script.getJSONObject("data").put("epa_attachconf", JSON.parseArray("[{\"id\": 560, \"areacustname\": \"关键举措\", \"entryentity\": ["
                + "{\"areafield\": {\"id\": 301}, \"fieldcustname\": \"关键举措名称\"}, {\"areafield\": {\"id\": 302}, \"fieldcustname\": \"举措说明\"}]}]"));
        script.put("steps", JSON.parseArray("[{\"selectrows\": \"entryentity\", \"rows\": [0]}, {\"op\": \"deleteentry\"}]"));
        // form and pk choose which page and which record the run opens.
        script.put("form", "epa_attachconf");
        script.put("pk", 560);
        List<String> out = FormHost.run(script.toJSONString());
        assertTrue(out.contains("epa_attachconf: showTipNotification “关键举措名称”为必选字段，不可删除。"), out::toString);
        assertTrue(out.contains("epa_attachconf: operation deleteentry cancelled"), out::toString);

        // The same script object is reused, so config 560 stays in the data while the second run
        // opens plus/minus config 540.
        script.put("form", "epa_plusminusconf");
        script.put("pk", 540);
        // Replaces the params of the example as a whole for this run.
        script.put("params", JSON.parseObject("{\"numaccuracy\": \"2\"}"));
        // Only row 3 is selected before deleteentry, and the assertions expect that row to be
        // refused.
        script.put("steps", JSON.parseArray("[{\"selectrows\": \"entryentity\", \"rows\": [3]}, {\"op\": \"deleteentry\"}]"));
        out = FormHost.run(script.toJSONString());
        assertTrue(out.contains("epa_plusminusconf: showTipNotification “名称”、“评估得分”、“加分上限”、“扣分下限”为必选字段，不可删除。"), out::toString);
        assertTrue(out.contains("epa_plusminusconf: operation deleteentry cancelled"), out::toString);
    }
}
