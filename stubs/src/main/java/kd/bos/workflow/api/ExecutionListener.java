// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * 流程节点的执行监听：流转时 notify，撤回时 notifyByWithdraw。
 */
public interface ExecutionListener extends Serializable {

    void notify(AgentExecution execution);

    default void notifyByWithdraw(AgentExecution execution) {
    }
}
