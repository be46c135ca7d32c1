// Stand-in for the attendance base service's unified bill kinds.
package kd.wtc.wtbs.common.enums.bill.unify;

import kd.bos.dataentity.resource.ResManager;

public enum UnifyBillEnum {
    VA("休假", "UnifyBillEnum_0");

    private final String description;
    private final String key;

    UnifyBillEnum(String description, String key) {
        this.description = description;
        this.key = key;
    }

    public String getDescriptionStr() {
        return ResManager.loadKDString(description, key, "wtc-wtbs-common");
    }
}
