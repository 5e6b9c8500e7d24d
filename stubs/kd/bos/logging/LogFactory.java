package kd.bos.logging;

/**
 * Stand-in for the host platform's log factory, not its real code.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
