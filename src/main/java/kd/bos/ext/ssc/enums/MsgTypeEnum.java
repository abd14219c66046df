/*
 * Gives each message kind returned by the task service a string value: warn "1", error "2", popup
 * "3".
 */
package kd.bos.ext.ssc.enums;

/**
 * 任务服务返回的提示类型
 */
public enum MsgTypeEnum {

    /**
     * 警告
     */
    WARN("1"),
    /**
     * 错误
     */
    ERROR("2"),
    /**
     * 弹框
     */
    POP("3");

    private String value;

    MsgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
