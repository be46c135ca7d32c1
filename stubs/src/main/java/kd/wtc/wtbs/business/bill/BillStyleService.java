// Stand-in for the attendance base service's bill style: whether a bill shows its one row as a card.
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;

public class BillStyleService {

    private static final BillStyleService INSTANCE = new BillStyleService();

    public static BillStyleService getInstance() {
        return INSTANCE;
    }

    public boolean isOpenSingleStyle(DynamicObject bill) {
        return bill != null && BillOpenStyleEnum.SINGLE.getCode().equals(bill.getString("billstyle"));
    }

    /** The system parameter of the bill type: whether new bills for oneself show as a card. */
    public boolean sysSingleStyle(BillTypeEnum billType) {
        DynamicObject param = new HRBaseServiceHelper("wtbs_sysparam").loadDynamicObject(new QFilter("billtype", "=", billType.name()));
        return param != null && param.getBoolean("singlestyle");
    }
}

