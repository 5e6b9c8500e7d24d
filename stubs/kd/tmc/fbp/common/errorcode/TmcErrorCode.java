package kd.tmc.fbp.common.errorcode;

/**
 * Stand-in for the treasury base layer, not its real code: error codes with their message
 * patterns.
 */
public enum TmcErrorCode {
    COMMON("%s");

    private final String pattern;

    TmcErrorCode(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }
}
