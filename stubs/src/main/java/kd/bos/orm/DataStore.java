// Stand-in for the form platform's database: saved objects by table, in memory, for the life of the process; references kept by id.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> NUMBERS = new ConcurrentHashMap<>();

    private DataStore() {
    }

    /** Empties the store, for a run or test that starts afresh. */
    public static synchronized void clear() {
        TABLES.clear();
        NUMBERS.clear();
    }

    private static Map<Long, DynamicObject> table(String entityId) {
        return TABLES.computeIfAbsent(EntityMetadataCache.getTableName(entityId), k -> new LinkedHashMap<>());
    }

    /** Saves the objects: new ones get an id (and a bill number where the entity has one); rows get ids and seq. */
    public static synchronized void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            String entityId = object.getDynamicObjectType().getName();
            if (object.getLong("id") == 0) {
                object.set("id", ID.genLongId());
            }
            if (object.containsProperty("billno") && isBlank(object.getString("billno"))) {
                object.set("billno", nextNumber(entityId));
            }
            fillRowIds(object);
            object.getDataEntityState().setFromDatabase(true);
            clearChanges(object);
            table(entityId).put(object.getLong("id"), referencesById(copy(object)));
        }
    }

    /** Stores each referenced object of the copy and its rows as its id alone. */
    private static DynamicObject referencesById(DynamicObject object) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                object.getDynamicObjectCollection(property.getName()).forEach(DataStore::referencesById);
            } else if (property instanceof DynamicComplexProperty && object.get(property.getName()) != null) {
                DynamicObject id = new DynamicObject(EntityMetadataCache.getDataEntityType(
                    ((DynamicComplexProperty) property).getComplexTypeName()));
                id.set("id", object.getDynamicObject(property.getName()).getPkValue());
                object.set(property.getName(), id);
            }
        }
        return object;
    }

    /**
     * Puts in each reference of a loaded object and its rows the referenced record as it is stored now (null when it
     * is gone); a record met again in the same load is the same object, so references that go round end.
     */
    private static DynamicObject resolve(DynamicObject object, Map<String, DynamicObject> loaded) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                object.getDynamicObjectCollection(property.getName()).forEach(row -> resolve(row, loaded));
            } else if (property instanceof DynamicComplexProperty && object.get(property.getName()) != null) {
                String entityId = ((DynamicComplexProperty) property).getComplexTypeName();
                long id = object.getLong(property.getName());
                String key = entityId + "#" + id;
                if (!loaded.containsKey(key)) {
                    DynamicObject stored = table(entityId).get(id);
                    DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
                    loaded.put(key, stored == null ? null : copyAs(stored, type));
                    if (stored != null) {
                        resolve(loaded.get(key), loaded);
                    }
                }
                object.set(property.getName(), loaded.get(key));
            }
        }
        clearChanges(object);
        return object;
    }

    private static String nextNumber(String entityId) {
        JSONObject config = EntityMetadataCache.getFormConfig(EntityMetadataCache.getEntityId(entityId));
        String prefix = config.getString("billno");
        String table = EntityMetadataCache.getTableName(entityId);
        int next = NUMBERS.merge(table, 1, Integer::sum);
        return (prefix == null ? table.toUpperCase() : prefix) + String.format("%06d", next);
    }

    private static void fillRowIds(DynamicObject object) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.getLong("id") == 0) {
                        row.set("id", ID.genLongId());
                    }
                    row.set("seq", i + 1);
                    fillRowIds(row);
                }
            }
        }
    }

    /** Clears the user-change marks of an object and its rows. */
    public static void clearChanges(DynamicObject object) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            object.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    clearChanges(row);
                }
            }
        }
    }

    /** Whether a user changed a property of the object or of one of its rows. */
    public static boolean isChanged(DynamicObject object) {
        if (object.getDataEntityState().isBizChanged()) {
            return true;
        }
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    if (isChanged(row)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Copies of the stored objects that meet all filters, as objects of the given entity, in id order. */
    public static synchronized DynamicObject[] load(String entityId, QFilter... filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        List<DynamicObject> result = new ArrayList<>();
        Map<String, DynamicObject> loaded = new HashMap<>();
        for (DynamicObject stored : table(entityId).values()) {
            DynamicObject object = resolve(copyAs(stored, type), loaded);
            if (QFilter.testAll(object, filters)) {
                result.add(object);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static synchronized DynamicObject loadSingle(String entityId, Object pk) {
        DynamicObject stored = pk == null ? null : table(entityId).get(Long.valueOf(pk.toString()));
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        return stored == null ? null : resolve(copyAs(stored, type), new HashMap<>());
    }

    /** The referenced object of a base-data field, or null when no such record exists. */
    public static DynamicObject loadReference(String entityId, long id) {
        return loadSingle(entityId, id);
    }

    public static synchronized int delete(String entityId, QFilter... filters) {
        Map<Long, DynamicObject> table = table(entityId);
        List<Long> ids = new ArrayList<>();
        Map<String, DynamicObject> loaded = new HashMap<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        for (DynamicObject stored : table.values()) {
            if (QFilter.testAll(resolve(copyAs(stored, type), loaded), filters)) {
                ids.add(stored.getLong("id"));
            }
        }
        ids.forEach(table::remove);
        return ids.size();
    }

    /** A deep copy of the object. */
    public static DynamicObject copy(DynamicObject object) {
        DynamicObject copy = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(object));
        copy.setParent(null);
        return copy;
    }

    /** A deep copy of the object as an object of another type, property by property. */
    public static DynamicObject copyAs(DynamicObject source, DynamicObjectType type) {
        if (source.getDynamicObjectType() == type) {
            return copy(source);
        }
        DynamicObject target = new DynamicObject(type);
        copyValues(copy(source), target);
        target.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
        clearChanges(target);
        return target;
    }

    private static void copyValues(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : target.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!source.containsProperty(name)) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    copyValues(row, targetRows.addNew());
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** The next bill number of the entity, taken from the same count as a save. */
    public static String nextBillNo(String entityId) {
        return nextNumber(entityId);
    }
}
