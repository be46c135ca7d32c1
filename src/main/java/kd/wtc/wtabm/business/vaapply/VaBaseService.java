/*
 * Finds leave quotas for an attendance file and turns trial-freeze results into responses.
 * getDeductQtType gives the quota type that a matched rule line deducts, or 0. getQuota sums the
 * usable and overdraft values of all quota records of that type into one VaQuotaResInfo.
 * getVaTypeQuotaInfo and getVaTypeSelectVos walk every rule line of the file and keep one result
 * per leave type. parseTryFrozenRes decides one row's outcome and records accepted overdrafts in
 * the list the caller passes. The class holds no state and is reached through getInstance.
 */
package kd.wtc.wtabm.business.vaapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtabm.common.entity.vaapply.VaNonQtApplyCache;
import kd.wtc.wtabm.common.entity.vaapply.VaQuotaInfoVo;
import kd.wtc.wtabm.common.entity.vaapply.VaQuotaResInfo;
import kd.wtc.wtbs.business.deduction.UsableQuotaService;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.common.deduction.frozen.BillApplyEntryFrozenResult;
import kd.wtc.wtbs.common.deduction.frozen.FrozenResult;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaInfo;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaQueryResult;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeUnitEnum;

/**
 * 休假额度：按休假规则的扣减规则查询可用额度，并判断试冻结结果
 */
public class VaBaseService {

    private static final VaBaseService INSTANCE = new VaBaseService();

    public static VaBaseService getInstance() {
        return INSTANCE;
    }

    /**
     * 取基础资料版本的日期：休假开始日期，未填时为当天
     */
    public Date getUseVersionDate(DynamicObject entry, ApplyBillCheckEnum checkEnum) {
        // Vacation form pages keep the start in startdate and bill rows keep it in entrystartdate.
        // For example, a VACATIONFORM entry with no startdate, or a null entry, gives the current
        // time.
        Date start = entry == null ? null
            : entry.getDate(checkEnum == ApplyBillCheckEnum.VACATIONFORM ? "startdate" : "entrystartdate");
        return start == null ? new Date() : start;
    }

    /**
     * 规则行扣减的额度类型，不扣额度时为 0
     */
    public long getDeductQtType(DynamicObject matchRule) {
        // Callers test for 0 to skip quota work, so a null rule and a rule line whose isquota flag
        // is off are treated alike.
        if (matchRule == null || !matchRule.getBoolean("isquota")) {
            return 0L;
        }
        return matchRule.getLong("deductrule.qttype.id");
    }

    /**
     * 一个档案某额度类型在某天的可用额度与可透支额度合计及这些额度的期间；changedBillId 为所申请的变更单所变更的单据，不计其休假
     */
    public VaQuotaResInfo getQuota(long attFileBoId, long qtTypeId, Date date, long changedBillId) {
        BigDecimal usable = BigDecimal.ZERO;
        BigDecimal overdraft = BigDecimal.ZERO;
        String unit = BaseSetTimeUnitEnum.DATE.code;
        StringBuilder period = new StringBuilder();
        List<UsableQuotaInfo> quotas = UsableQuotaService.queryUsableQuota(attFileBoId, qtTypeId, date, changedBillId);
        // With no records the method returns null instead of zero totals. tryFrozen reports this
        // as having no quota, and the map builders leave the type out.
        if (quotas.isEmpty()) {
            return null;
        }
        for (UsableQuotaInfo quota : quotas) {
            usable = usable.add(quota.getUsableValue());
            overdraft = overdraft.add(quota.getCanBeOdValue());
            unit = quota.getUnit();
            // period lists each record's use range as epoch millis, each entry led by a comma; two
            // records give ",1000~2000,3000~4000". tryFrozen appends this to the quota type id, so
            // rows deducting the same type over the same ranges are summed together.
            period.append(',').append(quota.getUseStartDate().getTime()).append('~').append(quota.getUseEndDate().getTime());
        }
        VaQuotaResInfo resInfo = new VaQuotaResInfo();
        resInfo.setUsable(usable);
        resInfo.setOverdraft(overdraft);
        resInfo.setUnit(unit);
        resInfo.setPeriod(period.toString());
        resInfo.setQuotaStr(VaKDStringHelper.quotaStr(usable, BaseSetTimeUnitEnum.getLocalName(unit)));
        return resInfo;
    }

