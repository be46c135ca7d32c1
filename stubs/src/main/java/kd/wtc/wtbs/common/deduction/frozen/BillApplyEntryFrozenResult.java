// Stand-in for the attendance base service's try-freeze result of one bill row.
package kd.wtc.wtbs.common.deduction.frozen;

import java.math.BigDecimal;

public class BillApplyEntryFrozenResult {

    private final long entryId;
    private final BigDecimal needValue;
    private final BigDecimal usableValue;
    private final BigDecimal canBeOdValue;
    private final String unit;

    public BillApplyEntryFrozenResult(long entryId, BigDecimal needValue, BigDecimal usableValue, String unit) {
        this(entryId, needValue, usableValue, BigDecimal.ZERO, unit);
    }

    public BillApplyEntryFrozenResult(long entryId, BigDecimal needValue, BigDecimal usableValue, BigDecimal canBeOdValue,
                                      String unit) {
        this.entryId = entryId;
        this.needValue = needValue;
        this.usableValue = usableValue;
        this.canBeOdValue = canBeOdValue;
        this.unit = unit;
    }

    public long getEntryId() {
        return entryId;
    }

    public BigDecimal getNeedValue() {
        return needValue;
    }

    public BigDecimal getUsableValue() {
        return usableValue;
    }

    /** How far the quota may be overdrawn. */
    public BigDecimal getCanBeOdValue() {
        return canBeOdValue;
    }

    public String getUnit() {
        return unit;
    }

    /** Whether the usable quota covers what the row needs. */
    public boolean isEnough() {
        return usableValue.compareTo(needValue) >= 0;
    }
}
