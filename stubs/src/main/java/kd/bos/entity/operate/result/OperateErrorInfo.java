// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.operate.result;

/**
 * 一条操作错误：数据主键、标题（出错的环节）与消息。
 */
public class OperateErrorInfo implements IOperateInfo {
    private Object pkValue;
    private String title;
    private String message;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String title, String message) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return pkValue + ": " + message;
    }
}
