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

    public static String batchBillCannotViewFLowChart() {
        return ResManager.loadKDString("批量单据不支持查看流程图。", "BatchBillKDString_2", PROJECT);
    }

    public static String canNotOpBatchBIll(String opName) {
        return ResManager.loadKDString("批量单据不支持在此{0}。", "BatchBillKDString_3", PROJECT, opName);
    }

    public static String vaUpdateBillCaption() {
        return ResManager.loadKDString("批量休假申请变更记录", "BatchBillKDString_4", PROJECT);
    }
}
