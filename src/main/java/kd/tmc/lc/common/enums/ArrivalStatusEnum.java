/*
 * Arrival states kept as strings; isArrivalConfirm compares a stored value to "confirm" and gives
 * false for null.
 */
package kd.tmc.lc.common.enums;

/**
 * 到单状态
 */
public enum ArrivalStatusEnum {
    ARRIVAL_CONFIRM("confirm"),
    ARRIVAL_PAY("pay");

    private final String value;

    ArrivalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isArrivalConfirm(String value) {
        return ARRIVAL_CONFIRM.value.equals(value);
    }
}
