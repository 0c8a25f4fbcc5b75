// Stand-in for the host workflow engine's element of a process definition (node or sequence flow).
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFFlowElement {
}
