// Stand-in for the attendance base service's date helpers.
package kd.wtc.wtbs.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

public class WTCDateUtils {

    private WTCDateUtils() {
    }

    public static String date2Str(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date of a text in the pattern, or null when the text is empty or does not match. */
    public static Date str2Date(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return parseDate(text, pattern);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        Date date = format.parse(text.trim());
        if (!format.format(date).equals(text.trim())) {
            throw new ParseException(text, 0);
        }
        return date;
    }

    public static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date toDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static LocalDateTime toLocalDateTime(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    public static Date getDayStartTime(Date date) {
        return date == null ? null : toDate(toLocalDate(date));
    }

    public static Date getZeroDate(Date date) {
        return getDayStartTime(date);
    }

    /** The day of the first date at the time of day of the second. */
    public static Date getDate(Date day, Date time) {
        return toDate(LocalDateTime.of(toLocalDate(day), toLocalDateTime(time).toLocalTime()));
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
