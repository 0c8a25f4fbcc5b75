/*
 * Drives the assessment-object forms of a scheme through FormHost and checks the text lines it
 * records. Each test loads a named example script through SchemeTest.run. Some tests first replace
 * the script's steps, permissions or data. They then assert on notifications, cancelled
 * operations, opened pickers, listed rows and saved rows. The jf21 tests cover joining performance
 * files, jf22 changing group and responsible persons, jf23 changing the assessment cycle, and jf24
 * the import. A check with contains needs one exact line, while SchemeTest.has needs one line that
 * holds every given part.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static kd.opmc.epa.formplugin.web.scheme.SchemeTest.has;
import static kd.opmc.epa.formplugin.web.scheme.SchemeTest.json;
import static kd.opmc.epa.formplugin.web.scheme.SchemeTest.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Evaluation objects of a scheme (JF21-JF24), run through FormHost on the examples' scripts, some of them changed.
 */
class AssessObjectTest {

    /**
     * The unchanged jf21 script lists files 601 and 602, saves both with group 31 and the scheme's
     * cycle 2026Q1 to 2026Q4, and sets the join count to 2. Listing again afterwards returns no
     * rows, so joined files leave the picker list.
     */
    @Test
    void jf21NotJoinedFilesJoinWithTheDefaultGroupAndTheSchemeCycles() {
        List<String> out = run("assessobject-jf21");
        assertTrue(out.contains("epa_assessobject_perffile: list pmd_perffile rows [601, 602]"), out::toString);
        for (String file : new String[]{"601", "602"}) {
            // All parts must sit on one saved line. The comma after the file id stops 601 from
            // also matching a longer id that starts with 601.
            assertTrue(has(out, "saved epa_assessobject ", "\"perfile\":{\"id\":" + file + ",", "\"assgroup\":{\"id\":31",
                "\"startcycle\":\"2026Q1\",\"endcycle\":\"2026Q4\""), out::toString);
        }
        assertTrue(out.contains("epa_objectscope_base: setText joinnumlab 2"), out::toString);
        assertTrue(out.contains("epa_assessobject_perffile: list pmd_perffile rows []"), out::toString);
    }

    @Test
    void jf21AddedFilesTakeTheGroupSetOnTheirRowAndNothingToSaveIsRefused() {
        // These steps run joinin before any file is added, then add both files. They select row
        // index 1 (file 602), set its group to 32 and run joinin again.
        List<String> out = run("assessobject-jf21", s -> s.put("steps", json("[{\"form\": \"epa_assessobject\", \"op\": \"add\"},"
            + " {\"op\": \"joinin\"}, {\"op\": \"addassessobject\"}, {\"f7\": \"perffilef7\", \"select\": [601, 602]},"
            + " {\"selectrows\": \"assessobjectentryentity\", \"rows\": [1]}, {\"op\": \"setgroup\"},"
            + " {\"f7\": \"groupf7\", \"select\": [32]}, {\"op\": \"joinin\"}]")));
        // The tip comes from the first joinin, which has no rows to save.
        assertTrue(out.contains("epa_assessobject_joinin: showTipNotification 没有需要保存的数据，请添加数据"), out::toString);
        // Row 0 keeps the default group 31, while the row whose group was set takes 32.
        assertTrue(has(out, "saved epa_assessobject ", "\"perfile\":{\"id\":601,", "\"assgroup\":{\"id\":31"), out::toString);
        assertTrue(has(out, "saved epa_assessobject ", "\"perfile\":{\"id\":602,", "\"assgroup\":{\"id\":32"), out::toString);
    }

    @Test
    void jf21JoiningWithoutTheRightIsRefused() {
        // An empty permission list leaves the user with no rights, so joinin is refused with the
        // data-permission message.
        List<String> out = run("assessobject-jf21", s -> s.put("permissions", json("[]")));
        assertTrue(out.contains("epa_assessobject_joinin: showTipNotification 对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面"),
            out::toString);
        // With a single part, has is a plain substring search over all lines, so no saved
        // assessment object of any id may appear.
        assertFalse(has(out, "saved epa_assessobject"), out::toString);
    }

    @Test
    void jf21SchemeDisabledWhileTheDialogIsOpenOpensNoPicker() {
        // The data step sets scheme 7 to status "20" after the add dialog has opened. The disabled
        // state is therefore only met when addassessobject runs.
        List<String> out = run("assessobject-jf21", s -> s.put("steps", json("[{\"form\": \"epa_assessobject\", \"op\": \"add\"},"
            + " {\"data\": {\"epa_scheme\": [{\"id\": 7, \"schstatus\": \"20\"}]}}, {\"op\": \"addassessobject\"}]")));
        assertTrue(out.contains("epa_assessobject_joinin: showTipNotification 考核计划已禁用，不可维护。"), out::toString);
        assertTrue(out.contains("epa_assessobject_joinin: operation addassessobject cancelled"), out::toString);
        // The cancelled operation must not go on to open the file picker.
        assertFalse(has(out, "f7 perffilef7"), out::toString);
    }

