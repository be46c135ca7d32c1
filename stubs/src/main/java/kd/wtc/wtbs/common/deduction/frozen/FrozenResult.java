// Stand-in for the attendance base service's try-freeze result of a bill.
package kd.wtc.wtbs.common.deduction.frozen;

import java.util.ArrayList;
import java.util.List;

public class FrozenResult {

    private boolean success = true;
    private String message;
    private final List<BillApplyEntryFrozenResult> billFrozenResultList = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** Marks the freeze as failed with its reason. */
    public void fail(String reason) {
        success = false;
        message = reason;
    }

    public List<BillApplyEntryFrozenResult> getBillFrozenResultList() {
        return billFrozenResultList;
    }

    @Override
    public String toString() {
        return "FrozenResult{success=" + success + ", message=" + message + "}";
    }
}
