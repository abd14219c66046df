// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * 流程定义中的一个节点（来自存储中的 wf_procelement 行）的节点类型。
 */
public class WFFlowElement {
    private final String type;

    public WFFlowElement(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
