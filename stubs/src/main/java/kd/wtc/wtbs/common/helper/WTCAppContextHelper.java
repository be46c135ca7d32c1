// Stand-in for the attendance base service's bean lookup: one instance per class (its INSTANCE field when it has one).
package kd.wtc.wtbs.common.helper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WTCAppContextHelper {

    private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<>();

    private WTCAppContextHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(Class<T> type) {
        return (T) BEANS.computeIfAbsent(type, WTCAppContextHelper::create);
    }

    private static Object create(Class<?> type) {
        try {
            Field instance = type.getDeclaredField("INSTANCE");
            if (Modifier.isStatic(instance.getModifiers()) && type.isAssignableFrom(instance.getType())) {
                return instance.get(null);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // no singleton field: a new instance is the bean
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no bean of " + type, e);
        }
    }
}
