/*
 * Reads approval settings and checks a batch of tasks before approval. getDecisionItemId goes from
 * the tasks to their bill type's child configuration ids through getBillChildIds, then collects
 * the decision items set there for an operation key. The two validators reject mixed batches: one
 * counts distinct bill types from getTaskBillInfo, the other counts distinct qualityjudge values
 * of the task types. Every call runs fresh queries; nothing is cached.
 */
package kd.bos.ext.ssc.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.ssc.enums.EntityName;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务审批校验及配置查询
 */
public class TaskApprevalPluginUtil {

    /**
     * 获取任务所属业务单据、任务类型下为该操作配置的决策项
     * @param operationKey 操作标识
     * @param taskIds 任务id
     * @return 决策项id，无配置时为空
     */
    public static List<Long> getDecisionItemId(String operationKey, List<Long> taskIds) {
        // A linked set drops duplicate items and keeps first-seen order.
        Set<Long> decisionItemIds = new LinkedHashSet<>(8);
        Set<Long> childIds = getBillChildIds(taskIds);
        // Without child configurations there is nothing to query, so an empty list is returned.
        if (childIds.isEmpty()) {
            return new ArrayList<>(decisionItemIds);
        }
        // 业务单据子配置的决策项分录
        DynamicObjectCollection rows = QueryServiceHelper.query("task_taskbill_child",
            "entryentitydecision.decisionitem decisionitem", new QFilter[] {new QFilter("id", "in", childIds),
                new QFilter("entryentitydecision.operationkey", "=", operationKey)});
        for (DynamicObject row : rows) {
            long decisionItemId = row.getLong("decisionitem");
            // Zero means the entry row has no decision item, so it is skipped.
            if (decisionItemId != 0L) {
                decisionItemIds.add(decisionItemId);
            }
        }
        return new ArrayList<>(decisionItemIds);
    }

    /**
     * 校验任务是否为同一业务单据
     */
    public static boolean beforeApprovalValidateBillType(List<Long> taskIds) {
        // Zero or one distinct bill type passes, so an empty id list is accepted too; two distinct
        // bill types fail.
        return getTaskBillInfo(taskIds).get("billtype").size() <= 1;
    }

    /**
     * 校验任务是否为同一种类的任务类型
     */
    public static boolean beforeApprovalValidateTaskType(List<Long> taskIds) {
        Set<String> qualityJudges = new LinkedHashSet<>(4);
        DynamicObjectCollection tasks = QueryServiceHelper.query(EntityName.ENTITY_TASK,
            "id,tasktypeid.qualityjudge qualityjudge", new QFilter[] {new QFilter("id", "in", taskIds)});
        for (DynamicObject task : tasks) {
            // Tasks are grouped by their task type's qualityjudge value, not by task type id, so
            // two types with the same value pass together.
            qualityJudges.add(task.getString("qualityjudge"));
        }
        return qualityJudges.size() <= 1;
    }

    /**
     * 获取任务的共享中心、业务单据和任务类型（去重）
     * @param taskIds 任务id
     * @return key：sscid、billtype、tasktypeid
     */
    public static Map<String, List<Long>> getTaskBillInfo(List<Long> taskIds) {
        // Linked sets keep each id once in query order; for example, tasks in centres 100, 100 and
        // 101 give sscid [100, 101].
        Set<Long> sscIds = new LinkedHashSet<>(4);
        Set<Long> billTypes = new LinkedHashSet<>(4);
        Set<Long> taskTypes = new LinkedHashSet<>(4);
        DynamicObjectCollection tasks = QueryServiceHelper.query(EntityName.ENTITY_TASK, "id,sscid,billtype,tasktypeid",
            new QFilter[] {new QFilter("id", "in", taskIds)});
        for (DynamicObject task : tasks) {
            sscIds.add(task.getLong("sscid"));
            billTypes.add(task.getLong("billtype"));
            taskTypes.add(task.getLong("tasktypeid"));
        }
        // All three keys are always present, with empty lists when no task matched.
        Map<String, List<Long>> billInfo = new HashMap<>(4);
        billInfo.put("sscid", new ArrayList<>(sscIds));
        billInfo.put("billtype", new ArrayList<>(billTypes));
        billInfo.put("tasktypeid", new ArrayList<>(taskTypes));
        return billInfo;
    }

    /**
     * 任务对应的业务单据子配置（业务单据分录中任务类型对应的 childpkid）
     */
    private static Set<Long> getBillChildIds(List<Long> taskIds) {
        Set<Long> childIds = new LinkedHashSet<>(4);
        DynamicObjectCollection tasks = QueryServiceHelper.query(EntityName.ENTITY_TASK, "id,tasktypeid",
            new QFilter[] {new QFilter("id", "in", taskIds)});
        // One query per task, because each task's own task type selects its bill entry row; a
        // batch of n tasks costs n+1 queries.
        for (DynamicObject task : tasks) {
            QFilter idFilter = new QFilter("id", "=", task.getLong("id"));
            QFilter taskTypeFilter = new QFilter("billtype.entryentity.tasktype", "=", task.getLong("tasktypeid"));
            DynamicObjectCollection rows = QueryServiceHelper.query(EntityName.ENTITY_TASK,
                "billtype.entryentity.childpkid childpkid", new QFilter[] {idFilter, taskTypeFilter});
            for (DynamicObject row : rows) {
                childIds.add(row.getLong("childpkid"));
            }
        }
        return childIds;
    }
}
