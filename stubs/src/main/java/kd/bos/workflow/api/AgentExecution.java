// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.workflow.api;

import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * 流程执行到某个节点时交给插件的上下文。
 */
public interface AgentExecution {

    String getBusinessKey();

    Long getCurrentTaskId();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    String getEntityNumber();

    Object getVariable(String name);

    void setVariable(String name, Object value);

    FlowElement getCurrentFlowElement();
}
