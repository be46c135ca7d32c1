// Stand-in for the form platform's operation result: whether it succeeded, and why not.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private boolean showMessage = true;
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Records a failure with its message. */
    public void addErrorInfo(String text) {
        success = false;
        errors.add((IOperateInfo & Serializable) () -> text);
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
