// Stand-in for the attendance base service's roster day of an attendance file.
package kd.wtc.wtbs.common.model.evaluation;

import java.util.Date;

public class DutyShift {

    private final long attFileBoId;
    private final Date rosterDate;
    private final long dateTypeId;

    public DutyShift(long attFileBoId, Date rosterDate, long dateTypeId) {
        this.attFileBoId = attFileBoId;
        this.rosterDate = rosterDate;
        this.dateTypeId = dateTypeId;
    }

    public long getAttFileBoId() {
        return attFileBoId;
    }

    public Date getRosterDate() {
        return rosterDate;
    }

    public long getDateTypeId() {
        return dateTypeId;
    }
}
