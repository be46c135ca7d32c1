// Stand-in for the attendance base service's collection helpers.
package kd.wtc.wtbs.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WTCCollections {

    private WTCCollections() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static <K, V> Map<K, V> modifiableMap(K key, V value) {
        Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
