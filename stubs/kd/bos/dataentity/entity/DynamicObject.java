package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.MemoryStore;

/**
 * Stand-in for the host platform's bill object, not its real code: the named properties of one
 * bill, entry or query row. A referenced bill may stand as its id; it is then read from the
 * in-memory store ({@link MemoryStore}) when asked for.
 */
public class DynamicObject {

    private final String entityName;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public EntityType getDataEntityType() {
        return () -> entityName;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(values.get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = values.get(name);
        if (value instanceof Number) {
            DynamicObject referenced = MemoryStore.load(((Number) value).longValue());
            if (referenced != null) {
                values.put(name, referenced);
            }
            return referenced;
        }
        return (DynamicObject) value;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, DynamicObjectCollection::new);
    }

    /**
     * Host side: a detached copy, entries copied too, in which a referenced bill stands as its id.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        values.forEach((name, value) -> copy.values.put(name, value instanceof DynamicObjectCollection
                ? ((DynamicObjectCollection) value).copy()
                : value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        return copy;
    }

    /**
     * Host side: gives this bill and its entries an id from the store's one sequence where they
     * have none yet.
     */
    public void assignIds() {
        values.putIfAbsent("id", MemoryStore.nextId());
        values.values().stream().filter(value -> value instanceof DynamicObjectCollection)
                .forEach(entries -> ((DynamicObjectCollection) entries).forEach(DynamicObject::assignIds));
    }

    /**
     * The bill's entity, known here by its name alone.
     */
    public interface EntityType {
        String getName();
    }
}
