// Stand-in for the attendance base service's usable quota of a vacation type: usable, overdraft and unit (no source bill's part here).
package kd.wtc.wtbs.common.deduction.usable;

import java.math.BigDecimal;

public class UsableQuotaQueryResult {

    private final BigDecimal usable;
    private final BigDecimal canBeOverdraft;
    private final String unit;

    public UsableQuotaQueryResult(BigDecimal usable, BigDecimal canBeOverdraft, String unit) {
        this.usable = usable;
        this.canBeOverdraft = canBeOverdraft;
        this.unit = unit;
    }

    public BigDecimal getUsable() {
        return usable;
    }

    /** What the bill being changed has used: none apart, the usable value already leaves that bill out. */
    public BigDecimal getSrcBillUsed() {
        return null;
    }

    /** What the bill being changed has frozen: none apart, the usable value already leaves that bill out. */
    public BigDecimal getSrcBillFrozen() {
        return null;
    }

    public BigDecimal getCanBeOverdraft() {
        return canBeOverdraft;
    }

    public String getUnit() {
        return unit;
    }
}
