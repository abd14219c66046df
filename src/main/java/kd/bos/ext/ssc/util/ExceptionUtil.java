/*
 * Renders a throwable's full stack trace into a string and returns an empty string for null.
 */
package kd.bos.ext.ssc.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具类
 */
public class ExceptionUtil {

    /**
     * 获取异常堆栈文本
     * @param e 异常
     * @return 堆栈文本
     */
    public static String getStackTrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // Autoflush pushes each printed line into the writer before toString reads it.
        e.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
