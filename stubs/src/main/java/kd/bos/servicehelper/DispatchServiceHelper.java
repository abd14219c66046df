// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.mservice.fircm.CreditService;
import kd.bos.mservice.form.FormService;
import kd.bos.mservice.ssc.TaskService;

/**
 * 微服务调用：按 (cloud, app, service) 名找到登记的服务对象，按方法名以反射调用。
 * 内置登记：ssc/task 与 ssc/hstc 的 ITaskService（TaskService），fi/fircm 的 ICreditService（CreditService），
 * BOS 服务 FormService。宿主可用 register / registerBOSService 登记更多，reset() 回到内置登记。
 */
public class DispatchServiceHelper {
    private static final Map<String, Object> BIZ_SERVICES = new ConcurrentHashMap<>();
    private static final Map<String, Object> BOS_SERVICES = new ConcurrentHashMap<>();

    static {
        reset();
    }

    public static void reset() {
        BIZ_SERVICES.clear();
        BOS_SERVICES.clear();
        TaskService taskService = new TaskService();
        register("ssc", "task", "ITaskService", taskService);
        register("ssc", "hstc", "ITaskService", taskService);
        register("fi", "fircm", "ICreditService", new CreditService());
        registerBOSService("FormService", new FormService());
    }

    public static void register(String cloudId, String appId, String serviceName, Object impl) {
        BIZ_SERVICES.put(key(cloudId, appId, serviceName), impl);
    }

    public static void registerBOSService(String serviceName, Object impl) {
        BOS_SERVICES.put(serviceName.toLowerCase(), impl);
    }

    /**
     * The call goes by reflection to an object registered in this process, unlike the platform,
     * which dispatches it to the named microservice.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        Object service = BIZ_SERVICES.get(key(cloudId, appId, serviceName));
        if (service == null) {
            throw new KDException(String.format("微服务不存在：%s/%s/%s", cloudId, appId, serviceName));
        }
        return invoke(service, methodName, args);
    }

    /** BOS 服务按服务名查找；appId 只说明调用来自哪个应用 */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        Object service = serviceName == null ? null : BOS_SERVICES.get(serviceName.toLowerCase());
        if (service == null) {
            throw new KDException(String.format("BOS 服务不存在：%s（应用 %s）", serviceName, appId));
        }
        return invoke(service, methodName, args);
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return (cloudId + "/" + appId + "/" + serviceName).toLowerCase();
    }

    private static Object invoke(Object service, String methodName, Object[] args) {
        Object[] actual = args == null ? new Object[0] : args;
        Method method = findMethod(service.getClass(), methodName, actual);
        if (method == null) {
            throw new KDException(String.format("服务 %s 没有可接受这些参数的方法 %s",
                    service.getClass().getName(), methodName));
        }
        try {
            return method.invoke(service, actual);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDException(String.valueOf(cause));
        } catch (IllegalAccessException e) {
            throw new KDException(e.getMessage());
        }
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < params.length && fits; i++) {
                fits = accepts(params[i], args[i]);
            }
            if (fits) {
                return method;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?> param, Object arg) {
        if (arg == null) {
            return !param.isPrimitive();
        }
        return box(param).isInstance(arg);
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return Float.class;
    }
}
