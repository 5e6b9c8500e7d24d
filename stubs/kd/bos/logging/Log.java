package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Stand-in for the host platform's log, not its real code: it hands on to java.util.logging.
 */
public class Log {

    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    /**
     * Each "{}" of the message takes the next arg; args left over are added at the end.
     */
    public void info(String message, Object... args) {
        logger.info(() -> {
            String text = message;
            for (Object arg : args) {
                text = text.contains("{}") ? text.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)))
                        : text + " " + arg;
            }
            return text;
        });
    }

    public void error(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }

    public void error(Throwable error) {
        logger.log(Level.SEVERE, error.getMessage(), error);
    }
}
