/*
 * Holds one leave type's quota result: usable and overdraft amounts as BigDecimal, so values such
 * as 0.5 day stay exact. It also carries their unit and a ready display string, while period
 * groups the quotas that apply on the day.
 */
package kd.wtc.wtabm.common.entity.vaapply;

import java.math.BigDecimal;

/**
 * 一个休假类型的可用额度及其显示文本
 */
public class VaQuotaResInfo {

    private BigDecimal usable;
    private BigDecimal overdraft;
    private String unit;
    private String quotaStr;
    /** 申请日有效的各额度的期间，同一期间的申请合计比较 */
    private String period;

    public BigDecimal getUsable() {
        return usable;
    }

    public void setUsable(BigDecimal usable) {
        this.usable = usable;
    }

    public BigDecimal getOverdraft() {
        return overdraft;
    }

    public void setOverdraft(BigDecimal overdraft) {
        this.overdraft = overdraft;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getQuotaStr() {
        return quotaStr;
    }

    public void setQuotaStr(String quotaStr) {
        this.quotaStr = quotaStr;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }
}
