// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 处理一个流程任务时的上下文：正在处理的任务。
 */
public class AgentTaskHandleContext {
    private TaskInfo task;

    public AgentTaskHandleContext() {
    }

    public AgentTaskHandleContext(TaskInfo task) {
        this.task = task;
    }

    public TaskInfo getTask() {
        return task;
    }
}
