/*
 * Records an exception as a task_exceptionplatform row. The short overloads fill keyInfo with ""
 * and type with "0", then delegate to the full method. The full method stores the class and method
 * names, the message cut to 500 characters, the stack trace cut to 200 characters, the untruncated
 * trace, the request's trace id, the user id and the current time. Save errors are logged and not
 * rethrown, so recording a failure never adds a second exception for the caller.
 */
package kd.bos.ext.ssc.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class ExceptionPlatformUtil {
    private final static Log log = LogFactory.getLog(ExceptionPlatformUtil.class);

    //异常信息长度
    private static final int DEAULT_MAX_LENGTH = 500;
    //堆栈最大长度
    private static final int STACK_TRACE_MAX_LENGTH = 200;

    /** 异常信息 **/
    public static void saveErrorInfo(String className, String methodName, Throwable e) {
        ExceptionPlatformUtil.saveErrorInfo(className, methodName, "", "0", e);
    }

    /** 异常信息 **/
    public static void saveErrorInfo(String className, String methodName, String keyInfo, Throwable e) {
        ExceptionPlatformUtil.saveErrorInfo(className, methodName, keyInfo, "0", e);
    }

    /** 异常信息 **/
    public static void saveErrorInfo(String className, String methodName, String keyInfo, String type, Throwable e) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("task_exceptionplatform");
        dynamicObject.set("classname", className);
        dynamicObject.set("methodname", methodName);
        // e must be non-null, but a null or empty message passes through subStrByStr unchanged.
        dynamicObject.set("exceptioninfo", subStrByStr(e.getMessage(), DEAULT_MAX_LENGTH));
        dynamicObject.set("stacktrace", subStrByStr(ExceptionUtil.getStackTrace(e), STACK_TRACE_MAX_LENGTH));
        // The 200-character field keeps only the head of the trace, so the full text is stored
        // here as well.
        dynamicObject.set("stacktrace_tag", ExceptionUtil.getStackTrace(e));
        dynamicObject.set("traceid", RequestContext.get().getTraceId());
        dynamicObject.set("userid", RequestContext.get().getCurrUserId());
        dynamicObject.set("keyinfo", keyInfo);
        dynamicObject.set("type", type);
        dynamicObject.set("time", new Date());
        saveExceptionInfo(dynamicObject);
    }

    /**
     * 下取指定长度的字符串
     *
     * @param str
     *          字符串
     * @param length
     *          指定长度
     * @return
     */
    private static String subStrByStr(String str, int length) {
        // Null or empty input is returned as is; e.g. a 650-character message with length 500
        // keeps its first 500 characters.
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        if (str.length() <= length) {
            return str;
        }
        return str.substring(0, length);
    }

    /**
     * 保存异常信息
     * @param dynamicObject DO
     */
    private static void saveExceptionInfo(DynamicObject dynamicObject) {
        try{
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }catch (Exception e){
            // The caught exception is formatted into the text through %s, so only its toString is
            // logged, not its stack.
            log.error(String.format(ResManager.loadKDString("异常信息保存失败：%s", "ExceptionPlatformUtil_0", "bos-ext-ssc", new Object[0]), e));
        }
    }
}
