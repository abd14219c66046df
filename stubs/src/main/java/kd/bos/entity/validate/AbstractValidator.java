// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 操作校验器：操作服务把要操作的数据交给它，validate() 对不合格的数据 addErrorMessage。
 */
public abstract class AbstractValidator {
    /**
     * The platform's validator works on ExtendedDataEntity rows, not on bare DynamicObject.
     */
    private DynamicObject[] dataEntities = new DynamicObject[0];
    private final List<IOperateInfo> errors = new ArrayList<>();

    public abstract void validate();

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities == null ? new DynamicObject[0] : dataEntities;
    }

    protected void addErrorMessage(DynamicObject dataEntity, String message) {
        errors.add(new OperateErrorInfo(dataEntity == null ? null : dataEntity.getPkValue(),
                getClass().getSimpleName(), message));
    }

    public List<IOperateInfo> getErrors() {
        return errors;
    }
}
