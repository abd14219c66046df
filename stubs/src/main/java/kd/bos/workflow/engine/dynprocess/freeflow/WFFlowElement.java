// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * 流程定义中的一个节点（来自存储中的 wf_procelement 行）：编码、名称、节点类型。
 */
public class WFFlowElement {
    private String id;
    private String name;
    private String type;

    public WFFlowElement() {
    }

    public WFFlowElement(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }
}
