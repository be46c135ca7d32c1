// Stand-in for the attendance base service's system parameter query, from the wtbs_sysparam records.
package kd.wtc.wtbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.BillSystemParamConfigEnum;
import kd.wtc.wtbs.common.model.bill.BillSystemParamRange;

public class SystemParamQueryUtil {

    private SystemParamQueryUtil() {
    }

    /** The query range set for the parameter, or null when none is set. */
    public static BillSystemParamRange getBillSystemParamRange(BillSystemParamConfigEnum config) {
        DynamicObject param = new HRBaseServiceHelper("wtbs_sysparam").loadDynamicObject(new QFilter("billtype", "=", config.name()));
        return param == null || param.getInt("range") == 0 ? null : new BillSystemParamRange(param.getString("rangeunit"), param.getInt("range"));
    }
}
