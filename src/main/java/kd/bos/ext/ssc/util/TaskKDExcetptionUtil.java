package kd.bos.ext.ssc.util;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 统一创建任务异常
 */
public class TaskKDExcetptionUtil {

    /**
     * 创建异常
     * @param code 异常编码
     * @param message 异常信息
     * @param args 信息参数
     * @return 异常
     */
    public static KDException createKDException(String code, String message, Object[] args) {
        return new KDException(new ErrorCode(code, message), args);
    }
}
