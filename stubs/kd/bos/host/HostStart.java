/*
 * Fills the in-memory store with a currency, org, bank, settle type, payment identify and the
 * credit bills, then main runs each write-back service on pay and receipt bills built from those
 * bills. For each one it prints the validate call's result, then the save call's result, and only
 * then stores the new bill. show reads the source bill back from the store, so it prints the
 * fields as the service left them.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.ArrivalTypeEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.enums.PresentStatusEnum;
import kd.tmc.lc.service.BuyerIntPayBillWriteBackService;
import kd.tmc.lc.service.ForfaitingWriteBackRecService;
import kd.tmc.lc.service.LetterCreditOpenService;
import kd.tmc.lc.service.LetterCreditWriteBackPayService;
import kd.tmc.lc.service.LetterCreditWriteBackRecService;

/**
 * Stand-in for the host platform's part, not its real code: it stores the few bills the services
 * read, calls each service's execute as the pay and receipt bills' operations would, and prints
 * what each call answers and writes back.
 */
public class HostStart {

    public final DynamicObject currency;
    public final DynamicObject org;
    public final DynamicObject bank;
    public final DynamicObject settleType;
    public final DynamicObject identify;
    public final DynamicObject letter;
    public final DynamicObject arrival;
    public final DynamicObject receipt;
    public final DynamicObject present;
    public final DynamicObject buyerInt;
    public final DynamicObject forfaiting;

    /**
     * Stores the bills the services read: a letter of credit of 1000 with an arrival of 600, a
     * received credit with a presentation of 500, a buyer interest of 50 and a forfaiting of 400.
     */
    public HostStart() {
        currency = store("bd_currency", "name", "USD", "amtprecision", 2);
        org = store("bos_org", "name", "Buyer Co.");
        bank = store("bd_finorginfo", "name", "Issuing Bank");
        settleType = store("bd_settlementtype", "settlementtype", "16");
        identify = store("cas_paymentidentify", "type", "1");
        String audited = BillStatusEnum.AUDIT.getValue();
        letter = store("lc_lettercredit", "billno", "LC-001", "creditno", "CN-001", "org", org, "bank", bank,
                "currency", currency, "amount", 1000, "benefitertype", "bd_supplier", "benefiterother", "Seller Ltd.",
                "billstatus", audited, "creditstatus", LetterCreditStatusEnum.REGISTER.getValue(),
                "creditlimit", store("creditlimit", "name", "Bank line"));
        arrival = store("lc_arrival", "billno", "AR-001", "arrivalno", "AN-001", "lettercredit", letter,
                "arrivalcurrency", currency, "arrivalamount", 600, "todoamount", 600, "doneamount", 0, "lockamount", 0,
                "arrivalstatus", ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue(), "arrivaltype", ArrivalTypeEnum.CREDIT.getValue());
        receipt = store("lc_receipt", "billno", "RC-001", "creditstatus", LetterCreditStatusEnum.REGISTER.getValue());
        present = store("lc_present", "billno", "PR-001", "arrivalno", "PN-001", "lettercredit", receipt, "org", org,
                "billstatus", audited, "arrivalstatus", PresentStatusEnum.PRESENT_CONFIRM.getValue(),
                "arrivalcurrency", currency, "arrivalamount", 500, "todoamount", 500, "doneamount", 0, "lockamount", 0);
        buyerInt = store("lc_buyerint", "billno", "BI-001", "currency", currency, "amount", 50);
        forfaiting = store("lc_forfaiting", "billno", "FF-001", "billstatus", audited, "buyoutcurrency", currency,
                "recnetamount", 400);
    }

    public static void main(String[] args) {
        HostStart host = new HostStart();

        DynamicObject letterPay = host.payBill(host.letter, "LC-001", 300);
        LetterCreditOpenService openService = new LetterCreditOpenService();
        show("LetterCreditOpenService payValidate", openService.execute(params("payValidate", letterPay)), host.letter);
        show("LetterCreditOpenService save", openService.execute(params("save", letterPay)), host.letter,
                "billentry");
        store(letterPay);

        DynamicObject arrivalPay = host.payBill(host.arrival, "AN-001", 200);
        LetterCreditWriteBackPayService payService = new LetterCreditWriteBackPayService();
        String[] arrivalFields = {"entrys", "lockamount", "doneamount", "todoamount", "arrivalstatus"};
        show("LetterCreditWriteBackPayService saveValidate", payService.execute(params("saveValidate", arrivalPay)), host.arrival);
        show("LetterCreditWriteBackPayService save", payService.execute(params("save", arrivalPay)), host.arrival, arrivalFields);
        store(arrivalPay);
        arrivalPay.set("billstatus", BillStatusEnum.PAYED.getValue());
        show("LetterCreditWriteBackPayService pay", payService.execute(params("pay", arrivalPay)), host.arrival, arrivalFields);
        store(arrivalPay);

        DynamicObject presentRec = host.recBill(host.present, "PN-001", 150, 10);
        LetterCreditWriteBackRecService recService = new LetterCreditWriteBackRecService();
        String[] presentFields = {"entrys", "lockamount", "doneamount", "todoamount", "arrivalstatus", "isreceipt"};
        show("LetterCreditWriteBackRecService saveValidate", recService.execute(params("saveValidate", presentRec)), host.present);
        show("LetterCreditWriteBackRecService save", recService.execute(params("save", presentRec)), host.present, presentFields);
        store(presentRec);
        show("LetterCreditWriteBackRecService receive", recService.execute(params("receive", presentRec)), host.present, presentFields);

        DynamicObject buyerIntPay = host.payBill(host.buyerInt, null, 50);
        BuyerIntPayBillWriteBackService buyerIntService = new BuyerIntPayBillWriteBackService();
        show("BuyerIntPayBillWriteBackService saveValidate", buyerIntService.execute(params("saveValidate", buyerIntPay)), host.buyerInt);
        show("BuyerIntPayBillWriteBackService save", buyerIntService.execute(params("save", buyerIntPay)), host.buyerInt,
                "lockamount", "paybill");
        store(buyerIntPay);

        DynamicObject forfaitingRec = host.recBill(host.forfaiting, null, 400, 0);
        ForfaitingWriteBackRecService forfaitingService = new ForfaitingWriteBackRecService();
        show("ForfaitingWriteBackRecService saveValidate", forfaitingService.execute(params("saveValidate", forfaitingRec)), host.forfaiting);
        show("ForfaitingWriteBackRecService save", forfaitingService.execute(params("save", forfaitingRec)), host.forfaiting,
                "isreceipt");
        store(forfaitingRec);
    }

