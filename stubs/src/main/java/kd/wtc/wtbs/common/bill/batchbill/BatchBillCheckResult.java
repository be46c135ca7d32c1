// Stand-in for the attendance base service's result of a batch check handed back to the bill: all passed, and the data.
package kd.wtc.wtbs.common.bill.batchbill;

import java.io.Serializable;

public class BatchBillCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean allSuccess;
    private Object data;

    public boolean isAllSuccess() {
        return allSuccess;
    }

    public void setAllSuccess(boolean allSuccess) {
        this.allSuccess = allSuccess;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
