package kd.tmc.fbp.service.recwriteback;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the treasury base layer, not its real code: one receipt bill's write-back request,
 * read from the host's parameter map under the keys the pay side reads (operate, targetpk,
 * targetbillno, amount, bizdate, currencypk, settletnumber) and one lower-case key for each
 * further value (sourcebillid, fee, recamount, description).
 */
public class RecBillWriteBackParam {

    private final String operate;

    private final RecBillInfo recBill;

    public RecBillWriteBackParam(Map<String, Object> values) {
        operate = (String) values.get("operate");
        recBill = new RecBillInfo(new HashMap<>(values));
    }

    public String getOperate() {
        return operate;
    }

    public RecBillInfo getRecBill() {
        return recBill;
    }

    /**
     * The receipt bill's values.
     */
    public static class RecBillInfo {

        private final Map<String, Object> values;

        RecBillInfo(Map<String, Object> values) {
            this.values = values;
        }

        @SuppressWarnings("unchecked")
        private <T> T get(String key) {
            return (T) values.get(key);
        }

        public Long getRecBillId() {
            return get("targetpk");
        }

        public String getRecBillNo() {
            return get("targetbillno");
        }

        public Long getSourceBillId() {
            return get("sourcebillid");
        }

        public String getSettletNumber() {
            return get("settletnumber");
        }

        public Long getCurrencyId() {
            return get("currencypk");
        }

        public BigDecimal getAmount() {
            return get("amount");
        }

        public BigDecimal getFee() {
            return get("fee");
        }

        /**
         * The amount received with the fee.
         */
        public BigDecimal getRecAmount() {
            return get("recamount");
        }

        public Date getBizDate() {
            return get("bizdate");
        }

        public String getDescription() {
            return get("description");
        }
    }
}
