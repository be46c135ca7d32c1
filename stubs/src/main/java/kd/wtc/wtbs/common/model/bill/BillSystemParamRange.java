// Stand-in for the attendance base service's longest date range a bill list may be queried over.
package kd.wtc.wtbs.common.model.bill;

public class BillSystemParamRange {

    private final String unit;
    private final Integer range;

    public BillSystemParamRange(String unit, Integer range) {
        this.unit = unit;
        this.range = range;
    }

    /** "year", "month" or "day". */
    public String getUnit() {
        return unit;
    }

    public Integer getRange() {
        return range;
    }
}
