// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 表单操作：在某页面上执行某操作。宿主设置视图、操作、实体与选项后调用 execute()。
 * 默认的 invokeOperation() 对页面单据的主键执行该实体的这个操作。
 */
public class DefaultDynamicFormOperate {
    private IFormView view;
    private String operateKey;
    private String entityId;
    private OperateOption option = OperateOption.create();

    public OperationResult execute() {
        return invokeOperation();
    }

    protected OperationResult invokeOperation() {
        Object pk = ((IBillModel) view.getModel()).getPKValue();
        return OperationServiceHelper.executeOperate(operateKey, entityId, new Object[] {pk}, option);
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }
}
