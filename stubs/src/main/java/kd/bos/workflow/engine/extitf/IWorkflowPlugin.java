// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

/**
 * 流程插件：引擎在其挂接的时机调用 notify，撤回时调用 notifyByWithdraw。
 */
public interface IWorkflowPlugin {

    default void notify(AgentExecution execution) {
    }

    default void notifyByWithdraw(AgentExecution execution) {
    }
}
