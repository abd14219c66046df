/*
 * Handles failure reasons for tasks. getWithdrawalIdBybilltypeAndTasktype finds the reasons
 * configured for a bill type and task type through the bill's child configuration. The unpass
 * detail table is changed with SQL on the ssc route: delete clears a task's rows and save inserts
 * one row per reason, so calling delete before save replaces the set. saveTaskUnpass also stores
 * the reason ids as JSON on the task itself.
 */
package kd.bos.ext.ssc.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.ssc.enums.EntityName;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 不通过原因选择
 */
public class WithdrawalSelectorUtil {

    private static final Log log = LogFactory.getLog(WithdrawalSelectorUtil.class);

    /**
     * Parameterised statement; the task id is bound, not concatenated.
     */
    private static final String DELETE_UNPASS_SQL = "DELETE FROM t_tk_withdrawal_unpass WHERE ftask = ?";

    /**
     * Both the task id and the reason id are bound as parameters.
     */
    private static final String INSERT_UNPASS_SQL = "INSERT INTO t_tk_withdrawal_unpass (ftask, fwithdrawal) VALUES (?, ?)";

    /**
     * 获取业务单据、任务类型下配置的不通过原因
     * @param billType 业务单据id
     * @param taskType 任务类型id
     * @return 不通过原因id
     */
    public Set<Long> getWithdrawalIdBybilltypeAndTasktype(Long billType, Long taskType) {
        Set<Long> withdrawalIds = new HashSet<>(8);
        // 业务单据分录中任务类型对应的子配置
        DynamicObjectCollection bills = QueryServiceHelper.query(EntityName.ENTITY_TASKBILL,
            "entryentity.childpkid childpkid", new QFilter[] {new QFilter("id", "=", billType),
                new QFilter("entryentity.tasktype", "=", taskType)});
        // A set, so a child id repeated across entry rows is queried once.
        Set<Long> childIds = new HashSet<>(4);
        for (DynamicObject bill : bills) {
            childIds.add(bill.getLong("childpkid"));
        }
        // No child configuration for this pair means no reasons, so the empty set is returned.
        if (childIds.isEmpty()) {
            return withdrawalIds;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("task_taskbill_child",
            "entryentitywithdrawal.withdrawal withdrawal", new QFilter[] {new QFilter("id", "in", childIds)});
        for (DynamicObject row : rows) {
            long withdrawalId = row.getLong("withdrawal");
            // Zero ids from entry rows without a reason are left out.
            if (withdrawalId != 0L) {
                withdrawalIds.add(withdrawalId);
            }
        }
        return withdrawalIds;
    }

    /**
     * 删除任务的不通过原因明细
     * @param taskId 任务id
     */
    public void deleteTaskWithdrawalUnpassById(Long taskId) {
        DB.execute(DBRoute.of("ssc"), DELETE_UNPASS_SQL, new Object[] {taskId});
    }

    /**
     * 保存任务的不通过原因明细
     * @param withdrawalIds 不通过原因id
     * @param taskId 任务id
     */
    public void saveTaskWithdrawalUnpass(List<Long> withdrawalIds, Long taskId) {
        // One statement per reason, each run on its own; rows already stored for the task stay
        // unless delete ran first.
        for (Long withdrawalId : withdrawalIds) {
            DB.execute(DBRoute.of("ssc"), INSERT_UNPASS_SQL, new Object[] {taskId, withdrawalId});
        }
    }

    /**
     * 任务上记录不通过原因
     * @param withdrawalIds 不通过原因id
     * @param taskId 任务id
     */
    public void saveTaskUnpass(List<Long> withdrawalIds, Long taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, EntityName.ENTITY_TASK, "id,unpassreasondata");
        // A missing task is only logged; nothing is saved.
        if (task == null) {
            log.info("任务不存在，taskId = {}", taskId);
            return;
        }
        // The whole list is serialized as JSON and replaces any earlier value.
        task.set("unpassreasondata", SerializationUtils.toJsonString(withdrawalIds));
        SaveServiceHelper.save(new DynamicObject[] {task});
    }
}
