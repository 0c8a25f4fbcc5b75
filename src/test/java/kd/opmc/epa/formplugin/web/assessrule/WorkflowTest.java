package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.FormHost;

/**
 * Evaluation workflows (JF8, JF9) and the process stages of an activity (JF12), run through FormHost from the
 * examples' scripts; error cases change one thing in a script.
 */
class WorkflowTest {

    static List<String> run(String example, Consumer<JSONObject> change) {
        try {
            JSONObject script = JSON.parseObject(Files.readString(Path.of("examples", example), StandardCharsets.UTF_8), Feature.OrderedField);
            change.accept(script);
            return FormHost.run(script.toJSONString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean has(List<String> out, String start, String... parts) {
        return out.stream().anyMatch(l -> l.startsWith(start) && List.of(parts).stream().allMatch(l::contains));
    }

    @Test
    void publishMakesTheNextVersionAndTellsThePlan() {
        List<String> out = run("workflow-publish.json", s -> { });
        assertTrue(out.contains("epa_assessworkflow: showForm epa_publishconfirm {assessruleid=5, flowid=700, flowname=年度绩效评估流程, tipRef=false}"), out::toString);
        assertTrue(has(out, "saved pbs_workflow ", "\"boid\":700", "\"hisversion\":\"V0002\"", "\"changedescription\":\"上级评权重调整为70%\""), out::toString);
        assertTrue(out.contains("epa_perfworkflow: showSuccessNotification 发布成功。"), out::toString);
        assertTrue(has(out, "parent data: ", "\"flowid\":700", "\"isdefaultflow\":true"), out::toString);
        assertTrue(out.contains("epa_assessworkflow: close"), out::toString);
    }

    @Test
    void publishFailsWhenTheFlowDoesNotPassTheCheckOrTheVersionInForceIsLater() {
        List<String> out = run("workflow-publish.json", s -> {
            s.getJSONObject("data").getJSONArray("pbs_flowdefrole").getJSONObject(1).remove("roletype");
            s.getJSONArray("steps").subList(1, 3).clear();
        });
        assertTrue(out.contains("epa_assessworkflow: showTipNotification 流程校验未通过，发布失败。"), out::toString);
        assertTrue(has(out, "epa_assessworkflow: showForm epa_checkflow ", "checkInfo=角色“直接上级”未选择角色类型。", "checkObject=上级评"), out::toString);
        assertTrue(out.contains("epa_assessworkflow: operation publish cancelled"), out::toString);

        out = run("workflow-publish.json", s -> s.getJSONObject("data").getJSONArray("pbs_workflow").getJSONObject(1).put("bsed", "2099-01-01"));
        assertTrue(out.contains("epa_assessworkflow: showErrorNotification 发布失败。"), out::toString);
        assertFalse(has(out, "saved pbs_workflow ", "V0002"), out::toString);
    }

    @Test
    void stagesAreShownHiddenAndOrderedBackIntoTheActivityPage() {
        List<String> out = run("workflow-stages.json", s -> { });
        assertTrue(out.contains("epa_assessprocess: showConfirm 关闭该区域后，已编辑数据将无法恢复。确定要关闭？ [close_confirm]"), out::toString);
        assertTrue(out.contains("epa_assessprocess: showTipNotification 选中的数据无法上移。"), out::toString);
        assertTrue(out.contains("epa_assessprocess: operation moveentryup cancelled"), out::toString);
        assertTrue(out.contains("epa_assessprocess: close"), out::toString);
        String parent = out.stream().filter(l -> l.startsWith("parent data: ")).findFirst().orElse("");
        assertTrue(parent.matches(".*TARGET.*EVAL.*SUM.*CALIB.*CONFIRM.*TALK.*"), parent);
        assertTrue(parent.contains("\"name\":\"绩效面谈\"},\"isshow\":false"), parent);
        assertTrue(parent.contains("\"name\":\"绩效校准\"},\"isshow\":true"), parent);
    }
}
