package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.FormHost;

/**
 * JB6-JB8: the evaluator's multi-person page (cards, filter, order, switch, batch submit, batch return), opened from a
 * message with several tasks, run through FormHost with the data of examples/evaluate-jb6..jb8*.json.
 */
class EvaluateMultiTest {

    private static final String MULTI = "epa_actevalobj_eval_multi: ";

    private static JSONObject example(String name) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples/evaluate-" + name + ".json"), StandardCharsets.UTF_8),
                Feature.OrderedField);
    }

    private static List<String> run(JSONObject script) {
        return FormHost.run(script.toJSONString());
    }

    private static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> line + " not in " + out);
        }
    }

    /** The cards as the last update shows them: "name/status ..." in order. */
    private static String cards(List<String> out) {
        String last = out.stream().filter(l -> l.startsWith(MULTI + "updateView personcartentity")).reduce((a, b) -> b).orElseThrow();
        Matcher m = Pattern.compile("\\{person=([^,]+),.*?, status=(\\d+),").matcher(last);
        List<String> cards = new ArrayList<>();
        while (m.find()) {
            cards.add(m.group(1) + "/" + m.group(2));
        }
        return String.join(" ", cards);
    }

    @Test
    void jb6CardsSwitchFilterAndOrder() throws IOException {
        List<String> out = run(example("jb6"));
        // the message's evaluatee (maskId 112) comes first; the processed task stays out until the filter takes it in
        has(out, "epa_actevalobj_evalmsg: showForm epa_actevalobj_eval_multi {batchTaskId=9002, maskId=112}",
                MULTI + "showForm epa_actevalobj_eval pk=112 ADDNEW {isCrossEvaluate=false, is_batch=null, mergeTaskIds=[5000000732],"
                        + " mergeTaskInds={5000000732:{3000001540:[3000015401],3000001531:[3000015311]}}, taskId=5000000732}",
                // switching saves the page of the previous person, then opens the clicked one
                "epa_actevalobj_eval: operation save success {BACKEN_SAVE=true, IS_NOT_SHOW_TASK_VALIDATE_TIPS=true, ishasright=true}",
                MULTI + "operation filter_confirm success", MULTI + "setVisible true havefilterap", MULTI + "operation order_confirm success");
        // ordered by organisation (华南 01 before 华东 02), then person number
        assertEquals("李四/30 张三/30 王五/40", cards(out));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved pbs_flowrutask 5000000722") && l.contains("\"taskstatus\":\"30\"")));
    }

    @Test
    void jb6EmptyFilterResultShowsNoDataAndAnExpiredTaskDropsOut() throws IOException {
        List<String> out = run(example("jb6-nodata"));
        has(out, "epa_evalobj_batchfilter: setVisible true nodatalabelap", MULTI + "operation filter_cancel success");
        // 李四's task was ended meanwhile: clicking his card rebuilds the cards without it
        assertEquals("张三/30", cards(out));
    }

    @Test
    void jb7BatchSubmitsTheTickedEvaluations() throws IOException {
        List<String> out = run(example("jb7"));
        // the progress page opened from this page hides the task panel and only tells that the task is submitted
        has(out, "sch_taskprogress: setVisible false flexpanelap", "sch_taskprogress: setText lblprogress 任务提交中",
                "sch_taskprogress: setText lblprogress 任务执行完毕", MULTI + "showSuccessNotification 提交成功");
        assertEquals("张三/40 李四/40 王五/40", cards(out));
    }

    @Test
    void jb7NothingTickedOrNotEvaluatedIsRefused() throws IOException {
        List<String> out = run(example("jb7-errors"));
        has(out, MULTI + "showTipNotification 请选择要执行的数据", MULTI + "operation assindsubmit cancelled",
                MULTI + "showForm epa_evaloverall_batchmsg {fail=[\"李四 E002 未评估，不能提交\"], success=1, total=2}");
    }

    @Test
    void jb8BatchReturnsTheTickedTasksToTheSelfEvaluation() throws IOException {
        List<String> out = run(example("jb8"));
        has(out, MULTI + "showForm epa_batchreject {taskIdList=[[5000000722],[5000000732,5000000733]]}", MULTI + "showSuccessNotification 退回成功");
        // 李四's card merges two tasks: both are returned although 张三's first card holds one
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved pbs_flowrutask 5000000733") && l.contains("\"taskstatus\":\"80\"")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved pbs_flowrutask 5000000722") && l.contains("\"taskstatus\":\"80\"")
                && l.contains("请补充指标完成说明")));
        // the self-evaluation task is open again and marked as returned to
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved pbs_flowrutask 5000000721") && l.contains("\"taskstatus\":\"20\"")
                && l.contains("\"isrollbacked\":true")));
        assertEquals("王五/40 张三/80 李四/80", cards(out));
    }

    @Test
    void jb8NothingTickedOrOnlyEvaluatedTasksAreRefused() throws IOException {
        has(run(example("jb8-errors")), MULTI + "showTipNotification 请选择要执行的数据",
                MULTI + "showTipNotification 只能退回待评估和评估中数据");
    }
}