    /**
     * A pay bill of that amount made from the source bill under that settle number. It has its id
     * but is not stored yet: the host stores a bill once its save is written back.
     */
    public DynamicObject payBill(DynamicObject source, String settletNumber, int amount) {
        return madeFrom(source, build("cas_paybill", "settletnumber", settletNumber, "actpayamt", amount,
                "settletype", settleType, "paymentidentify", identify, "payer", org, "payerbank", bank,
                "payeetype", "bd_supplier", "payee", "Seller Ltd."));
    }

    /**
     * A receipt bill of that amount and fee made from the source bill, not stored yet.
     */
    public DynamicObject recBill(DynamicObject source, String settletNumber, int amount, int fee) {
        return madeFrom(source, build("cas_recbill", "settletnumber", settletNumber, "actrecamt", amount, "fee", fee));
    }

    private DynamicObject madeFrom(DynamicObject source, DynamicObject bill) {
        // The id comes from the store's shared sequence, so params can fill in targetpk before the
        // bill is ever stored.
        bill.set("id", MemoryStore.nextId());
        bill.set("billno", bill.getDataEntityType().getName() + "-" + bill.getPkValue());
        bill.set("billstatus", "A");
        bill.set("currency", currency);
        bill.set("sourcebilltype", source.getDataEntityType().getName());
        bill.set("sourcebillid", source.getPkValue());
        return bill;
    }

    /**
     * The parameter list the host hands a service for this operation of the pay or receipt bill.
     */
    public static List<Map<String, Object>> params(String operate, DynamicObject bill) {
        // Pay bills read actpayamt and receipt bills read actrecamt, and recamount adds the fee.
        // For example, the presentation receipt of 150 with fee 10 gives amount 150 and recamount
        // 160.
        BigDecimal amount = bill.getBigDecimal("cas_paybill".equals(bill.getDataEntityType().getName()) ? "actpayamt" : "actrecamt");
        Map<String, Object> param = new HashMap<>();
        param.put("operate", operate);
        param.put("targetpk", bill.getPkValue());
        param.put("targetbillno", bill.getString("billno"));
        param.put("amount", amount);
        param.put("bizdate", new Date());
        param.put("currencypk", bill.getLong("currency"));
        param.put("settletnumber", bill.getString("settletnumber"));
        param.put("sourcebillid", bill.get("sourcebillid"));
        param.put("payerid", bill.getLong("payer"));
        param.put("paybankid", bill.getLong("payerbank"));
        param.put("payeetype", bill.getString("payeetype"));
        param.put("payee", bill.getString("payee"));
        param.put("paymentidentify", bill.getLong("paymentidentify"));
        param.put("paydate", new Date());
        param.put("fee", bill.getBigDecimal("fee"));
        param.put("recamount", amount.add(bill.getBigDecimal("fee")));
        List<Map<String, Object>> params = new ArrayList<>();
        params.add(param);
        return params;
    }

    public static DynamicObject build(String entityName, Object... values) {
        DynamicObject bill = new DynamicObject(entityName);
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        return bill;
    }

    public static DynamicObject store(String entityName, Object... values) {
        return store(build(entityName, values));
    }

    public static DynamicObject store(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static void show(String call, OperationResult result, DynamicObject source, String... fields) {
        System.out.println(call + ": success=" + result.isSuccess()
                + (result.getMessage() == null ? "" : ", message=" + result.getMessage()));
        result.getValidateResult().getValidateErrors().forEach(errors -> errors.getAllErrorInfo()
                .forEach(error -> System.out.println("  error: " + error.getMessage())));
        // This loads a fresh copy, so the printed fields are what the service stored and not the
        // host's own in-memory object.
        DynamicObject stored = MemoryStore.load((Long) source.getPkValue());
        for (String field : fields) {
            Object value = stored.get(field);
            System.out.println("  " + field + " = " + (value instanceof DynamicObjectCollection
                    ? ((DynamicObjectCollection) value).size() + " entries" : value));
        }
    }
}
