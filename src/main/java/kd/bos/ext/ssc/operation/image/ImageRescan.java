/*
 * Re-executes the current operate key on the open bill through the operation service, but skips it
 * with a success message when an auditnumber variable is present and lacks rescan.
 */
package kd.bos.ext.ssc.operation.image;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ImageRescan extends DefaultDynamicFormOperate{
    @Override
    protected OperationResult invokeOperation() {
        // Only the single primary key of the bill shown in the view is passed to the service.
        Object pkValue = ((IBillModel) getView().getModel()).getPKValue();
        Map<String, String> variables = getOption().getVariables();
        if (variables.containsKey("auditnumber")) {
            if (!variables.get("auditnumber").toLowerCase().contains("rescan")) {
                OperationResult operationResult = new OperationResult();
                operationResult.setMessage(ResManager.loadKDString("工作流不执行退扫操作。","SscWorkFlowFormatPlugin_7",
                        "bos-ext-ssc",new Object[0]));
                // Success is returned even though nothing ran, so callers see no failure.
                operationResult.setSuccess(true);
                return operationResult;
            }else {
                // This path returns the service result as is, with no notification shown.
                return OperationServiceHelper.executeOperate(this.getOperateKey(), this.getEntityId(), new Object[]{pkValue},this.getOption());
            }
        }else {
            OperationResult operationResult = OperationServiceHelper.executeOperate(this.getOperateKey(), this.getEntityId(), new Object[]{pkValue},this.getOption());
            // Only calls without an auditnumber variable show a failure message to the user.
            if (!operationResult.isSuccess()) {
                this.getView().showErrorNotification(operationResult.getMessage());
            }
            return operationResult;
        }
    }
}
