// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.servicehelper.operation;


import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.service.operation.EntityOperateService;

/**
 * 执行实体操作：运行该实体的元数据（EntityMetadataCache 中登记的 MainEntityType）为该操作指定的 EntityOperateService。
 */
public class OperationServiceHelper {
    /** 未登记的操作抛出异常；服务抛出的受检异常转为 KDException */
    public static OperationResult executeOperate(String operateKey, String entityNumber, Object[] pks,
            OperateOption option) {
        Class<?> type = EntityMetadataCache.getDataEntityType(entityNumber).getOperationServiceClass(operateKey);
        if (type == null) {
            throw new KDBizException(String.format("实体 %s 没有操作 %s。", entityNumber, operateKey));
        }
        EntityOperateService service;
        try {
            service = (EntityOperateService) type.getDeclaredConstructor().newInstance();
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
}
