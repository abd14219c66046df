/*
 * Writes a quality-check pending record that logs a cancel operation for a task, with the operator
 * and the current time.
 */
package kd.bos.ext.ssc.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.ssc.enums.EntityName;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 质检暂挂记录
 */
public class TaskQcPendingRecordHelper {

    // 操作类型：取消暂挂
    private static final String OPERATION_CANCEL = "2";

    /**
     * 保存取消暂挂记录
     * @param taskId 任务id
     * @param userId 操作人
     */
    public static void savePendingCancelRecord(long taskId, long userId) {
        // Every call creates and saves a new record; earlier records for the same task are not
        // touched.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(EntityName.TASK_QCPENDING_RECORD);
        record.set("taskid", taskId);
        record.set("operator", userId);
        record.set("operationtype", OPERATION_CANCEL);
        // operatetime is the server time at the moment of the call.
        record.set("operatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {record});
    }
}
