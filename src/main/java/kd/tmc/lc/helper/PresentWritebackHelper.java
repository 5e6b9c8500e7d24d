package kd.tmc.lc.helper;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.enums.PresentStatusEnum;
import kd.tmc.lc.common.helper.LcParameterHelper;
import kd.tmc.lc.resource.LcMseResourceEnum;

public class PresentWritebackHelper {

    /**
     * Operation key passed to both the mutex request and the release, so the lock taken is the one
     * freed.
     */
    private static final String OP_KEY = "present_Writeback";

    /**
     * 写交单流程加锁
     */
    private static void writeBackPresentBill(DynamicObject sourBill, doLockExcute exc) {
        // The presentation id is the mutex key, so write-backs to one presentation run one at a
        // time while different presentations are not blocked by each other.
        String presentId = sourBill.getString("id");
        boolean isLockSuc = MutexServiceHelper.request(presentId, "lc_present", OP_KEY);
        // A failed lock request throws at once, naming the bill number, and does not wait or
        // retry.
        if (!isLockSuc) {
            throw new KDBizException(LcMseResourceEnum.PresentWritebackHelper_7.loadKDString(sourBill.getString("billno")));
        }
        try {
            exc.doOperate(sourBill);
        } catch (Exception e) {
            throw e;
        } finally {
            MutexServiceHelper.release(presentId, "lc_present", OP_KEY);
        }
    }

    /**
     * 校验交单数据
     */
    public static void validatePresentBill(RecBillWriteBackParam param, DynamicObject presentBill) {
        // Checks run in a fixed order, and only the first one that fails is reported: bill
        // audited, arrival confirmed, arrival way not protest, not an initial bill, organisation's
        // recmethod parameter not enabled, not payment-configured, not forfaiting, then matching
        // currency.
        if (!BillStatusEnum.isAudit(presentBill.getString("billstatus"))) {
            throw new KDBizException(LcMseResourceEnum.PresentWritebackHelper_0.loadKDString(presentBill.getString("billno")));
        }
        if (!PresentStatusEnum.isConfirm(presentBill.getString("arrivalstatus"))) {
            throw new KDBizException(LcMseResourceEnum.PresentWritebackHelper_1.loadKDString(presentBill.getString("billno")));
        }
        if (ArrivalWayEnum.isProtest(presentBill.getString("arrivalway"))) {
            throw new KDBizException(LcMseResourceEnum.PresentWritebackHelper_2.loadKDString(presentBill.getString("billno")));
        }
        if (presentBill.getBoolean("isinit")) {
            throw new KDBizException(LcMseResourceEnum.PresentWritebackHelper_3.loadKDString(presentBill.getString("billno")));
        }
        String recMethod = LcParameterHelper.getAppStringParameter(presentBill.getDynamicObject("org").getLong("id"), "recmethod");
        if (BaseEnableEnum.ENABLE.getValue().equals(recMethod)) {
            throw new KDBizException(LcMseResourceEnum.PresentWritebackHelper_4.loadKDString());
        }
        if (presentBill.getBoolean("ispayconfig")) {
            throw new KDBizException(LcMseResourceEnum.PresentWritebackHelper_5.loadKDString(presentBill.getString("billno")));
        }
        if (presentBill.getBoolean("isforfaiting")) {
            throw new KDBizException(LcMseResourceEnum.PresentWritebackHelper_6.loadKDString(presentBill.getString("billno")));
        }
        // 交单不能与要写的收款单币别不一致
        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();
        // The currency check is skipped when the parameter carries no receipt; otherwise the
        // receipt currency id must equal the presentation's arrival currency id.
        if(EmptyUtil.isNoEmpty(recBill) && !recBill.getCurrencyId().equals(presentBill.getDynamicObject("arrivalcurrency").getLong("id"))){
            throw new KDBizException(LcMseResourceEnum.PresentWritebackHelper_9.loadKDString(presentBill.getString("billno")));
        }
    }

    public static void validateSettletNum(RecBillWriteBackParam param, DynamicObject presentBill) {
        // The receipt's settlement number must be present and must equal the presentation's
        // arrivalno, which ties the receipt to this presentation.
        if (EmptyUtil.isEmpty(param.getRecBill().getSettletNumber())) {
            throw new KDBizException(LcMseResourceEnum.PresentWritebackHelper_11.loadKDString());
        }
        if (!presentBill.getString("arrivalno").equals(param.getRecBill().getSettletNumber())) {
            throw new KDBizException(LcMseResourceEnum.PresentWritebackHelper_10.loadKDString(presentBill.getString("arrivalno"), param.getRecBill().getSettletNumber()));
        }
    }

