/*
 * Holds one approval outcome for a shared task: the task id, an audit type string, a description
 * and the list of rule ids deducted for it, filled through either the full constructor or the
 * setters.
 */
package kd.bos.ext.fircm.dto;

import java.util.List;

/**
 * 共享任务审批结果（兹信扣分项）
 */
public class ApproveTaskResult {

    // 兹信扣分项
    private List<Long> ruleIds;

    // 审批类型
    private String auditType;

    // 描述
    private String description;

    // 共享任务id
    private long taskId;

    /**
     * Leaves ruleIds, auditType and description null and taskId 0 until the setters fill them.
     */
    public ApproveTaskResult() {
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show here.
     */
    public ApproveTaskResult(List<Long> ruleIds, String auditType, String description, long taskId) {
        this.ruleIds = ruleIds;
        this.auditType = auditType;
        this.description = description;
        this.taskId = taskId;
    }

    public List<Long> getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(List<Long> ruleIds) {
        this.ruleIds = ruleIds;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }
}
