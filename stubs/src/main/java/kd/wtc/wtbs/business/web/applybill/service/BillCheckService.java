// Stand-in for the attendance base service's bill check: re-checks whole bills; the module's subclass does the work.
package kd.wtc.wtbs.business.web.applybill.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;

public abstract class BillCheckService {

    protected final ApplyBillCheckEnum checkEnum;
    protected final UnifyBillEnum billEnum;
    protected final List<DynamicObject> bills;
    protected final UnifyBillApplyAttr applyAttr;

    protected BillCheckService(ApplyBillCheckEnum checkEnum, UnifyBillEnum billEnum, List<DynamicObject> bills,
                               UnifyBillApplyAttr applyAttr) {
        this.checkEnum = checkEnum;
        this.billEnum = billEnum;
        this.bills = bills;
        this.applyAttr = applyAttr;
    }

    /** Re-runs every check of the bills and regenerates their computed data in place. */
    public abstract BillResponse refresh();
}
