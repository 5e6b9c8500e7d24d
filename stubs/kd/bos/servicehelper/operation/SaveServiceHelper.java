package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

/**
 * Stand-in for the host platform's save service, not its real code: inserts or replaces each bill
 * with its entries in the in-memory store, giving the bill and its new entries their ids.
 */
public class SaveServiceHelper {

    public static void save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            bill.assignIds();
            MemoryStore.put(bill.copy());
        }
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }
}
