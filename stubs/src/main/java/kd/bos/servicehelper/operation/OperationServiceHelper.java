// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.servicehelper.operation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.service.operation.EntityOperateService;

/**
 * 执行实体操作：运行该实体为该操作登记的 EntityOperateService（宿主用 register 登记，clear 清空）。
 */
public class OperationServiceHelper {
    private static final Map<String, Class<? extends EntityOperateService>> OPERATIONS = new ConcurrentHashMap<>();

    public static void register(String entityNumber, String operateKey, Class<? extends EntityOperateService> type) {
        OPERATIONS.put(key(entityNumber, operateKey), type);
    }

    public static boolean isRegistered(String entityNumber, String operateKey) {
        return OPERATIONS.containsKey(key(entityNumber, operateKey));
    }

    public static void clear() {
        OPERATIONS.clear();
    }

    /** 未登记的操作抛出异常；服务抛出的受检异常转为 KDException */
    public static OperationResult executeOperate(String operateKey, String entityNumber, Object[] pks,
            OperateOption option) {
        Class<? extends EntityOperateService> type = OPERATIONS.get(key(entityNumber, operateKey));
        if (type == null) {
            throw new KDBizException(String.format("实体 %s 没有操作 %s。", entityNumber, operateKey));
        }
        EntityOperateService service;
        try {
            service = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(String.format("无法创建操作服务 %s：%s", type.getName(), e));
        }
        service.setEntityNumber(entityNumber);
        service.setOperateKey(operateKey);
        service.setOption(option);
        try {
            return service.excute(pks);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("operation", e.getMessage()));
        }
    }

    private static String key(String entityNumber, String operateKey) {
        return entityNumber + "#" + operateKey;
    }
}
