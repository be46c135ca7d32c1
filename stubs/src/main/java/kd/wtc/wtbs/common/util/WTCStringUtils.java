// Stand-in for the attendance base service's string helpers.
package kd.wtc.wtbs.common.util;

public class WTCStringUtils {

    private WTCStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
