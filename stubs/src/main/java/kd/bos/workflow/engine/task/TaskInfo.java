// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.workflow.engine.task;

/**
 * 一个流程任务（存储中 wf_task 的一行）：类别（AuditTask、YunzhijiaTask ...）与节点控制参数（JSON 文本）。
 */
public class TaskInfo {
    private String category;
    private String control;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }
}
