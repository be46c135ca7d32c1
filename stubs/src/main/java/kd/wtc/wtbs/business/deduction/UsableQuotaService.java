// Stand-in for the attendance base service's usable-quota query: the quota records of a file and quota type valid on a day, less the leave of the file's vacation bills.
package kd.wtc.wtbs.business.deduction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaInfo;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeUnitEnum;

public class UsableQuotaService {

    private UsableQuotaService() {
    }

    /**
     * Each quota valid on the day, with its usable value: owned less used less frozen, where the file's vacation bills
     * add to the record's use (audited) and freeze (submitted); changedBillId, the bill that the one applied for
     * changes (0 for none), is left out, as the change takes its place.
     */
    public static List<UsableQuotaInfo> queryUsableQuota(long attFileBoId, long qtTypeId, Date date, long changedBillId) {
        Date day = WTCDateUtils.getDayStartTime(date);
        QFilter filter = new QFilter("attfile", "=", attFileBoId).and(new QFilter("qttype", "=", qtTypeId))
            .and(new QFilter("usestartdate", "<=", day)).and(new QFilter("useenddate", ">=", day));
        List<DynamicObject> bills = countedBills(attFileBoId, changedBillId);
        List<UsableQuotaInfo> quotas = new ArrayList<>();
        for (DynamicObject quota : new HRBaseServiceHelper("wtp_quotadetail").loadDynamicObjectArray(filter.toArray())) {
            BigDecimal[] leave = billLeave(bills, attFileBoId, qtTypeId, quota);
            UsableQuotaInfo info = new UsableQuotaInfo();
            info.setQtTypeId(qtTypeId);
            info.setOwnValue(quota.getBigDecimal("ownvalue"));
            info.setUsedValue(quota.getBigDecimal("usedvalue").add(leave[0]));
            info.setFreezeValue(quota.getBigDecimal("freezevalue").add(leave[1]));
            info.setUsableValue(info.getOwnValue().subtract(info.getUsedValue()).subtract(info.getFreezeValue()));
            info.setCanBeOdValue(quota.getBigDecimal("canbeodvalue"));
            info.setUseOdValue(BigDecimal.ZERO);
            info.setUnit(quota.getString("unit"));
            info.setUseStartDate(quota.getDate("usestartdate"));
            info.setUseEndDate(quota.getDate("useenddate"));
            quotas.add(info);
        }
        return quotas;
    }

    /**
     * The file's submitted and audited vacation bills that hold leave: each chain counts through its latest submitted
     * or audited version, a no-leave change holds none.
     */
    private static List<DynamicObject> countedBills(long attFileBoId, long changedBillId) {
        DynamicObject[] bills = new HRBaseServiceHelper("wtabm_vaapply").loadDynamicObjectArray(new QFilter("attfile", "=",
            attFileBoId).and(new QFilter("billstatus", "in", Arrays.asList("B", "C"))).toArray());
        Set<Long> replaced = new HashSet<>();
        for (DynamicObject bill : bills) {
            replaced.add(bill.getLong("parentid"));
        }
        List<DynamicObject> counted = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!replaced.contains(bill.getLong("id")) && !bill.getBoolean("isnotleave") && bill.getLong("id") != changedBillId) {
                counted.add(bill);
            }
        }
        return counted;
    }

    /** The leave of the bills' rows that deduct the quota type and start in the quota's period: used, then frozen. */
    private static BigDecimal[] billLeave(List<DynamicObject> bills, long attFileBoId, long qtTypeId, DynamicObject quota) {
        BigDecimal[] leave = {BigDecimal.ZERO, BigDecimal.ZERO};
        String timeKey = BaseSetTimeUnitEnum.DATE.code.equals(quota.getString("unit")) ? "entryvatimeday" : "entryvatimehour";
        VaAutoOperator rules = new VaAutoOperator();
        for (DynamicObject bill : bills) {
            int kind = "C".equals(bill.getString("billstatus")) ? 0 : 1;
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject rule = rules.getRuleEntry(attFileBoId, row.getLong("entryvacationtype.id"));
                if (rule == null || !rule.getBoolean("isquota") || rule.getLong("deductrule.qttype.id") != qtTypeId) {
                    continue;
                }
                Date start = WTCDateUtils.getDayStartTime(row.getDate("entrystartdate"));
                if (!start.before(quota.getDate("usestartdate")) && !start.after(quota.getDate("useenddate"))) {
                    leave[kind] = leave[kind].add(row.getBigDecimal(timeKey));
                }
            }
        }
        return leave;
    }
}
