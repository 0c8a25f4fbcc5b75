// Stand-in for the performance base services' result of a workflow check: a code and a message.
package kd.opmc.pbs.business.domain.workflow.entity;

public class FlowCommonResultBo {
    private final String code;
    private final String message;

    public FlowCommonResultBo(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
