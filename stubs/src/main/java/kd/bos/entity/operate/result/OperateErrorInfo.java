// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.operate.result;

/**
 * 一条操作错误：数据主键、标题（出错的环节）与消息。
 */
public class OperateErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String title;
    private final String message;

    public OperateErrorInfo(Object pkValue, String title, String message) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return pkValue + ": " + message;
    }
}
