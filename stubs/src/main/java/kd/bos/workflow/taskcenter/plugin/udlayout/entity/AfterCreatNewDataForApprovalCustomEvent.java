// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;

/**
 * The approval page's data was created: the node (flow element) and the task being handled.
 */
public class AfterCreatNewDataForApprovalCustomEvent {

    private final FlowElement flowElement;
    private final AgentTaskHandleContext context;

    public AfterCreatNewDataForApprovalCustomEvent(FlowElement flowElement, AgentTaskHandleContext context) {
        this.flowElement = flowElement;
        this.context = context;
    }

    public FlowElement getFlowElement() {
        return flowElement;
    }

    public AgentTaskHandleContext getContext() {
        return context;
    }
}
