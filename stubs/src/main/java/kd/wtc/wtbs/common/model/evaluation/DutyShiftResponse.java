// Stand-in for the attendance base service's roster answer: the roster day and shift of each file and day.
package kd.wtc.wtbs.common.model.evaluation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.Tuple;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class DutyShiftResponse {

    private final List<Tuple<DutyShift, Shift>> dutyShifts = new ArrayList<>();

    public void add(DutyShift dutyShift, Shift shift) {
        dutyShifts.add(new Tuple<>(dutyShift, shift));
    }

    public List<Tuple<DutyShift, Shift>> getDutyShifts() {
        return dutyShifts;
    }

    public Optional<Shift> getCurrShiftHis(long attFileBoId, Date date) {
        Date day = WTCDateUtils.getDayStartTime(date);
        return dutyShifts.stream()
            .filter(t -> t.item1.getAttFileBoId() == attFileBoId && t.item1.getRosterDate().getTime() == day.getTime())
            .map(t -> t.item2).findFirst();
    }
}
