// Stand-in for the HR base layer's data helper: one entity's records in the platform's store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public DynamicObject loadSingle(Object pk) {
        return DataStore.loadSingle(entityName, pk);
    }

    public DynamicObject queryOne(Object pk) {
        return DataStore.loadSingle(entityName, pk);
    }

    /**
     * The field list is ignored in this stub, which returns the whole record, while the HR base
     * layer's helper reads only the fields named.
     */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return DataStore.loadSingle(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return loadDynamicObject(filter);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        DynamicObject[] found = DataStore.load(entityName, filter);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return DataStore.load(entityName, filters);
    }

    /**
     * Here too the field list is ignored.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return DataStore.load(entityName, filters);
    }

    public Object[] save(DynamicObject[] objects) {
        DataStore.save(objects);
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = objects[i].getPkValue();
        }
        return ids;
    }
}