    /**
     * 档案可申请的扣额度休假类型及其可用额度（不计所变更的单据）
     */
    public Map<Long, VaQuotaResInfo> getVaTypeQuotaInfo(VaQuotaInfoVo quotaInfoVo) {
        Map<Long, VaQuotaResInfo> quotas = new LinkedHashMap<>();
        Date date = quotaInfoVo.getUseDate() == null ? new Date() : quotaInfoVo.getUseDate();
        for (DynamicObject rule : new VaAutoOperator().getAllRule(quotaInfoVo.getAttFileBoid())) {
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                long vaTypeId = entry.getLong("vatype.id");
                long qtTypeId = getDeductQtType(entry);
                // A requested vacation type of 0 selects all leave types.
                boolean wanted = quotaInfoVo.getVacationType() == 0L || quotaInfoVo.getVacationType() == vaTypeId;
                // The first rule line that yields a quota for a leave type wins and later lines
                // for that type are not queried. A type whose query returned nothing may still be
                // tried again by a later line.
                if (qtTypeId != 0L && wanted && !quotas.containsKey(vaTypeId)) {
                    // The parent bill id goes in as the changed bill, so a change bill's original
                    // does not count against the quota.
                    VaQuotaResInfo quota = getQuota(quotaInfoVo.getAttFileBoid(), qtTypeId, date, quotaInfoVo.getParentBillId());
                    if (quota != null) {
                        quotas.put(vaTypeId, quota);
                    }
                }
            }
        }
        return quotas;
    }

    public String getQuotaExeptionDesc(FrozenResult frozenResult) {
        return frozenResult.getMessage();
    }

    /**
     * 判断一行的试冻结结果：可用额度足够时成功；超出部分在可透支额度内时成功并提示透支，记入透支缓存；否则失败
     */
    public BillResponse parseTryFrozenRes(DynamicObject bill, BillApplyEntryFrozenResult entryFrozenResult, DynamicObject vaType,
                                          DynamicObject matchRule, List<VaNonQtApplyCache> nonQtApplyCaches) {
        if (entryFrozenResult.isEnough()) {
            return BillResponse.success();
        }
        String vaTypeName = vaType == null ? "" : vaType.getString("name");
        String unitName = BaseSetTimeUnitEnum.getLocalName(entryFrozenResult.getUnit());
        // Worked example: need 5 and usable 3 give an overdraft of 2. With 2 allowed as overdraft
        // the row passes with a message; with 1.5 allowed it fails.
        BigDecimal overdraft = entryFrozenResult.getNeedValue().subtract(entryFrozenResult.getUsableValue());
        if (overdraft.compareTo(entryFrozenResult.getCanBeOdValue()) <= 0) {
            VaNonQtApplyCache cache = new VaNonQtApplyCache();
            cache.setVaTypeId(vaType == null ? 0L : vaType.getLong("id"));
            cache.setOverdraftValue(overdraft);
            // Drops any earlier entry for the same leave type, so the list keeps one overdraft per
            // type, the latest.
            nonQtApplyCaches.removeIf(cached -> cached.getVaTypeId() == cache.getVaTypeId());
            nonQtApplyCaches.add(cache);
            return BillResponse.success().addMessage(VaKDStringHelper.quotaOverdraft(vaTypeName, overdraft, unitName));
        }
        return BillResponse.error(VaKDStringHelper.quotaNotEnough(vaTypeName, entryFrozenResult.getUsableValue(),
            entryFrozenResult.getNeedValue(), unitName));
    }

    /**
     * 移动端余额显示：档案各扣额度休假类型当天的可用额度（不计所变更的单据）与可透支额度
     */
    public Map<Long, UsableQuotaQueryResult> getVaTypeSelectVos(long attFileBoId, DynamicObject bill, long parentId,
                                                                UnifyBillApplyAttr applyAttr) {
        Map<Long, UsableQuotaQueryResult> results = new LinkedHashMap<>();
        for (DynamicObject rule : new VaAutoOperator().getAllRule(attFileBoId)) {
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                long vaTypeId = entry.getLong("vatype.id");
                long qtTypeId = getDeductQtType(entry);
                // Lines that deduct nothing, or whose leave type already has a result, get an
                // empty list and are skipped without a query. Quotas are read as of the current
                // time, excluding parentId.
                List<UsableQuotaInfo> quotas = qtTypeId == 0L || results.containsKey(vaTypeId) ? new ArrayList<>()
                    : UsableQuotaService.queryUsableQuota(attFileBoId, qtTypeId, new Date(), parentId);
                if (quotas.isEmpty()) {
                    continue;
                }
                BigDecimal usable = BigDecimal.ZERO;
                BigDecimal overdraft = BigDecimal.ZERO;
                for (UsableQuotaInfo quota : quotas) {
                    usable = usable.add(quota.getUsableValue());
                    overdraft = overdraft.add(quota.getCanBeOdValue());
                }
                // The unit comes from the first record; the totals are summed the same way as in
                // getQuota.
                results.put(vaTypeId, new UsableQuotaQueryResult(usable, overdraft, quotas.get(0).getUnit()));
            }
        }
        return results;
    }
}
