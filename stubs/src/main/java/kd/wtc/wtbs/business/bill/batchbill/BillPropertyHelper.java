// Stand-in for the attendance base service's copier of a batch package into a batch bill's model, by a property map.
package kd.wtc.wtbs.business.bill.batchbill;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class BillPropertyHelper {

    private final IDataModel model;
    private final DynamicObject source;
    private Map<String, String> propertyMap = new LinkedHashMap<>();
    private int writeToIndex = -1;

    public BillPropertyHelper(IDataModel model, DynamicObject source) {
        this.model = model;
        this.source = source;
    }

    public void setPropertyMap(Map<String, String> propertyMap) {
        this.propertyMap = propertyMap;
    }

    public void setWriteToIndex(int writeToIndex) {
        this.writeToIndex = writeToIndex;
    }

    /**
     * Each row of the source's entry becomes a row of the bill's entry, appended or written over the given row. Map
     * keys are source fields ("entry.field" for a row's), values the bill's ("entry.field", or
     * "entry.subentry.field" for the row's first sub-entry row).
     */
    public void setModelDataValue() {
        String sourceEntry = null;
        String targetEntry = null;
        for (Map.Entry<String, String> field : propertyMap.entrySet()) {
            if (field.getKey().contains(".")) {
                sourceEntry = field.getKey().split("\\.")[0];
            }
            targetEntry = field.getValue().split("\\.")[0];
        }
        for (DynamicObject sourceRow : source.getDynamicObjectCollection(sourceEntry)) {
            int index = writeToIndex >= 0 ? writeToIndex : model.createNewEntryRow(targetEntry);
            DynamicObject row = model.getEntryRowEntity(targetEntry, index);
            for (Map.Entry<String, String> field : propertyMap.entrySet()) {
                String[] from = field.getKey().split("\\.");
                String[] to = field.getValue().split("\\.");
                DynamicObject holder = row;
                if (to.length > 2) {
                    DynamicObjectCollection subRows = row.getDynamicObjectCollection(to[1]);
                    holder = subRows.isEmpty() ? subRows.addNew() : subRows.get(0);
                }
                holder.set(to[to.length - 1], from.length > 1 ? sourceRow.get(from[1]) : source.get(from[0]));
            }
        }
    }
}
