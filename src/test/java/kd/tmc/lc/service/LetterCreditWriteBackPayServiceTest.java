package kd.tmc.lc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostStart;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.enums.PayOperateTypeEnum;

class LetterCreditWriteBackPayServiceTest extends ServiceTestSupport {

    private final LetterCreditWriteBackPayService service = new LetterCreditWriteBackPayService();

    /**
     * Saves a pay bill of the given amount for arrival AN-001, pays it, then sets its stored
     * billstatus to PAYED, which is where cancelPay, renote and refund start from.
     */
    private DynamicObject paid(int amount) {
        return pay(saved(service, host.payBill(host.arrival, "AN-001", amount)));
    }

    private DynamicObject pay(DynamicObject payBill) {
        assertTrue(service.execute(params("pay", payBill)).isSuccess());
        update(payBill, "billstatus", BillStatusEnum.PAYED.getValue());
        return payBill;
    }

    private DynamicObject entry() {
        return stored(host.arrival).getDynamicObjectCollection("entrys").get(0);
    }

    /**
     * Counts every row of an entity, so the tests can check that returns are written or removed.
     */
    private static int rows(String entityName) {
        return QueryServiceHelper.query(entityName, "id", new QFilter[0]).size();
    }

    @Test
    void saveLocksThePayBillAndPaySettlesTheArrival() {
        DynamicObject payBill = saved(service, host.payBill(host.arrival, "AN-001", 600));
        assertAmount(600, host.arrival, "lockamount");
        assertEquals("1", stored(host.arrival).getString("ispayment"));
        // Before paying, the test stores another arrival on the same letter with doneamount 400;
        // with it in place, the credit-limit return below is flagged ispayall.
        HostStart.store("lc_arrival", "lettercredit", host.letter, "doneamount", 400);

        pay(payBill);

        assertAmount(0, host.arrival, "lockamount");
        assertAmount(600, host.arrival, "doneamount");
        assertAmount(0, host.arrival, "todoamount");
        assertEquals(ArrivalStatusEnum.ARRIVAL_PAY.getValue(), stored(host.arrival).getString("arrivalstatus"));
        assertEquals(PayOperateTypeEnum.PAYMENT.getValue(), entry().getString("operatetype"));
        DynamicObject limitReturn = QueryServiceHelper.queryOne("creditlimitreturn", "amount,returnid,ispayall", new QFilter[0]);
        // The credit-limit return refers to the arrival's entry, not to the pay bill.
        assertEquals(entry().getPkValue(), limitReturn.get("returnid"));
        assertTrue(limitReturn.getBoolean("ispayall"));
        assertEquals(1, rows("guaranteeusereturn"));
    }

