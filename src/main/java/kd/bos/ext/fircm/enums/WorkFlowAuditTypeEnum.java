/*
 * Maps the two workflow audit outcomes to string codes: approve is "1" and reject is "0".
 */
package kd.bos.ext.fircm.enums;

/**
 * 工作流审批类型
 */
public enum WorkFlowAuditTypeEnum {

    /**
     * 审批通过
     */
    APPROVE("1"),
    /**
     * 审批驳回
     */
    REJECT("0");

    private String code;

    WorkFlowAuditTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
