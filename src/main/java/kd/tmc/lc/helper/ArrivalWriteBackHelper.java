package kd.tmc.lc.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.ArrivalTypeEnum;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.PayOperateTypeEnum;
import kd.tmc.lc.common.helper.LetterCreditHelper;

public class ArrivalWriteBackHelper {
    /**
     * Operation key sent with both the mutex request and its release; the two calls must use the
     * same key, id and entity to pair up.
     */
    private static final String OpKey = "lcWriteback";

    /** 锁定信用证到单 */
    private static void writeBackArrivalBill(DynamicObject sourBill, String fields, doLockExcute exc) {
        // The lock is keyed on the passed bill's id, but the bill that is edited is reloaded by
        // that id inside the lock, so the callback sees stored values rather than sourBill's copy.
        String arrivalId = sourBill.getString("id");
        // When the lock is refused, nothing is loaded and a business exception naming the bill
        // number is thrown, so the caller can retry.
        boolean isLockSuc = MutexServiceHelper.request(arrivalId, "lc_arrival", OpKey);
        if (isLockSuc) {
            // The finally block releases the lock whether the callback returns or throws; the
            // exception is rethrown unchanged.
            try {
                // Only the properties in fields are loaded, so each callback may only read or
                // write properties named in its own fields string.
                DynamicObject arrBill = TmcDataServiceHelper.loadSingle(arrivalId, "lc_arrival", fields);
                exc.doOperate(arrBill);
            } catch (Exception e) {
                throw e;
            } finally {
                // 释放
                MutexServiceHelper.release(arrivalId, "lc_arrival", OpKey);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("信用证到单处理[%s]正在更新中，请稍后重试"
                ,"ArrivalWriteBackHelper_0","tmc-lc-mservice",sourBill.getString("billno")));
        }
    }

    /**
     * Callback run while the arrival lock is held; it receives the freshly loaded bill and must
     * save it itself, because writeBackArrivalBill never saves.
     */
    interface doLockExcute {
        void doOperate(DynamicObject bill);
    }

