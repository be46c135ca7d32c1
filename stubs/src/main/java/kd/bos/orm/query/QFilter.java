// Stand-in for the form platform's query filter: a condition with nested and/or filters, evaluated over the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * Evaluates the filter in memory against one loaded object, unlike the platform, whose filters
 * become SQL conditions run by the database. The filter's own condition and each nested filter are
 * folded strictly left to right, with no precedence of AND over OR, so a.or(b).and(c) means (a or
 * b) and c. When the conditions name fields of exactly one entry and the object has rows in that
 * entry, the whole tree must hold on a single row. A null field equals null, an empty string or
 * zero, and a bare integer property such as "1" is read as a literal number. != and not in hold
 * only when no collected value matches.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Adds the filter with AND to this one and returns this one. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds the filter with OR to this one and returns this one. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        if (!includeChildren) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /**
     * Whether the object meets this filter: its own condition, then the nested ones from left to right. When the
     * conditions read the fields of one entry, one of its rows must meet them all, as with a join of the entry.
     */
    public boolean test(DynamicObject object) {
        Set<String> entries = new HashSet<>();
        entries(object, entries);
        if (entries.size() != 1 || object.getDynamicObjectCollection(entries.iterator().next()).isEmpty()) {
            return test(object, null, null);
        }
        String entry = entries.iterator().next();
        for (DynamicObject row : object.getDynamicObjectCollection(entry)) {
            if (test(object, entry + ".", row)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(DynamicObject object, String entryPrefix, DynamicObject row) {
        boolean onRow = entryPrefix != null && property.startsWith(entryPrefix);
        boolean result = testOwn(onRow ? row : object, onRow ? property.substring(entryPrefix.length()) : property);
        for (QFilterNest nest : nests) {
            if ("or".equals(nest.getOp())) {
                result = result || nest.getFilter().test(object, entryPrefix, row);
            } else {
                result = result && nest.getFilter().test(object, entryPrefix, row);
            }
        }
        return result;
    }

    /** The entries of the object whose fields this filter and its nested ones read */
    private void entries(DynamicObject object, Set<String> entries) {
        int dot = property.indexOf('.');
        if (dot > 0 && object.getDataEntityType().getProperty(property.substring(0, dot)) instanceof DynamicCollectionProperty) {
            entries.add(property.substring(0, dot));
        }
        nests.forEach(nest -> nest.getFilter().entries(object, entries));
    }

    public static boolean testAll(DynamicObject object, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testOwn(DynamicObject object, String property) {
        String op = cp.trim().toLowerCase();
        List<Object> candidates = new ArrayList<>();
        if (property.matches("-?\\d+")) {
            candidates.add(new BigDecimal(property));
        } else {
            collect(object, property, candidates);
        }
        boolean negative = "not in".equals(op) || "!=".equals(op) || "<>".equals(op);
        for (Object candidate : candidates) {
            if (matches(op, candidate)) {
                return !negative;
            }
        }
        return negative;
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject object = (DynamicObject) current;
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value = object.get(head);
        if (dot < 0) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    out.add(row);
                }
            } else {
                out.add(value);
            }
        } else {
            collect(value, path.substring(dot + 1), out);
        }
    }

    private boolean matches(String op, Object actual) {
        switch (op) {
            case "=":
            case "!=":
            case "<>":
                return same(actual, value);
            case "in":
            case "not in":
                for (Object item : values()) {
                    if (same(actual, item)) {
                        return true;
                    }
                }
                return false;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "like":
                // Only % is turned into a wildcard, and the rest of the pattern is read as a
                // regular expression, so _ matches itself and a dot matches any character, unlike
                // SQL LIKE.
                return actual != null && Pattern.compile(String.valueOf(value).replace("%", ".*"))
                    .matcher(String.valueOf(unwrap(actual))).matches();
            case "is null":
                return unwrap(actual) == null || "".equals(unwrap(actual));
            case "is not null":
                return unwrap(actual) != null && !"".equals(unwrap(actual));
            default:
                throw new IllegalArgumentException("unsupported compare " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long item : (long[]) value) {
                list.add(item);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Object unwrap(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean same(Object actual, Object expected) {
        actual = unwrap(actual);
        expected = unwrap(expected);
        if (actual == null || expected == null) {
            return actual == null && (expected == null || "".equals(expected) || isZero(expected));
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return toBoolean(actual) == toBoolean(expected);
        }
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).getTime() == ((Date) expected).getTime();
        }
        BigDecimal a = toNumber(actual);
        BigDecimal b = toNumber(expected);
        if (a != null && b != null) {
            return a.compareTo(b) == 0;
        }
        return String.valueOf(actual).equals(String.valueOf(expected));
    }

    private static boolean isZero(Object value) {
        BigDecimal number = toNumber(value);
        return number != null && number.signum() == 0;
    }

    private static int compare(Object actual, Object expected) {
        actual = unwrap(actual);
        expected = unwrap(expected);
        if (actual == null) {
            return -1;
        }
        if (actual instanceof Date && expected instanceof Date) {
            return Long.compare(((Date) actual).getTime(), ((Date) expected).getTime());
        }
        BigDecimal a = toNumber(actual);
        BigDecimal b = toNumber(expected);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return String.valueOf(actual).compareTo(String.valueOf(expected));
    }

    private static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value
            : "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    /** A filter joined to another with and/or. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
