package kd.tmc.fbp.common.enums;

/**
 * Stand-in for the treasury base layer, not its real code: the enabled value of a switch.
 */
public enum BaseEnableEnum {
    ENABLE("1");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
