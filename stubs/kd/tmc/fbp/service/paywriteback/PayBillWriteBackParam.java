package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the treasury base layer, not its real code: one pay bill's write-back request, read
 * from the host's parameter map under the keys LetterWriteBackHelper.getParamList reads (operate,
 * targetpk, targetbillno, amount, currencypk, settletnumber) and one lower-case key for each
 * further value.
 */
public class PayBillWriteBackParam {

    private final String operate;

    private final PayBillInfo payBill;

    public PayBillWriteBackParam(Map<String, Object> values) {
        operate = (String) values.get("operate");
        payBill = new PayBillInfo(new HashMap<>(values));
    }

    public String getOperate() {
        return operate;
    }

    public PayBillInfo getPayBill() {
        return payBill;
    }

    /**
     * The pay bill's values.
     */
    public static class PayBillInfo {

        private final Map<String, Object> values;

        PayBillInfo(Map<String, Object> values) {
            this.values = values;
        }

        @SuppressWarnings("unchecked")
        private <T> T get(String key) {
            return (T) values.get(key);
        }

        public Long getPayBillId() {
            return get("targetpk");
        }

        public String getPayBillNo() {
            return get("targetbillno");
        }

        public Long getSourceBillId() {
            return get("sourcebillid");
        }

        public String getSettletNumber() {
            return get("settletnumber");
        }

        public void setSettletNumber(String settletNumber) {
            values.put("settletnumber", settletNumber);
        }

        public BigDecimal getAmount() {
            return get("amount");
        }

        public void setAmount(BigDecimal amount) {
            values.put("amount", amount);
        }

        public Long getCurrencypk() {
            return get("currencypk");
        }

        /**
         * False unless the map says true.
         */
        public Boolean isDiffCur() {
            return Boolean.TRUE.equals(values.get("isdiffcur"));
        }

        public BigDecimal getDpAmt() {
            return get("dpamt");
        }

        public Long getDpcurrency() {
            return get("dpcurrency");
        }

        public BigDecimal getAgreedrate() {
            return get("agreedrate");
        }

        public Date getPayDate() {
            return get("paydate");
        }

        public String getDescription() {
            return get("description");
        }

        public BigDecimal getRefundamt() {
            return get("refundamt");
        }

        public Long getPaymentidentify() {
            return get("paymentidentify");
        }
    }
}
