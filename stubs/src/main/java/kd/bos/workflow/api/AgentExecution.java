// Stand-in for the host workflow engine's execution handed to a workflow plugin: the bill it runs for and the current task.
package kd.bos.workflow.api;

import java.util.Map;

public class AgentExecution {
    private final String businessKey;
    private final String entityNumber;
    private final AgentTask currentTask;

    /** Stand-in constructor: the bill (entity, pk) and the variables of the current task. */
    public AgentExecution(String businessKey, String entityNumber, Map<String, Object> taskVariables) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
        this.currentTask = new AgentTask(taskVariables);
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public AgentTask getCurrentTask() {
        return currentTask;
    }
}
