// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 表单操作：在某页面上执行某操作。宿主设置视图、操作、实体与选项后调用 execute()。
 * 默认的 invokeOperation()：实体为该操作登记了实体操作服务时，对页面单据的主键执行它；
 * 否则是没有后台工作的界面操作，结果为成功。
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
        IDataModel model = view == null ? null : view.getModel();
        Object pk = model instanceof IBillModel ? ((IBillModel) model).getPKValue() : null;
        if (pk != null && OperationServiceHelper.isRegistered(entityId, operateKey)) {
            return OperationServiceHelper.executeOperate(operateKey, entityId, new Object[] {pk}, option);
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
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
