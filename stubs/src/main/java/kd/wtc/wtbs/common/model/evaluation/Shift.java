// Stand-in for the attendance base service's shift of one day: rest day, or its work time and hours.
package kd.wtc.wtbs.common.model.evaluation;

import java.math.BigDecimal;
import java.util.Date;

public class Shift {

    private final boolean offNonPlan;
    private final Date lastShiftStartDate;
    private final Date lastShiftEndDate;
    private final String lastRefEndDay;
    private final BigDecimal workHours;

    public Shift(boolean offNonPlan, Date lastShiftStartDate, Date lastShiftEndDate, String lastRefEndDay,
                 BigDecimal workHours) {
        this.offNonPlan = offNonPlan;
        this.lastShiftStartDate = lastShiftStartDate;
        this.lastShiftEndDate = lastShiftEndDate;
        this.lastRefEndDay = lastRefEndDay;
        this.workHours = workHours;
    }

    /** True on a rest day. */
    public boolean getOffNonPlan() {
        return offNonPlan;
    }

    /** Start of work: the time of day counts. */
    public Date getLastShiftStartDate() {
        return lastShiftStartDate;
    }

    /** End of work: the time of day counts, on the next day when getLastRefEndDay is NEXTDAY. */
    public Date getLastShiftEndDate() {
        return lastShiftEndDate;
    }

    public String getLastRefEndDay() {
        return lastRefEndDay;
    }

    public BigDecimal getWorkHours() {
        return workHours;
    }
}
