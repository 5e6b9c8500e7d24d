/*
 * Tests the receipt-bill write-back for forfaiting. Saving marks the forfaiting bill received,
 * with isreceipt "1". Validation refuses the bill when it is unaudited or handled by protest.
 * Delete clears the mark only once no receipt bill for it remains stored.
 */
package kd.tmc.lc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.resource.LcMseResourceEnum;

class ForfaitingWriteBackRecServiceTest extends ServiceTestSupport {

    private final ForfaitingWriteBackRecService service = new ForfaitingWriteBackRecService();

    private DynamicObject saved(int amount) {
        return saved(service, host.recBill(host.forfaiting, null, amount, 0));
    }

    @Test
    void saveMarksTheForfaitingReceived() {
        DynamicObject recBill = host.recBill(host.forfaiting, null, 400, 0);
        assertTrue(service.execute(params("saveValidate", recBill)).isSuccess());

        assertTrue(service.execute(params("save", recBill)).isSuccess());

        assertEquals("1", stored(host.forfaiting).getString("isreceipt"));
    }

    @Test
    void validationRefusesAnUnauditedOrProtestedForfaiting() {
        DynamicObject recBill = host.recBill(host.forfaiting, null, 400, 0);
        // While the bill is still audited, protest gives resource _1. After billstatus is set to
        // B, _0 is the only error even though protest is still set, so the audit check wins.
        update(host.forfaiting, "arrivalway", ArrivalWayEnum.PROTEST.getValue());
        assertEquals(Collections.singletonList(LcMseResourceEnum.ForfaitingWriteBackRecService_1.loadKDString("FF-001")),
                errors(service.execute(params("submitValidate", recBill))));

        update(host.forfaiting, "billstatus", "B");
        assertEquals(Collections.singletonList(LcMseResourceEnum.ForfaitingWriteBackRecService_0.loadKDString("FF-001")),
                errors(service.execute(params("saveValidate", recBill))));
    }

    @Test
    void deleteClearsTheMarkOnlyWhenNoOtherReceiptBillRemains() {
        DynamicObject first = saved(200);
        DynamicObject second = saved(200);

        assertTrue(service.execute(params("delete", second)).isSuccess());
        // The test removes the second receipt bill from cas_recbill itself. While the first bill
        // is still stored, the mark stays "1".
        MemoryStore.delete("cas_recbill", new QFilter("id", "=", second.getPkValue()).toArray());
        assertEquals("1", stored(host.forfaiting).getString("isreceipt"));

        // first is still stored when it is deleted, yet the mark drops to "0", so the bill being
        // deleted is not counted as a remaining one.
        assertTrue(service.execute(params("delete", first)).isSuccess());
        assertEquals("0", stored(host.forfaiting).getString("isreceipt"));
    }
}
