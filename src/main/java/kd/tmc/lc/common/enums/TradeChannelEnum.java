/*
 * Trade channel with one value, "online"; isOnline compares a stored string to it and returns
 * false for null.
 */
package kd.tmc.lc.common.enums;

/**
 * 交易渠道
 */
public enum TradeChannelEnum {
    ONLINE("online");

    private final String value;

    TradeChannelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isOnline(String value) {
        return ONLINE.value.equals(value);
    }
}
