/*
 * Maintains a per-level statistics panel on a form. For each level of the performance-level rule
 * attached to a task, labels show the level name, a count and that count's share of a total.
 * initLevelStat fills the labels and caches the counts, the total and the rule id.
 * initLevelStatFlex runs it with no counts and hides panel blocks for levels the rule lacks.
 * refreshLevelStat later moves one count from an old level to a new one. All methods share state
 * through page-cache keys built from the prefix constants, and setLevelStatPer reads the cached
 * total as its denominator.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;

public class LevelStatUtils {

    private static final Log LOGGER = LogFactory.getLog(LevelStatUtils.class);

    private static final ActEvalObjOverallApplicationService ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE = ActEvalObjOverallApplicationService.getInstance();

    /**
     * levelap is the container whose children are the per-level blocks. The other keys are a
     * prefix plus a level value, e.g. level "2" gives levelstatlab_2, levelstatnumlab_2,
     * levelstatflex_2 and levelperlab_2. The levelstatnumlab_ keys also serve as page-cache keys
     * for the counts, and levelstatnumlab_total holds the total.
     */
    public static final String LEVELAP = "levelap";
    public static final String LEVELSTATLABPRE = "levelstatlab_";
    public static final String LEVELSTATNUMLABPRE = "levelstatnumlab_";
    public static final String LEVELSTATFLEXPRE = "levelstatflex_";
    public static final String LEVELPERLABPRE = "levelperlab_";

    public static void initLevelStatFlex(IFormView view, Long taskId) {

        // A null map makes every count 0 and leaves any cached total as it was.
        List<String> showedLevelStatFlexList = initLevelStat(view, taskId, null);
        Container levelap = (Container) view.getControl(LEVELAP);
        List<Control> levelapItems = levelap.getItems();
        List<String> allLevelStatFlexList = new ArrayList<>(8);
        for (Control levelapItem : levelapItems) {
            allLevelStatFlexList.add(levelapItem.getKey());
        }
        // Every child of levelap whose key is not in the shown list is hidden. If isShowLevel is
        // false or the task has no rule, the shown list is empty and every child is hidden.
        allLevelStatFlexList.removeAll(showedLevelStatFlexList);
        if (allLevelStatFlexList.size() > 0) {
            view.setVisible(Boolean.FALSE, allLevelStatFlexList.toArray(new String[0]));
        }
    }

    public static List<String> initLevelStat(IFormView view, Long taskId, Map<String, Integer> levelStatMap) {
        List<String> showedLevelStatFlexList = new ArrayList<>(8);
        // isShowLevel must be present as a custom parameter. When it is false, no labels are set
        // and an empty list is returned.
        boolean isShowLevel = (Boolean) view.getFormShowParameter().getCustomParam("isShowLevel");
        if (!isShowLevel) {
            return showedLevelStatFlexList;
        }
        if (levelStatMap == null) {
            levelStatMap = new HashMap<>();
        } else {
            // When a map is given, its "total" entry, or 1 if that entry is absent, is cached as
            // the denominator for setLevelStatPer.
            Integer total = levelStatMap.get("total");
            if (total == null) {
                total = 1;
            }
            view.getPageCache().put(LEVELSTATNUMLABPRE + "total", String.valueOf(total));
        }
        Long sumperflevel = 0L;
        // Without a task id, the rule id must already be in the page cache from an earlier call
        // made with a task id. With a task id, the assessment form's sumperflevel id is looked up
        // (0 when unset) and cached for later calls.
        if (taskId == null) {
            sumperflevel = Long.valueOf(view.getPageCache().get("sumperflevel"));
        } else {
            DynamicObject assessForm = ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE.queryAssessFormByTaskId(taskId);
            DynamicObject sumperflevelObj = assessForm.getDynamicObject("sumperflevel");
            if (sumperflevelObj != null) {
                sumperflevel = sumperflevelObj.getLong("id");
            }
            view.getPageCache().put("sumperflevel", String.valueOf(sumperflevel));
        }
        if (sumperflevel != 0L) {
            List<ComboItem> levelItems = ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE.queryPerfLevelItemByRule(sumperflevel);
            for (ComboItem levelItem : levelItems) {
                String levelSeq = levelItem.getValue();
                LocaleString levelName = levelItem.getCaption();
                // The flex key is recorded for each level item even when its labels are missing,
                // so initLevelStatFlex keeps that block visible.
                showedLevelStatFlexList.add(LEVELSTATFLEXPRE + levelSeq);
                Label levelStatLab = view.getControl(LEVELSTATLABPRE + levelSeq);
                if (levelStatLab != null) {
                    levelStatLab.setText(levelName.getLocaleValue());
                    Label levelStatNumLab = view.getControl(LEVELSTATNUMLABPRE + levelSeq);
                    // A level absent from the map shows 0. The count is written to the label,
                    // turned into a percentage and cached, so refreshLevelStat can adjust it
                    // later.
                    Integer levelStatNum = levelStatMap.get(levelSeq);
                    if (levelStatNum == null) {
                        levelStatNum = 0;
                    }
                    String levelStatNumStr = String.valueOf(levelStatNum);
                    levelStatNumLab.setText(levelStatNumStr);
                    setLevelStatPer(view, levelStatNumStr, levelSeq);
                    view.getPageCache().put(LEVELSTATNUMLABPRE + levelSeq, levelStatNumStr);
                }
            }
        }
        return showedLevelStatFlexList;
    }

    public static void setLevelStatPer(IFormView view, String levelNum, String levelSeq) {

        String total = view.getPageCache().get(LEVELSTATNUMLABPRE + "total");
        String levelStatPerStr = "0%";
        // The percentage is count × 100 / total, rounded half-up to one decimal, and the "##.#"
        // pattern drops a trailing .0. For example, 3 of 8 gives 37.5%, 1 of 3 gives 33.3%, and 4
        // of 4 gives 100%. An empty count, a missing total or a total of "0" gives 0%.
        if (HRStringUtils.isNotEmpty(levelNum) && HRStringUtils.isNotEmpty(total) && !"0".equals(total)) {
            DecimalFormat decimalFormat = new DecimalFormat("##.#");
            BigDecimal levelStatNumBig = new BigDecimal(levelNum);
            BigDecimal levelStatTotalBig = new BigDecimal(total);
            BigDecimal levelStatPer = levelStatNumBig.multiply(new BigDecimal("100")).
                    divide(levelStatTotalBig, 1, BigDecimal.ROUND_HALF_UP);
            levelStatPerStr = decimalFormat.format(levelStatPer) + "%";
        }
        Label levelPerLab = view.getControl(LEVELPERLABPRE + levelSeq);
        if (levelPerLab != null) {
            levelPerLab.setText(levelStatPerStr);
        }
    }

    public static void refreshLevelStat(IFormView view, String newValue, String oldValue) {

        // The old level loses one count, clamped at 0, but only if a count for it is cached. Its
        // label, cache entry and percentage are then updated.
        if (!HRStringUtils.isEmpty(oldValue)) {
            String oldLevelNum = view.getPageCache().get(LEVELSTATNUMLABPRE + oldValue);
            if (!HRStringUtils.isEmpty(oldLevelNum)) {
                int oldLevelNumInt = Integer.parseInt(oldLevelNum) - 1;
                if (oldLevelNumInt < 0) {
                    oldLevelNumInt = 0;
                }
                String oldLevelNumStr = String.valueOf(oldLevelNumInt);
                Label oldLevelStatLab = view.getControl(LEVELSTATNUMLABPRE + oldValue);
                if (oldLevelStatLab != null) {
                    oldLevelStatLab.setText(oldLevelNumStr);
                }
                view.getPageCache().put(LEVELSTATNUMLABPRE + oldValue, oldLevelNumStr);
                setLevelStatPer(view, oldLevelNumStr, oldValue);
            }
        }

        // The new level gains one count, starting from 0 if nothing is cached. The cached total
        // never changes. So moving an object from level A (3) to level B (1) leaves both A and B
        // at 2, each with its percentage over the same total.
        if (!HRStringUtils.isEmpty(newValue)) {
            String newLevelNum = view.getPageCache().get(LEVELSTATNUMLABPRE + newValue);
            if (HRStringUtils.isEmpty(newLevelNum)) {
                newLevelNum = "0";
            }
            int newLevelNumInt = Integer.parseInt(newLevelNum) + 1;
            String newLevelNumStr = String.valueOf(newLevelNumInt);
            Label newLevelStatLab = view.getControl(LEVELSTATNUMLABPRE + newValue);
            if (newLevelStatLab != null) {
                newLevelStatLab.setText(newLevelNumStr);
            }
            view.getPageCache().put(LEVELSTATNUMLABPRE + newValue, newLevelNumStr);
            setLevelStatPer(view, newLevelNumStr, newValue);
        }
    }
}
