/*
 * Letter-of-credit states kept as strings; isRegister and isClose each compare a stored value to
 * one constant, so null or any other string gives false.
 */
package kd.tmc.lc.common.enums;

/**
 * 信用证状态
 */
public enum LetterCreditStatusEnum {
    REGISTER("register"),
    CLOSE("close");

    private final String value;

    LetterCreditStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isRegister(String value) {
        return REGISTER.value.equals(value);
    }

    public static boolean isClose(String value) {
        return CLOSE.value.equals(value);
    }
}
