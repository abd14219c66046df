// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.workflow.api.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * AgentExecution 的一个朴素实现，由宿主用 setter 填写。流程变量存放在存储的 wf_variable 行
 * {processinstanceid, name, value(文本)}；未给出流程实例时放在本对象里。
 */
public class AgentExecutionImpl implements AgentExecution {
    private static final String VARIABLE_ENTITY = "wf_variable";
    private String businessKey;
    private Long currentTaskId;
    private Long processInstanceId;
    private Long processDefinitionId;
    private String entityNumber;
    private FlowElement currentFlowElement;
    private final Map<String, Object> localVariables = new HashMap<>();

    @Override
    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public Long getCurrentTaskId() {
        return currentTaskId;
    }

    public void setCurrentTaskId(Long currentTaskId) {
        this.currentTaskId = currentTaskId;
    }

    @Override
    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public FlowElement getCurrentFlowElement() {
        return currentFlowElement;
    }

    public void setCurrentFlowElement(FlowElement currentFlowElement) {
        this.currentFlowElement = currentFlowElement;
    }

    @Override
    public Object getVariable(String name) {
        if (processInstanceId == null) {
            return localVariables.get(name);
        }
        List<DynamicObject> rows = findVariable(name);
        return rows.isEmpty() ? null : rows.get(0).get("value");
    }

    /** 值以文本保存；null 删除该变量 */
    @Override
    public void setVariable(String name, Object value) {
        if (processInstanceId == null) {
            localVariables.put(name, value);
            return;
        }
        List<DynamicObject> rows = findVariable(name);
        if (value == null) {
            for (DynamicObject row : rows) {
                DataStore.delete(VARIABLE_ENTITY, row.getPkValue());
            }
            return;
        }
        DynamicObject row = rows.isEmpty()
                ? new DynamicObject(EntityMetadataCache.getDataEntityType(VARIABLE_ENTITY)) : rows.get(0);
        row.set("processinstanceid", processInstanceId);
        row.set("name", name);
        row.set("value", String.valueOf(value));
        DataStore.save(row);
    }

    private List<DynamicObject> findVariable(String name) {
        return DataStore.find(VARIABLE_ENTITY, new QFilter[] {
            new QFilter("processinstanceid", "=", processInstanceId), new QFilter("name", "=", name) });
    }
}
