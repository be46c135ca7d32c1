// Stand-in for the attendance base service's usable-quota query: the quota records of a file and quota type valid on a day.
package kd.wtc.wtbs.business.deduction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaInfo;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class UsableQuotaService {

    private UsableQuotaService() {
    }

    /** Each quota valid on the day, with its usable value: owned less used less frozen. */
    public static List<UsableQuotaInfo> queryUsableQuota(long attFileBoId, long qtTypeId, Date date) {
        Date day = WTCDateUtils.getDayStartTime(date);
        QFilter filter = new QFilter("attfile", "=", attFileBoId).and(new QFilter("qttype", "=", qtTypeId))
            .and(new QFilter("usestartdate", "<=", day)).and(new QFilter("useenddate", ">=", day));
        List<UsableQuotaInfo> quotas = new ArrayList<>();
        for (DynamicObject quota : new HRBaseServiceHelper("wtp_quotadetail").loadDynamicObjectArray(filter.toArray())) {
            UsableQuotaInfo info = new UsableQuotaInfo();
            info.setQtTypeId(qtTypeId);
            info.setOwnValue(quota.getBigDecimal("ownvalue"));
            info.setUsedValue(quota.getBigDecimal("usedvalue"));
            info.setFreezeValue(quota.getBigDecimal("freezevalue"));
            info.setUsableValue(info.getOwnValue().subtract(info.getUsedValue()).subtract(info.getFreezeValue()));
            info.setCanBeOdValue(quota.getBigDecimal("canbeodvalue"));
            info.setUseOdValue(java.math.BigDecimal.ZERO);
            info.setUnit(quota.getString("unit"));
            info.setUseStartDate(quota.getDate("usestartdate"));
            info.setUseEndDate(quota.getDate("useenddate"));
            quotas.add(info);
        }
        return quotas;
    }
}
