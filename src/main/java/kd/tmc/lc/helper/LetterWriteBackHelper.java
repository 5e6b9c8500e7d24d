/*
 * Writes pay-bill results back onto letter-of-credit bills as billentry rows and checks that a pay
 * bill may be linked to a given letter. Incoming maps become LetterWriteBackParam objects through
 * getParamList. validataLetterStatus checks the letter against one of them, and
 * updateLetterEntryBill or deleteLetterEntryBill then changes the letter's entries. Both changes
 * run inside writeBackLetterBill, which holds a mutex on the letter id for the whole callback and
 * releases it afterwards. Adding a row first detaches the pay bill from any other letter its
 * stored settlement number points to, then checks that the entry total does not exceed the letter
 * amount.
 */
package kd.tmc.lc.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackOperateEnum;
import kd.tmc.lc.bean.LetterWriteBackParam;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.resource.LcMseResourceEnum;

/**
 * @ClassName LetterWriteBackHelper
 * <p>
 * @Description 信用证回写方法类
 * <p>
 */
public class LetterWriteBackHelper {

    private static final Log logger = LogFactory.getLog(LetterWriteBackHelper.class);

    /**
     * Mutex key shared by the add and remove paths, so only one write-back can change a given
     * lc_lettercredit at a time.
     */
    private static final String KEY_LETTERPAY = "letterpay";

