/*
 * Writes receipt bill progress back onto a forfaiting bill (lc_forfaiting). Save and submit
 * validation both require the forfaiting bill to be audited and its arrival way not to be PROTEST,
 * and throw a localized error naming the bill number otherwise. Saving or submitting a receipt
 * bill sets isreceipt to "1". Deleting one resets it to "0" only when the lookup finds no receipt
 * bills left for the source. The base class reads the source, its buyout currency and its net
 * receivable amount through the three getters.
 */
package kd.tmc.lc.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.resource.LcMseResourceEnum;

/**
 * @Description: 福费廷回写收款单服务
 */
public class ForfaitingWriteBackRecService extends AbstractRecBillWriteBackService {
    @Override
    protected void doSaveValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSaveValidateExecute(param, sourceBill);
        // The audit status is checked first, so an unaudited bill that was also protested reports
        // the audit error.
        if (!BillStatusEnum.isAudit(sourceBill.getString("billstatus"))) {
            throw new KDBizException(LcMseResourceEnum.ForfaitingWriteBackRecService_0.loadKDString(sourceBill.getString("billno")));
        }
        String arrivalWay = sourceBill.getString("arrivalway");
        if (ArrivalWayEnum.PROTEST.getValue().equals(arrivalWay)) {
            throw new KDBizException(LcMseResourceEnum.ForfaitingWriteBackRecService_1.loadKDString(sourceBill.getString("billno")));
        }
    }

    @Override
    protected void doSubmitValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // Submit validation delegates to the save validation, which includes the base save check.
        doSaveValidateExecute(param, sourceBill);
    }

    @Override
    protected void doSaveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSaveExecute(param, sourceBill);
        sourceBill.set("isreceipt", "1");
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected void doSubmitExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        this.doSaveExecute(param, sourceBill);
    }

    @Override
    protected void doDeleteExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doDeleteExecute(param, sourceBill);
        // The flag is cleared only when this lookup of receipt bills for the source comes back
        // empty, but the source is saved in either case.
        DynamicObjectCollection recBills = getRecBillBySourceBill(sourceBill,"id", param.getRecBill().getRecBillId());
        if (EmptyUtil.isEmpty(recBills)){
            sourceBill.set("isreceipt", "0");
        }
        DBTxBizUpdate(sourceBill);
    }

    protected DynamicObject getSourceBill(RecBillWriteBackParam param) {
        // Keep isreceipt and arrivalway in this field list, since the validation and the
        // write-back read and set them.
        return   TmcDataServiceHelper.loadSingle("lc_forfaiting","billno,billstatus,recnetamount,buyoutcurrency,isreceipt,arrivalway"
                , new QFilter[]{new QFilter("id", "=", param.getRecBill().getSourceBillId())});
    }

    protected Long getSourceBillCurrencyId(RecBillWriteBackParam param,DynamicObject sourceBill) {
        return sourceBill.getDynamicObject("buyoutcurrency").getLong("id");
    }

    protected BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param,DynamicObject sourceBill) {
        return sourceBill.getBigDecimal("recnetamount");
    }
}
