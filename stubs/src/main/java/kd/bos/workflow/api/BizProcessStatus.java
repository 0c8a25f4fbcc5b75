// Stand-in for the host workflow engine's status of a business object's process.
package kd.bos.workflow.api;

public class BizProcessStatus {
    private final String processStatus;

    /** Stand-in constructor. */
    public BizProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }

    public String getProcessStatus() {
        return processStatus;
    }
}
