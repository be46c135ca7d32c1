// Stand-in for the attendance base service's map helpers.
package kd.wtc.wtbs.common.util.third.collect;

import java.util.HashMap;

public class Maps {

    private Maps() {
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }

    public static <K, V> HashMap<K, V> newHashMapWithExpectedSize(int size) {
        return new HashMap<>(size * 2);
    }
}
