/*
 * Validates and writes back payment bills against letter of credit bills (lc_lettercredit).
 * execute converts the raw parameters through LetterWriteBackHelper and picks a mode from the
 * first parameter's operate value. Operate values ending in "Validate" are checked one by one,
 * with failures collected per pay bill; all others run together in a new transaction that rolls
 * back on the first failure. For each parameter, doLetterExecute loads the letter of credit and
 * dispatches on the operation. Save, submit and pay update its entries through the helper, delete
 * removes them, and each validation checks the letter's status and then the currency and remaining
 * amount in checkPayBill.
 */
package kd.tmc.lc.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackOperateEnum;
import kd.tmc.lc.bean.LetterWriteBackParam;
import kd.tmc.lc.helper.LetterWriteBackHelper;
import kd.tmc.lc.resource.LcMseResourceEnum;

/**
 * @Description: 付款单回写信用证服务
 */
public class LetterCreditOpenService {
    private final static Log logger = LogFactory.getLog(LetterCreditOpenService.class);

    /**
     * params must be a List of maps, and the cast is unchecked. When conversion yields nothing, a
     * failed result is returned without touching any bill.
     */
    public OperationResult execute(Object params) {
        List<Map<String, Object>> paramList = (List<Map<String, Object>>) params;
        logger.info("letterCreditm params:{}", paramList);
        List<LetterWriteBackParam> letterParamList = LetterWriteBackHelper.getParamList(paramList);
        if (EmptyUtil.isEmpty(letterParamList)) {// 参数转换失败
            logger.info("letterParamList is null");
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(LcMseResourceEnum.LetterCreditOpenService_3.loadKDString());
            return result;
        }
        // Only the first entry's operate value is read, so the whole batch is handled in that
        // entry's mode.
        String operate = letterParamList.get(0).getOperate();
        if (operate.endsWith("Validate")) {
            return operateValidate(letterParamList);
        }
        return operateWriteBack(letterParamList);
    }

