// Stand-in for the form platform's string helpers (kd.bos.util).
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
