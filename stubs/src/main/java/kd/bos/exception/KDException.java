// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.exception;

/**
 * 业务异常：消息为错误码的消息按参数格式化的结果。
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
    }

    public KDException(String message) {
        this(new ErrorCode("", message));
    }

    private static String format(String message, Object[] args) {
        return message == null || args == null || args.length == 0 ? message : String.format(message, args);
    }
}
