package kd.tmc.lc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostStart;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.enums.PresentStatusEnum;
import kd.tmc.lc.resource.LcMseResourceEnum;

class LetterCreditWriteBackRecServiceTest extends ServiceTestSupport {

    private final LetterCreditWriteBackRecService service = new LetterCreditWriteBackRecService();

    /**
     * Receives the bill, then sets its stored billstatus to PAYED, which is where cancelReceive
     * starts from.
     */
    private DynamicObject received(DynamicObject recBill) {
        assertTrue(service.execute(params("receive", recBill)).isSuccess());
        update(recBill, "billstatus", BillStatusEnum.PAYED.getValue());
        return recBill;
    }

    private DynamicObject entry() {
        return stored(host.present).getDynamicObjectCollection("entrys").get(0);
    }

    @Test
    void saveLocksTheReceiptAndReceiveMovesItToDone() {
        // The amounts 450 and 50 together lock 500, the full amount to collect, while the entry's
        // receiptamount holds only the 450.
        DynamicObject recBill = saved(service, host.recBill(host.present, "PN-001", 450, 50));
        assertAmount(500, host.present, "lockamount");
        assertEquals("1", stored(host.present).getString("isreceipt"));

        received(recBill);

        assertAmount(0, host.present, "lockamount");
        assertAmount(500, host.present, "doneamount");
        assertAmount(0, host.present, "todoamount");
        assertEquals(PresentStatusEnum.PRESENT_RECIECT.getValue(), stored(host.present).getString("arrivalstatus"));
        assertEquals(recBill.getPkValue(), entry().get("receiptid"));
        assertEquals(0, new BigDecimal(450).compareTo(entry().getBigDecimal("receiptamount")));
    }

    @Test
    void cancelReceiveReversesTheReceipt() {
        saved(service, host.recBill(host.present, "PN-001", 300, 0));
        // A 300 bill stays saved while a 200 bill is received, so lockamount is 300 before the
        // cancel.
        DynamicObject recBill = received(saved(service, host.recBill(host.present, "PN-001", 200, 0)));
        assertAmount(300, host.present, "lockamount");

        assertTrue(service.execute(params("cancelReceive", recBill)).isSuccess());

        assertAmount(0, host.present, "doneamount");
        assertAmount(500, host.present, "lockamount");
        assertAmount(500, host.present, "todoamount");
        assertEquals(PresentStatusEnum.PRESENT_CONFIRM.getValue(), stored(host.present).getString("arrivalstatus"));
    }

    @Test
    void cancelReceiveIsRefusedWhenTheReceivedCreditIsClosed() {
        DynamicObject recBill = received(saved(service, host.recBill(host.present, "PN-001", 200, 0)));
        // Here the credit that receives the funds is closed, not host.letter, and the refusal
        // names its number, RC-001.
        update(host.receipt, "creditstatus", LetterCreditStatusEnum.CLOSE.getValue());

        OperationResult result = service.execute(params("cancelReceive", recBill));

        assertEquals(LcMseResourceEnum.PresentWritebackHelper_8.loadKDString("RC-001"), result.getMessage());
        assertAmount(200, host.present, "doneamount");
    }

    @Test
    void saveOverTheUncollectedAmountIsRefused() {
        // 400 + 101 = 501 is more than the 500 to collect, so nothing is locked and no entry is
        // written.
        assertFalse(service.execute(params("save", host.recBill(host.present, "PN-001", 400, 101))).isSuccess());

        assertAmount(0, host.present, "lockamount");
        assertTrue(stored(host.present).getDynamicObjectCollection("entrys").isEmpty());
    }

    @Test
    void savingForAnotherPresentationMovesTheEntryOffTheOldOne() {
        DynamicObject oldPresent = stored(host.present);
        oldPresent.set("id", null);
        oldPresent.set("arrivalno", "PN-002");
        HostStart.store(oldPresent);
        DynamicObject recBill = saved(service, host.recBill(oldPresent, "PN-002", 160, 0));

        // Both sourcebillid and settletnumber are switched to the main presentation, which moves
        // the 160 off PN-002.
        assertTrue(service.execute(params("save", recBill, "sourcebillid", host.present.getPkValue(),
                "settletnumber", "PN-001")).isSuccess());

        assertTrue(stored(oldPresent).getDynamicObjectCollection("entrys").isEmpty());
        assertAmount(0, oldPresent, "lockamount");
        assertEquals("0", stored(oldPresent).getString("isreceipt"));
        assertAmount(160, host.present, "lockamount");
    }

    @Test
    void deleteRebuildsLockAndDoneFromTheStoredReceiptBills() {
        received(saved(service, host.recBill(host.present, "PN-001", 100, 0)));
        saved(service, host.recBill(host.present, "PN-001", 70, 0));
        DynamicObject deleted = saved(service, host.recBill(host.present, "PN-001", 50, 0));

        assertTrue(service.execute(params("delete", deleted)).isSuccess());

        assertEquals(2, stored(host.present).getDynamicObjectCollection("entrys").size());
        assertAmount(70, host.present, "lockamount");
        assertAmount(100, host.present, "doneamount");
        assertAmount(400, host.present, "todoamount");
        assertEquals("1", stored(host.present).getString("isreceipt"));
    }

    @Test
    void validationRefusesPresentationsThatCannotTakeAReceipt() {
        // Each row holds a field, a value, and the resource whose message, filled with PR-001,
        // must be the only error.
        Object[][] cases = {
                {"billstatus", "B", LcMseResourceEnum.PresentWritebackHelper_0},
                {"arrivalstatus", PresentStatusEnum.PRESENT_RECIECT.getValue(), LcMseResourceEnum.PresentWritebackHelper_1},
                {"arrivalway", ArrivalWayEnum.PROTEST.getValue(), LcMseResourceEnum.PresentWritebackHelper_2},
                {"isinit", true, LcMseResourceEnum.PresentWritebackHelper_3},
                {"ispayconfig", true, LcMseResourceEnum.PresentWritebackHelper_5},
                {"isforfaiting", true, LcMseResourceEnum.PresentWritebackHelper_6}};
        for (Object[] refused : cases) {
            storeBills();
            update(host.present, refused[0], refused[1]);

            OperationResult result = service.execute(params("saveValidate", host.recBill(host.present, "PN-001", 100, 0)));

            assertEquals(Collections.singletonList(((LcMseResourceEnum) refused[2]).loadKDString("PR-001")), errors(result));
        }
    }

    @Test
    void validationChecksTheReceiptAgainstSettleNumberParameterAndCurrency() {
        DynamicObject recBill = host.recBill(host.present, "PN-001", 100, 0);
        assertTrue(service.execute(params("submitValidate", recBill)).isSuccess());

        // The unknown settle number PN-404 is reported together with the presentation's number.
        assertEquals(Collections.singletonList(LcMseResourceEnum.PresentWritebackHelper_10.loadKDString("PN-001", "PN-404")),
                errors(service.execute(params("saveValidate", recBill, "settletnumber", "PN-404"))));
        // Currency pk 1 is refused; only the failure is checked here, not the message.
        assertFalse(service.execute(params("saveValidate", recBill, "currencypk", 1L)).isSuccess());

        // Once an lc_parameter row for the org enables recmethod, the same bill that passed
        // submitValidate above now fails with message _4.
        HostStart.store("lc_parameter", "org", host.org, "recmethod", BaseEnableEnum.ENABLE.getValue());
        assertEquals(Collections.singletonList(LcMseResourceEnum.PresentWritebackHelper_4.loadKDString()),
                errors(service.execute(params("submitValidate", recBill))));
    }
}