    /***************************** 支付暂存提交/保存 start **************************************/
    public static void doSaveAndSubmitExecute(PayBillWriteBackParam param, DynamicObject sourBill) {
        // On save or submit, this moves the payment's reservation to the arrival bill named by the
        // current settlement number, checks that unpaid room remains, adds or updates the entry,
        // and raises lockamount.
        String fields = "todoamount,lockamount,entrys,entrys.seq,entrys.payno,entrys.payid,ispayment";
        PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
        Long payBillId = payBill.getPayBillId();
        String nowSettletNumber = payBill.getSettletNumber();
        // Validation runs before the lock, so a missing settlement number or bill fails without
        // touching the mutex.
        checkLcBill(sourBill, nowSettletNumber);
        writeBackArrivalBill(sourBill, fields, arrBill -> {
            BigDecimal payAmount = payBill.getAmount();
            // Reads the payment bill as stored before this save; its settlement number differs
            // from nowSettletNumber when the user switched to another arrival bill.
            QFilter filter = new QFilter("id", "=", payBillId).and(QFilter.isNotNull("settletnumber"));
            DynamicObject oldPayBill = QueryServiceHelper.queryOne("cas_paybill", "actpayamt,settletnumber", new QFilter[]{filter});
            BigDecimal oldPayAmt = BigDecimal.ZERO;
            String oldSettletNumber = "";
            // With no stored record or no stored settlement number, oldPayAmt stays zero and the
            // whole amount is treated as new.
            if (EmptyUtil.isNoEmpty(oldPayBill) && EmptyUtil.isNoEmpty(oldPayBill.getString("settletnumber"))) {
                oldPayAmt = oldPayBill.getBigDecimal("actpayamt");
                oldSettletNumber = oldPayBill.getString("settletnumber");
            }
            DynamicObject oldArrBill = null;
            // The settlement number changed, so the previously linked arrival bill has to give up
            // this payment's entry and its share of lockamount.
            if (EmptyUtil.isNoEmpty(oldSettletNumber) && !oldSettletNumber.equals(nowSettletNumber)) {
                QFilter qOldFilter = new QFilter("arrivalno", "=", oldSettletNumber);
                oldArrBill = TmcDataServiceHelper.loadSingle("lc_arrival", fields, qOldFilter.toArray());
                if (EmptyUtil.isNoEmpty(oldArrBill)) {
                    DynamicObjectCollection entrys = oldArrBill.getDynamicObjectCollection("entrys");
                    for (DynamicObject entry : entrys) {
                        // Only the first matching entry is removed, and the break also stops the
                        // for-each from continuing over a collection that was just changed.
                        if (payBillId.longValue() == entry.getLong("payid")) {
                            entrys.remove(entry);
                            break;
                        }
                    }
                    // ispayment is cleared only when the old bill has no entries left.
                    if (EmptyUtil.isEmpty(entrys)) {
                        oldArrBill.set("ispayment", "0");
                    }
                    oldArrBill.set("lockamount", oldArrBill.getBigDecimal("lockamount").subtract(oldPayAmt));
                }
                // Reset so the new bill doesn't deduct an amount it never held: with 100 moved
                // from bill A to bill B, A's lock drops by 100 and B's by 0.
                oldPayAmt = BigDecimal.ZERO;
            }
            BigDecimal todoAmount = arrBill.getBigDecimal("todoamount");
            BigDecimal lockAmt = arrBill.getBigDecimal("lockamount").subtract(oldPayAmt);
            if (payAmount.compareTo(todoAmount.subtract(lockAmt)) > 0) {
                throw new KDBizException(ResManager.loadKDString("到单关联的所有付款单的付款金额合计，不允许超过到单的未付金额。"
                    , "ArrivalWriteBackHelper_1", "tmc-lc-mservice"));
            }
            DynamicObjectCollection entrys = arrBill.getDynamicObjectCollection("entrys");
            // Reuses this payment's existing entry; only when none exists is a new row appended.
            DynamicObject entry = entrys.parallelStream().filter(o -> payBillId.longValue() == o.getLong("payid")).findFirst().orElse(null);
            if (EmptyUtil.isEmpty(entry)) {
                // The new row's seq is one past the current row count.
                int seq = entrys.size() + 1;
                DynamicObject addNew = entrys.addNew();
                addNew.set("seq", seq);
                addNew.set("payno", payBill.getPayBillNo());
                addNew.set("payid", payBillId);
            } else {
                entry.set("payno", payBill.getPayBillNo());
            }
            // Recomputed from the stored lockamount: in the example above, 400 − 150 + 700 = 950.
            arrBill.set("lockamount", arrBill.getBigDecimal("lockamount").subtract(oldPayAmt).add(payAmount));
            arrBill.set("ispayment", "1");
            // Runs in its own new transaction; the old and new arrival bills commit together or
            // roll back together on failure.
            try (TXHandle tx = TX.requiresNew("payWriteBacklc")) {
                try {
                    if (oldArrBill != null) {
                        SaveServiceHelper.save(new DynamicObject[]{oldArrBill});
                    }
                    SaveServiceHelper.save(new DynamicObject[]{arrBill});
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        });
    }

    /**
     * On payment bill deletion, removes the payment's entry and rebuilds the amounts from the
     * entries that remain.
     */
    public static void doDeleteExecute(PayBillWriteBackParam param, DynamicObject sourBill) {
        checkLcBill(sourBill, param.getPayBill().getSettletNumber());
        String fields = "doneamount,todoamount,arrivalamount,lockamount,arrivalstatus,entrys.operatetype,"
            + "entrys.arrpayamount,entrys,entrys.payid,ispayment";
        writeBackArrivalBill(sourBill, fields, arrBill -> {
            PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
            DynamicObjectCollection entrys = arrBill.getDynamicObjectCollection("entrys");
            if (EmptyUtil.isNoEmpty(entrys)) {
                // Removes through the iterator so the collection can change during the loop; only
                // the first match is removed.
                for (Iterator<DynamicObject> iterator = entrys.iterator(); iterator.hasNext(); ) {
                    DynamicObject entry = iterator.next();
                    if (payBill.getPayBillId().longValue() == entry.getLong("payid")) {
                        iterator.remove();
                        break;
                    }
                }
            }
            // The removed entry no longer feeds the lock set or doneamount, so its reservation
            // disappears from lockamount.
            updateLockPayAmt(arrBill, entrys);
            updateSourcebill(arrBill);
        });
    }

    /***************************** 支付暂存提交/保存 end **************************************/

    /***************************** 暂存付款审核/反审核、审批通过/审批拒绝 start **************************************/
    @SuppressWarnings("unchecked")
    public static void doPayExecute(PayBillWriteBackParam param, DynamicObject sourBill) {
        // On payment audit or approval, records the real payment on the entry, rebuilds amounts,
        // returns credit limit and guarantee use, and saves. checkLcBillStatus applies here only,
        // before the lock.
        String settletNumber = param.getPayBill().getSettletNumber();
        checkLcBill(sourBill, settletNumber);
        checkLcBillStatus(sourBill);
        String fields = "doneamount,todoamount,arrivalamount,lockamount,entrys.operatetype,"
            + "entrys.arrpayamount,ispayment,arrivalstatus,entrys,entrys.payid,entrys.arrpaycurrency,entrys.realpaydate,"
            + "entrys.isdiffcur,entrys.paycurrency,entrys.exchangerate,entrys.payamount,entrys.payremark,lettercredit,arrivaltype";
        writeBackArrivalBill(sourBill, fields, arrBill -> {
            PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
            Boolean isDiffCur = payBill.isDiffCur();
            BigDecimal dPAmt = payBill.getDpAmt();
            BigDecimal amount = payBill.getAmount();
            // isDiffCur is unboxed here and must not be null. When currencies differ, the paid
            // amount and currency come from dpAmt and dpcurrency, while the entry's arrpayamount
            // and arrpaycurrency still take amount and currencypk.
            BigDecimal payAmount = isDiffCur ? dPAmt : amount;
            Long currencypk = payBill.getCurrencypk();
            Long dpcurrency = payBill.getDpcurrency();
            Long payCurrency = isDiffCur ? dpcurrency : currencypk;
            Long returnId = null;
            DynamicObjectCollection entrys = arrBill.getDynamicObjectCollection("entrys");
            DynamicObject entry = entrys.parallelStream().filter(o -> payBill.getPayBillId().longValue() == o.getLong("payid")).findFirst().orElse(null);
            if (EmptyUtil.isNoEmpty(entry)) {
                // returnId links the credit-limit return to this entry's primary key; it stays
                // null when no entry matches.
                returnId = (Long) entry.getPkValue();
                entry.set("arrpayamount", amount);
                entry.set("arrpaycurrency", currencypk);
                entry.set("realpaydate", payBill.getPayDate());
                entry.set("isdiffcur", isDiffCur);
                // paycurrency, exchangerate and payamount are written only when currencies differ;
                // otherwise they keep their previous values.
                if (isDiffCur) {
                    entry.set("paycurrency", payCurrency);
                    entry.set("exchangerate", payBill.getAgreedrate());
                    entry.set("payamount", payAmount);
                }
                // Setting PAYMENT takes the entry out of the empty-operatetype lock set and adds
                // its arrpayamount to doneamount in updateLockPayAmt.
                entry.set("operatetype", PayOperateTypeEnum.PAYMENT.getValue());
                entry.set("payremark", payBill.getDescription());
            }
            // Amounts are rebuilt before saving so the credit limit and the saved bill use the new
            // doneamount and status.
            updateLockPayAmt(arrBill, entrys);
            // New transaction; saveSourBillAndMakeLimit joins it, so the limit return, guarantee
            // use and arrival save commit or roll back together.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    saveSourBillAndMakeLimit(arrBill, amount, "return", returnId, payBill.getPayDate());
                    //反写保函使用明细
                    if (EmptyUtil.isNoEmpty(arrBill.getDynamicObject("lettercredit"))) {
                        GuaranteeUseHelper.returnGuaranteeUse(arrBill.getDynamicObject("lettercredit").getLong("id"),
                            payBill.getPayBillId(), "cas_paybill", payAmount);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{arrBill});
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static void doCancelPayExecute(PayBillWriteBackParam param, DynamicObject sourBill) {
        // Reverses a payment: blocked when the letter of credit is closed; otherwise clears the
        // entry's payment data, rebuilds amounts and restores the credit limit and guarantee use.
        String settletNumber = param.getPayBill().getSettletNumber();
        checkLcBill(sourBill, settletNumber);
        String fields = "doneamount,todoamount,arrivalamount,lockamount,entrys.operatetype,entrys.arrpayamount,ispayment,"
            + "lettercredit,entrys,entrys.payid,entrys.arrpaycurrency,entrys.realpaydate,entrys.isdiffcur,entrys.paycurrency,"
            + "entrys.exchangerate,entrys.payamount,entrys.payremark,arrivalstatus,arrivaltype";
        writeBackArrivalBill(sourBill, fields, arrBill -> {
            PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
            BigDecimal amount = payBill.getAmount();
            Long returnId = null;
            DynamicObject letterCredit = arrBill.getDynamicObject("lettercredit");
            // A non-empty result is treated as the closed letter of credit's number and stops the
            // cancellation.
            String creditBillno = LetterCreditHelper.getIsCloseCreditStatus(letterCredit);
            if (!"".equals(creditBillno)) {
                throw new KDBizException(String.format(ResManager.loadKDString("到单关联的开证处理:%s信用状态为“已闭卷”，不允许取消付款。"
                    ,"ArrivalWriteBackHelper_2","tmc-lc-mservice"), creditBillno));
            }
            DynamicObjectCollection entrys = arrBill.getDynamicObjectCollection("entrys");
            if (EmptyUtil.isNoEmpty(entrys)) {
                // Clearing operatetype returns the entry to the lock set, so its payment bill's
                // actpayamt counts as locked again and leaves doneamount.
                for (DynamicObject entry : entrys) {
                    if (payBill.getPayBillId().longValue() == entry.getLong("payid")) {
                        returnId = (Long) entry.getPkValue();
                        entry.set("arrpayamount", BigDecimal.ZERO);
                        entry.set("arrpaycurrency", null);
                        entry.set("realpaydate", null);
                        entry.set("isdiffcur", false);
                        entry.set("paycurrency", null);
                        entry.set("exchangerate", BigDecimal.ZERO);
                        entry.set("payamount", BigDecimal.ZERO);
                        entry.set("operatetype", null);
                        entry.set("payremark", null);
                        break;
                    }
                }
            }
            updateLockPayAmt(arrBill, entrys);
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // The "cancel" flag restores credit limit only when the credit isn't closed;
                    // no pay date is needed.
                    saveSourBillAndMakeLimit(arrBill, amount, "cancel", returnId, null);
                    // Guarantee use is reversed by payment bill id, even when no letter of credit
                    // is linked.
                    GuaranteeUseHelper.cancelReturnGuaranteeUse(payBill.getPayBillId(), "cas_paybill");
                    SaveServiceHelper.save(new DynamicObject[]{arrBill});
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourBill) {
        String settletNumber = param.getPayBill().getSettletNumber();
        checkLcBill(sourBill, settletNumber);
        String fields = "entrys,entrys.payid,entrys.operatetype,lockamount";
        writeBackArrivalBill(sourBill, fields, arrBill -> {
            PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
            BigDecimal amount = payBill.getAmount();
            DynamicObjectCollection entrys = arrBill.getDynamicObjectCollection("entrys");
            // Entries already charged back are skipped, so a repeated event finds no entry and
            // subtracts nothing twice.
            DynamicObject entry = entrys.parallelStream().filter(o -> payBill.getPayBillId().longValue() == o.getLong("payid") && !PayOperateTypeEnum.CHARGEBACK.getValue().equals(o.getString("operatetype"))).findFirst().orElse(null);
            if (EmptyUtil.isNoEmpty(entry)) {
                entry.set("operatetype", PayOperateTypeEnum.CHARGEBACK.getValue());
                BigDecimal lockAmount = arrBill.getBigDecimal("lockamount").subtract(amount);
                // Floors at zero: lock 300 with a chargeback of 500 gives 0, not −200.
                arrBill.set("lockamount", lockAmount.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : lockAmount);
                // Saved only when an entry changed; otherwise the loaded bill is discarded.
                updateSourcebill(arrBill);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static void doRefundExecute(PayBillWriteBackParam param, DynamicObject sourBill) {
        String settletNumber = param.getPayBill().getSettletNumber();
        checkLcBill(sourBill, settletNumber);
        String fields = "entrys,entrys.payid,entrys.operatetype,entrys.returnamount";
        writeBackArrivalBill(sourBill, fields, arrBill -> {
            PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
            DynamicObjectCollection entrys = arrBill.getDynamicObjectCollection("entrys");
            // Entries already refunded are skipped, so a repeated refund does nothing.
            DynamicObject entry = entrys.parallelStream().filter(o -> payBill.getPayBillId().longValue() == o.getLong("payid") && !PayOperateTypeEnum.REFUND.getValue().equals(o.getString("operatetype"))).findFirst().orElse(null);
            if (EmptyUtil.isNoEmpty(entry)) {
                entry.set("operatetype", PayOperateTypeEnum.REFUND.getValue());
                entry.set("returnamount", payBill.getRefundamt());
                updateSourcebill(arrBill);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static void doRenoteExecute(PayBillWriteBackParam param, DynamicObject sourBill) {
        String settletNumber = param.getPayBill().getSettletNumber();
        checkLcBill(sourBill, settletNumber);
        String fields = "doneamount,todoamount,arrivalamount,lockamount,entrys.operatetype,arrivalstatus,"
            + "entrys.arrpayamount,ispayment,entrys,entrys.payid,entrys.operatetype,entrys.returnamount";
        writeBackArrivalBill(sourBill, fields, arrBill -> {
            PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
            DynamicObjectCollection entrys = arrBill.getDynamicObjectCollection("entrys");
            // Entries already renoted are skipped, so a repeated event leaves the bill unsaved.
            DynamicObject entry = entrys.parallelStream().filter(o -> payBill.getPayBillId().longValue() == o.getLong("payid") && !PayOperateTypeEnum.RENOTE.getValue().equals(o.getString("operatetype"))).findFirst().orElse(null);
            if (EmptyUtil.isNoEmpty(entry)) {
                entry.set("operatetype", PayOperateTypeEnum.RENOTE.getValue());
                entry.set("returnamount", payBill.getRefundamt());
                updateLockPayAmt(arrBill, entrys);
                updateSourcebill(arrBill);
            }
        });
    }

    /**
     * Reverses a refund or renote by returning the entry to PAYMENT with a zero return amount.
     */
    public static void cancelRefundAndRenoteExecute(PayBillWriteBackParam param, DynamicObject sourBill) {
        String settletNumber = param.getPayBill().getSettletNumber();
        checkLcBill(sourBill, settletNumber);
        String fields = "doneamount,todoamount,arrivalamount,lockamount,arrivalstatus,"
            + "entrys.operatetype,entrys.arrpayamount,ispayment,entrys,entrys.payid,entrys.returnamount";
        writeBackArrivalBill(sourBill, fields, arrBill -> {
            PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
            String operate = param.getOperate();
            DynamicObjectCollection entrys = arrBill.getDynamicObjectCollection("entrys");
            DynamicObject entry = entrys.parallelStream().filter(o -> payBill.getPayBillId().longValue() == o.getLong("payid")).findFirst().orElse(null);
            if (EmptyUtil.isNoEmpty(entry)) {
                entry.set("operatetype", PayOperateTypeEnum.PAYMENT.getValue());
                entry.set("returnamount", BigDecimal.ZERO);
                // Amounts are rebuilt only when a renote is cancelled, matching doRefundExecute,
                // which never rebuilt them.
                if ("cancelRenote".equals(operate)) {
                    updateLockPayAmt(arrBill, entrys);
                }
            }
            // Saved even when no entry matched, so an unchanged bill is written back as loaded.
            updateSourcebill(arrBill);
        });
    }

    /**
     * The settlement number is checked before the bill, so a blank number reports first even when
     * the bill is also missing.
     */
    public static void checkLcBill(DynamicObject sourBill, String settleNumber) {
        if (EmptyUtil.isEmpty(settleNumber)) {
            throw new KDBizException(ResManager.loadKDString("反写异常：付款处理返回到单编号为空，请检查付款处理结算号。"
                ,"ArrivalWriteBackHelper_3","tmc-lc-mservice"));
        }

        if (EmptyUtil.isEmpty(sourBill)) {
            throw new KDBizException(ResManager.loadKDString("反写异常：付款处理返回到单编号为[%s]，查询关联信用证到单单据失败。"
                ,"ArrivalWriteBackHelper_4","tmc-lc-mservice",settleNumber));
        }
    }

    /**
     * Checks the bill as passed in, not reloaded, in a fixed order; the first failing rule throws
     * and the later ones are not checked.
     */
    public static void checkLcBillStatus(DynamicObject sourBill) {
        //到单处理方式为拒付时，不能关联付款单
        if (ArrivalWayEnum.PROTEST.getValue().equals(sourBill.getString("arrivalway"))) {
            throw new KDBizException(ResManager.loadKDString("反写异常：到单处理[%s]的到单处理方式为拒付，不能关联付款单。"
                ,"ArrivalWriteBackHelper_5","tmc-lc-mservice",sourBill.getString("billno")));
        }
        //初始化生成的到单不能关联付款单
        if (sourBill.getBoolean("isinit")) {
            throw new KDBizException(ResManager.loadKDString("反写异常：到单处理[%s]由初始化生成，不能关联付款单。"
                ,"ArrivalWriteBackHelper_6","tmc-lc-mservice",sourBill.getString("billno")));
        }
        //不能付款集成过来的到单
        if (EmptyUtil.isNoEmpty(sourBill.getString("eassrcid"))) {
            throw new KDBizException(ResManager.loadKDString("反写异常：到单处理[%s]为集成数据，不能关联付款单。"
                ,"ArrivalWriteBackHelper_7","tmc-lc-mservice",sourBill.getString("billno")));
        }
        //到单处理状态必须为到单已确认
        if (!ArrivalStatusEnum.isArrivalConfirm(sourBill.getString("arrivalstatus"))) {
            throw new KDBizException(ResManager.loadKDString("反写异常：到单处理[%s]的到单状态为到单已确认，才能关联付款单。"
                ,"ArrivalWriteBackHelper_8","tmc-lc-mservice",sourBill.getString("billno")));
        }
        // A bill already confirmed as paid by hand can't take a generated payment bill.
        if (sourBill.getBoolean("ispayconfig")) {
            throw new KDBizException(ResManager.loadKDString("反写异常：到单处理[%s]已手动付款确认过，不允许关联生成付款单。"
                ,"ArrivalWriteBackHelper_10","tmc-lc-mservice",sourBill.getString("billno")));
        }
    }

    /**
     * Passes only when the payment identity resolves to a record of type "1"; an empty identity or
     * an unknown id both fail.
     */
    public static void checkPaymentidentify(PayBillWriteBackParam param, DynamicObject sourceBill) {
        String payIdentype = "0";
        if (EmptyUtil.isNoEmpty(param.getPayBill().getPaymentidentify())) {
            DynamicObject payIdentity = QueryServiceHelper.queryOne("cas_paymentidentify", "type", new QFilter[]{new QFilter("id", "=", param.getPayBill().getPaymentidentify())});
            if (EmptyUtil.isNoEmpty(payIdentity) && "1".equals(payIdentity.getString("type"))) payIdentype = "1";
        }
        if (!"1".equals(payIdentype)) {
            throw new KDBizException(ResManager.loadKDString("到单处理[%s]关联生成付款单，付款标识需为被动付款。"
                ,"ArrivalWriteBackHelper_9","tmc-lc-mservice",sourceBill.getString("billno")));
        }
    }

    /**
     * The payment bill's source id must equal this arrival bill's id; on a mismatch the source
     * bill is looked up only to name its arrival number in the error.
     */
    public static void checkSettleNumAndBillId(PayBillWriteBackParam param, DynamicObject sourceBill) {
        Long sbillId = param.getPayBill().getSourceBillId();
        if (EmptyUtil.isEmpty(sbillId)) {
            throw new KDBizException(ResManager.loadKDString("付款单的源单ID字段为空，请检查。"
                ,"ArrivalWriteBackHelper_12","tmc-lc-mservice"));
        }
        // The Long is unboxed against the primitive from getLong, so this compares values, not
        // references.
        if (sbillId != sourceBill.getLong("id")) {
            DynamicObject arrivaBill = QueryServiceHelper.queryOne("lc_arrival", "arrivalno", new QFilter[]{new QFilter("id", "=", sbillId)});
            if (EmptyUtil.isEmpty(arrivaBill)) {
                throw new KDBizException(ResManager.loadKDString("付款单的源单ID[%s]关联的信用证到单不存在，请检查。"
                    ,"ArrivalWriteBackHelper_13","tmc-lc-mservice",sbillId));
            }
            throw new KDBizException(String.format(ResManager.loadKDString("付款单关联的到单编号为[%1$s]和付款单的结算号[%2$s]不一致，请重新选择结算号。"
                ,"ArrivalWriteBackHelper_11","tmc-lc-mservice"), arrivaBill.getString("arrivalno"), param.getPayBill().getSettletNumber()));
        }
    }

    /**
     * Returns or restores credit limit only for credit-type arrivals whose letter of credit has a
     * credit limit. Despite its name it saves only the letter of credit; callers save the arrival
     * bill. It joins the caller's transaction.
     */
    private static void saveSourBillAndMakeLimit(DynamicObject sourBill, BigDecimal payAmount, String flag, Long returnId, Date payDate) {
        try (TXHandle h = TX.required()) {
            try {
                String arrivalType = sourBill.getString("arrivaltype");
                if (ArrivalTypeEnum.CREDIT.getValue().equals(arrivalType)) {
                    // A credit-type arrival must have lettercredit set, or getPkValue is called on
                    // null.
                    DynamicObject credit = TmcDataServiceHelper.loadSingle(sourBill.getDynamicObject("lettercredit").getPkValue(), "lc_lettercredit");
                    if (EmptyUtil.isNoEmpty(credit.getDynamicObject("creditlimit"))) {
                        if ("return".equals(flag)) {
                            // Whether the letter of credit is fully paid is worked out before the
                            // return and passed along.
                            boolean isPayAll = LetterCreditHelper.checkPayamount(credit, payAmount);
                            CreditLimitServiceHelper.returnCreditLimit(sourBill, credit, false, payAmount, returnId, isPayAll, payDate);
                            // Returning a limit reopens a closed letter of credit and saves that
                            // flag.
                            if (credit.getBoolean("isclosed")) {
                                credit.set("isclosed", Boolean.FALSE);
                                SaveServiceHelper.update(new DynamicObject[]{credit});
                            }
                        } else {
                            // A closed letter of credit keeps its limit; the restore is skipped.
                            if (!credit.getBoolean("isclosed")) {
                                CreditLimitServiceHelper.cancelReturnCreditLimit(sourBill, credit, false, payAmount, returnId);
                            }
                        }

                    }
                }
            } catch (Throwable e) {
                // Catches Throwable, so errors as well as exceptions mark rollback before
                // rethrowing.
                h.markRollback();
                throw e;
            }
        }
    }
    /***************************** 暂存付款审核/反审核、审批通过/审批拒绝 end **************************************/

    /**
     * 回写到单处理单据
     */
    private static void updateSourcebill(DynamicObject sourceBill) {
        // 修改源单
        try (TXHandle tx = TX.requiresNew()) {
            // Saves the arrival bill in its own new transaction, separate from the caller's, and
            // rolls it back on failure.
            try {
                SaveServiceHelper.save(new DynamicObject[]{sourceBill});
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }

    }

    private static void updateLockPayAmt(DynamicObject arrBill, DynamicObjectCollection entrys) {
        // Payment bills whose entries have no operatetype are counted as locked (staged but not
        // yet paid).
        Set<Long> payBillIds = entrys.parallelStream().filter(o -> EmptyUtil.isEmpty(o.getString("operatetype"))).map(o -> o.getLong("payid")).collect(Collectors.toSet());
        // doneamount sums arrpayamount over payment and refund entries, or zero when none match.
        BigDecimal payAmt = entrys.parallelStream().filter(o -> PayOperateTypeEnum.isPayment(o.getString("operatetype")) || PayOperateTypeEnum.isRefund(o.getString("operatetype"))).map(o -> o.getBigDecimal("arrpayamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // A surety release bill linked by arrival id and entity name adds its totalamount to the
        // done amount.
        DynamicObject suretyBill = ArrivalWriteBackHelper.loadSuretyRelease(arrBill.getLong("id"), arrBill.getDataEntityType().getName());
        if (EmptyUtil.isNoEmpty(suretyBill)) {
            payAmt = payAmt.add(suretyBill.getBigDecimal("totalamount"));
        }
        arrBill.set("doneamount", payAmt);
        arrBill.set("todoamount", arrBill.getBigDecimal("arrivalamount").subtract(arrBill.getBigDecimal("doneamount")));
        // lockamount is replaced, not adjusted, by a fresh sum of the locked payment bills'
        // actpayamt.
        BigDecimal lockAmt = getLockAmt(payBillIds);
        arrBill.set("lockamount", lockAmt);
        // ispayment reflects only whether any entry remains, whatever its operate type.
        arrBill.set("ispayment", EmptyUtil.isEmpty(entrys) ? "0" : "1");
        BigDecimal todoAmt = arrBill.getBigDecimal("todoamount");
        arrBill.set("arrivalstatus", todoAmt.compareTo(BigDecimal.ZERO) <= 0 ? ArrivalStatusEnum.ARRIVAL_PAY.getValue() : ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue());
    }

    // 统计暂存金额
    private static BigDecimal getLockAmt(Set<Long> paybillIds) {
        // An empty id set returns zero without running an "in" query with no values.
        if (EmptyUtil.isEmpty(paybillIds)) {
            return BigDecimal.ZERO;
        }
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "actpayamt", new QFilter[]{new QFilter("id", "in", paybillIds)});
        if (EmptyUtil.isEmpty(payBills)) {
            return BigDecimal.ZERO;
        }
        // get() can't fail here, since an empty result already returned zero.
        return payBills.parallelStream().map(o -> o.getBigDecimal("actpayamt")).reduce(BigDecimal::add).get();
    }

    /**
     * queryOne returns a single match by repaid bill id and type, reading id, amount and
     * totalamount.
     */
    public static DynamicObject loadSuretyRelease(Long bizId, String billType) {
        return QueryServiceHelper.queryOne("fbd_suretyreleasebill", String.join(",", "id", "amount", "totalamount"), new QFilter[]{new QFilter("repaybillid", "=", bizId).and("repaybilltype", "=", billType)});
    }
}
