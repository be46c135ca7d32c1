// Stand-in for the attendance base service's bill style: whether a bill shows its one row as a card.
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;

public class BillStyleService {

    private static final BillStyleService INSTANCE = new BillStyleService();

    public static BillStyleService getInstance() {
        return INSTANCE;
    }

    public boolean isOpenSingleStyle(DynamicObject bill) {
        return bill != null && BillOpenStyleEnum.SINGLE.getCode().equals(bill.getString("billstyle"));
    }
}
