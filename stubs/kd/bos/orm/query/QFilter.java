package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

/**
 * Stand-in for the host platform's query filter, not its real code: conditions on a bill's
 * properties ("=", "!=", "in", "not in", is not null) that must all hold. and() adds to this same
 * filter. A dotted property follows the reference (stored as its id); numbers compare by value.
 */
public class QFilter {

    private static final String NOT_NULL = "is not null";

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        and(property, compare, value);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, NOT_NULL, null);
    }

    public QFilter and(String property, String compare, Object value) {
        conditions.add(new Object[]{property, compare, value});
        return this;
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Host side: whether the stored bill passes every filter.
     */
    public static boolean matches(DynamicObject bill, QFilter[] filters) {
        return Arrays.stream(filters).flatMap(filter -> filter.conditions.stream())
                .allMatch(condition -> test(read(bill, (String) condition[0]), (String) condition[1], condition[2]));
    }

    /**
     * Host side: a property of the stored bill, a dotted one through the referenced bills.
     */
    public static Object read(DynamicObject bill, String property) {
        int dot = property.indexOf('.');
        Object value = bill.get(dot < 0 ? property : property.substring(0, dot));
        if (dot < 0 || value == null) {
            return value;
        }
        DynamicObject referenced = MemoryStore.find(((Number) value).longValue());
        return referenced == null ? null : read(referenced, property.substring(dot + 1));
    }

    private static boolean test(Object actual, String compare, Object expected) {
        switch (compare) {
            case "=":
                return same(actual, expected);
            case "!=":
                return !same(actual, expected);
            case "in":
                return contains(expected, actual);
            case "not in":
                return !contains(expected, actual);
            case NOT_NULL:
                return actual != null;
            default:
                throw new IllegalArgumentException("Unknown compare: " + compare);
        }
    }

    private static boolean contains(Object values, Object actual) {
        Collection<?> collection = values instanceof Collection ? (Collection<?>) values : Arrays.asList((Object[]) values);
        return collection.stream().anyMatch(value -> same(actual, value));
    }

    private static boolean same(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        return actual != null && actual.equals(expected);
    }
}
