package kd.tmc.fbp.service.recwriteback;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.service.AbstractWriteBackService;

/**
 * Stand-in for the treasury base layer, not its real code: the base of a service that writes
 * receipt bills back onto their source bill (operations save, submit, receive, cancelReceive,
 * delete, saveValidate, submitValidate). Its write-back hooks change nothing; its validations
 * check the source bill, the currency and the amount the source bill leaves.
 */
public abstract class AbstractRecBillWriteBackService extends AbstractWriteBackService<RecBillWriteBackParam> {

    @Override
    protected RecBillWriteBackParam toParam(Map<String, Object> values) {
        return new RecBillWriteBackParam(values);
    }

    @Override
    protected String getOperate(RecBillWriteBackParam param) {
        return param.getOperate();
    }

    @Override
    protected Long getBillId(RecBillWriteBackParam param) {
        return param.getRecBill().getRecBillId();
    }

    protected abstract Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill);

    @Override
    protected void dispatch(RecBillWriteBackParam param, DynamicObject sourceBill) {
        switch (param.getOperate()) {
            case "save":
                doSaveExecute(param, sourceBill);
                break;
            case "submit":
                doSubmitExecute(param, sourceBill);
                break;
            case "receive":
                doReceiveExecute(param, sourceBill);
                break;
            case "cancelReceive":
                doCancelReceiveExecute(param, sourceBill);
                break;
            case "delete":
                doDeleteExecute(param, sourceBill);
                break;
            case "saveValidate":
                doSaveValidateExecute(param, sourceBill);
                break;
            case "submitValidate":
                doSubmitValidateExecute(param, sourceBill);
                break;
            default:
        }
    }

    protected void doSaveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doSubmitExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doCancelReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doDeleteExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doSaveValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        checkRecAmount(param, sourceBill);
    }

    protected void doSubmitValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        checkRecAmount(param, sourceBill);
    }

    /**
     * Refuses a receipt bill whose source bill is missing or in another currency.
     */
    protected void checkRecBill(RecBillWriteBackParam param, DynamicObject sourceBill) {
        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();
        checkSourceBill(recBill.getRecBillNo(), sourceBill);
        checkCurrency(recBill.getRecBillNo(), getSourceBillCurrencyId(param, sourceBill), recBill.getCurrencyId());
    }

    /**
     * The other stored receipt bills made from this source bill.
     */
    protected DynamicObjectCollection getRecBillBySourceBill(DynamicObject sourceBill, String fields, Long exceptRecBillId) {
        return QueryServiceHelper.query("cas_recbill", fields, madeFrom(sourceBill, "cas_recbill", exceptRecBillId).toArray());
    }

    private void checkRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        checkRecBill(param, sourceBill);
        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();
        checkAmountLeft(recBill.getRecBillNo(), recBill.getAmount(), getSourceBillRecAmount(param, sourceBill)
                .subtract(sumOtherLiveBills(sourceBill, "cas_recbill", "actrecamt", recBill.getRecBillId())));
    }
}
