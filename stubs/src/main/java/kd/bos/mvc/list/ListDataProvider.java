// Stand-in for the form platform's list data provider: the page of stored rows that meet the list's filters, in its order (a row for each row of an entry the columns name).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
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
        String entry = listedEntry(rowType);
        List<DynamicObject> flat = new ArrayList<>();
        for (DynamicObject bill : all) {
            List<DynamicObject> entryRows = entry == null ? new ArrayList<>() : bill.getDynamicObjectCollection(entry);
            if (entryRows.isEmpty()) {
                flat.add(DataStore.copyAs(bill, rowType));
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = DataStore.copyAs(bill, rowType);
                for (IDataEntityProperty property : entryRow.getDynamicObjectType().getProperties()) {
                    if (rowType.getProperty(property.getName()) == property) {
                        row.set(property.getName(), entryRow.get(property.getName()));
                    }
                }
                flat.add(row);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (int i = start; i < flat.size() && i < start + limit; i++) {
            rows.add(flat.get(i));
        }
        return rows;
    }

    /** The entry one of whose fields the list columns name: a row of the list for each of its rows, with its fields. */
    private String listedEntry(DynamicObjectType rowType) {
        JSONArray columns = EntityMetadataCache.getFormConfig(entityId).getJSONArray("listColumns");
        for (IDataEntityProperty property : new ArrayList<>(rowType.getProperties())) {
            if (!(property instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
            if (columns != null && itemType.getProperties().stream().anyMatch(field -> columns.contains(field.getName()))) {
                for (IDataEntityProperty field : itemType.getProperties()) {
                    if (!(field instanceof DynamicCollectionProperty) && rowType.getProperty(field.getName()) == null) {
                        rowType.getProperties().add(field);
                    }
                }
                return property.getName();
            }
        }
        return null;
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
