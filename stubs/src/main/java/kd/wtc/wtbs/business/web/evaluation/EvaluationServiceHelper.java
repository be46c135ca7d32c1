// Stand-in for the attendance base service's roster evaluation: the shifts of attendance files day by day, from the roster records.
package kd.wtc.wtbs.business.web.evaluation;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.shift.RefDateType;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class EvaluationServiceHelper {

    private EvaluationServiceHelper() {
    }

    public static DutyShiftResponse getDutyShiftsByAttFileBoId(List<Long> attFileBoIds, Date start, Date end) {
        QFilter filter = new QFilter("attfile", "in", attFileBoIds)
            .and(new QFilter("rosterdate", ">=", WTCDateUtils.getDayStartTime(start)))
            .and(new QFilter("rosterdate", "<=", WTCDateUtils.getDayStartTime(end)));
        DynamicObject[] days = new HRBaseServiceHelper("wtp_rosterday").loadDynamicObjectArray(filter.toArray());
        Arrays.sort(days, Comparator.comparing(day -> day.getDate("rosterdate")));
        DutyShiftResponse response = new DutyShiftResponse();
        for (DynamicObject day : days) {
            Date date = WTCDateUtils.getDayStartTime(day.getDate("rosterdate"));
            Shift shift = new Shift(day.getBoolean("offnonplan"), time(date, day.getString("starttime")),
                time(date, day.getString("endtime")), day.getBoolean("nextday") ? RefDateType.NEXTDAY.code : RefDateType.TODAY.code,
                day.getBigDecimal("workhours"));
            response.add(new DutyShift(day.getLong("attfile.id"), date, day.getLong("datetype.id")), shift);
        }
        return response;
    }

    private static Date time(Date day, String hourMinute) {
        if (hourMinute == null || hourMinute.isEmpty()) {
            return day;
        }
        return WTCDateUtils.str2Date(WTCDateUtils.date2Str(day, "yyyy-MM-dd") + " " + hourMinute, "yyyy-MM-dd HH:mm");
    }
}
