// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作结果：是否成功、消息、各数据的错误或校验信息。
 * 未明确设置成功与否时，没有错误信息即为成功。
 */
public class OperationResult {
    private Boolean success;
    private String message;
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success != null ? success : allErrorOrValidateInfo.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public void addErrorInfo(IOperateInfo info) {
        allErrorOrValidateInfo.add(info);
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + isSuccess() + ", message=" + message + ", errors="
                + allErrorOrValidateInfo + "}";
    }
}
