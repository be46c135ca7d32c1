// Stand-in for the attendance base service's bill types.
package kd.wtc.wtbs.common.enums.bill;

import kd.bos.dataentity.resource.ResManager;

public enum BillTypeEnum {
    VACATIONBILL("休假", "BillTypeEnum_0");

    private final String billName;
    private final String key;

    BillTypeEnum(String billName, String key) {
        this.billName = billName;
        this.key = key;
    }

    public String getBillName() {
        return ResManager.loadKDString(billName, key, "wtc-wtbs-common");
    }
}
