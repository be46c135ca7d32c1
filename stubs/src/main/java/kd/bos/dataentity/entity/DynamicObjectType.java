// Stand-in for the form platform's dynamic entity type: the properties of an entity, entry or list row.
package kd.bos.dataentity.entity;

import java.io.ObjectStreamException;
import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObjectType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /** Path under which the metadata cache knows this type; null for a type made at run time. */
    private String cacheKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public void addProperty(DynamicProperty property) {
        property.setOrdinal(properties.size());
        property.setParent(this);
        properties.add(property);
    }

    public IDataEntityProperty registerProperty(String propertyName, Class<?> type, Object defaultValue, boolean readOnly) {
        IDataEntityProperty existing = properties.get(propertyName);
        if (existing != null) {
            return existing;
        }
        String kind = String.class.equals(type) ? "text" : Boolean.class.equals(type) ? "boolean" : "object";
        DynamicProperty property = new DynamicProperty(propertyName, kind, null, defaultValue);
        addProperty(property);
        return property;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /** A run-time copy with the same properties, for rows that get extra columns. */
    public DynamicObjectType copyType(String typeName) {
        DynamicObjectType copy = new DynamicObjectType(typeName);
        for (IDataEntityProperty property : properties) {
            copy.properties.add(property);
        }
        return copy;
    }

    private Object writeReplace() throws ObjectStreamException {
        return cacheKey == null ? this : new TypeRef(cacheKey);
    }

    /** Serialized form of a known type: only its path, resolved back to the cached type. */
    private static final class TypeRef implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String key;

        TypeRef(String key) {
            this.key = key;
        }

        private Object readResolve() throws ObjectStreamException {
            return EntityMetadataCache.getTypeByKey(key);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
