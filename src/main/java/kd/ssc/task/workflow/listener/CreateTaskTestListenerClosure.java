/*
 * Defers creation of workflow shared tasks until the surrounding database transaction commits. The
 * constructor captures the bill, bill type, candidate task type ids, workflow id, entity number,
 * creation mode and task level. onCommitted later narrows the task types and passes them to the
 * owning listener's createTaskOfWF. Only billId, billTypeId, the chosen task type ids and
 * workFlowId reach that call; entityNumber, createTaskModel and isParTask appear only in the log
 * line.
 */
package kd.ssc.task.workflow.listener;

import java.util.HashSet;

import kd.bos.db.tx.CommitListener;

/**
 * 工作流事务提交后创建共享任务
 */
public class CreateTaskTestListenerClosure implements CommitListener {

    private final CreateTaskTestListener listener;

    private final boolean isParTask;

    private final String billId;

    private final Long billTypeId;

    private final HashSet<Long> taskTypeIds;

    private final long workFlowId;

    private final String entityNumber;

    private final String createTaskModel;

    private final int taskLevel;

    public CreateTaskTestListenerClosure(CreateTaskTestListener listener, boolean isParTask, String billId,
        Long billTypeId, HashSet<Long> taskTypeIds, long workFlowId, String entityNumber, String createTaskModel,
        int taskLevel) {
        this.listener = listener;
        this.isParTask = isParTask;
        this.billId = billId;
        this.billTypeId = billTypeId;
        // The set is stored by reference, so changes the caller makes to it before the commit are
        // seen by onCommitted.
        this.taskTypeIds = taskTypeIds;
        this.workFlowId = workFlowId;
        this.entityNumber = entityNumber;
        this.createTaskModel = createTaskModel;
        this.taskLevel = taskLevel;
    }

    @Override
    public void onCommitted() {
        // Starts from the captured set itself, not a copy, so without a level filter that same set
        // object goes to createTaskOfWF.
        HashSet<Long> createTaskTypeIds = taskTypeIds;
        // 配置了任务级次时，只创建该级次的任务类型
        if (taskLevel >= 0) {
            createTaskTypeIds = listener.matchTaskTypeByTaskLevel(taskTypeIds, taskLevel);
        }
        CreateTaskTestListener.LOG.info("--CreateTaskTestListener--事务提交后创建共享任务：billId = {}, "
            + "entityNumber = {}, billTypeId = {}, createTaskModel = {}, isParTask = {}, taskLevel = {}, "
            + "taskTypeIds = {}", billId, entityNumber, billTypeId, createTaskModel, isParTask, taskLevel, createTaskTypeIds);
        listener.createTaskOfWF(billId, billTypeId, createTaskTypeIds, workFlowId);
    }
}
