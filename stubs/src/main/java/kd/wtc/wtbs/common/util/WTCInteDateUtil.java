// Stand-in for the attendance base service's user date formats: the user's date and date-time patterns in the system time zone.
package kd.wtc.wtbs.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WTCInteDateUtil {

    private WTCInteDateUtil() {
    }

    public static SimpleDateFormat getUserSimpleDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static SimpleDateFormat getUserDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }

    public static SysTimeZone getSysTimeZone() {
        return new SysTimeZone();
    }

    public static String formatBySysTzAndUserFmt(Date date) {
        SimpleDateFormat format = getUserDateTimeFormat();
        format.setTimeZone(getSysTimeZone().getTimeZone());
        return format.format(date);
    }

    /** The system time zone: the machine's. */
    public static class SysTimeZone {

        public TimeZone getTimeZone() {
            return TimeZone.getDefault();
        }
    }
}
