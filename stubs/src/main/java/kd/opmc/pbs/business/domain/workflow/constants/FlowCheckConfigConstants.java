// Stand-in for the performance base services' texts of a workflow check result (what was checked, where, and what is wrong).
package kd.opmc.pbs.business.domain.workflow.constants;

public class FlowCheckConfigConstants {

    public static String getCheckTypeFlow() {
        return "流程";
    }

    public static String getCheckTypeNode() {
        return "节点";
    }

    public static String getCheckClassifyNodeConf() {
        return "节点配置";
    }

    public static String getCheckClassifyRoleConf() {
        return "角色配置";
    }

    public static String getCheckInfoNodeNameMaxLength() {
        return "节点名称不能超过60个字符。";
    }

    public static String getCheckInfoRoleNameMaxLength() {
        return "角色名称不能超过60个字符。";
    }

    public static String checkAdjustScore() {
        return "调整分上下限不能都为0。";
    }
}
