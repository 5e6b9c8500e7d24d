/*
 * Writes a payment bill's progress back onto a buyer interest bill (lc_buyerint) as the
 * framework's payment write-back hooks fire. Save and submit lock the pay bill's amount on the
 * source and link the pay bill. Chargeback, renote and delete clear both fields again, and each
 * step persists the source through DBTxBizUpdate. Before save or submit, the base validation runs,
 * followed by a check that refuses a new pay bill while another active one is still linked.
 */
package kd.tmc.lc.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackOperateEnum;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

/**
 * @Description: 买方付息回写付款单
 */
public class BuyerIntPayBillWriteBackService extends AbstractPayBillWriteBackService {
    /**
     * Locks the whole pay bill amount and stores the pay bill reference, so the validation below
     * can see which pay bill currently holds this source.
     */
    protected void doSaveExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        sourceBill.set("lockamount", param.getPayBill().getAmount());
        sourceBill.set("paybill", param.getPayBill().getPayBillId());
        DBTxBizUpdate(sourceBill);
    }

    protected void doSubmitExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        this.doSaveExecute(param, sourceBill);
    }

    @Override
    protected void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // The base chargeback handling runs before the lock is cleared, and the cleared fields are
        // then saved in one update.
        super.doChargebackExecute(param, sourceBill);
        this.updateLockAmount(sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected void doRenoteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        super.doRenoteExecute(param, sourceBill);
        this.updateLockAmount(sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    /**
     * Unlike chargeback and renote, delete skips the base handling and only releases the lock and
     * the link.
     */
    protected void doDeleteExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        this.updateLockAmount(sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo) {
        // Keep currency, amount and paybill in this field list, because the getters and the
        // validation below read them.
        return TmcDataServiceHelper.loadSingle("lc_buyerint", "id,amount,currency,lockamount,paybill,billno", new QFilter[]{new QFilter("id", "=", payBillInfo.getSourceBillId())});
    }

    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        return sourceBill.getDynamicObject("currency").getLong("id");
    }

    protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
        return sourceBill.getBigDecimal("amount");
    }

    @Override
    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSaveValidateExecute(param, sourceBill);
        addDefineOpValid(param, sourceBill);
    }

    @Override
    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // Submit validation reuses the save path, so it runs the base save validation, not any
        // base submit validation, followed by the same linked pay bill check.
        doSaveValidateExecute(param, sourceBill);
    }

    /**
     * 校验源单已关联的付款单：付款单状态不是G、F，且不是当前付款单时抛出异常
     *
     * @param param      付款单回写参数
     * @param sourceBill 源单
     */
    private void addDefineOpValid(PayBillWriteBackParam param, DynamicObject sourceBill) {
        Long payBillId = param.getPayBill().getPayBillId();
        DynamicObject payBill = sourceBill.getDynamicObject("paybill");
        // The check passes when no pay bill is linked, when the linked one has status G or F, or
        // when it is the pay bill being written back. For example, resaving pay bill 100 while the
        // source links 100 is allowed, but saving 200 while 100 is linked with another status
        // fails.
        if (EmptyUtil.isNoEmpty(payBill)
                && !StringUtils.equals(payBill.getString("billstatus"), "G")
                && !StringUtils.equals(payBill.getString("billstatus"), "F")
                && !payBill.getPkValue().equals(payBillId)) {
            String operateName;
            // The message uses the localized enum label when the operate value maps to a known
            // operation, and the raw operate string otherwise.
            PayBillWriteBackOperateEnum operateEnum = PayBillWriteBackOperateEnum.getByValue(param.getOperate());
            if (operateEnum != null) {
                operateName = operateEnum.getBridge().loadKDString();
            } else {
                operateName = param.getOperate();
            }
            String error = String.format(ResManager.loadKDString("%1$s失败: 该上游对应的买方付息单据:[%2$s]已经生成付款单[%3$s],请检查后重试",
                    "BuyerIntPayBillWriteBackService_0", "tmc-lc-mservice"), operateName,
                    sourceBill.getString("billno"), payBill.getString("billno"));
            throw new TmcBizException(TmcErrorCode.COMMON, error);
        }
    }

    /**
     * Only changes the fields in memory; callers must persist them with DBTxBizUpdate.
     */
    private void updateLockAmount(DynamicObject sourceBill) {
        sourceBill.set("lockamount", BigDecimal.ZERO);
        sourceBill.set("paybill", null);
    }
}
