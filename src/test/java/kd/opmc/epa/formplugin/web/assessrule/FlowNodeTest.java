/*
 * Checks the flow node config page and the node role pages by running the workflow-node and
 * workflow-role examples through WorkflowTest.run, which lets each test alter the parsed script
 * before FormHost runs it. stepsOnNode keeps only the example's first step and appends new ones,
 * so every run starts from the same opened node page. Assertions use WorkflowTest.has to match a
 * line's prefix plus fragments of the serialized saved row.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static kd.opmc.epa.formplugin.web.assessrule.WorkflowTest.has;
import static kd.opmc.epa.formplugin.web.assessrule.WorkflowTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * One flow node (JF10, "epa_nodeconfig") and one role of a node (JF11, "epa_noderoleconfig" / "epa_roletype"), edited in
 * the examples' workflow page and saved with it.
 */
class FlowNodeTest {

    /** The first step of workflow-node.json (a click on node "1,3"), then the given steps on that node's config page. */
    static void stepsOnNode(JSONObject s, String... steps) {
        // The earlier step list is dropped; each extra step must be a JSON object text and is
        // appended in the order given.
        JSONArray all = new JSONArray();
        all.add(s.getJSONArray("steps").get(0));
        for (String step : steps) {
            all.add(JSON.parseObject(step));
        }
        s.put("steps", all);
    }

    @Test
    void nodeConfigChecksTheLimitsSwitchesTheTypeAndIsSavedWithTheFlow() {
        // A no-op change runs the example exactly as stored.
        List<String> out = run("workflow-node.json", s -> { });
        assertTrue(out.contains("epa_nodeconfig: showTipNotification 调整分下限范围：[-999，0]"), out::toString);
        assertTrue(out.contains("epa_nodeconfig: showTipNotification 调整分上下限不能都为0"), out::toString);
        assertTrue(out.contains("epa_nodeconfig: showConfirm 切换节点类型配置数据将会清空，确定切换？ [nodetype]"), out::toString);
        // Fragments are matched against the printed JSON, which has no space after colons, so they
        // must be written the same way.
        assertTrue(has(out, "saved pbs_flowdefnode 713 ", "\"adjustlowerlimit\":0", "\"adjustuplimit\":3"), out::toString);
        assertTrue(has(out, "saved pbs_flowdefnode 712 ", "\"name\":\"上级汇总评分\"", "\"nodetype\":{\"id\":5}", "\"nodeweight\":70", "\"crossscore\":true"), out::toString);
        // Exactly two role rows may be saved for node 712, no more.
        assertEquals(2, out.stream().filter(l -> l.startsWith("saved pbs_flowdefrole ") && l.contains("\"defnode\":712")).count(), out::toString);
        assertTrue(has(out, "saved pbs_flowdefrole 722 ", "\"roletype\":null"), out::toString);
    }

    @Test
    void nodeConfigRefusesAnEleventhRoleAndAHandlerWithoutAccount() {
        // The same click is sent ten times; the assertions expect exactly one refusal and exactly
        // ten opened role pages.
        String addRole = "{\"form\": \"epa_nodeconfig\", \"click\": \"addrole\"}";
        List<String> out = run("workflow-node.json", s -> stepsOnNode(s, addRole, addRole, addRole, addRole, addRole, addRole,
                addRole, addRole, addRole, addRole));
        assertEquals(1, out.stream().filter(l -> l.equals("epa_nodeconfig: showErrorNotification 单个节点的角色总数不可超过10个")).count(), out::toString);
        assertEquals(10, out.stream().filter(l -> l.startsWith("epa_nodeconfig: showForm epa_noderoleconfig ")).count(), out::toString);

        out = run("workflow-node.json", s -> {
            // Adds one employee record whose person has no account in the data, then selects it as
            // the handler through the f7.
            s.getJSONObject("data").put("hrpi_depemp", JSON.parseArray("[{\"id\": 4002, \"name\": \"李四\", \"person_id\": 3002}]"));
            stepsOnNode(s, "{\"form\": \"epa_nodeconfig\", \"f7\": \"handlers\", \"select\": [4002]}");
        });
        assertTrue(out.contains("epa_nodeconfig: showErrorNotification 所选处理人在平台账号存在异常，添加失败，请联系管理员。"), out::toString);
    }

    @Test
    void roleConfigIsWrittenIntoTheNodeAndSavedWithTheFlow() {
        List<String> out = run("workflow-role.json", s -> { });
        assertTrue(out.contains("epa_noderoleconfig: showErrorNotification 每个节点至少拥有一条角色配置，不可删除"), out::toString);
        assertTrue(out.contains("epa_roletype: f7 roletype pbs_roletype rows [11, 12, 2]"), out::toString);
        // The escaped quotes in the last fragment match isevaluate inside a JSON text that is
        // itself stored as a string value in the saved row.
        assertTrue(has(out, "saved pbs_flowdefrole 721 ", "\"rolename\":\"指定人\"", "\"roletype\":{\"id\":2}", "\"roleweight\":80",
                "\"minnum\":3", "\"secondf7\":2001", "\"multiuserorpost\":\"[2001]\"", "\\\"isevaluate\\\":true"), out::toString);
    }

    @Test
    void roleConfigTakesAtMostTwentyPersonsAndTenPosts() {
        List<String> out = run("workflow-role.json", s -> {
            JSONArray users = new JSONArray();
            JSONArray posts = new JSONArray();
            // Makes 21 users with ids 3100 to 3120 and 21 posts with ids 3200 to 3220.
            for (int i = 0; i < 21; i++) {
                users.add(JSON.parseObject("{\"id\": " + (3100 + i) + ", \"name\": \"u" + i + "\"}"));
                posts.add(JSON.parseObject("{\"id\": " + (3200 + i) + ", \"name\": \"p" + i + "\"}"));
            }
            s.getJSONObject("data").put("bos_user", users);
            s.getJSONObject("data").put("hbpm_positionhr", posts);
            // Keeps the example's first step, then sets all 21 users and the first 11 posts
            // (subList(0, 11)), one over each limit, and saves.
            s.put("steps", JSON.parseArray("[" + s.getJSONArray("steps").get(0)
                    + ", {\"form\": \"epa_noderoleconfig\", \"set\": \"designee2\", \"value\": " + users.stream().map(u -> ((JSONObject) u).get("id")).toList() + "}"
                    + ", {\"form\": \"epa_noderoleconfig\", \"set\": \"appointpos\", \"value\": " + posts.subList(0, 11).stream().map(p -> ((JSONObject) p).get("id")).toList() + "}"
                    + ", {\"op\": \"btnsave\"}]"));
        });
        assertTrue(out.contains("epa_noderoleconfig: showTipNotification 最多只能添加20个指定人"), out::toString);
        assertTrue(out.contains("epa_noderoleconfig: showTipNotification 最多只能添加10个岗位"), out::toString);
        // The role is still saved, but with an empty designee list.
        assertTrue(has(out, "saved pbs_flowdefrole 721 ", "\"multiuserorpost\":\"[]\""), out::toString);
    }
}
