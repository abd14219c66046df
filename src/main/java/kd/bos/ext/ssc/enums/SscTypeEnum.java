/*
 * Maps each shared service center type to a one-digit string code, read back through getType.
 */
package kd.bos.ext.ssc.enums;

/**
 * 共享中心类型
 */
public enum SscTypeEnum {

    /**
     * 通用共享中心
     */
    GENERAL("1"),
    /**
     * 资金共享中心
     */
    FI("2"),
    /**
     * 人力共享中心
     */
    HR("3");

    private String type;

    public String getType() {
        return type;
    }

    SscTypeEnum(String type) {
        this.type = type;
    }


}
