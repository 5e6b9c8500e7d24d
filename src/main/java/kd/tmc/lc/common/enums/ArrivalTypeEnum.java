/*
 * Names the single arrival type, whose stored string is "credit".
 */
package kd.tmc.lc.common.enums;

/**
 * 到单类型
 */
public enum ArrivalTypeEnum {
    CREDIT("credit");

    private final String value;

    ArrivalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
