// Stand-in for the host workflow engine's node of a process definition: number, name, type and its links.
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class WFFlowNode extends WFFlowElement {
    private final String number;
    private final LocaleString name;
    private final String type;
    private final List<WFFlowNode> nextNodes = new ArrayList<>();
    private final Map<String, WFSequenceFlow> incomings = new LinkedHashMap<>();

    /** Stand-in constructor. */
    public WFFlowNode(String number, String name, String type) {
        this.number = number;
        this.name = new LocaleString(name);
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<WFFlowNode> getNextNodes() {
        return nextNodes;
    }

    /** One sequence flow per node leading here, keyed by that node's number. */
    public Map<String, WFSequenceFlow> getIncomings() {
        return incomings;
    }
}
