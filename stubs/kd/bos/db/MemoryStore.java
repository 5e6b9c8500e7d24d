package kd.bos.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host's database, not its real code: the stored bills of every entity by id,
 * in memory, with one id sequence for them all. A change made while a transaction is open is
 * undone when that transaction rolls back.
 */
public final class MemoryStore {

    private static final Map<Long, DynamicObject> BILLS = new LinkedHashMap<>();

    private static long lastId = 100000L;

    private MemoryStore() {
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    /**
     * The stored bill itself, to be read only.
     */
    public static DynamicObject find(long id) {
        return BILLS.get(id);
    }

    /**
     * A copy of the stored bill, or null.
     */
    public static DynamicObject load(long id) {
        DynamicObject bill = BILLS.get(id);
        return bill == null ? null : bill.copy();
    }

    public static List<DynamicObject> all(String entityName) {
        return BILLS.values().stream().filter(bill -> entityName.equals(bill.getDataEntityType().getName()))
                .collect(Collectors.toList());
    }

    public static void put(DynamicObject bill) {
        Long id = (Long) bill.getPkValue();
        DynamicObject old = BILLS.put(id, bill);
        TX.onRollback(() -> restore(id, old));
    }

    public static void delete(String entityName, QFilter[] filters) {
        for (DynamicObject bill : all(entityName)) {
            if (QFilter.matches(bill, filters)) {
                Long id = (Long) bill.getPkValue();
                BILLS.remove(id);
                TX.onRollback(() -> restore(id, bill));
            }
        }
    }

    /**
     * Empties the store, as a fresh database.
     */
    public static void clear() {
        BILLS.clear();
    }

    private static void restore(Long id, DynamicObject old) {
        if (old == null) {
            BILLS.remove(id);
        } else {
            BILLS.put(id, old);
        }
    }
}
