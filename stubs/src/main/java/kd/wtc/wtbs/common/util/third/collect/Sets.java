// Stand-in for the attendance base service's set helpers.
package kd.wtc.wtbs.common.util.third.collect;

import java.util.Arrays;
import java.util.HashSet;

public class Sets {

    private Sets() {
    }

    @SafeVarargs
    public static <E> HashSet<E> newHashSet(E... items) {
        return new HashSet<>(Arrays.asList(items));
    }
}
