/*
 * Immutable holder for one row of the cross-evaluator list export. Eleven string values are fixed
 * in the constructor and exposed only through getters, with no setters, validation or derived
 * values.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 交叉评估人列表（引出）的一行
 */
public class AcrossEvaluatorListDataBO {

    private final String fileNo;

    private final String name;

    private final String personNumber;

    private final String adminOrgName;

    private final String indName;

    private final String flowName;

    private final String defNodeName;

    private final String evalName;

    /**
     * Kept as a String rather than a boolean, so whatever text the caller passes (display label,
     * code or null) is what the getter returns.
     */
    private final String isSetHandler;

    private final String job;

    private final String belongCom;

    /**
     * All eleven parameters are Strings, so swapping two arguments still compiles and silently
     * puts a value in the wrong column. Keep call sites in this exact order; nulls are stored as
     * given.
     */
    public AcrossEvaluatorListDataBO(String fileNo, String name, String personNumber, String adminOrgName, String indName, String flowName, String defNodeName, String evalName, String isSetHandler, String job, String belongCom) {
        this.fileNo = fileNo;
        this.name = name;
        this.personNumber = personNumber;
        this.adminOrgName = adminOrgName;
        this.indName = indName;
        this.flowName = flowName;
        this.defNodeName = defNodeName;
        this.evalName = evalName;
        this.isSetHandler = isSetHandler;
        this.job = job;
        this.belongCom = belongCom;
    }

    public String getFileNo() {
        return fileNo;
    }

    public String getName() {
        return name;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public String getAdminOrgName() {
        return adminOrgName;
    }

    public String getIndName() {
        return indName;
    }

    public String getFlowName() {
        return flowName;
    }

    public String getDefNodeName() {
        return defNodeName;
    }

    public String getEvalName() {
        return evalName;
    }

    public String getIsSetHandler() {
        return isSetHandler;
    }

    public String getJob() {
        return job;
    }

    public String getBelongCom() {
        return belongCom;
    }
}
