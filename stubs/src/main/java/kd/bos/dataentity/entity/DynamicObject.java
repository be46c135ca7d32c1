// Stand-in for the form platform's DynamicObject: values by property name of an entity type from the metadata.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ID_SUFFIX = "_id";

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState(this);
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                values.put(property.getName(), new DynamicObjectCollection(itemType, this));
            } else if (property instanceof DynamicProperty) {
                values.put(property.getName(), ((DynamicProperty) property).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return containsProperty("id") ? values.get("id") : null;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head == null) {
                return null;
            }
            throw new IllegalArgumentException(type.getName() + ": cannot read " + name + " through " + head.getClass());
        }
        IDataEntityProperty property = type.getProperty(name);
        if (property == null && name.endsWith(ID_SUFFIX)) {
            IDataEntityProperty complex = type.getProperty(name.substring(0, name.length() - ID_SUFFIX.length()));
            if (complex instanceof DynamicComplexProperty) {
                DynamicObject ref = (DynamicObject) values.get(complex.getName());
                return ref == null ? 0L : ref.getPkValue();
            }
        }
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return values.get(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null && name.endsWith(ID_SUFFIX)) {
            property = type.getProperty(name.substring(0, name.length() - ID_SUFFIX.length()));
        }
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        Object newValue;
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = getDynamicObjectCollection(property.getName());
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
            return;
        } else if (property instanceof DynamicComplexProperty) {
            newValue = resolveReference((DynamicComplexProperty) property, value);
        } else if (property instanceof DynamicProperty) {
            newValue = ((DynamicProperty) property).convert(value);
        } else {
            newValue = value;
        }
        Object oldValue = values.get(property.getName());
        values.put(property.getName(), newValue);
        if (!same(oldValue, newValue)) {
            state.setBizChanged(property.getOrdinal(), true);
        }
    }

    private static DynamicObject resolveReference(DynamicComplexProperty property, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        return DataStore.loadReference(property.getComplexTypeName(), Long.parseLong(text));
    }

    public static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return Objects.equals(a, b);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
