// Stand-in for the attendance base service's string helpers (null-safe, commons-lang style).
package kd.wtc.wtbs.common.util.third.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static boolean equalsAny(CharSequence text, CharSequence... candidates) {
        for (CharSequence candidate : candidates) {
            if (equals(text, candidate)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean isNoneEmpty(CharSequence... texts) {
        for (CharSequence text : texts) {
            if (isEmpty(text)) {
                return false;
            }
        }
        return true;
    }
}
