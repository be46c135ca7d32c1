// Stand-in for the form platform's simple property: a typed value read from the form metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    /** text, combo, long, integer, decimal, date, boolean, time, basedata, entry */
    private final String type;
    private final LocaleString displayName;
    private final Object defaultValue;
    private int ordinal;
    private IDataEntityType parent;

    public DynamicProperty(String name, String type, String displayName, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.displayName = displayName == null ? null : new LocaleString(displayName);
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public Object getDefaultValue() {
        if (defaultValue != null) {
            return convert(defaultValue);
        }
        switch (type) {
            case "boolean":
                return Boolean.FALSE;
            case "decimal":
                return BigDecimal.ZERO;
            case "long":
                return 0L;
            case "integer":
                return 0;
            default:
                return null;
        }
    }

    /** Converts a value to this property's type, as the platform does when a value is set. */
    public Object convert(Object value) {
        if (value instanceof LocaleString) {
            value = ((LocaleString) value).getLocaleValue();
        }
        switch (type) {
            case "boolean":
                if (value == null) {
                    return Boolean.FALSE;
                }
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                return "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
            case "decimal":
                if (value == null || "".equals(value)) {
                    return value == null ? null : BigDecimal.ZERO;
                }
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "long":
                return value == null ? null : toNumber(value).longValue();
            case "integer":
            case "time":
                return value == null ? null : toNumber(value).intValue();
            case "date":
                return toDate(value);
            case "text":
            case "combo":
                if (value == null) {
                    return null;
                }
                if (value instanceof DynamicObject) {
                    return String.valueOf(((DynamicObject) value).getPkValue());
                }
                if (value instanceof Date) {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
                }
                return value.toString();
            default:
                return value;
        }
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    private static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty() || "null".equals(text)) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            if (text.length() == pattern.length()) {
                try {
                    return new Timestamp(new SimpleDateFormat(pattern).parse(text).getTime());
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    @Override
    public String toString() {
        return name;
    }
}
