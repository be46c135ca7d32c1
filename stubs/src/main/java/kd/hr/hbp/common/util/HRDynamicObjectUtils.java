// Stand-in for the HR base layer's data-entity helpers.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /** Copies the values of the properties both objects have but the primary key, rows of entries included. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : target.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!source.containsProperty(name) || "id".equals(name)) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    copy(row, rows.addNew());
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
