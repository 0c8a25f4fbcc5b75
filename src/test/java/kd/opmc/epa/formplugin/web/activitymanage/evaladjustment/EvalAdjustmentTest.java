/*
 * Runs the performance-adjustment grid and its multi-person detail through FormHost with
 * examples/evaladj-*.json and checks the output lines. Some tests parse a script, edit a data row
 * or replace its steps, and run the serialized result, so one example file covers several cases.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FormHost;

/**
 * JC21-JC22: the performance-adjustment grid and its multi-person detail, run through FormHost with examples/evaladj-jc21..jc22*.json.
 */
class EvalAdjustmentTest {

    static List<String> run(String name) throws IOException {
        return FormHost.run(Files.readString(Path.of("examples/" + name + ".json"), StandardCharsets.UTF_8));
    }

    /**
     * True when a single line starts with the prefix and contains every part; the parts may appear
     * in any order and need not be adjacent.
     */
    static boolean has(List<String> out, String prefix, String... parts) {
        return out.stream().anyMatch(l -> l.startsWith(prefix) && List.of(parts).stream().allMatch(l::contains));
    }

    @Test
    void jc21AdjustsSavesAndSubmitsTheWaitingTask() throws IOException {
        List<String> out = run("evaladj-jc21");
        // The first step submits with nothing selected and gets only a tip.
        assertTrue(out.contains("epa_evaladjustment: showTipNotification 请选择要执行的数据。"), out::toString);
        assertTrue(out.contains("epa_evaladjustment: showErrorNotification 仅“待评估”及“评估中”的任务支持提交操作。"), out::toString);
        assertTrue(out.contains("epa_evaladjustment: showSuccessNotification 提交成功。"), out::toString);
        // The saved record holds a before score of 85, an adjustment of 5 and an adjusted score of
        // 90 (85 + 5) with level "1", plus the reason text.
        assertTrue(has(out, "saved epa_evaladjrecord", "\"batcs\":85", "\"atv\":5", "\"atcs\":90", "\"atcl\":\"1\"", "季度业绩突出"), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 9121", "\"taskstatus\":\"40\""), out::toString);
        assertTrue(has(out, "saved epa_actevalobj 901", "\"atcs\":90", "\"atcl\":\"1\""), out::toString);
        // After submitting, the grid opens the workflow process view for flow instance 801 and
        // task 9121.
        assertTrue(out.contains("epa_evaladjustment: showForm epa_workflow_proc {evalflowinsId=801, taskId=9121}"), out::toString);
        // the row a user enters an adjustment into is the one adjusted
        JSONObject script = JSON.parseObject(Files.readString(Path.of("examples/evaladj-jc21.json"), StandardCharsets.UTF_8));
        // The second task is set to status "20" so that its row accepts input; the steps are then
        // replaced by one value set on row 1.
        script.getJSONObject("data").getJSONArray("pbs_flowrutask").getJSONObject(1).put("taskstatus", "20");
        script.put("steps", JSON.parse("[{\"set\": \"atv\", \"entry\": \"entryentity\", \"row\": 1, \"value\": 3}]"));
        List<String> second = FormHost.run(script.toJSONString());
        // An adjustment of 3 entered on row 1 must land on object 902, with an adjusted score of
        // 81.
        assertTrue(has(second, "saved epa_evaladjrecord", "\"actevalobj\":902", "\"atv\":3", "\"atcs\":81"), second::toString);
        List<String> none = run("evaladj-jc21-notask");
        // When the task is invalid or belongs to another handler, the grid cancels opening with a
        // message.
        assertTrue(none.contains("epa_evaladjustment: openCancelled 该任务已失效，或不属于当前处理人。"), none::toString);
    }

    @Test
    void jc22AdjustsOnePersonInTheDetailAndUpdatesTheCard() throws IOException {
        List<String> out = run("evaladj-jc22");
        // The detail is opened with the object, the batch task and the task ids.
        assertTrue(out.contains("epa_evaladjustment: showForm epa_evalmulti_adjdetail {actevalobj=901, batchTaskId=7001, taskId=9121}"), out::toString);
        assertTrue(has(out, "saved epa_evaladjrecord", "\"batcs\":85", "\"atv\":5", "\"atcs\":90", "\"atcl\":\"1\""), out::toString);
        // After the adjustment the card shows level value 1 as A, score 90.00 and task status 30.
        assertTrue(has(out, "epa_evalmulti_adjdetail: updateView entryentity [{actevalobj=901", "olevalue=1, ole=A, ose=90.00, taskstatus=30"), out::toString);
        assertTrue(out.contains("epa_evalmulti_adjdetail: setText personname 李四"), out::toString);
        // A task that has already been evaluated is refused in the single-person detail.
        assertTrue(out.contains("epa_evaladj_detail: showErrorNotification 任务已评估。"), out::toString);
    }

    @Test
    void jc22ClearingTheAdjustmentGreysTheCard() throws IOException {
        JSONObject script = JSON.parseObject(Files.readString(Path.of("examples/evaladj-jc22.json"), StandardCharsets.UTF_8));
        script.put("steps", JSON.parse("[{\"op\": \"detail\"}, {\"set\": \"atv\", \"value\": 5, \"form\": \"epa_evaladj_detail\"},"
                + " {\"set\": \"atv\", \"value\": null, \"form\": \"epa_evaladj_detail\"}]"));
        List<String> out = FormHost.run(script.toJSONString());
        // Collects every background update of the adjusted-score container; the assertion reads
        // the last one, which raises an exception if none were emitted.
        List<String> colours = out.stream().filter(l -> l.startsWith("epa_evaladj_detail: updateControlMetadata atcscontainer")).toList();
        // After the value is cleared, the final colour must be #f5f5f5, the grey shown for an
        // empty adjustment.
        assertTrue(colours.get(colours.size() - 1).endsWith("{bc=#f5f5f5}"), out::toString);
    }
}
