/*
 * Checks the process page of an interview activity and the picker for adding interview objects.
 * Each test runs a script through FormHost and searches the output lines. example reads
 * examples/<name>.json with key order kept, and some tests replace permissions, steps or params
 * before the script is serialized again. IOException is not wrapped here, so each test declares
 * it.
 */
package kd.opmc.epa.formplugin.web.interview;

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
 * JE15, JE16: the process page of an interview activity and adding interview objects, run through FormHost with the
 * data of examples/interview-je15*.json and interview-je16*.json.
 */
class InterviewProcessPageTest {

    /**
     * The name is joined straight into the path, so callers give it without the .json suffix.
     */
    static JSONObject example(String name) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("examples/" + name + ".json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    @Test
    void je15ShowsTheActivityAndItsCountsAndOpensTheListsAndTheActivity() throws IOException {
        // The page labels must show the activity status, form, flow and linked activities,
        // together with the per-tab counts 2, 1 and 2.
        List<String> out = FormHost.run(example("interview-je15").toJSONString());
        assertTrue(out.contains("epa_interviewprocess: setText activitystatuslab 执行中"), out::toString);
        assertTrue(out.contains("epa_interviewprocess: setText interviewformlab 面谈表单：季度面谈表"), out::toString);
        assertTrue(out.contains("epa_interviewprocess: setText interviewflowlab 面谈流程：销售面谈流程"), out::toString);
        assertTrue(out.contains("epa_interviewprocess: setText relatedactivitylab 关联活动：2026Q1销售部考核活动，2026Q1华东销售考核活动"), out::toString);
        // completed counts the completed and the ended objects
        assertTrue(out.contains("epa_interviewprocess: setText tobeinterviewap 待面谈（2）"), out::toString);
        assertTrue(out.contains("epa_interviewprocess: setText inhandap 面谈中（1）"), out::toString);
        assertTrue(out.contains("epa_interviewprocess: setText completeap 已完成（2）"), out::toString);
        assertTrue(out.contains("epa_interviewprocess: activeTab tabap tobeinterviewap"), out::toString);
        // startsWith leaves room for anything that follows the parameters on the showForm line.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("epa_interviewprocess: showForm bos_list epa_interviewedobj {interact=1}")), out::toString);
        // the tab opened before is refreshed, not opened again
        assertTrue(out.contains("epa_todointerviewobj: operation refresh success"), out::toString);
        // Exactly one showForm for the to-do list proves that returning to that tab refreshed the
        // existing list and did not open it again.
        assertTrue(out.stream().filter(l -> l.startsWith("epa_interviewprocess: showForm bos_list epa_todointerviewobj")).count() == 1, out::toString);
        // indexOf returns -1 when the line is absent, so refresh > 0 requires the line to be
        // present. The line right after it must be a setText, which shows that the counts are
        // rewritten immediately after refreshnum.
        int refresh = out.indexOf("epa_interviewprocess: operation refreshnum success");
        assertTrue(refresh > 0 && out.get(refresh + 1).startsWith("epa_interviewprocess: setText "), out::toString);
        // The activity icon opens configuration record 1 in edit mode with source processExecute.
        assertTrue(out.contains("epa_interviewprocess: showForm epa_interactconf pk=1 EDIT {source=processExecute}"), out::toString);
    }

    @Test
    void je15LockedByAnotherUserTellsTheParentAndCloses() throws IOException {
        // When another user holds the edit lock, the configuration form reports it and the process
        // page closes.
        List<String> out = FormHost.run(example("interview-je15-locked").toJSONString());
        assertTrue(out.contains("epa_interactconf: showErrorNotification 李经理正在PC端编辑该记录，请稍后再试或联系系统管理员。"), out::toString);
        assertTrue(out.contains("epa_interviewprocess: close"), out::toString);
    }

    @Test
    void je15ActivityIconNeedsTheProcessPermission() throws IOException {
        JSONObject script = example("interview-je15");
        // An empty permission list combined with a single click step leaves only the permission
        // check to run.
        script.put("permissions", JSON.parse("[]"));
        script.put("steps", JSON.parse("[{\"click\": \"activityicon\"}]"));
        List<String> out = FormHost.run(script.toJSONString());
        assertTrue(out.contains("epa_interviewprocess: showErrorNotification 无“面谈活动”的“执行过程管理”权限，请联系管理员。"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.startsWith("epa_interviewprocess: showForm epa_interactconf")), out::toString);
    }

    @Test
    void je16AddsThePickedObjectsOfTheLinkedActivities() throws IOException {
        List<String> out = FormHost.run(example("interview-je16").toJSONString());
        // not offered: 111 (already an interview object), 114 (assessstaus 40), 115 (activity 3 is not linked)
        assertTrue(out.contains("epa_addinterviewobj: list epa_actevalobj rows [112, 113]"), out::toString);
        assertTrue(out.contains("epa_addinterviewobj: returnDataToParent [112 李四, 113 王五]"), out::toString);
        // The background job finishes with issuccess "0" and the page shows the all-succeeded
        // notification.
        assertTrue(out.contains("epa_todointerviewobj: job 添加面谈对象 COMPLETED {\"issuccess\":\"0\"}"), out::toString);
        assertTrue(out.contains("epa_todointerviewobj: showSuccessNotification 全部成功"), out::toString);
        // The saved object for 113 must point at activity 1 and start with interstatus "10"; both
        // fragments have to sit on the same save line.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved epa_interobj") && l.contains("\"interact\":{\"id\":1},\"evalobj\":{\"id\":113}")
            && l.contains("\"interstatus\":\"10\"")), out::toString);
    }

    @Test
    void je16ReportsObjectsAlreadyAddedAndRefusesActivitiesNotRunning() throws IOException {
        JSONObject script = example("interview-je16");
        // 111 was added meanwhile (the picker no longer offers it)
        script.put("steps", JSON.parse("[{\"op\": \"addinterobj\"}, {\"form\": \"epa_addinterviewobj\", \"select\": [111, 112]},"
            + " {\"form\": \"epa_addinterviewobj\", \"click\": \"btnok\"}]"));
        List<String> out = FormHost.run(script.toJSONString());
        assertTrue(out.contains("epa_todointerviewobj: showMessage 共2条数据，添加成功1条，失败1条 张三：已是该面谈活动的面谈对象。"), out::toString);
        // Only 112 may be saved, because 111 is reported as already present.
        assertTrue(out.stream().filter(l -> l.startsWith("saved epa_interobj")).count() == 1, out::toString);

        // The not-started script with its own params gives the pending-status refusal. Setting
        // interact to 3 gives the completed-status refusal instead, and in neither case may the F7
        // picker open.
        out = FormHost.run(example("interview-je16-notstarted").toJSONString());
        assertTrue(out.contains("epa_todointerviewobj: showErrorNotification 面谈活动状态为待执行，不支持添加面谈对象，如需添加请回到列表启动面谈活动。"), out::toString);
        script = example("interview-je16-notstarted");
        script.put("params", JSON.parse("{\"interact\": 3}"));
        out = FormHost.run(script.toJSONString());
        assertTrue(out.contains("epa_todointerviewobj: showErrorNotification 面谈活动状态为已完成，不支持添加面谈对象，如需添加请重新发起面谈活动。"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.contains("showForm bos_listf7")), out::toString);
    }
}
