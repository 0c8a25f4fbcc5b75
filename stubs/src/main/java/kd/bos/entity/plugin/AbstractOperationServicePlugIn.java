// Stand-in for the host platform's base of an operation's service plugin: the host creates the class that the form's
// metadata binds to an operation key, hands it the operation's option and result, and calls it in the transaction.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option = OperateOption.create();
    private OperationResult operationResult = new OperationResult();

    public OperateOption getOption() {
        return option;
    }

    /** Stand-in member: the host hands over the option the operation was invoked with. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** Stand-in member: the host hands over the result it reports for the operation. */
    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
