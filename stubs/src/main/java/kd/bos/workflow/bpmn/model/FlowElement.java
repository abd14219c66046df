// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.workflow.bpmn.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程图上的一个元素：是否加签，以及节点上配置的自定义属性。
 */
public class FlowElement {
    private boolean addSign;
    private final Map<String, Object> customProps = new HashMap<>();

    public boolean isAddSign() {
        return addSign;
    }

    public void setAddSign(boolean addSign) {
        this.addSign = addSign;
    }

    public Object getCustomPropValue(String key) {
        return customProps.get(key);
    }

    public void setCustomPropValue(String key, Object value) {
        customProps.put(key, value);
    }
}
