// Stand-in for the attendance base service's texts of batch bills.
package kd.wtc.wtbs.common.bill.batchbill;

import kd.bos.dataentity.resource.ResManager;

public class BatchBillKDString {

    private static final String PROJECT = "wtc-wtbs-common";

    private BatchBillKDString() {
    }

    public static String batchVa() {
        return ResManager.loadKDString("批量休假申请", "BatchBillKDString_0", PROJECT);
    }

    public static String batchVaChange() {
        return ResManager.loadKDString("批量休假申请变更", "BatchBillKDString_1", PROJECT);
    }
}
