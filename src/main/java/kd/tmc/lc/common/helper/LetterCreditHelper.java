package kd.tmc.lc.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;

/**
 * 信用证通用方法
 */
public class LetterCreditHelper {

    /**
     * Gives "" when there is no credit or its stored credit status is not closed, else the
     * credit's billno.
     */
    public static String getIsCloseCreditStatus(DynamicObject letterCredit) {
        if (EmptyUtil.isEmpty(letterCredit)) {
            return "";
        }
        DynamicObject credit = QueryServiceHelper.queryOne("lc_lettercredit", "billno,creditstatus",
                new QFilter[]{new QFilter("id", "=", letterCredit.getPkValue())});
        if (credit == null || !LetterCreditStatusEnum.isClose(credit.getString("creditstatus"))) {
            return "";
        }
        return credit.getString("billno");
    }

    /**
     * Tells whether this payment, with what the credit's arrivals have already paid, settles the
     * credit's amount in full.
     */
    public static boolean checkPayamount(DynamicObject credit, BigDecimal payAmount) {
        BigDecimal paidAmount = QueryServiceHelper.query("lc_arrival", "doneamount",
                        new QFilter[]{new QFilter("lettercredit", "=", credit.getPkValue())}).stream()
                .map(arrival -> arrival.getBigDecimal("doneamount")).reduce(payAmount, BigDecimal::add);
        return paidAmount.compareTo(credit.getBigDecimal("amount")) >= 0;
    }
}
