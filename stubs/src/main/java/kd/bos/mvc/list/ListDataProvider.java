// Stand-in for the form platform's list data provider: the page of stored rows that meet the list's filters, in its order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** Set by the list view before it asks for data. */
    public void setQuery(String entityId, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = new ArrayList<>(Arrays.asList(DataStore.load(entityId, filters.toArray(new QFilter[0]))));
        all.sort(comparator(orderBy));
        DynamicObjectType rowType = EntityMetadataCache.getDataEntityType(entityId).copyType(entityId);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (int i = start; i < all.size() && i < start + limit; i++) {
            rows.add(DataStore.copyAs(all.get(i), rowType));
        }
        return rows;
    }

    /** Orders by "field [asc|desc], ..." on header fields. */
    static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return comparator;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> byField = (a, b) -> compare(a.get(field), b.get(field));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1])
                ? byField.reversed() : byField);
        }
        return comparator;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }
}
