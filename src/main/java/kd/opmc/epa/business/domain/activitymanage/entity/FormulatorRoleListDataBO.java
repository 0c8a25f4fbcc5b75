/*
 * Immutable row for the formulator-role export. It carries the same columns as EvaluatorListDataBO
 * except the turnover sort value. All eleven strings are fixed at construction and exposed only
 * through getters.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 按指标制定流程设置制定人：一个待制定评估对象的制定流程中一个节点角色的制定人（导出的一行）
 */
public class FormulatorRoleListDataBO {

    private final String perfFileNumber;

    private final String name;

    private final String number;

    private final String processName;

    private final String nodeName;

    private final String handle;

    private final String isSetHandler;

    private final String role;

    private final String job;

    private final String adminorg;

    private final String belongCom;

    /**
     * Arguments must follow the field order exactly. Every parameter is a String, so a swap is not
     * caught by the compiler, and nulls are kept as given.
     */
    public FormulatorRoleListDataBO(String perfFileNumber, String name, String number, String processName, String nodeName,
                                    String handle, String isSetHandler, String role, String job, String adminorg, String belongCom) {
        this.perfFileNumber = perfFileNumber;
        this.name = name;
        this.number = number;
        this.processName = processName;
        this.nodeName = nodeName;
        this.handle = handle;
        this.isSetHandler = isSetHandler;
        this.role = role;
        this.job = job;
        this.adminorg = adminorg;
        this.belongCom = belongCom;
    }

    public String getPerfFileNumber() {
        return perfFileNumber;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getProcessName() {
        return processName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getHandle() {
        return handle;
    }

    public String getIsSetHandler() {
        return isSetHandler;
    }

    public String getRole() {
        return role;
    }

    public String getJob() {
        return job;
    }

    public String getAdminorg() {
        return adminorg;
    }

    public String getBelongCom() {
        return belongCom;
    }
}
