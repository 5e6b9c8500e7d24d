package kd.tmc.fbp.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/**
 * Stand-in for the treasury base layer, not its real code: how the host runs a write-back service
 * over its parameter maps, shared by the pay and the receipt bases. An operation ending in
 * "Validate" records one error per failing bill; the others write back in one new transaction
 * that a failure rolls back.
 *
 * @param <P> the write-back parameter of one bill
 */
public abstract class AbstractWriteBackService<P> {

    @SuppressWarnings("unchecked")
    public OperationResult execute(Object params) {
        List<Map<String, Object>> paramList = (List<Map<String, Object>>) params;
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        checkEntryChange(paramList);
        List<P> writeBackParams = paramList.stream().map(this::toParam).collect(Collectors.toList());
        if (writeBackParams.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("No write-back parameters were given.");
            return result;
        }
        mergeBySourceBillId(writeBackParams);
        if (getOperate(writeBackParams.get(0)).endsWith("Validate")) {
            writeBackParams.forEach(param -> validate(param, result));
            return result;
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (P param : writeBackParams) {
                    dispatch(param, getSourceBill(param));
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(e.getMessage());
            }
        }
        return result;
    }

    private void validate(P param, OperationResult result) {
        try {
            dispatch(param, getSourceBill(param));
            result.getSuccessPkIds().add(getBillId(param));
        } catch (RuntimeException e) {
            OperateErrorInfo info = new OperateErrorInfo();
            info.setMessage(e.getMessage());
            info.setPkValue(getBillId(param));
            info.setErrorLevel(ErrorLevel.Error.name());
            ValidateResult validateResult = new ValidateResult();
            validateResult.addErrorInfo(info);
            result.getValidateResult().getValidateErrors().add(validateResult);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
    }

    protected abstract P toParam(Map<String, Object> values);

    protected abstract String getOperate(P param);

    protected abstract Long getBillId(P param);

    protected abstract DynamicObject getSourceBill(P param);

    /**
     * Runs the hook of the param's operation.
     */
    protected abstract void dispatch(P param, DynamicObject sourceBill);

    protected void checkEntryChange(List<Map<String, Object>> params) {
    }

    protected void mergeBySourceBillId(List<P> writeBackParams) {
    }

    /**
     * Saves the source bill in a new transaction.
     */
    protected void DBTxBizUpdate(DynamicObject bill) {
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    /**
     * The other stored target bills made from this source bill.
     */
    protected static QFilter madeFrom(DynamicObject sourceBill, String targetEntityName, Long exceptBillId) {
        Long[] targetBillIds = TmcBotpHelper.getTargetBillIds(sourceBill.getDataEntityType().getName(),
                sourceBill.getLong("id"), targetEntityName);
        return new QFilter("id", "in", targetBillIds).and("id", "!=", exceptBillId);
    }

    /**
     * What the other live (not G or F) target bills made from this source bill hold.
     */
    protected static BigDecimal sumOtherLiveBills(DynamicObject sourceBill, String targetEntityName, String amountField,
                                                  Long exceptBillId) {
        QFilter filter = madeFrom(sourceBill, targetEntityName, exceptBillId).and("billstatus", "not in", Arrays.asList("G", "F"));
        return QueryServiceHelper.query(targetEntityName, amountField, filter.toArray()).stream()
                .map(bill -> bill.getBigDecimal(amountField)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    protected static void checkSourceBill(String billNo, DynamicObject sourceBill) {
        if (sourceBill == null) {
            throw new KDBizException(String.format("The source bill of bill %s was not found.", billNo));
        }
    }

    protected static void checkCurrency(String billNo, Long sourceCurrencyId, Long currencyId) {
        if (!sourceCurrencyId.equals(currencyId)) {
            throw new KDBizException(String.format("The currency of bill %s differs from its source bill's.", billNo));
        }
    }

    protected static void checkAmountLeft(String billNo, BigDecimal amount, BigDecimal amountLeft) {
        if (amount.compareTo(amountLeft) > 0) {
            throw new KDBizException(String.format("The amount of bill %s is over the %s its source bill leaves.",
                    billNo, amountLeft.toPlainString()));
        }
    }
}
