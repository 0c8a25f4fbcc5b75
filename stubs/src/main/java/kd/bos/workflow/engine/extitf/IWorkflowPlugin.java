// Stand-in for the host workflow engine's plugin interface: the engine asks a node's plugin for participants and tells it of events.
package kd.bos.workflow.engine.extitf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {
    default List<Long> calcUserIds(AgentExecution execution) {
        return new ArrayList<>();
    }

    default void notify(AgentExecution execution) {
    }
}
