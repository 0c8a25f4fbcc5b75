// Stand-in for the performance base services' answer to adding handlers: success and the error.
package kd.opmc.pbs.business.domain.workflow.vo;

public class AssignHandlerVO {
    private final boolean sucess;
    private final String errorMessage;

    public AssignHandlerVO(boolean sucess, String errorMessage) {
        this.sucess = sucess;
        this.errorMessage = errorMessage;
    }

    public boolean isSucess() {
        return sucess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
