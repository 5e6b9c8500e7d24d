package kd.bos.entity.operate.result;

/**
 * Stand-in for the host platform's error of one bill, not its real code.
 */
public class OperateErrorInfo {

    private String message;

    private Object pkValue;

    private String errorLevel;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }
}
