// Stand-in for the host workflow engine's sequence flow between two nodes.
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFSequenceFlow extends WFFlowElement {
}