    @Test
    void saveOverTheUnpaidAmountIsRefused() {
        saved(service, host.payBill(host.arrival, "AN-001", 400));

        // 400 of the 600 is already locked, so 201 exceeds the 200 still unpaid; after the refusal
        // there is still one entry and lockamount is still 400.
        OperationResult result = service.execute(params("save", host.payBill(host.arrival, "AN-001", 201)));

        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("未付金额"), result.getMessage());
        assertEquals(1, stored(host.arrival).getDynamicObjectCollection("entrys").size());
        assertAmount(400, host.arrival, "lockamount");
    }

    @Test
    void savingUnderAnotherArrivalNumberMovesTheEntryOffTheOldArrival() {
        // A copy of the arrival with a null id and number AN-002 is stored as the old arrival.
        DynamicObject oldArrival = stored(host.arrival);
        oldArrival.set("id", null);
        oldArrival.set("arrivalno", "AN-002");
        HostStart.store(oldArrival);
        DynamicObject payBill = saved(service, host.payBill(oldArrival, "AN-002", 200));

        // Changing settletnumber to AN-001 moves the 200 off the old arrival, which ends with no
        // entries, a lock of 0 and ispayment "0".
        assertTrue(service.execute(params("save", payBill, "settletnumber", "AN-001")).isSuccess());

        assertTrue(stored(oldArrival).getDynamicObjectCollection("entrys").isEmpty());
        assertAmount(0, oldArrival, "lockamount");
        assertEquals("0", stored(oldArrival).getString("ispayment"));
        assertAmount(200, host.arrival, "lockamount");
    }

    @Test
    void cancelPayReversesThePaymentAndItsReturns() {
        // After paid(200) the arrival has doneamount 200 and a credit-limit return row, and
        // cancelPay must undo both.
        DynamicObject payBill = paid(200);

        assertTrue(service.execute(params("cancelPayValidate", payBill)).isSuccess());
        assertTrue(service.execute(params("cancelPay", payBill)).isSuccess());

        assertAmount(0, host.arrival, "doneamount");
        // Cancelling the payment puts the 200 back into lockamount rather than freeing it, and
        // clears the entry's operatetype.
        assertAmount(200, host.arrival, "lockamount");
        assertNull(entry().getString("operatetype"));
        assertEquals(0, rows("creditlimitreturn"));
        assertEquals(0, rows("guaranteeusereturn"));
    }

    @Test
    void cancelPayIsRefusedOnAClosedCredit() {
        DynamicObject payBill = paid(200);
        // Once the letter is closed after payment, both the validation and the cancel refuse, each
        // naming LC-001, and nothing is reversed.
        update(host.letter, "creditstatus", LetterCreditStatusEnum.CLOSE.getValue());

        OperationResult validation = service.execute(params("cancelPayValidate", payBill));
        OperationResult cancel = service.execute(params("cancelPay", payBill));

        assertTrue(errors(validation).get(0).contains("LC-001"), validation.getMessage());
        assertTrue(cancel.getMessage().contains("LC-001"), cancel.getMessage());
        assertAmount(200, host.arrival, "doneamount");
        assertEquals(1, rows("creditlimitreturn"));
    }

    @Test
    void chargebackMergesThePayBillsParamsAndReleasesTheLock() {
        DynamicObject payBill = saved(service, host.payBill(host.arrival, "AN-001", 200));
        // Two chargeback params of 100 each for the same pay bill are sent together, and the lock
        // of 200 ends at 0.
        List<Map<String, Object>> params = params("chargeback", payBill, "amount", new BigDecimal(100));
        params.addAll(params("chargeback", payBill, "amount", new BigDecimal(100)));

        assertTrue(service.execute(params).isSuccess());

        assertAmount(0, host.arrival, "lockamount");
        assertEquals(PayOperateTypeEnum.CHARGEBACK.getValue(), entry().getString("operatetype"));
    }

    @Test
    void renoteTakesThePaymentOffAndCancelRenoteRestoresIt() {
        DynamicObject payBill = paid(200);

        assertTrue(service.execute(params("renote", payBill, "refundamt", new BigDecimal(200))).isSuccess());
        assertEquals(PayOperateTypeEnum.RENOTE.getValue(), entry().getString("operatetype"));
        assertAmount(0, host.arrival, "doneamount");
        assertAmount(600, host.arrival, "todoamount");

        assertTrue(service.execute(params("cancelRenote", payBill)).isSuccess());
        assertEquals(PayOperateTypeEnum.PAYMENT.getValue(), entry().getString("operatetype"));
        assertAmount(200, host.arrival, "doneamount");
        assertAmount(400, host.arrival, "todoamount");
    }

    @Test
    void refundWithoutSettleNumberMarksTheEntryAndCancelRefundClearsIt() {
        DynamicObject payBill = paid(200);

        // A refund of 50 with no settle number only marks the entry, as REFUND with returnamount
        // 50; doneamount stays 200.
        assertTrue(service.execute(params("refund", payBill, "settletnumber", null, "refundamt", new BigDecimal(50))).isSuccess());
        assertEquals(PayOperateTypeEnum.REFUND.getValue(), entry().getString("operatetype"));
        assertEquals(0, new BigDecimal(50).compareTo(entry().getBigDecimal("returnamount")));
        assertAmount(200, host.arrival, "doneamount");

        // cancelRefund sets operatetype back to PAYMENT and returnamount to zero, again without
        // touching doneamount.
        assertTrue(service.execute(params("cancelRefund", payBill)).isSuccess());
        assertEquals(PayOperateTypeEnum.PAYMENT.getValue(), entry().getString("operatetype"));
        assertEquals(0, BigDecimal.ZERO.compareTo(entry().getBigDecimal("returnamount")));
        assertAmount(200, host.arrival, "doneamount");
    }

    @Test
    void deleteRemovesTheEntryAndRebuildsTheAmounts() {
        DynamicObject payBill = saved(service, host.payBill(host.arrival, "AN-001", 200));

        assertTrue(service.execute(params("delete", payBill)).isSuccess());

        assertTrue(stored(host.arrival).getDynamicObjectCollection("entrys").isEmpty());
        assertAmount(0, host.arrival, "lockamount");
        assertAmount(600, host.arrival, "todoamount");
        assertEquals("0", stored(host.arrival).getString("ispayment"));
    }

    @Test
    void saveValidationRefusesArrivalsThatCannotTakeAPayBill() {
        // Each row holds a field, the value to set on it, and a fragment that the first error must
        // contain.
        Object[][] cases = {
                {"arrivalway", ArrivalWayEnum.PROTEST.getValue(), "拒付"},
                {"isinit", true, "初始化"},
                {"eassrcid", "EAS-1", "集成"},
                {"arrivalstatus", ArrivalStatusEnum.ARRIVAL_PAY.getValue(), "到单已确认"},
                {"ispayconfig", true, "手动付款确认"}};
        for (Object[] refused : cases) {
            storeBills();
            update(host.arrival, refused[0], refused[1]);

            OperationResult result = service.execute(params("saveValidate", host.payBill(host.arrival, "AN-001", 100)));

            assertTrue(errors(result).get(0).contains((String) refused[2]), refused[0] + ": " + result.getMessage());
        }
    }

    @Test
    void saveValidationChecksThePayBillItself() {
        DynamicObject payBill = host.payBill(host.arrival, "AN-001", 100);
        // Identify type "2" gives the 被动付款 error; setting the type back to "1" lets the later
        // checks reach their own errors.
        update(host.identify, "type", "2");
        assertTrue(errors(service.execute(params("submitValidate", payBill))).get(0).contains("被动付款"));
        update(host.identify, "type", "1");

        // A sourcebillid that points at the letter instead of the arrival is refused, and the
        // error quotes that id.
        String otherSource = errors(service.execute(params("saveValidate", payBill, "sourcebillid", host.letter.getPkValue()))).get(0);
        assertTrue(otherSource.contains(host.letter.getPkValue().toString()), otherSource);

        // A surety release of 200 on the arrival and a stored 300 pay bill leave 600 - 200 - 300 =
        // 100 free: payValidate passes at 100 and saveValidate fails at 101.
        HostStart.store("fbd_suretyreleasebill", "repaybillid", host.arrival.getPkValue(), "repaybilltype", "lc_arrival", "totalamount", 200);
        HostStart.store(host.payBill(host.arrival, "AN-001", 300));
        assertTrue(service.execute(params("payValidate", payBill)).isSuccess());
        assertFalse(service.execute(params("saveValidate", payBill, "amount", new BigDecimal(101))).isSuccess());
    }

    @Test
    void aLockedArrivalRefusesWithItsRetryMessage() {
        String arrivalId = host.arrival.getPkValue().toString();
        // While the lcWriteback mutex on the arrival is held, save fails with a retry message
        // naming AR-001 and writes no entry; the finally block releases the mutex so later tests
        // are not blocked.
        MutexServiceHelper.request(arrivalId, "lc_arrival", "lcWriteback");
        try {
            OperationResult result = service.execute(params("save", host.payBill(host.arrival, "AN-001", 100)));

            assertTrue(result.getMessage().contains("[AR-001]") && result.getMessage().contains("重试"), result.getMessage());
            assertTrue(stored(host.arrival).getDynamicObjectCollection("entrys").isEmpty());
        } finally {
            MutexServiceHelper.release(arrivalId, "lc_arrival", "lcWriteback");
        }
    }
}
