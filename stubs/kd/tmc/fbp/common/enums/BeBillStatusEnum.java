package kd.tmc.fbp.common.enums;

/**
 * Stand-in for the treasury base layer, not its real code: the bank-enterprise trade status the
 * module checks.
 */
public enum BeBillStatusEnum {
    TS("TS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isTS(String value) {
        return TS.value.equals(value);
    }
}
