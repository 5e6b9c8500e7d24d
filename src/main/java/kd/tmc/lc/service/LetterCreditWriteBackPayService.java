/*
 * Connects payment-bill write-back operations to lc_arrival bills and adds validations before
 * save, submit, pay and cancel pay. getSourceBill finds the arrival bill by settlement number, or
 * by id for refund and renote, and copies the arrival number back into the pay bill info. The
 * validate hooks then run against that settlement number. getSourceBillPayAmount supplies the
 * payable amount, which is the arrival amount less the surety release total.
 * getSourceBillLockPayAmount supplies the amount already locked by other live pay bills.
 */
package kd.tmc.lc.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackOperateEnum;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.lc.common.helper.LetterCreditHelper;
import kd.tmc.lc.helper.ArrivalWriteBackHelper;

/**
 * Writes payment-bill results back to the lc_arrival source bill. Every write-back operation goes
 * to ArrivalWriteBackHelper; cancel refund and cancel renote share cancelRefundAndRenoteExecute.
 */
public class LetterCreditWriteBackPayService extends AbstractPayBillWriteBackService {

    /**
     * Save and submit make the same helper call, so both leave the arrival bill in the same state.
     */
    @Override
    protected void doSaveExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        ArrivalWriteBackHelper.doSaveAndSubmitExecute(param, sourceBill);

    }

    @Override
    protected void doSubmitExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        ArrivalWriteBackHelper.doSaveAndSubmitExecute(param, sourceBill);

    }

    @Override
    protected void doPayExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        ArrivalWriteBackHelper.doPayExecute(param, sourceBill);

    }

    @Override
    protected void doCancelPayExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        ArrivalWriteBackHelper.doCancelPayExecute(param, sourceBill);
    }

    @Override
    protected void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        ArrivalWriteBackHelper.doChargebackExecute(param, sourceBill);

    }

    @Override
    protected void doRefundExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        ArrivalWriteBackHelper.doRefundExecute(param, sourceBill);
    }

    @Override
    protected void doRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        ArrivalWriteBackHelper.doRenoteExecute(param, sourceBill);

    }

    @Override
    protected void doCancelRefundExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        ArrivalWriteBackHelper.cancelRefundAndRenoteExecute(param, sourceBill);
    }

    @Override
    protected void doCancelRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        ArrivalWriteBackHelper.cancelRefundAndRenoteExecute(param, sourceBill);
    }

    @Override
    protected void doDeleteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        ArrivalWriteBackHelper.doDeleteExecute(param, sourceBill);
    }

    @Override
    protected void checkEntryChange(List<Map<String, Object>> params) {
        // 暂不校验
    }

    /**
     * The helper checks run before the base class checks: payment identity, the letter-credit bill
     * against the settlement number, arrival status, then settlement number against bill id.
     */
    @Override
    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        ArrivalWriteBackHelper.checkPaymentidentify(param, sourceBill);
        // When getSourceBill found the arrival bill, this settlement number holds that bill's
        // arrivalno, because getSourceBill copies it into the pay bill info.
        ArrivalWriteBackHelper.checkLcBill(sourceBill, param.getPayBill().getSettletNumber());
        // 检验到单
        ArrivalWriteBackHelper.checkLcBillStatus(sourceBill);
        ArrivalWriteBackHelper.checkSettleNumAndBillId(param, sourceBill);
        super.doSaveValidateExecute(param, sourceBill);
    }

    @Override
    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        ArrivalWriteBackHelper.checkPaymentidentify(param, sourceBill);
        ArrivalWriteBackHelper.checkLcBill(sourceBill, param.getPayBill().getSettletNumber());
        // 检验到单
        ArrivalWriteBackHelper.checkLcBillStatus(sourceBill);
        ArrivalWriteBackHelper.checkSettleNumAndBillId(param, sourceBill);
        super.doSubmitValidateExecute(param, sourceBill);
    }

    /**
     * Pay validation runs only the identity and letter-credit checks, not the status and
     * settlement-number/id checks that save and submit run.
     */
    @Override
    protected void doPayValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        ArrivalWriteBackHelper.checkPaymentidentify(param, sourceBill);
        ArrivalWriteBackHelper.checkLcBill(sourceBill, param.getPayBill().getSettletNumber());
        super.doPayValidateExecute(param, sourceBill);
    }


    /**
     * The base checks run first; after them, cancel pay is refused when the linked letter credit
     * is closed.
     */
    @Override
    protected void doCancelPayValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        super.doCancelPayValidateExecute(param, sourceBill); // NOSONAR

        DynamicObject letterCredit = sourceBill.getDynamicObject("lettercredit");
        // 信用状态为已闭卷,直接返回信用单据编号
        String creditBillno = LetterCreditHelper.getIsCloseCreditStatus(letterCredit);
        // A non-empty result is the closed credit's bill number, and it goes into the error
        // message.
        if (!"".equals(creditBillno)) {
            throw new KDBizException(String.format(ResManager.loadKDString("到单关联的开证处理:%s信用状态为“已闭卷”，不允许取消付款。", "LetterCreditWriteBackService_3", "tmc-lc-mservice"), creditBillno));
        }
    }

    /**
     * Finds the cas_paybill bills pushed from this arrival bill and sums their actual paid
     * amounts, or returns zero when none exist. Example: three targets with 100 (live), 200
     * (status G) and 50 (the current bill) give 100.
     */
    @Override
    protected BigDecimal getSourceBillLockPayAmount(DynamicObject sourceBill, Long payBillId) {
        long sourceBillId = sourceBill.getLong("id");
        Long[] targetBillIds = TmcBotpHelper.getTargetBillIds(sourceBill.getDataEntityType().getName(), sourceBillId, "cas_paybill");
        if (EmptyUtil.isEmpty(targetBillIds)) {
            return BigDecimal.ZERO;
        }
        // Matching settletnumber to this bill's arrivalno keeps pay bills for another arrival
        // number out of the sum.
        QFilter filter = new QFilter("id", "in", targetBillIds).and("billstatus", "not in", Arrays.asList("G", "F"))
                .and("settletnumber", "=", sourceBill.getString("arrivalno"))
                // 排除当前单据的锁定金额
                .and("id", "!=", payBillId);
        DynamicObjectCollection paybills = QueryServiceHelper.query("cas_paybill", "actpayamt", filter.toArray());
        // 锁定金额=除当前单据外非G、F状态付款单的实付金额之和
        return paybills.stream().map(p -> p.getBigDecimal("actpayamt")).reduce(BigDecimal.ZERO, BigDecimal::add);

    }

    /**
     * Looks up one lc_arrival bill and returns it, or null when nothing matches the filter.
     */
    @Override
    protected DynamicObject getSourceBill(PayBillWriteBackParam param) {
        PayBillWriteBackParam.PayBillInfo payBillInfo = param.getPayBill();
        String operate = param.getOperate();

        //若到单结算号为空，则使用单据id抓取源单
        QFilter qFilter = new QFilter("arrivalno", "=", payBillInfo.getSettletNumber());
        // An empty settlement number is accepted only for refund or renote, which fall back to the
        // source bill id. Every other operation stops with an error.
        if (EmptyUtil.isEmpty(payBillInfo.getSettletNumber())) {
            if (!PayBillWriteBackOperateEnum.isRefundOrRenote(operate)) {
                throw new KDBizException(ResManager.loadKDString("反写异常：付款处理返回到单编号为空，请检查付款处理结算号。", "ArrivalWriteBackHelper_3", "tmc-lc-mservice"));
            }
            qFilter = new QFilter("id", "=", payBillInfo.getSourceBillId());
        }

        // Later hooks read lettercredit, arrivalcurrency, arrivalamount and arrivalno from this
        // selection, so a field a hook needs has to be listed here.
        String selectProps = "billno,arrivalno,lettercredit,arrivalcurrency,arrivalamount,doneamount,todoamount,lockamount," +
                "arrivalstatus,arrivaltype,arrivalway,isinit,eassrcid,ispayconfig";
        DynamicObject sourceBill = TmcDataServiceHelper.loadSingle("lc_arrival", selectProps, qFilter.toArray());
        // This overwrites the pay bill's settlement number with the bill's own arrival number,
        // including when the bill was found by id.
        if (EmptyUtil.isNoEmpty(sourceBill)) {
            payBillInfo.setSettletNumber(sourceBill.getString("arrivalno"));
        }
        return sourceBill;
    }

    @Override
    protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo) {
        // 未使用
        return null;
    }

    @Override
    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        return sourceBill.getDynamicObject("arrivalcurrency").getLong("id");
    }

    /**
     * Example: an arrival amount of 1000 and a surety release total of 200 give 800. With no
     * surety release bill, the result stays 1000.
     */
    @Override
    protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
        // 付款金额=到单金额扣减保证金释放单的合计金额
        BigDecimal arrAmount = sourceBill.getBigDecimal("arrivalamount");
        // Only the single returned surety release bill's totalamount is deducted.
        DynamicObject suretyBill = ArrivalWriteBackHelper.loadSuretyRelease(sourceBill.getLong("id"), sourceBill.getDataEntityType().getName());
        if (EmptyUtil.isNoEmpty(suretyBill)) {
            arrAmount = arrAmount.subtract(suretyBill.getBigDecimal("totalamount"));
        }
        return arrAmount;
    }


    /**
     * 仅CHARGEBACK、PAY操作按源单合并处理，其余操作不合并
     */
    @Override
    protected void mergeBySourceBillId(List<PayBillWriteBackParam> writeBackParams) {
        // The first parameter's operation decides for the whole list, and an empty list makes
        // get(0) throw IndexOutOfBoundsException. Operations other than CHARGEBACK and PAY leave
        // the list exactly as passed.
        PayBillWriteBackParam payBillWriteBackParam = writeBackParams.get(0);
        List<String> operates = Arrays.asList(PayBillWriteBackOperateEnum.CHARGEBACK.getValue(), PayBillWriteBackOperateEnum.PAY.getValue());
        if (operates.contains(payBillWriteBackParam.getOperate())) {
            super.mergeBySourceBillId(writeBackParams);
        }
    }
}
