/*
 * Groups the ApproveTaskResult entries recorded under one workflow node, which is identified by a
 * node id and a node name.
 */
package kd.bos.ext.fircm.dto;

import java.util.List;

/**
 * 工作流节点兹信记录
 */
public class WorkFlowNodeCreditRecordDto {

    // 流程节点标识
    private String flowNodeId;

    // 流程节点名称
    private String flowNodeName;

    // 节点下的审批结果
    private List<ApproveTaskResult> results;

    /**
     * No-arg constructor; all three fields stay null until the setters fill them.
     */
    public WorkFlowNodeCreditRecordDto() {
    }

    /**
     * Keeps the passed results list by reference, with no copy and no null check.
     */
    public WorkFlowNodeCreditRecordDto(String flowNodeId, String flowNodeName, List<ApproveTaskResult> results) {
        this.flowNodeId = flowNodeId;
        this.flowNodeName = flowNodeName;
        this.results = results;
    }

    public String getFlowNodeId() {
        return flowNodeId;
    }

    public void setFlowNodeId(String flowNodeId) {
        this.flowNodeId = flowNodeId;
    }

    public String getFlowNodeName() {
        return flowNodeName;
    }

    public void setFlowNodeName(String flowNodeName) {
        this.flowNodeName = flowNodeName;
    }

    public List<ApproveTaskResult> getResults() {
        return results;
    }

    public void setResults(List<ApproveTaskResult> results) {
        this.results = results;
    }
}
