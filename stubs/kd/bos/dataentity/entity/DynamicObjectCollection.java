package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the host platform's entry list, not its real code: the entries of one bill, or the
 * rows of a query.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String entityName;

    public DynamicObjectCollection(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject addNew() {
        DynamicObject entry = new DynamicObject(entityName);
        add(entry);
        return entry;
    }

    DynamicObjectCollection copy() {
        DynamicObjectCollection copy = new DynamicObjectCollection(entityName);
        forEach(entry -> copy.add(entry.copy()));
        return copy;
    }
}
