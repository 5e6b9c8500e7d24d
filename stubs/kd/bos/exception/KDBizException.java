package kd.bos.exception;

/**
 * Stand-in for the host platform's business exception, not its real code: it carries the message
 * text.
 */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
