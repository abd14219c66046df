// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.mservice.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;

/**
 * 表单服务（BOS 的 FormService）的替身。
 * invokeOperationFromService(pageId, operateKey, variables)：在该页面的视图上以这些变量为操作选项执行操作，
 * 回答 {"actionResult": 操作期间该页面发给客户端的命令（ClientViewProxy.Call 的列表，可为空）,
 * "operationResult": 操作结果}；页面不存在时抛出异常。
 */
public class FormService {

    public Map<String, Object> invokeOperationFromService(String pageId, String operateKey,
            Map<String, String> variables) {
        FormView view = FormView.getView(pageId);
        if (view == null) {
            throw new KDException(String.format("页面不存在或已关闭：%s", pageId));
        }
        OperateOption option = OperateOption.create();
        if (variables != null) {
            for (Map.Entry<String, String> variable : variables.entrySet()) {
                option.setVariableValue(variable.getKey(), variable.getValue());
            }
        }
        List<ClientViewProxy.Call> calls = view.getClientViewProxy().getCalls();
        int before = calls.size();
        OperationResult result = view.invokeOperation(operateKey, option);
        List<Object> actions = new ArrayList<>(calls.subList(before, calls.size()));
        Map<String, Object> answer = new HashMap<>();
        answer.put("actionResult", actions);
        answer.put("operationResult", result);
        return answer;
    }
}
