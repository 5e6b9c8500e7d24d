package kd.tmc.fbp.common.enums;

/**
 * Stand-in for the treasury base layer, not its real code: the bill statuses the module checks.
 */
public enum BillStatusEnum {
    AUDIT("C"),
    PAYED("D");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAudit(String value) {
        return AUDIT.value.equals(value);
    }

    public static boolean isPayed(String value) {
        return PAYED.value.equals(value);
    }
}
