package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the treasury base layer, not its real code: each return of a guarantee's use is a
 * stored guaranteeusereturn row, removed again when the return is cancelled.
 */
public class GuaranteeUseHelper {

    private static final String RETURN_ENTITY = "guaranteeusereturn";

    public static void returnGuaranteeUse(long creditId, Long billId, String billType, BigDecimal amount) {
        DynamicObject row = new DynamicObject(RETURN_ENTITY);
        row.set("credit", creditId);
        row.set("billid", billId);
        row.set("billtype", billType);
        row.set("amount", amount);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public static void cancelReturnGuaranteeUse(Long billId, String billType) {
        MemoryStore.delete(RETURN_ENTITY, new QFilter("billid", "=", billId).and("billtype", "=", billType).toArray());
    }
}
