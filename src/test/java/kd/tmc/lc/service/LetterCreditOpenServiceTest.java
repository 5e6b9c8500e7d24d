/*
 * Tests the service that writes pay bills into a letter of credit's billentry. Save and submit add
 * an entry for each pay bill, or replace it. A total above the letter's amount is refused and
 * nothing is written, not even an earlier good param in the same batch. A pay bill moved to
 * another settle number leaves its old letter. Validation reports one error for each failing pay
 * bill and also checks the letter's status, channel and source. After each call the entries are
 * read back from the stored letter.
 */
package kd.tmc.lc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostStart;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.resource.LcMseResourceEnum;

class LetterCreditOpenServiceTest extends ServiceTestSupport {

    private final LetterCreditOpenService service = new LetterCreditOpenService();

    /**
     * Returns the first billentry row of the stored letter, as the service wrote it.
     */
    private DynamicObject entry(DynamicObject letter) {
        return stored(letter).getDynamicObjectCollection("billentry").get(0);
    }

    @Test
    void saveAddsThePayBillsEntryToTheLetter() {
        DynamicObject payBill = host.payBill(host.letter, "LC-001", 300);

        assertTrue(service.execute(params("save", payBill)).isSuccess());

        assertEquals(1, stored(host.letter).getDynamicObjectCollection("billentry").size());
        assertEquals(payBill.getPkValue(), entry(host.letter).get("e_billid"));
        // compareTo ignores scale, so 300 matches even if e_amount is stored as 300.00.
        assertEquals(0, new BigDecimal(300).compareTo(entry(host.letter).getBigDecimal("e_amount")));
    }

    @Test
    void savingTheSamePayBillAgainReplacesItsEntry() {
        DynamicObject payBill = host.payBill(host.letter, "LC-001", 300);
        service.execute(params("save", payBill));

        // Submitting the same pay bill with amount 400 replaces its entry rather than adding a
        // second one, so the size stays 1.
        assertTrue(service.execute(params("submit", payBill, "amount", new BigDecimal(400))).isSuccess());

        assertEquals(1, stored(host.letter).getDynamicObjectCollection("billentry").size());
        assertEquals(0, new BigDecimal(400).compareTo(entry(host.letter).getBigDecimal("e_amount")));
    }

    @Test
    void aTotalOverTheLettersAmountIsRefusedAndNothingIsSaved() {
        // The stored 800 plus this 300 makes 1100 against the letter's 1000, and the message
        // quotes both as "1100.00" and "1000.00"; only the 800 entry survives.
        service.execute(params("save", host.payBill(host.letter, "LC-001", 800)));

        OperationResult result = service.execute(params("save", host.payBill(host.letter, "LC-001", 300)));

        assertFalse(result.isSuccess());
        assertEquals(LcMseResourceEnum.LetterCreditOpenService_4.loadKDString(
                LcMseResourceEnum.LetterWriteBackHelper_14.loadKDString("1100.00", "1000.00")), result.getMessage());
        assertEquals(1, stored(host.letter).getDynamicObjectCollection("billentry").size());
    }

    @Test
    void aBatchWhoseSecondParamFailsLeavesTheFirstUnwritten() {
        List<Map<String, Object>> batch = params("save", host.payBill(host.letter, "LC-001", 300));
        // 300 alone would fit, but 300 + 800 = 1100 exceeds 1000, so the whole batch fails and the
        // 300 is not written either.
        batch.addAll(params("save", host.payBill(host.letter, "LC-001", 800)));

        assertFalse(service.execute(batch).isSuccess());

        assertTrue(stored(host.letter).getDynamicObjectCollection("billentry").isEmpty());
    }

    @Test
    void aPayBillThatNamedAnotherLetterLeavesIt() {
        // A copy of the letter with a null id and billno LC-002 is stored as a separate letter.
        DynamicObject otherLetter = stored(host.letter);
        otherLetter.set("id", null);
        otherLetter.set("billno", "LC-002");
        HostStart.store(otherLetter);
        DynamicObject payBill = host.payBill(otherLetter, "LC-002", 300);
        service.execute(params("save", payBill));
        HostStart.store(payBill);

        // Changing settletnumber to LC-001 sends the same pay bill to host.letter: its entry
        // leaves LC-002 and appears on LC-001.
        assertTrue(service.execute(params("save", payBill, "settletnumber", "LC-001")).isSuccess());

        assertTrue(stored(otherLetter).getDynamicObjectCollection("billentry").isEmpty());
        assertEquals(payBill.getPkValue(), entry(host.letter).get("e_billid"));
    }

    @Test
    void deleteWithoutSettleNumberFindsTheLetterBySourceBillAndRemovesTheEntry() {
        DynamicObject payBill = host.payBill(host.letter, "LC-001", 300);
        service.execute(params("save", payBill));

        // With a null settletnumber the letter cannot be found by number, so the service reaches
        // it through the pay bill's source bill.
        assertTrue(service.execute(params("delete", payBill, "settletnumber", null)).isSuccess());

        assertTrue(stored(host.letter).getDynamicObjectCollection("billentry").isEmpty());
    }