    @Test
    void jf22GroupAndResponsiblePersonsAreChanged() {
        // The default script changes the group of object 901 to 32 on the list, and sets
        // responsible persons on object 902 from the scope base form.
        List<String> out = run("assessobject-jf22");
        assertTrue(out.contains("epa_assessobject: showSuccessNotification 修改考核组成功"), out::toString);
        assertTrue(has(out, "saved epa_assessobject 901 ", "\"assgroup\":{\"id\":32"), out::toString);
        assertTrue(out.contains("epa_objectscope_base: showSuccessNotification 设置考核责任人成功"), out::toString);
        // Both persons 501 and 503 must appear in the saved resperson array of object 902.
        assertTrue(has(out, "saved epa_assessobject 902 ", "\"resperson\":[{\"fbasedataid\":{\"id\":501,", "{\"fbasedataid\":{\"id\":503,"),
            out::toString);
    }

    @Test
    void jf22DisabledSchemeRefusesChanges() {
        List<String> out = run("assessobject-jf22", s -> {
            // Status "20" is written into the scheme data before the form opens. The replaced
            // steps select object 901 and try both changes.
            s.getJSONObject("data").getJSONArray("epa_scheme").getJSONObject(0).put("schstatus", "20");
            s.put("steps", json("[{\"form\": \"epa_assessobject\", \"select\": [901]},"
                + " {\"form\": \"epa_assessobject\", \"op\": \"changegroup\"}, {\"form\": \"epa_assessobject\", \"op\": \"setresperson\"}]"));
        });
        assertTrue(out.contains("epa_assessobject: showTipNotification 考核计划已禁用，不可维护。"), out::toString);
        assertTrue(out.contains("epa_assessobject: operation changegroup cancelled"), out::toString);
        assertTrue(out.contains("epa_assessobject: operation setresperson cancelled"), out::toString);
        // Neither the group picker nor the responsible-person picker may open once the operations
        // are cancelled.
        assertFalse(has(out, "f7 groupf7") || has(out, "f7 respersonf7"), out::toString);
    }

    @Test
    void jf22ManagerSeesAndChangesOnlyObjectsOfTheirOrgs() {
        // The manager script hides the activity tab and the add button, and lists only object 901.
        // Its change of group is then refused with the data-permission message.
        List<String> out = run("assessobject-jf22-manager");
        assertTrue(out.contains("epa_scheme: setVisible false assactivitytab"), out::toString);
        assertTrue(out.contains("epa_assessobject: setVisible false addap"), out::toString);
        assertTrue(out.contains("epa_assessobject: list epa_assessobject rows [901]"), out::toString);
        assertTrue(out.contains("epa_assessobject: showTipNotification 对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面"),
            out::toString);
        assertTrue(out.contains("epa_assessobject: operation changegroup cancelled"), out::toString);
    }

    @Test
    void jf22ManagerRefusedTheChangeOfGroupGetsNoGroupPicker() {
        // Same manager script as above. The refusal must stop the operation before the group
        // picker opens.
        List<String> out = run("assessobject-jf22-manager");
        assertTrue(out.contains("epa_assessobject: operation changegroup cancelled"), out::toString);
        assertFalse(has(out, "f7 groupf7"), out::toString);
    }

    @Test
    void jf23CycleIsChangedWithinTheSchemeYears() {
        List<String> out = run("assessobject-jf23");
        // indexOf returns -1 when a line is missing, so error >= 0 demands the error. returned >
        // error demands a later successful return of 2031Q2 to 2031Q4.
        int error = out.indexOf("epa_assessobject_modify: showErrorNotification 年份须小于或等于考核计划的结束年份");
        int returned = out.indexOf("epa_assessobject_modify: returnDataToParent {endTime=2031Q4, parttype=2, startTime=2031Q2}");
        assertTrue(error >= 0 && returned > error, out::toString);
        assertTrue(out.contains("epa_assessobject: showSuccessNotification 修改参与考核周期成功"), out::toString);
        // The returned cycle is what gets saved on object 902.
        assertTrue(has(out, "saved epa_assessobject 902 ", "\"startcycle\":\"2031Q2\",\"endcycle\":\"2031Q4\""), out::toString);
    }

    @Test
    void jf23NeedsTheModifyCycleRight() {
        // Without permissions the modify form shows the no-right error and nothing is saved.
        List<String> out = run("assessobject-jf23", s -> s.put("permissions", json("[]")));
        assertTrue(out.contains("epa_assessobject_modify: showErrorNotification 无“已加入评估对象”的“修改参与考核周期”权限，请联系管理员。"),
            out::toString);
        assertFalse(has(out, "saved epa_assessobject"), out::toString);
    }

    @Test
    void jf24ImportOverridesByFileAndScheme() {
        List<String> out = run("assessobject-jf24");
        // The import form hides both radio fields, fixes the key fields, and reports an override
        // import keyed on perfile and scheme.
        assertTrue(out.contains("epa_assessobject_import: setVisible false radiofield,radiofield2"), out::toString);
        assertTrue(out.contains("epa_assessobject_import: setEnable false keyfields"), out::toString);
        assertTrue(has(out, "epa_assessobject_import: import type override, key fields perfile,scheme, override fields [",
            "perfile", "scheme"), out::toString);
        // the object of the same file and scheme is overridden, the other one added
        assertTrue(out.contains("saved epa_assessobject 81 {\"id\":81,\"perfile\":{\"id\":4001},\"scheme\":{\"id\":7},\"assgroup\":{\"id\":52}}"), out::toString);
        // The added object takes id 100000 and stores perfile as the plain number 4002.
        assertTrue(has(out, "saved epa_assessobject 100000 ", "\"perfile\":4002,"), out::toString);
    }
}
