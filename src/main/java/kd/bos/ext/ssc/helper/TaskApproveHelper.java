/*
 * After approval, finds the history task created from the given task and passes it, with the
 * operation key and credit parameters, to TaskCreditHelper to update the workflow variable.
 */
package kd.bos.ext.ssc.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.ssc.enums.EntityName;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务审批辅助
 */
public class TaskApproveHelper {

    private static final Log log = LogFactory.getLog(TaskApproveHelper.class);

    /**
     * 审批后把兹信扣分信息写入流程变量
     * @param operationKey 操作标识：bar_pass、bd_nopass
     * @param creditMap 兹信参数
     * @param taskId 任务id（审批后为历史任务的来源任务）
     */
    public static void creditSetWfVariable(String operationKey, Map<String, String> creditMap, Long taskId) {
        // The history task is found through sourcetaskid, so it exists only once approval has
        // created it from this task.
        DynamicObject taskInfo = QueryServiceHelper.queryOne(EntityName.ENTITY_TASKHISTORY, "id,subject,assignid",
            new QFilter[] {new QFilter("sourcetaskid", "=", taskId)});
        // Without a history task nothing is written; the method logs and returns without an
        // exception.
        if (taskInfo == null) {
            log.info("未查询到历史任务，不处理兹信流程变量，taskId = {}", taskId);
            return;
        }
        TaskCreditHelper.updateWfVariableByTaskId(operationKey, creditMap, taskInfo);
    }
}
