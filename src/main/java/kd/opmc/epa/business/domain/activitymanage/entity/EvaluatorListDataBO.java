/*
 * Immutable row of the evaluator list export. Eleven strings and one Integer sort value are set in
 * the constructor and only read back through getters; nothing is computed or validated.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 评估人列表（引出）的一行
 */
public class EvaluatorListDataBO {

    private final String perfFileNumber;

    private final String name;

    private final String number;

    private final String processName;

    private final String nodeName;

    private final String handle;

    private final String isSetHandler;

    private final String role;

    /**
     * Turnoversort is the only non-String column. Being an Integer it may be null, and unboxing
     * the getter's result into an int would then throw NullPointerException.
     */
    private final Integer turnoversort;

    private final String job;

    private final String adminorg;

    private final String belongCom;

    /**
     * Eleven of the twelve parameters are Strings in a fixed order, so a misplaced argument
     * compiles without error and fills the wrong column.
     */
    public EvaluatorListDataBO(String perfFileNumber, String name, String number, String processName, String nodeName, String handle, String isSetHandler, String role, Integer turnoversort, String job, String adminorg, String belongCom) {
        this.perfFileNumber = perfFileNumber;
        this.name = name;
        this.number = number;
        this.processName = processName;
        this.nodeName = nodeName;
        this.handle = handle;
        this.isSetHandler = isSetHandler;
        this.role = role;
        this.turnoversort = turnoversort;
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

    public Integer getTurnoversort() {
        return turnoversort;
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
