package kd.bos.entity.validate;

/**
 * Stand-in for the host platform's error levels, not its real code.
 */
public enum ErrorLevel {
    Error
}
