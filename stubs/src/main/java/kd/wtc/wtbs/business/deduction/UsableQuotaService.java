// Stand-in for the attendance base service's usable-quota query: the quota records of a file and quota type valid on a day, less the leave of the file's vacation and batch vacation bills.
package kd.wtc.wtbs.business.deduction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
     * Each quota valid on the day, with its usable value: owned less used less frozen, where the file's vacation and
     * batch vacation bills add to the record's use (audited) and freeze (submitted); changedBillId, the bill that the
     * one applied for changes (0 for none), is left out, as the change takes its place.
     */
    public static List<UsableQuotaInfo> queryUsableQuota(long attFileBoId, long qtTypeId, Date date, long changedBillId) {
        Date day = WTCDateUtils.getDayStartTime(date);
        QFilter filter = new QFilter("attfile", "=", attFileBoId).and(new QFilter("qttype", "=", qtTypeId));
        List<DynamicObject> records = new ArrayList<>(Arrays.asList(
            new HRBaseServiceHelper("wtp_quotadetail").loadDynamicObjectArray(filter.toArray())));
        records.sort(Comparator.comparing(quota -> quota.getDate("useenddate")));
        BigDecimal[][] leave = billLeave(countedRows(attFileBoId, changedBillId), attFileBoId, qtTypeId, records);
        List<UsableQuotaInfo> quotas = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            DynamicObject quota = records.get(i);
            if (!valid(quota, day)) {
                continue;
            }
            UsableQuotaInfo info = new UsableQuotaInfo();
            info.setQtTypeId(qtTypeId);
            info.setOwnValue(quota.getBigDecimal("ownvalue"));
            info.setUsedValue(quota.getBigDecimal("usedvalue").add(leave[i][0]));
            info.setFreezeValue(quota.getBigDecimal("freezevalue").add(leave[i][1]));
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

    private static boolean valid(DynamicObject quota, Date day) {
        return !day.before(quota.getDate("usestartdate")) && !day.after(quota.getDate("useenddate"));
    }

    /**
     * The rows of the file's submitted and audited vacation bills and batch vacation bills that hold leave, each with
     * its bill: each chain counts through its latest submitted or audited version, a no-leave change or row holds none.
     */
    private static Map<DynamicObject, DynamicObject> countedRows(long attFileBoId, long changedBillId) {
        Map<DynamicObject, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject bill : latest("wtabm_vaapply", "parentid", changedBillId, new QFilter("attfile", "=", attFileBoId))) {
            if (!bill.getBoolean("isnotleave")) {
                bill.getDynamicObjectCollection("entryentity").forEach(row -> rows.put(row, bill));
            }
        }
        for (DynamicObject bill : latest("wtabm_batchvaapply", "parent", changedBillId,
            new QFilter("entryentity.attfile", "=", attFileBoId))) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (entry.getLong("attfile.id") == attFileBoId && !entry.getBoolean("isnotleave")) {
                    entry.getDynamicObjectCollection("subentryentity").forEach(row -> rows.put(row, bill));
                }
            }
        }
        return rows;
    }

    /** The submitted and audited bills of the entity that no other such bill names as its parent, but changedBillId. */
    private static List<DynamicObject> latest(String entityId, String parentKey, long changedBillId, QFilter filter) {
        DynamicObject[] bills = new HRBaseServiceHelper(entityId).loadDynamicObjectArray(
            filter.and(new QFilter("billstatus", "in", Arrays.asList("B", "C"))).toArray());
        Set<Long> replaced = new HashSet<>();
        replaced.add(changedBillId);
        for (DynamicObject bill : bills) {
            replaced.add(bill.getLong(parentKey));
        }
        List<DynamicObject> counted = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!replaced.contains(bill.getLong("id"))) {
                counted.add(bill);
            }
        }
        return counted;
    }

    /**
     * The leave of the rows that deduct the quota type, per record in the given order: used (audited), then frozen.
     * Each row's leave is taken once, from the records valid on its start day in order, each up to what it has left;
     * what none has left goes to the last of them.
     */
    private static BigDecimal[][] billLeave(Map<DynamicObject, DynamicObject> rows, long attFileBoId, long qtTypeId,
                                            List<DynamicObject> quotas) {
        BigDecimal[][] leave = new BigDecimal[quotas.size()][];
        for (int i = 0; i < leave.length; i++) {
            leave[i] = new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO};
        }
        if (quotas.isEmpty()) {
            return leave;
        }
        String timeKey = BaseSetTimeUnitEnum.DATE.code.equals(quotas.get(0).getString("unit")) ? "entryvatimeday" : "entryvatimehour";
        VaAutoOperator rules = new VaAutoOperator();
        for (Map.Entry<DynamicObject, DynamicObject> row : rows.entrySet()) {
            int kind = "C".equals(row.getValue().getString("billstatus")) ? 0 : 1;
            DynamicObject rule = rules.getRuleEntry(attFileBoId, row.getKey().getLong("entryvacationtype.id"));
            if (rule == null || !rule.getBoolean("isquota") || rule.getLong("deductrule.qttype.id") != qtTypeId) {
                continue;
            }
            Date start = WTCDateUtils.getDayStartTime(row.getKey().getDate("entrystartdate"));
            BigDecimal rest = row.getKey().getBigDecimal(timeKey);
            int last = -1;
            for (int i = 0; i < quotas.size() && rest.signum() > 0; i++) {
                DynamicObject quota = quotas.get(i);
                if (valid(quota, start)) {
                    BigDecimal left = quota.getBigDecimal("ownvalue").subtract(quota.getBigDecimal("usedvalue"))
                        .subtract(quota.getBigDecimal("freezevalue")).subtract(leave[i][0]).subtract(leave[i][1]);
                    BigDecimal taken = rest.min(left.max(BigDecimal.ZERO));
                    leave[i][kind] = leave[i][kind].add(taken);
                    rest = rest.subtract(taken);
                    last = i;
                }
            }
            if (last >= 0) {
                leave[last][kind] = leave[last][kind].add(rest);
            }
        }
        return leave;
    }
}
