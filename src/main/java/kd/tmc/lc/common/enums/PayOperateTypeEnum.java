/*
 * Operation types recorded on an arrival's payment entry, kept as strings; only payment and refund
 * have test methods, each false for null or unknown values.
 */
package kd.tmc.lc.common.enums;

/**
 * 到单付款分录的操作类型
 */
public enum PayOperateTypeEnum {
    PAYMENT("payment"),
    CHARGEBACK("chargeback"),
    REFUND("refund"),
    RENOTE("renote");

    private final String value;

    PayOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isPayment(String value) {
        return PAYMENT.value.equals(value);
    }

    public static boolean isRefund(String value) {
        return REFUND.value.equals(value);
    }
}
