// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.impl.DataStore;

/**
 * 实体操作服务：excute(ids) 从存储读出本实体的这些数据（不存在的记为错误），依次运行 addDefaultValidator 给出的
 * 校验器，把通过校验的数据交给 executeOperate，返回结果（有错误时不成功，消息为第一条错误）。
 * 宿主用 setEntityNumber / setOperateKey / setOption 设好后调用。
 */
public abstract class EntityOperateService {
    private String entityNumber;
    private String operateKey;
    private OperateOption option = OperateOption.create();

    public OperationResult excute(Object[] ids) throws Exception {
        OperationResult result = new OperationResult();
        List<DynamicObject> dataEntities = new ArrayList<>();
        for (Object id : ids == null ? new Object[0] : ids) {
            DynamicObject obj = DataStore.get(entityNumber, id);
            if (obj == null) {
                result.addErrorInfo(new OperateErrorInfo(id, operateKey,
                        String.format("数据不存在（%s：%s）。", entityNumber, id)));
            } else {
                dataEntities.add(obj);
            }
        }
        List<AbstractValidator> validators = new ArrayList<>();
        addDefaultValidator(validators);
        Set<Object> failed = new HashSet<>();
        for (AbstractValidator validator : validators) {
            validator.setDataEntities(dataEntities.toArray(new DynamicObject[0]));
            validator.validate();
            for (IOperateInfo error : validator.getErrors()) {
                result.addErrorInfo(error);
                failed.add(DataStore.normalizeId(error.getPkValue()));
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            if (!failed.contains(DataStore.normalizeId(obj.getPkValue()))) {
                passed.add(obj);
            }
        }
        if (!passed.isEmpty()) {
            executeOperate(passed.toArray(new DynamicObject[0]));
        }
        boolean success = result.getAllErrorOrValidateInfo().isEmpty();
        result.setSuccess(success);
        if (!success) {
            result.setMessage(result.getAllErrorOrValidateInfo().get(0).getMessage());
        }
        return result;
    }

    protected void addDefaultValidator(List<AbstractValidator> validators) {
    }

    protected abstract void executeOperate(DynamicObject[] dataEntities);

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }
}
