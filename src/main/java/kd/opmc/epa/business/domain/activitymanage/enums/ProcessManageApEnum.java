/*
 * Maps each tab of the process-management page to its card id and the list form the tab shows.
 * Lookups go by tab key, or by card id for all of that card's tabs. Declaration order matters,
 * because getTabsByLabId returns tabs in that order and the first one is the card's default. Card
 * ids are compared as exact strings.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 考核活动执行过程页面（epa_processmanage）的页签：所属的卡片（labId）与显示的列表
 * <p>
 * 卡片：-1 已完成，-5 计划参与未加入，-6 参与人员，-7 协办人，考核节点的卡片为节点id。同一卡片的页签按声明顺序，首个为默认页签。
 * </p>
 */
public enum ProcessManageApEnum {

    COMPLETED("completedap", "-1", "epa_actevalobjcompleted"),
    NOT_JOIN("notjoinap", "-5", "epa_actevalobjnotjoin"),
    /**
     * ADD and EXITED share card -6; since ADD is declared first, joinedap is that card's default
     * tab.
     */
    ADD("joinedap", "-6", "epa_actevalobjjoined"),
    EXITED("planpartap", "-6", "epa_actevalobjexited"),
    COOPERATOR("coorganizerap", "-7", "epa_coorganizer"),
    /**
     * Cards 1, 4, 5 and 8 are node ids, and each groups the tabs for that node's stages in stage
     * order.
     */
    TO_BE_FORMULATED("tobeformulatedap", "1", "epa_tobetargetformulate"),
    TARGET_FORMULATING("formulatingap", "1", "epa_targetformulating"),
    TARGET_FORMULATED("formulatedap", "1", "epa_targetformulated"),
    TO_BE_EVALUATED("tobeevaluatedap", "4", "epa_tobeevaluated"),
    EVALUATING("evaluatingap", "4", "epa_evaluating"),
    EVALUATED("evaluatedap", "4", "epa_evaluated"),
    TO_BE_PERF_SUM("toperformsum", "5", "epa_tobeperfsum"),
    PERF_SUM_COMPLETED("performsumed", "5", "epa_perfsumcompleted"),
    TO_BE_CONFIRMED("tobeconfirmedap", "8", "epa_tobeconfirm"),
    CONFIRMING("confirmingap", "8", "epa_confirming"),
    CONFIRMED("confirmedap", "8", "epa_confirmed");

    private final String tab;

    private final String labId;

    private final String formId;

    ProcessManageApEnum(String tab, String labId, String formId) {
        this.tab = tab;
        this.labId = labId;
        this.formId = formId;
    }

    public String getTab() {
        return tab;
    }

    public String getLabId() {
        return labId;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * 页签对应的枚举，未知页签为null
     */
    public static ProcessManageApEnum getProcessManageApByTab(String tab) {
        // Linear scan by tab key. A null or unknown tab returns null, because equals is called on
        // the constant's key.
        for (ProcessManageApEnum ap : values()) {
            if (ap.tab.equals(tab)) {
                return ap;
            }
        }
        return null;
    }

    /**
     * 卡片的页签，按声明顺序；没有时为空
     */
    public static List<String> getTabsByLabId(String labId) {
        // For example, getTabsByLabId("4") returns [tobeevaluatedap, evaluatingap, evaluatedap].
        // An unknown or null card returns an empty list, never null.
        List<String> tabs = new ArrayList<>(4);
        for (ProcessManageApEnum ap : values()) {
            // Exact string comparison, so "04" or " 4" would match no tab.
            if (ap.labId.equals(labId)) {
                tabs.add(ap.tab);
            }
        }
        return tabs;
    }
}
