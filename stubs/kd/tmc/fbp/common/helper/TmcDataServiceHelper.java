package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the treasury base layer, not its real code: loads a copy of the whole stored bill,
 * with its entries and its references, whatever fields are named; null when none is found.
 */
public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return MemoryStore.all(entityName).stream().filter(bill -> QFilter.matches(bill, filters))
                .findFirst().map(DynamicObject::copy).orElse(null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, "", new QFilter("id", "=", Long.valueOf(pk.toString())).toArray());
    }
}