    /**
     * 新增回写
     *
     * @param payBill    回写参数
     * @param sourBill   源单
     */
    public static void updateLetterEntryBill(LetterWriteBackParam payBill, DynamicObject sourBill) {

        Long payBillId = payBill.getPayBillId();
        String settletNumber = payBill.getSettletNumber();
        // Both values are checked before the lock is taken, so a bad request never touches a
        // letter.
        if (EmptyUtil.isEmpty(payBillId) || EmptyUtil.isEmpty(settletNumber)) {
            // 均是必传参数，为空则直接退出
            throw new KDBizException(LcMseResourceEnum.LetterWriteBackHelper_13.loadKDString());
        }

        // The callback receives sourBill itself, so letterBill and sourBill refer to the same
        // object here.
        writeBackLetterBill(sourBill, (letterBill) -> {

            // Runs before the new row is added, so a pay bill whose stored settletnumber points to
            // another letter is removed from that letter first and is not counted twice.
            updateOldLetterBill(payBillId, settletNumber);

            // 回写 payBillId
            DynamicObjectCollection entrys = sourBill.getDynamicObjectCollection("billentry");
            // 先移除已有的同一付款单分录，避免重复回写
            entrys.removeIf(o -> EmptyUtil.isNoEmpty(o.getLong("e_billid")) && o.getLong("e_billid") == payBillId);
            // The new row replaces any earlier row for the same pay bill, so a repeat call
            // refreshes the amount and does not add to it.
            DynamicObject entry = entrys.addNew();

            entry.set("e_billtype", "cas_paybill");
            entry.set("e_billno", payBill.getPayBillNo());
            entry.set("e_billid", payBillId);
            entry.set("e_bizdate", payBill.getBizDate());
            entry.set("e_currency", payBill.getCurrencypk());
            entry.set("e_amount", payBill.getAmount());
            entry.set("e_createtime", DateUtils.getCurrentTime());

            // 重新计算分录金额合计
            BigDecimal entryAmount = entrys.stream().map(o -> o.getBigDecimal("e_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if (entryAmount.compareTo(sourBill.getBigDecimal("amount")) > 0) {
                // 回写金额大于赎单金额，则抛出异常直接退出
                DynamicObject currency = sourBill.getDynamicObject("currency");
                // Both figures are scaled to the currency precision, or 2 when the letter has no
                // currency, before they go into the message.
                throw new KDBizException(LcMseResourceEnum.LetterWriteBackHelper_14.loadKDString(entryAmount.setScale(getAmtprecision(currency)),
                        sourBill.getBigDecimal("amount").setScale(getAmtprecision(currency))));
            }

            // Saved only after the total check has passed, while the lock is still held.
            SaveServiceHelper.save(new DynamicObject[]{sourBill});
        });

    }

    /**
     * 取消回写
     *
     * @param payBill  赎单参数
     * @param sourBill 源单
     */
    public static void deleteLetterEntryBill(LetterWriteBackParam payBill, DynamicObject sourBill) {
        // Unlike the add path, no null check is made; a null id simply matches no row.
        Long payBillId = payBill.getPayBillId();

        writeBackLetterBill(sourBill, (letterBill) -> {
            DynamicObjectCollection entrys = sourBill.getDynamicObjectCollection("billentry");
            int entrySize = entrys.size();
            entrys.removeIf(o -> EmptyUtil.isNoEmpty(o.getLong("e_billid")) && o.getLong("e_billid") == payBillId);
            // Comparing sizes before and after removal shows whether any row matched; with no
            // match nothing is saved and only a log line is written.
            if (entrySize != entrys.size()) {
                SaveServiceHelper.save(new DynamicObject[]{sourBill});
            } else {
                logger.info("delete not match payBillId:{}", payBillId);
            }
        });
    }

    /**
     * 信用证回写锁
     */
    private static void writeBackLetterBill(DynamicObject sourBill, doLockExcute exc) {
        // The lock is keyed by the letter's id under entity lc_lettercredit with KEY_LETTERPAY,
        // the same key for add and delete.
        String letterId = sourBill.getString("id");
        // 请求锁
        boolean isLockSuc = MutexServiceHelper.request(letterId, "lc_lettercredit", KEY_LETTERPAY);

        // A lock that cannot be obtained fails at once with the letter's billno; the callback
        // never runs.
        if (!isLockSuc) {
            throw new KDBizException(LcMseResourceEnum.LetterWriteBackHelper_0.loadKDString(sourBill.getString("billno")));
        }
        try {
            exc.doOperate(sourBill);
        } catch (Exception e) {
            throw e;
        } finally {
            // Released in finally, so the mutex is freed whether the callback returns or throws.
            MutexServiceHelper.release(letterId, "lc_lettercredit", KEY_LETTERPAY);
        }
    }

    public static void validataLetterStatus(DynamicObject sourBill, LetterWriteBackParam param) {
        String settletNumber = param.getSettletNumber();
        String operate = param.getOperate();
        boolean isPayValidata = PayBillWriteBackOperateEnum.PAYVALIDATE.getValue().equals(operate);
        // Message suffix chosen by operate and reused in the audit and bank-status errors.
        String msg = isPayValidata ? LcMseResourceEnum.LetterWriteBackHelper_2.loadKDString() : LcMseResourceEnum.LetterWriteBackHelper_1.loadKDString();
        // Checks run in a fixed order and the first failure throws, so the caller sees one error
        // at a time.
        if (EmptyUtil.isEmpty(settletNumber)) {
            throw new KDBizException(LcMseResourceEnum.LetterWriteBackHelper_3.loadKDString());
        }

        if (EmptyUtil.isEmpty(sourBill)) {
            throw new KDBizException(LcMseResourceEnum.LetterWriteBackHelper_4.loadKDString(settletNumber));
        }

        DynamicObjectCollection entrys = sourBill.getDynamicObjectCollection("billentry");
        // Ids already written back to this letter; null e_billid values are included as they come.
        Set<Long> payBillIds = entrys.stream().map(o -> o.getLong("e_billid")).collect(Collectors.toSet());

                
        //关联付款单
        if ("cas_paybill".equals(sourBill.getString("sourcebilltype"))) {
            if(!payBillIds.contains(param.getPayBillId())) {
                throw new KDBizException(LcMseResourceEnum.LetterWriteBackHelper_5.loadKDString(settletNumber));
            }
        }

        //已审核
        if (!BillStatusEnum.isAudit(sourBill.getString("billstatus"))) {
            throw new KDBizException(LcMseResourceEnum.LetterWriteBackHelper_6.loadKDString(settletNumber, msg));
        }
        //登记状态
        if (!isPayValidata) {
            if (!LetterCreditStatusEnum.isRegister(sourBill.getString("creditstatus"))) {
                throw new KDBizException(LcMseResourceEnum.LetterWriteBackHelper_7.loadKDString(settletNumber));
            }
        } else {
            if (!LetterCreditStatusEnum.isRegister(sourBill.getString("creditstatus")) &&
                    !LetterCreditStatusEnum.isClose(sourBill.getString("creditstatus"))) {
                throw new KDBizException(LcMseResourceEnum.LetterWriteBackHelper_8.loadKDString(settletNumber));
            }
        }

        //电子状态
        if (TradeChannelEnum.isOnline(sourBill.getString("tradechannel"))) {
            if (!BeBillStatusEnum.isTS(sourBill.getString("bebankstatus"))) {
                throw new KDBizException(LcMseResourceEnum.LetterWriteBackHelper_9.loadKDString(settletNumber, msg));
            }
        }
        //付款企业和申请单一致
        DynamicObject org = sourBill.getDynamicObject("org");
        // A null payer id always fails; a letter without an org accepts any non-null payer id.
        if (EmptyUtil.isEmpty(param.getPayerId()) ||
        		(org != null && org.getLong("id") != param.getPayerId())) {
            throw new KDBizException(LcMseResourceEnum.LetterWriteBackHelper_10.loadKDString(settletNumber, org == null ? "" : org.getString("name")));
        }
        //付款银行和申请单一致
        DynamicObject bank = sourBill.getDynamicObject("bank");
        // Same rule for the bank: a null id fails, and a letter without a bank accepts any
        // non-null id.
        if (EmptyUtil.isEmpty(param.getPayBankId()) ||
                (bank != null && bank.getLong("id") != param.getPayBankId())) {
            throw new KDBizException(LcMseResourceEnum.LetterWriteBackHelper_11.loadKDString(settletNumber, bank == null ? "" : bank.getString("name")));
        }
        //收款单位类型和申请单一致 & 收款人 和 申请单一致
        if (!(sourBill.getString("benefitertype").equals(param.getPayeeType()) &&
                getWithTrim(sourBill.getString("benefiterother")).equals(getWithTrim(param.getPayee())))) {
            throw new KDBizException(LcMseResourceEnum.LetterWriteBackHelper_12.loadKDString(settletNumber, getWithTrim(sourBill.getString("benefiterother"))));
        }
    }

    /**
     * 如果赎单单号和付款单号不一致，需要从对应的信用证中删除赎单分录
     */
    private static void updateOldLetterBill(Long payBillId, String settletNumber) {
    	//付款单的结算单号
    	QFilter filter = new QFilter("id", "=", payBillId).and(QFilter.isNotNull("settletnumber"));
        // Reads the settlement number already stored on the pay bill; rows without one return
        // nothing.
        DynamicObject oldPayBill = QueryServiceHelper.queryOne("cas_paybill","settletnumber", new QFilter[]{filter});
        // Nothing to clean when the pay bill has no stored number or still points to the same
        // letter.
        if (EmptyUtil.isEmpty(oldPayBill) || oldPayBill.getString("settletnumber").equals(settletNumber)) {
            return;
        } 
        //信用证
        DynamicObject letterBill = TmcDataServiceHelper.loadSingle("lc_lettercredit","billentry.e_billno,billentry.e_billid",new QFilter[]{new QFilter("billno","=",oldPayBill.getString("settletnumber"))});
        if (EmptyUtil.isEmpty(letterBill)) {
            return;
        }
        DynamicObjectCollection billEntrys = letterBill.getDynamicObjectCollection("billentry");
        
        // Removes every row for this pay bill from the old letter; the caller then adds it to the
        // new one.
        billEntrys.removeIf(o -> EmptyUtil.isNoEmpty(o.getLong("e_billid")) && o.getLong("e_billid") == payBillId);
        
        SaveServiceHelper.save(new DynamicObject[]{letterBill});

    }

    private static String getWithTrim(String val) {
        return val != null ? val.trim() : "";
    }

    public static List<LetterWriteBackParam> getParamList(List<Map<String, Object>> params) {
        // One parameter object is built per map, in the same order, with no filtering.
        List<LetterWriteBackParam> paramList = new ArrayList<LetterWriteBackParam>(params.size());
        if (EmptyUtil.isEmpty(params)) {
            return paramList;
        }

        // 字段映射
        // 操作类型：operate
        // 单据id： targetpk
        // 单据number: targetbillno
        // 实际付款金额: amount
        // 单据时间: bizdate
        // 币种: currencypk
        // 结算编号: settletnumber
        // 付款企业: payerid
        // 付款银行: paybankid
        // 收款单位类型: payeetype
        // 收款人: payee
        // 源单id: sourcebillid

        LetterWriteBackParam letterParam = null;
        for (Map<String, Object> param : params) {
            letterParam = new LetterWriteBackParam();
            letterParam.setOperate((String) param.get("operate"));
            // Each value is cast straight to its field type, so a map value of another type throws
            // ClassCastException; missing keys leave the field null.
            letterParam.setPayBillId((Long) param.get("targetpk"));
            letterParam.setPayBillNo((String) param.get("targetbillno"));
            letterParam.setAmount((BigDecimal) param.get("amount"));
            letterParam.setBizDate((Date) param.get("bizdate"));
            letterParam.setCurrencypk((Long) param.get("currencypk"));
            letterParam.setSettletNumber((String) param.get("settletnumber"));
            letterParam.setPayerId((Long)param.get("payerid"));
            letterParam.setPayBankId((Long) param.get("paybankid"));
            letterParam.setPayeeType((String) param.get("payeetype"));
            letterParam.setPayee((String) param.get("payee"));
            letterParam.setSourceBillId((Long) param.get("sourcebillid"));
            paramList.add(letterParam);
        }
        return paramList;
    }

    /**
     * 获取币种精度
     */
    public static int getAmtprecision(DynamicObject currency) {
        // A letter without a currency falls back to two decimal places.
        return currency != null ? currency.getInt("amtprecision") : 2;
    }

    /**
     * Callback run by writeBackLetterBill while the letter's mutex is held; it receives the letter
     * bill that was locked.
     */
    interface doLockExcute {
        void doOperate(DynamicObject obj);
    }
}
