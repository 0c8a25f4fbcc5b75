/*
 * Replays the workflow engine's calls on the confirm plugins through FormHost.run and checks
 * output lines by their position.
 */
package kd.opmc.epa.formplugin.web.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

/**
 * JE30: the workflow engine asks ConfirmWorkflowPlugin for the confirmer and tells ConfirmDisagreeWorkflowPlugin of a
 * disagreement, run through FormHost with examples/wfconfirm-je30*.json.
 */
class ConfirmWorkflowTest {

    private static List<String> run(String name) throws IOException {
        return FormHost.run(Files.readString(Path.of("examples/" + name + ".json"), StandardCharsets.UTF_8));
    }

    @Test
    void je30TheEmployeeConfirmsAndADisagreementIsRecorded() throws IOException {
        List<String> out = run("wfconfirm-je30");
        // The first line is the confirmer list, with user 1091 as its only id. Line index 3 is the
        // save of confirm record 111 with node status "40" and the employee's note.
        assertEquals("workflow: calcUserIds ConfirmWorkflowPlugin [1091]", out.get(0));
        assertTrue(out.get(3).startsWith("saved epa_actevalobj_confirm 111 ") && out.get(3).contains("\"nodestatus\":\"40\"")
                && out.get(3).contains("\"description\":\"季度回款未计入，申请复核\""), out.get(3));

        out = run("wfconfirm-je30-err");
        // The whole output must equal this list: three calls find no confirmer, and the business
        // error is logged under "workflow" because no page is open. "data: null" follows, and no
        // store change is left.
        assertEquals(List.of("workflow: calcUserIds ConfirmWorkflowPlugin []", "workflow: calcUserIds ConfirmWorkflowPlugin []",
                "workflow: calcUserIds ConfirmWorkflowPlugin []", "workflow: error 113: 数据状态不允许执行该操作", "data: null"), out);
    }
}