    public static void validateCancelReceive(DynamicObject presentBill) {
        // Reads the linked letter of credit id from the database rather than from the passed
        // object, so the check uses the stored link.
        DynamicObject bill = QueryServiceHelper.queryOne("lc_present", "lettercredit", new QFilter[]{new QFilter("id", "=", presentBill.getLong("id"))});
        long recLettBillId = bill.getLong("lettercredit");
        // A presentation with no linked received credit has nothing to check, so cancelling is
        // allowed.
        if (EmptyUtil.isEmpty(recLettBillId)) {
            return;
        }
        DynamicObject recLettBill = QueryServiceHelper.queryOne("lc_receipt", "billno,creditstatus", new QFilter[]{new QFilter("id", "=", recLettBillId)});
        if (recLettBill != null && LetterCreditStatusEnum.isClose(recLettBill.getString("creditstatus"))) {
            throw new KDBizException(LcMseResourceEnum.PresentWritebackHelper_8.loadKDString(recLettBill.getString("billno")));
        }
    }

    /**
     * 写交单新增流程
     */
    public static void doSaveAndSubmitExecute(RecBillWriteBackParam param, DynamicObject presentBill) {
        writeBackPresentBill(presentBill, recPresent -> {
            RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();
            Long recBillId = recBill.getRecBillId();

            // 更新原交单锁定金额开始
            BigDecimal dataBaseAmt = BigDecimal.ZERO;
            String settletnumber = "";
            DynamicObject recBillFromDb = QueryServiceHelper.queryOne("cas_recbill", "actrecamt,fee,settletnumber", new QFilter[]{new QFilter("id", "=", recBillId)});
            if (EmptyUtil.isNoEmpty(recBillFromDb)) {
                BigDecimal actrecamt = recBillFromDb.getBigDecimal("actrecamt");
                BigDecimal fee = recBillFromDb.getBigDecimal("fee");
                dataBaseAmt = actrecamt.add(fee);
                settletnumber = recBillFromDb.getString("settletnumber");
            }

            String billNo = recBill.getRecBillNo();
            String invoiceNo = presentBill.getString("arrivalno");

            DynamicObject oldPreBill = null;
            // The receipt's stored settlement number differs from this presentation's arrivalno,
            // so the receipt is moving here from another presentation. That presentation's entry
            // row and its share of the lock are released instead.
            if (EmptyUtil.isNoEmpty(settletnumber) && !settletnumber.equals(invoiceNo)) {
                QFilter qFilter = new QFilter("arrivalno", "=", settletnumber);
                oldPreBill = TmcDataServiceHelper.loadSingle("lc_present", "id,entrys,lockamount,receiptno,isreceipt", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(oldPreBill)) {
                    DynamicObjectCollection entrys = oldPreBill.getDynamicObjectCollection("entrys");
                    if (EmptyUtil.isNoEmpty(entrys)) {
                        for (int i = 0; i < entrys.size(); i++) {
                            DynamicObject entry = entrys.get(i);
                            String receiptNo = entry.getString("receiptno");
                            if (billNo.equals(receiptNo)) {
                                // Only the first entry with this receipt's bill number is removed,
                                // and the loop stops at once, so the index shift after removal
                                // cannot skip a row.
                                entrys.remove(i);
                                break;
                            }
                        }
                    }
                    // Once the old presentation has no receipt rows left, its isreceipt flag is
                    // cleared.
                    if (EmptyUtil.isEmpty(entrys)) {
                        oldPreBill.set("isreceipt", "0");
                    }
                    oldPreBill.set("lockamount", oldPreBill.getBigDecimal("lockamount").subtract(dataBaseAmt));
                    // The old share is now taken off the old presentation, so it is zeroed to keep
                    // it from also being taken off the current one.
                    dataBaseAmt = BigDecimal.ZERO;
                }
            }

            BigDecimal recAmount = recBill.getRecAmount();
            BigDecimal todoAmount = presentBill.getBigDecimal("todoamount");
            // Removes this receipt's earlier share so a resubmitted receipt is not counted twice.
            // Example: lock 300 with an earlier share of 90 + 10 fee gives lockAmt 200.
            BigDecimal lockAmt = presentBill.getBigDecimal("lockamount").subtract(dataBaseAmt);
            // 不能超过未收金额
            if (recAmount.compareTo(todoAmount.subtract(lockAmt)) > 0) {
                throw new KDBizException(ResManager.loadKDString("\u4ea4\u5355\u5173\u8054\u7684\u6240\u6709\u6536\u6b3e\u5355\u7684\u6536\u6b3e\u91d1\u989d+\u624b\u7eed\u8d39\u5408\u8ba1\uff0c\u4e0d\u5141\u8bb8\u8d85\u8fc7\u4ea4\u5355\u7684\u672a\u6536\u91d1\u989d\u3002", "LetterCreditWriteBackRecService_1", "tmc-lc-mservice"));
            }
            // 更新原交单锁定金额结束

            // 更新当前交单锁定金额
            // 如果交单关联了此收款单，走修改流程
            DynamicObjectCollection entrys = presentBill.getDynamicObjectCollection("entrys");
            // Matches on receipt id. An existing row only gets its bill number refreshed, while a
            // new row is appended with the next seq and a write time.
            DynamicObject recEntry = entrys.stream().filter(o -> recBillId == o.getLong("receiptid")).findFirst().orElse(null);
            if (EmptyUtil.isEmpty(recEntry)) {
                int seq = entrys.size() + 1;
                DynamicObject addNew = entrys.addNew();
                addNew.set("seq", seq);
                addNew.set("receiptno", billNo);
                addNew.set("receiptid", recBillId);
                addNew.set("writetime", DateUtils.getCurrentTime());
                presentBill.set("isreceipt", "1");
            } else {
                recEntry.set("receiptno", billNo);
            }
            // The lock becomes the adjusted lock plus the new amount, for example 200 + 700 = 900.
            presentBill.set("lockamount", lockAmt.add(recAmount));

            // 写交单
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{presentBill});
                    if (EmptyUtil.isNoEmpty(oldPreBill)) {
                        SaveServiceHelper.save(new DynamicObject[]{oldPreBill});
                    }
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }

        });
    }

    /**
     * 写交单删除流程
     */
    public static void doDeleteExecute(RecBillWriteBackParam param, DynamicObject presentBill) {
        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();
        Long recBillId = recBill.getRecBillId();
        writeBackPresentBill(presentBill, recPresent -> {
            DynamicObjectCollection entrys = presentBill.getDynamicObjectCollection("entrys");
            // Removes every row for the deleted receipt, then rebuilds the totals from the
            // remaining receipts' stored amounts instead of adjusting the old totals.
            entrys.removeIf(o -> recBillId.equals(o.getLong("receiptid")));
            // 如果交单没有关联任何收款单据，锁定金额和已收金额都为0,待收金额=发生额
            // 如果交单有关联收款单据，需要统计已收(=收款单已付款)和锁定(!=收款单已付款)
            if (EmptyUtil.isEmpty(entrys)) {
                presentBill.set("isreceipt", "0");
            }
            BigDecimal lockAmount = BigDecimal.ZERO;
            BigDecimal doneAmount = BigDecimal.ZERO;
            if (EmptyUtil.isNoEmpty(entrys)) {
                // The remaining receipts' amounts are split by payment state: unpaid ones add up
                // to the lock and paid ones to the received amount.
                DynamicObjectCollection recBills = getRecBills(entrys);
                lockAmount = getTotalAmount(recBills, true);
                doneAmount = getTotalAmount(recBills, false);
            }
            presentBill.set("lockamount", lockAmount);
            presentBill.set("doneamount", doneAmount);
            // 待收金额=发生额-已收金额
            BigDecimal todoAmount = presentBill.getBigDecimal("arrivalamount").subtract(presentBill.getBigDecimal("doneamount"));
            presentBill.set("todoamount", todoAmount.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : todoAmount);
            saveSourBill(presentBill);
        });

    }

    /**
     * 写交单收款流程
     * 已收+待收=发生额
     */
    public static void doReceiveExecute(RecBillWriteBackParam param, DynamicObject presentBill) {
        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();
        Long recBillId = recBill.getRecBillId();

        writeBackPresentBill(presentBill, recPresent -> {
            // A missing amount or fee counts as zero, so recAmount is always a number.
            BigDecimal actrecamt = EmptyUtil.isEmpty(recBill.getAmount()) ? BigDecimal.ZERO : recBill.getAmount();
            BigDecimal fee = EmptyUtil.isEmpty(recBill.getFee()) ? BigDecimal.ZERO : recBill.getFee();
            // 收款金额（收款单结算汇总金额+手续费）
            BigDecimal recAmount = actrecamt.add(fee);

            DynamicObjectCollection entrys = presentBill.getDynamicObjectCollection("entrys");
            DynamicObject entry = entrys.stream().filter(o -> recBillId.equals(o.getLong("receiptid"))).findFirst().orElse(null);
            if (EmptyUtil.isNoEmpty(entry)) {
                // Only an existing row for this receipt gets the receipt details. The bill totals
                // below are updated even if no row matches.
                entry.set("prereceiptamount", recAmount);

                entry.set("businessdate", recBill.getBizDate());
                entry.set("receiptcurrency", recBill.getCurrencyId());
                entry.set("receiptamount", actrecamt);
                entry.set("serviceamount", fee);
                entry.set("receiptremark", recBill.getDescription());
            }
            presentBill.set("doneamount", presentBill.getBigDecimal("doneamount").add(recAmount));

            BigDecimal todoAmount = presentBill.getBigDecimal("arrivalamount").subtract(presentBill.getBigDecimal("doneamount"));
            presentBill.set("todoamount", todoAmount.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : todoAmount);
            presentBill.set("lockamount", presentBill.getBigDecimal("lockamount").subtract(recAmount));
            BigDecimal todoAmt = presentBill.getBigDecimal("todoamount");
            // Once nothing is left to receive, the presentation is marked as received.
            if (todoAmt.compareTo(BigDecimal.ZERO) <= 0) {
                presentBill.set("arrivalstatus", PresentStatusEnum.PRESENT_RECIECT.getValue());
            }
            saveSourBill(presentBill);
        });

    }

    /**
     * 写交单取消收款流程
     */
    public static void doCancelReceiveExecute(RecBillWriteBackParam param, DynamicObject presentBill) {
        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();
        Long recBillId = recBill.getRecBillId();
        writeBackPresentBill(presentBill, recPresent -> {
            DynamicObjectCollection entrys = presentBill.getDynamicObjectCollection("entrys");
            DynamicObject entry = entrys.stream().filter(o -> recBillId.equals(o.getLong("receiptid"))).findFirst().orElse(null);
            if (EmptyUtil.isNoEmpty(entry)) {
                // Clears the receipt details on the matching row, undoing doReceiveExecute.
                entry.set("prereceiptamount", BigDecimal.ZERO);

                entry.set("businessdate", null);
                entry.set("receiptcurrency", null);
                entry.set("receiptamount", BigDecimal.ZERO);
                entry.set("serviceamount", BigDecimal.ZERO);
                entry.set("receiptremark", null);
            }
            BigDecimal recAmount = param.getRecBill().getRecAmount();
            presentBill.set("doneamount", presentBill.getBigDecimal("doneamount").subtract(recAmount));

            BigDecimal todoAmount = presentBill.getBigDecimal("arrivalamount").subtract(presentBill.getBigDecimal("doneamount"));
            presentBill.set("todoamount", todoAmount.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : todoAmount);
            presentBill.set("lockamount", presentBill.getBigDecimal("lockamount").add(recAmount));
            // The status always returns to confirmed, whether or not the earlier receive had set
            // it to received.
            presentBill.set("arrivalstatus", PresentStatusEnum.PRESENT_CONFIRM.getValue());
            saveSourBill(presentBill);
        });
    }

    private static DynamicObjectCollection getRecBills(DynamicObjectCollection entrys) {
        // Duplicate receipt ids collapse in the set, so each receipt is queried once. Receipts
        // whose billstatus is "G" are left out of the query, so they count toward neither total.
        Set<Long> recBillIds = entrys.stream().map(o -> o.getLong("receiptid")).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", recBillIds).and("billstatus", "!=", "G");
        return QueryServiceHelper.query("cas_recbill", "billstatus,actrecamt,fee", new QFilter[]{filter});
    }

    /**
     * Returns zero for no receipts. Otherwise it sums actrecamt + fee over paid receipts, or over
     * unpaid ones when isLockAmount is true.
     */
    private static BigDecimal getTotalAmount(DynamicObjectCollection recBills, boolean isLockAmount) {
        if (EmptyUtil.isEmpty(recBills)) return BigDecimal.ZERO;
        Stream<DynamicObject> billStream = recBills.stream().filter(o -> BillStatusEnum.isPayed(o.getString("billstatus")));
        if (isLockAmount) {
            // The paid-only stream built above is replaced rather than filtered further, so the
            // lock total covers only the unpaid receipts.
            billStream = recBills.stream().filter(o -> !BillStatusEnum.isPayed(o.getString("billstatus")));
        }
        return billStream.map(o -> o.getBigDecimal("actrecamt").add(o.getBigDecimal("fee"))).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static void saveSourBill(DynamicObject sourBill) {
        // Saves in its own new transaction, marked for rollback on any failure before the error is
        // rethrown.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{sourBill});
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Callback run while the presentation lock is held. The execute methods pass lambdas that
     * capture their own presentation and mostly ignore the argument.
     */
    interface doLockExcute {
        void doOperate(DynamicObject bill);
    }
}
