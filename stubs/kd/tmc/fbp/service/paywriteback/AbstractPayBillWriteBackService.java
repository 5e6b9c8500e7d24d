package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.AbstractWriteBackService;

/**
 * Stand-in for the treasury base layer, not its real code: the base of a service that writes pay
 * bills back onto their source bill. Its write-back hooks change nothing; its validations check
 * the source bill, the currency and the amount the source bill leaves.
 */
public abstract class AbstractPayBillWriteBackService extends AbstractWriteBackService<PayBillWriteBackParam> {

    @Override
    protected PayBillWriteBackParam toParam(Map<String, Object> values) {
        return new PayBillWriteBackParam(values);
    }

    @Override
    protected String getOperate(PayBillWriteBackParam param) {
        return param.getOperate();
    }

    @Override
    protected Long getBillId(PayBillWriteBackParam param) {
        return param.getPayBill().getPayBillId();
    }

    @Override
    protected DynamicObject getSourceBill(PayBillWriteBackParam param) {
        return getSourceBill(param.getPayBill());
    }

    protected abstract DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo);

    protected abstract Long getSourceBillCurrencyId(DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillPayAmount(DynamicObject sourceBill);

    /**
     * What the other live pay bills made from this source bill pay.
     */
    protected BigDecimal getSourceBillLockPayAmount(DynamicObject sourceBill, Long payBillId) {
        return sumOtherLiveBills(sourceBill, "cas_paybill", "actpayamt", payBillId);
    }

    /**
     * One param per pay bill and source bill, their amounts summed.
     */
    @Override
    protected void mergeBySourceBillId(List<PayBillWriteBackParam> writeBackParams) {
        Map<List<Long>, PayBillWriteBackParam.PayBillInfo> kept = new HashMap<>();
        writeBackParams.removeIf(param -> {
            PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
            PayBillWriteBackParam.PayBillInfo first = kept.putIfAbsent(
                    Arrays.asList(payBill.getPayBillId(), payBill.getSourceBillId()), payBill);
            if (first != null) {
                first.setAmount(first.getAmount().add(payBill.getAmount()));
            }
            return first != null;
        });
    }

    @Override
    protected void dispatch(PayBillWriteBackParam param, DynamicObject sourceBill) {
        switch (PayBillWriteBackOperateEnum.getByValue(param.getOperate())) {
            case SAVE:
                doSaveExecute(param, sourceBill);
                break;
            case SUBMIT:
                doSubmitExecute(param, sourceBill);
                break;
            case PAY:
                doPayExecute(param, sourceBill);
                break;
            case CANCELPAY:
                doCancelPayExecute(param, sourceBill);
                break;
            case DELETE:
                doDeleteExecute(param, sourceBill);
                break;
            case CHARGEBACK:
                doChargebackExecute(param, sourceBill);
                break;
            case REFUND:
                doRefundExecute(param, sourceBill);
                break;
            case RENOTE:
                doRenoteExecute(param, sourceBill);
                break;
            case CANCELREFUND:
                doCancelRefundExecute(param, sourceBill);
                break;
            case CANCELRENOTE:
                doCancelRenoteExecute(param, sourceBill);
                break;
            case SAVEVALIDATE:
                doSaveValidateExecute(param, sourceBill);
                break;
            case SUBMITVALIDATE:
                doSubmitValidateExecute(param, sourceBill);
                break;
            case PAYVALIDATE:
                doPayValidateExecute(param, sourceBill);
                break;
            case CANCELPAYVALIDATE:
                doCancelPayValidateExecute(param, sourceBill);
                break;
            default:
        }
    }

    protected void doSaveExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doSubmitExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doPayExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doCancelPayExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doDeleteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doRefundExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doCancelRefundExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doCancelRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        checkPayBill(param.getPayBill(), sourceBill);
    }

    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        checkPayBill(param.getPayBill(), sourceBill);
    }

    protected void doPayValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        checkPayBill(param.getPayBill(), sourceBill);
    }

    protected void doCancelPayValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        checkSourceBill(param.getPayBill().getPayBillNo(), sourceBill);
    }

    private void checkPayBill(PayBillWriteBackParam.PayBillInfo payBill, DynamicObject sourceBill) {
        checkSourceBill(payBill.getPayBillNo(), sourceBill);
        checkCurrency(payBill.getPayBillNo(), getSourceBillCurrencyId(sourceBill), payBill.getCurrencypk());
        checkAmountLeft(payBill.getPayBillNo(), payBill.getAmount(),
                getSourceBillPayAmount(sourceBill).subtract(getSourceBillLockPayAmount(sourceBill, payBill.getPayBillId())));
    }
}
