// Stand-in for the host workflow engine's current task of an execution: its variables.
package kd.bos.workflow.api;

import java.util.Map;

public class AgentTask {
    private final Map<String, Object> variables;

    /** Stand-in constructor. */
    public AgentTask(Map<String, Object> variables) {
        this.variables = variables;
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }
}
