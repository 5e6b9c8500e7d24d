/*
 * Arrival handling way with one value; isProtest tests a stored string, and a null string gives
 * false.
 */
package kd.tmc.lc.common.enums;

/**
 * 到单处理方式
 */
public enum ArrivalWayEnum {
    PROTEST("protest");

    private final String value;

    ArrivalWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isProtest(String value) {
        return PROTEST.value.equals(value);
    }
}
