package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query service, not its real code: flat rows of the selected
 * properties of the stored bills that pass the filters; a reference gives its id, as stored.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityName);
        for (DynamicObject bill : MemoryStore.all(entityName)) {
            if (QFilter.matches(bill, filters)) {
                DynamicObject row = rows.addNew();
                for (String field : selectFields.split(",")) {
                    row.set(field.trim(), QFilter.read(bill, field.trim()));
                }
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
