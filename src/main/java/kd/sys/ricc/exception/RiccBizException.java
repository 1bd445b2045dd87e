/*
 * Unchecked business exception, so the utilities can throw it without declaring it.
 */
package kd.sys.ricc.exception;

/**
 * 实施配置中心业务异常
 */
public class RiccBizException extends RuntimeException {

    public RiccBizException(String message) {
        super(message);
    }

    public RiccBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
