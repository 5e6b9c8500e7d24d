package kd.tmc.fbp.common.exception;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;

/**
 * Stand-in for the treasury base layer, not its real code: a business exception whose message is
 * the error code's pattern filled with the args.
 */
public class TmcBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public TmcBizException(TmcErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getPattern(), args));
    }
}