    @Test
    void payValidatePassesAGoodPayBill() {
        // An amount of 1000 equals the letter's full amount and still passes, so the limit is
        // inclusive.
        DynamicObject payBill = host.payBill(host.letter, "LC-001", 1000);

        OperationResult result = service.execute(params("payValidate", payBill));

        assertTrue(result.isSuccess());
        assertEquals(Collections.singletonList(payBill.getPkValue()), result.getSuccessPkIds());
    }

    @Test
    void validationGivesOneErrorPerFailingPayBill() {
        // 600 is already stored against LC-001, so a 400 pay bill fits exactly in 1000 and a 401
        // one goes over.
        HostStart.store(host.payBill(host.letter, "LC-001", 600));
        DynamicObject good = host.payBill(host.letter, "LC-001", 400);
        List<Map<String, Object>> batch = new ArrayList<>(params("saveValidate", good));
        // Each later param reuses the good pay bill with its own targetpk and one wrong field, so
        // each gives exactly one error, in batch order.
        batch.addAll(params("saveValidate", good, "targetpk", 1L, "payerid", 2L));
        batch.addAll(params("saveValidate", good, "targetpk", 2L, "paybankid", 2L));
        batch.addAll(params("saveValidate", good, "targetpk", 3L, "payee", "Other Ltd."));
        batch.addAll(params("saveValidate", good, "targetpk", 4L, "currencypk", 2L));
        batch.addAll(params("saveValidate", good, "targetpk", 5L, "amount", new BigDecimal(401)));
        batch.addAll(params("saveValidate", good, "targetpk", 6L, "settletnumber", "LC-404"));

        OperationResult result = service.execute(batch);

        assertFalse(result.isSuccess());
        // The overall message is LetterCreditOpenService_2, and only the unchanged pay bill is
        // listed among the succeeded pks.
        assertEquals(LcMseResourceEnum.LetterCreditOpenService_2.loadKDString(), result.getMessage());
        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        // The six errors follow the six broken fields in order; amount 401 reports "400.00", which
        // is the 1000 limit minus the stored 600.
        assertEquals(Arrays.asList(
                LcMseResourceEnum.LetterWriteBackHelper_10.loadKDString("LC-001", "Buyer Co."),
                LcMseResourceEnum.LetterWriteBackHelper_11.loadKDString("LC-001", "Issuing Bank"),
                LcMseResourceEnum.LetterWriteBackHelper_12.loadKDString("LC-001", "Seller Ltd."),
                LcMseResourceEnum.LetterCreditOpenService_0.loadKDString("CN-001"),
                LcMseResourceEnum.LetterCreditOpenService_1.loadKDString("CN-001", "400.00"),
                LcMseResourceEnum.LetterWriteBackHelper_4.loadKDString("LC-404")), errors(result));
    }

    @Test
    void theLettersStatusAndChannelDecideWhatIsAccepted() {
        DynamicObject payBill = host.payBill(host.letter, "LC-001", 300);
        String closed = LetterCreditStatusEnum.CLOSE.getValue();
        // register is the display text passed into the status messages below.
        String register = LcMseResourceEnum.LetterWriteBackHelper_1.loadKDString();

        // A closed letter fails submitValidate but still passes payValidate, so closing blocks
        // only some operations.
        update(host.letter, "creditstatus", closed);
        assertEquals(Collections.singletonList(LcMseResourceEnum.LetterWriteBackHelper_7.loadKDString("LC-001")),
                errors(service.execute(params("submitValidate", payBill))));
        assertTrue(service.execute(params("payValidate", payBill)).isSuccess());

        // A draft status, which is neither register nor close, fails payValidate with message _8.
        update(host.letter, "creditstatus", "draft");
        assertEquals(Collections.singletonList(LcMseResourceEnum.LetterWriteBackHelper_8.loadKDString("LC-001")),
                errors(service.execute(params("payValidate", payBill))));

        // A registered online letter fails auditValidate until its bebankstatus is TS.
        update(host.letter, "creditstatus", LetterCreditStatusEnum.REGISTER.getValue(), "tradechannel",
                TradeChannelEnum.ONLINE.getValue());
        assertEquals(Collections.singletonList(LcMseResourceEnum.LetterWriteBackHelper_9.loadKDString("LC-001", register)),
                errors(service.execute(params("auditValidate", payBill))));
        update(host.letter, "bebankstatus", BeBillStatusEnum.TS.getValue());
        assertTrue(service.execute(params("auditValidate", payBill)).isSuccess());

        // billstatus B makes saveValidate report _6; once sourcebilltype is also set to
        // cas_paybill, _5 is the only error, so the source check takes precedence.
        update(host.letter, "billstatus", "B");
        assertEquals(Collections.singletonList(LcMseResourceEnum.LetterWriteBackHelper_6.loadKDString("LC-001", register)),
                errors(service.execute(params("saveValidate", payBill))));

        update(host.letter, "sourcebilltype", "cas_paybill");
        assertEquals(Collections.singletonList(LcMseResourceEnum.LetterWriteBackHelper_5.loadKDString("LC-001")),
                errors(service.execute(params("saveValidate", payBill))));
    }

    @Test
    void anEmptyListFailsWithItsMessage() {
        // An empty param list is not a no-op success; it fails with message _3.
        OperationResult result = service.execute(new ArrayList<Map<String, Object>>());

        assertFalse(result.isSuccess());
        assertEquals(LcMseResourceEnum.LetterCreditOpenService_3.loadKDString(), result.getMessage());
    }
}
