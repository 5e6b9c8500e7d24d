/*
 * Presentation states kept as strings, with PRESENT_RECIECT stored as "receipt"; isConfirm
 * compares against "confirm" and is false for null.
 */
package kd.tmc.lc.common.enums;

/**
 * 交单状态
 */
public enum PresentStatusEnum {
    PRESENT_CONFIRM("confirm"),
    PRESENT_RECIECT("receipt");

    private final String value;

    PresentStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isConfirm(String value) {
        return PRESENT_CONFIRM.value.equals(value);
    }
}
