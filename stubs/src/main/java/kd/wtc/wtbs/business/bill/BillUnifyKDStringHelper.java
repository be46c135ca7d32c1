// Stand-in for the attendance base service's texts of unified bills.
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.resource.ResManager;

public class BillUnifyKDStringHelper {

    private BillUnifyKDStringHelper() {
    }

    public static String changeRepeat(String billName) {
        return ResManager.loadKDString("该{0}单已有变更中的单据，不能重复变更。", "BillUnifyKDStringHelper_0", "wtc-wtbs-business", billName);
    }

    public static String repeat(String billNo) {
        return ResManager.loadKDString("当前已打开单据{0}。", "BillUnifyKDStringHelper_1", "wtc-wtbs-business", billNo);
    }
}
