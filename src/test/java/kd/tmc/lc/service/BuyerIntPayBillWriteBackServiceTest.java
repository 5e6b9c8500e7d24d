/*
 * Exercises the pay-bill write-back for the buyer interest bill. Saving locks the pay bill's
 * amount and links it. Validation refuses a second pay bill while the linked one is live.
 * Chargeback, renote and delete each release both the lock and the link. Every test runs one
 * operation through execute and then reads the stored bill back.
 */
package kd.tmc.lc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class BuyerIntPayBillWriteBackServiceTest extends ServiceTestSupport {

    private final BuyerIntPayBillWriteBackService service = new BuyerIntPayBillWriteBackService();

    /**
     * Saves a fresh pay bill of the given amount against the buyer interest bill through this
     * service.
     */
    private DynamicObject saved(int amount) {
        return saved(service, host.payBill(host.buyerInt, null, amount));
    }

    @Test
    void saveLocksAndLinksThePayBill() {
        DynamicObject payBill = host.payBill(host.buyerInt, null, 50);
        assertTrue(service.execute(params("saveValidate", payBill)).isSuccess());

        assertTrue(service.execute(params("save", payBill)).isSuccess());

        assertAmount(50, host.buyerInt, "lockamount");
        assertEquals(payBill.getPkValue(), stored(host.buyerInt).get("paybill"));
    }

    @Test
    void validationRefusesASecondLivePayBill() {
        // With amount 100 a second bill of 50 still fits, so the refusal checked below comes from
        // the first bill still being live.
        update(host.buyerInt, "amount", 100);
        DynamicObject first = saved(50);
        assertTrue(service.execute(params("submitValidate", first)).isSuccess());

        OperationResult result = service.execute(params("saveValidate", host.payBill(host.buyerInt, null, 50)));

        String error = errors(result).get(0);
        assertTrue(error.contains("[BI-001]") && error.contains("[" + first.getString("billno") + "]"), error);
    }

    @Test
    void validationLetsAnotherPayBillPassOnceTheLinkedOneIsGOrF() {
        update(host.buyerInt, "amount", 100);
        DynamicObject first = saved(50);
        // Both G and F end the link; the loop reuses the same first bill and changes only its
        // status.
        for (String status : new String[]{"G", "F"}) {
            update(first, "billstatus", status);

            OperationResult result = service.execute(params("saveValidate", host.payBill(host.buyerInt, null, 50)));

            assertTrue(result.isSuccess(), status + ": " + result.getMessage());
        }
    }

    @Test
    void chargebackRenoteAndDeleteReleaseThePayBill() {
        // Each pass saves a new pay bill, so every operation starts from a locked, linked bill.
        for (String operate : new String[]{"chargeback", "renote", "delete"}) {
            DynamicObject payBill = saved(50);

            assertTrue(service.execute(params(operate, payBill)).isSuccess(), operate);

            assertAmount(0, host.buyerInt, "lockamount");
            assertNull(stored(host.buyerInt).getDynamicObject("paybill"), operate);
        }
    }
}
