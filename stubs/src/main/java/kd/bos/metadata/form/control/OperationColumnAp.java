// Stand-in for the host platform's operation column metadata of an entry grid: its links.
package kd.bos.metadata.form.control;

import java.util.List;

import kd.bos.form.control.OperationColumn;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.metadata.form.ControlAp;

public class OperationColumnAp extends ControlAp<OperationColumn> {
    public void setOperationColItems(List<OperationColItem> operationColItems) {
        props.put("operationColItems", operationColItems);
    }
}
