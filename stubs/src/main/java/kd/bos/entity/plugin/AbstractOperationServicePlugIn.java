// Stand-in for the form platform's server-side operation plug-in: checks and work on the operation's bills before the platform's own work.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;
    private OperationResult operationResult;

    /** Set by the operation before it calls the plug-in. */
    public void initialize(OperateOption option, OperationResult operationResult) {
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }
}
