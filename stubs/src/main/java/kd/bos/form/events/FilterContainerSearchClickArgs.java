// Stand-in for the form platform's list search event: the scheme filters and the common filter the user chose.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues,
                                          Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.filterValues = filterValues;
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public void setCurrentCommonFilter(Map<String, List<Object>> currentCommonFilter) {
        this.currentCommonFilter = currentCommonFilter;
    }
}
