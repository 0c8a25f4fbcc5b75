// Stand-in for the host platform's toolbar item metadata: an item bound to an operation.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Control> {
    public void setOperationKey(String operationKey) {
        props.put("operationKey", operationKey);
    }
}
