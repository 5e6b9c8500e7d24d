/*
 * Connects receipt-bill write-back operations to lc_present bills. Each execute and validate hook
 * runs the base class step first, then the PresentWritebackHelper step. The source bill is loaded
 * by the receipt bill's source id, together with its receipt entry fields. Currency and receivable
 * amount come from the present bill's arrival fields.
 */
package kd.tmc.lc.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;
import kd.tmc.lc.helper.PresentWritebackHelper;

public class LetterCreditWriteBackRecService extends AbstractRecBillWriteBackService {


    @Override
    protected void doSaveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSaveExecute(param, sourceBill);
        PresentWritebackHelper.doSaveAndSubmitExecute(param, sourceBill);
    }

    @Override
    protected void doSubmitExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSubmitExecute(param, sourceBill);
        PresentWritebackHelper.doSaveAndSubmitExecute(param, sourceBill);
    }

    @Override
    protected void doDeleteExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doDeleteExecute(param, sourceBill);
        PresentWritebackHelper.doDeleteExecute(param, sourceBill);
    }

    /**
     * checkRecBill and validatePresentBill both run before the helper's receive write, and only
     * after the base receive step.
     */
    @Override
    protected void doReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doReceiveExecute(param, sourceBill);
        checkRecBill(param, sourceBill);
        //校验收款
        PresentWritebackHelper.validatePresentBill(param,sourceBill);
        PresentWritebackHelper.doReceiveExecute(param, sourceBill);
    }

    /**
     * The present bill is validated for cancel receive before the helper reverses the receipt.
     */
    @Override
    protected void doCancelReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doCancelReceiveExecute(param, sourceBill);
        PresentWritebackHelper.validateCancelReceive(sourceBill);
        PresentWritebackHelper.doCancelReceiveExecute(param, sourceBill);
    }

    /**
     * Save and submit validation are identical: base checks, then settlement number, then the
     * present bill.
     */
    @Override
    protected void doSaveValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSaveValidateExecute(param, sourceBill);
        PresentWritebackHelper.validateSettletNum(param,sourceBill);
        PresentWritebackHelper.validatePresentBill(param,sourceBill);
    }

    @Override
    protected void doSubmitValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSubmitValidateExecute(param, sourceBill);
        PresentWritebackHelper.validateSettletNum(param,sourceBill);
        PresentWritebackHelper.validatePresentBill(param,sourceBill);
    }



    /**
     * The lookup uses the receipt bill's source bill id, not a settlement number. Entry fields
     * such as receiptno, receiptamount and writetime are loaded so the helpers can work on the
     * receipt entries.
     */
    @Override
    protected DynamicObject getSourceBill(RecBillWriteBackParam param) {
        return TmcDataServiceHelper.loadSingle("lc_present",
                "billno,arrivalno,billstatus,arrivalstatus,arrivalway,isinit,org,ispayconfig,"
                        + "isforfaiting,arrivalcurrency,arrivalamount,doneamount,todoamount,lockamount,"
                        + "isreceipt,arrivalno,entrys.receiptno,entrys.receiptid,entrys.prereceiptamount,"
                        + "entrys.seq,entrys.businessdate,entrys.receiptcurrency,entrys.receiptamount,entrys.serviceamount,entrys.receiptremark,entrys.writetime",
                new QFilter[]{new QFilter("id", "=", param.getRecBill().getSourceBillId())});
    }


    @Override
    protected Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill) {
        return sourceBill.getDynamicObject("arrivalcurrency").getLong("id");
    }

    /**
     * The receivable amount is the full arrival amount, with no surety release deduction as on the
     * payment side.
     */
    @Override
    protected BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        return sourceBill.getBigDecimal("arrivalamount");
    }
}