    private OperationResult operateValidate(List<LetterWriteBackParam> letterParamList) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
        for (LetterWriteBackParam param : letterParamList) {
            try {
                // Validation keeps going after a failure. A passing parameter adds its pay bill id
                // to the success list, and a failing one adds an error entry keyed by that pay
                // bill id, carrying the exception message.
                this.doLetterExecute(param);
                result.getSuccessPkIds().add(param.getPayBillId());
            } catch (Exception e) {
                logger.error("paycheckfail", e);
                logger.info("paycheckfail payBillId:{}", param.getPayBillId());
                ValidateResult validateResult = new ValidateResult();
                validateErrors.add(validateResult);
                OperateErrorInfo info = new OperateErrorInfo();
                info.setMessage(e.getMessage());
                info.setPkValue(param.getPayBillId());
                info.setErrorLevel(ErrorLevel.Error.name());
                validateResult.addErrorInfo(info);
            }
        }
        // Any collected error marks the whole result as failed and sets a summary message, while
        // the ids that passed stay listed.
        if (validateErrors.size() > 0) {
            result.setSuccess(false);
            result.setMessage(LcMseResourceEnum.LetterCreditOpenService_2.loadKDString());
        }
        return result;
    }

    /**
     * 信用证执行回写操作
     *
     * @param letterParamList 回写参数
     * @return 执行结果
     */
    private OperationResult operateWriteBack(List<LetterWriteBackParam> letterParamList) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        // requiresNew opens a separate transaction, so the write-backs of the whole batch commit
        // or roll back together.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (LetterWriteBackParam param : letterParamList) {
                    this.doLetterExecute(param);
                }
            } catch (Exception e) {
                // The first exception ends the loop. markRollback undoes write-backs already made
                // for earlier parameters, and the result reports failure with the exception
                // message.
                logger.error(e);
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(LcMseResourceEnum.LetterCreditOpenService_4.loadKDString(e.getMessage()));
            }
        }
        return result;
    }

    /**
     * Throws when no letter of credit is loaded, naming the settlement number from the parameter.
     * Exceptions raised here propagate to the validate loop or the write-back loop.
     */
    private void doLetterExecute(LetterWriteBackParam param) {
        DynamicObject letterCreditBill = getLetterCreditBill(param);
        if (EmptyUtil.isEmpty(letterCreditBill)) {
            throw new KDBizException(LcMseResourceEnum.LetterWriteBackHelper_4.loadKDString(param.getSettletNumber()));
        }
        PayBillWriteBackOperateEnum operateEnum = PayBillWriteBackOperateEnum.getByValue(param.getOperate());
        // Operate values not listed here fall through to the default and change nothing.
        switch (operateEnum) {
            case SAVE:
                doSaveExecute(param, letterCreditBill);
                break;
            case SUBMIT:
                doSubmitExecute(param, letterCreditBill);
                break;
            case PAY:
                doPayExecute(param, letterCreditBill);
                break;
            case DELETE:
                doDeleteExecute(param, letterCreditBill);
                break;
            case SAVEVALIDATE:
                doSaveValidateExecute(param, letterCreditBill);
                break;
            case SUBMITVALIDATE:
                doSubmitValidateExecute(param, letterCreditBill);
                break;
            case AUDITVALIDATE:
                doAuditValidateExecute(param, letterCreditBill);
                break;
            case PAYVALIDATE:
                doPayValidateExecute(param, letterCreditBill);
                break;
            default:
        }
    }

    /**
     * 处理保存回写操作
     *
     * @param param      回写参数
     * @param sourceBill 源单
     */
    protected void doSaveExecute(LetterWriteBackParam param, DynamicObject sourceBill) {
        // Save, submit and pay all apply the same entry update through the helper; only delete
        // calls a different helper method.
        LetterWriteBackHelper.updateLetterEntryBill(param, sourceBill);
    }

    /**
     * 处理提交回写操作
     *
     * @param param      回写参数
     * @param sourceBill 源单
     */
    protected void doSubmitExecute(LetterWriteBackParam param, DynamicObject sourceBill) {
        LetterWriteBackHelper.updateLetterEntryBill(param, sourceBill);
    }

    /**
     * 处理付款回写操作
     *
     * @param param      回写参数
     * @param sourceBill 源单
     */
    protected void doPayExecute(LetterWriteBackParam param, DynamicObject sourceBill) {
        LetterWriteBackHelper.updateLetterEntryBill(param, sourceBill);
    }

    /**
     * 处理删除回写操作
     *
     * @param param      回写参数
     * @param sourceBill 源单
     */
    protected void doDeleteExecute(LetterWriteBackParam param, DynamicObject sourceBill) {
        LetterWriteBackHelper.deleteLetterEntryBill(param, sourceBill);
    }

    /**
     * 处理暂存操作校验
     *
     * @param param      回写参数
     * @param sourceBill 源单
     */
    protected void doSaveValidateExecute(LetterWriteBackParam param, DynamicObject sourceBill) {
        // All four validations run the same two checks in the same order: the letter's status
        // first, then currency and remaining amount.
        LetterWriteBackHelper.validataLetterStatus(sourceBill, param);
        checkPayBill(param, sourceBill);
    }

    /**
     * 处理提交操作校验
     *
     * @param param      回写参数
     * @param sourceBill 源单
     */
    protected void doSubmitValidateExecute(LetterWriteBackParam param, DynamicObject sourceBill) {
        LetterWriteBackHelper.validataLetterStatus(sourceBill, param);
        checkPayBill(param, sourceBill);
    }

    /**
     * 处理审核操作校验
     *
     * @param param      回写参数
     * @param sourceBill 源单
     */
    protected void doAuditValidateExecute(LetterWriteBackParam param, DynamicObject sourceBill) {
        LetterWriteBackHelper.validataLetterStatus(sourceBill, param);
        checkPayBill(param, sourceBill);
    }

    /**
     * 处理付款操作校验
     *
     * @param param      回写参数
     * @param sourceBill 源单
     */
    protected void doPayValidateExecute(LetterWriteBackParam param, DynamicObject sourceBill) {
        LetterWriteBackHelper.validataLetterStatus(sourceBill, param);
        checkPayBill(param, sourceBill);
    }

    /**
     * Sums actpayamt over cas_paybill records whose settletnumber equals this letter's billno,
     * whose settlement type code is 16 and whose status is not G, F or H. When an id is given, the
     * pay bill being checked is excluded so it is not counted against itself. With no match, the
     * sum is zero.
     */
    protected BigDecimal getSourceBillLockPayAmount(DynamicObject sourceBill, Long payBillId) {
        String creditNo = sourceBill.getString("billno");
        QFilter filter = new QFilter("billstatus", "not in", Arrays.asList("G", "F", "H"))
                .and("settletnumber", "=", creditNo)
                .and("settletype.settlementtype", "=", "16");// 结算方式是信用证结算
        if (EmptyUtil.isNoEmpty(payBillId)) {
            filter.and("id", "!=", payBillId);
        }
        DynamicObjectCollection paybills = QueryServiceHelper.query("cas_paybill", "actpayamt", filter.toArray());
        return paybills.stream().map(p -> p.getBigDecimal("actpayamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * The settlement number, when present, is matched against billno; otherwise the source bill id
     * is used. The billentry fields are loaded because the helper's entry updates work on them.
     */
    protected DynamicObject getLetterCreditBill(LetterWriteBackParam payBillInfo) {
        String selectProps = "billno,creditno,org,bank,benefitertype,benefiterother,creditstatus,billstatus,currency," +
                "amount,tradechannel,bebankstatus,sourcebilltype,billentry.e_billtype,billentry.e_billno,billentry.e_billid," +
                "billentry.e_bizdate,billentry.e_currency,billentry.e_amount,billentry.e_createtime";
        QFilter qFilter = null;
        if (EmptyUtil.isEmpty(payBillInfo.getSettletNumber())) {
            qFilter = new QFilter("id", "=", payBillInfo.getSourceBillId());
        } else {
            qFilter = new QFilter("billno", "=", payBillInfo.getSettletNumber());
        }
        return TmcDataServiceHelper.loadSingle("lc_lettercredit", selectProps, qFilter.toArray());
    }

    protected void checkPayBill(LetterWriteBackParam param, DynamicObject sourceBill) {
        // 1、付款币别与信用证币别不一致时抛出异常
        DynamicObject currency = sourceBill.getDynamicObject("currency");
        Long currencypk = param.getCurrencypk();// 当前付款单结算币别
        // The currency check is skipped when either the letter's currency or the pay bill's
        // currency id is missing.
        if (currency != null && currencypk != null && currency.getLong("id") != currencypk) {
            throw new KDBizException(LcMseResourceEnum.LetterCreditOpenService_0.loadKDString(sourceBill.getString("creditno")));
        }
        // 2、校验付款金额是否超过信用证剩余可用金额
        BigDecimal amount = sourceBill.getBigDecimal("amount");
        BigDecimal payAmount = param.getAmount();// 当前付款单结算金额
        // 查询出其他引用的付款单结算金额
        BigDecimal sourceBillLockPayAmount = getSourceBillLockPayAmount(sourceBill, param.getPayBillId());
        // 扣减其他引用的付款单结算金额后剩余的金额
        BigDecimal subAmount = amount.subtract(sourceBillLockPayAmount);
        // Example: a letter amount of 1000 with other active pay bills of 300 and 200 leaves 500.
        // A pay amount of 500 passes and 500.01 fails, since only a strictly larger amount is
        // rejected.
        if (payAmount.compareTo(subAmount) > 0) {// 当前付款单结算金额>剩余可用金额
            // The error reports the remaining amount, scaled to the precision the helper derives
            // from the letter's currency.
            throw new KDBizException(LcMseResourceEnum.LetterCreditOpenService_1.loadKDString(sourceBill.getString("creditno"), subAmount.setScale(LetterWriteBackHelper.getAmtprecision(currency))));
        }
    }

}
