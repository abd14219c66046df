/*
 * Mutable bean that carries one set of deduction parameters between callers: three string keys for
 * the bill and two long ids, one for the user and one for the history task. Setters store values
 * as given, without checks, so unset strings read as null and unset ids read as 0.
 */
package kd.ssc.task.workflow.dto;

/**
 * 兹信扣分参数
 */
public class CreditPointDTO {

    // 单据id
    private String billId;

    // 单据编号
    private String billNo;

    // 单据实体标识
    private String billNumber;

    // 扣分对象（用户）
    private long userId;

    // 历史任务id
    private long hisTaskId;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getHisTaskId() {
        return hisTaskId;
    }

    public void setHisTaskId(long hisTaskId) {
        this.hisTaskId = hisTaskId;
    }

    @Override
    public String toString() {
        // A null string prints inside its quotes as 'null', so here it cannot be told apart from
        // the text null.
        return "CreditPointDTO{billId='" + billId + "', billNo='" + billNo + "', billNumber='" + billNumber
            + "', userId=" + userId + ", hisTaskId=" + hisTaskId + "}";
    }
}
