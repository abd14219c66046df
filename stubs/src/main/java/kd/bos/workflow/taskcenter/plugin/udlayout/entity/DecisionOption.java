// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

/**
 * The decision chosen on the approval page; auditType such as "approve", "reject", "terminate".
 */
public class DecisionOption {

    private final String auditType;

    public DecisionOption(String auditType) {
        this.auditType = auditType;
    }

    public String getAuditType() {
        return auditType;
    }
}
