package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the treasury base layer, not its real code: each return of a credit's credit limit
 * is a stored creditlimitreturn row, removed again when the return is cancelled.
 */
public class CreditLimitServiceHelper {

    private static final String RETURN_ENTITY = "creditlimitreturn";

    public static void returnCreditLimit(DynamicObject sourceBill, DynamicObject credit, boolean option,
                                         BigDecimal amount, Long returnId, boolean isPayAll, Date payDate) {
        DynamicObject row = new DynamicObject(RETURN_ENTITY);
        row.set("sourcebillid", sourceBill.getPkValue());
        row.set("credit", credit.getPkValue());
        row.set("creditlimit", credit.getDynamicObject("creditlimit").getPkValue());
        row.set("option", option);
        row.set("amount", amount);
        row.set("returnid", returnId);
        row.set("ispayall", isPayAll);
        row.set("paydate", payDate);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public static void cancelReturnCreditLimit(DynamicObject sourceBill, DynamicObject credit, boolean option,
                                               BigDecimal amount, Long returnId) {
        MemoryStore.delete(RETURN_ENTITY, new QFilter("sourcebillid", "=", sourceBill.getPkValue())
                .and("returnid", "=", returnId).toArray());
    }
}
