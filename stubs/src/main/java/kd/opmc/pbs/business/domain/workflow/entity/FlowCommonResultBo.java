// Stand-in for the performance base services' result of a workflow check or step: a code, a message, the data it concerns.
package kd.opmc.pbs.business.domain.workflow.entity;

public class FlowCommonResultBo {
    private final String code;
    private final String message;
    private final Long dataId;

    public FlowCommonResultBo(String code, String message) {
        this(code, message, null);
    }

    public FlowCommonResultBo(String code, String message, Long dataId) {
        this.code = code;
        this.message = message;
        this.dataId = dataId;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Long getDataId() {
        return dataId;
    }
}
