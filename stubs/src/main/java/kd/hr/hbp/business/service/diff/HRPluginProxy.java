// Stand-in for the HR base layer's extension proxy: calls every registered extension.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final List<T> extensions;

    HRPluginProxy(List<T> extensions) {
        this.extensions = extensions;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T extension : extensions) {
            results.add(call.apply(extension));
        }
        return results;
    }
}
