// Stand-in for the HR base layer's extension factory: the extensions registered for an extension point.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRPlugInProxyFactory {

    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();

    private HRPlugInProxyFactory() {
    }

    /** Registers a customer's extension for an extension point, as the host does when it deploys one. */
    public static void register(String extPointName, Object extension) {
        EXTENSIONS.computeIfAbsent(extPointName, k -> new ArrayList<>()).add(extension);
    }

    public static void unregisterAll() {
        EXTENSIONS.clear();
    }

    public static <T> HRPluginProxy<T> create(Object defaultImpl, Class<T> type, String extPointName, String filter) {
        List<T> extensions = new ArrayList<>();
        for (Object extension : EXTENSIONS.getOrDefault(extPointName, new ArrayList<>())) {
            extensions.add(type.cast(extension));
        }
        return new HRPluginProxy<>(extensions);
    }
}
