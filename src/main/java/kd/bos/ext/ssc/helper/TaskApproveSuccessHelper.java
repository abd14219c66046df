/*
 * Post-approval helpers that work on a task's history record and its check results.
 * getTaskHistoryDo finds the history task by source task id. creditSubScore takes that result and,
 * depending on the operation code, hands the credit map to TaskCreditHelper.
 * saveArtiCheckPointInfo keeps one record per task of which manual check points were ticked, and
 * updateTaskIdMap groups task ids by shared centre.
 */
package kd.bos.ext.ssc.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.ssc.enums.EntityName;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务审批成功后的处理
 */
public class TaskApproveSuccessHelper {

    private static final Log log = LogFactory.getLog(TaskApproveSuccessHelper.class);

    private static final String ENTITY_ARTICHECKPOINTRECORD = "task_articheckpointrecord";

    /**
     * 查询任务审批后生成的历史任务
     * @param taskId 任务id
     * @return 历史任务，不存在时为null
     */
    public static DynamicObject getTaskHistoryDo(Long taskId) {
        // queryOne gives the single row whose sourcetaskid matches, or null when approval has
        // produced none for this task.
        return QueryServiceHelper.queryOne(EntityName.ENTITY_TASKHISTORY,
            "id,sourcetaskid,billid,billnumber,billtype,tasktypeid,sscid,subject,assignid,state",
            new QFilter[] {new QFilter("sourcetaskid", "=", taskId)});
    }

    /**
     * 保存任务的人工检查项勾选情况，未传入检查项时不处理
     * @param taskId 任务id
     * @param checkPoints 检查项id -> 是否勾选
     * @param operation 操作：1通过，2不通过
     */
    public static void saveArtiCheckPointInfo(Long taskId, Map<Long, Boolean> checkPoints, String operation) {
        // Null or empty input leaves any stored record unchanged.
        if (checkPoints == null || checkPoints.isEmpty()) {
            return;
        }
        // taskid is stored as text, so the long id is converted once and used both for the lookup
        // and for a new record.
        String taskIdStr = String.valueOf(taskId);
        DynamicObject record = BusinessDataServiceHelper.loadSingle(ENTITY_ARTICHECKPOINTRECORD,
            "id,taskid,iscontented,operation,entryentityarticheck", new QFilter[] {new QFilter("taskid", "=", taskIdStr)});
        // Keeps one record per task: an existing record is reused and overwritten, otherwise a new
        // one is created.
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(ENTITY_ARTICHECKPOINTRECORD);
            record.set("taskid", taskIdStr);
        }
        // The entry rows are rebuilt from scratch, so check points absent from this call drop out
        // of the record.
        DynamicObjectCollection entries = new DynamicObjectCollection();
        boolean contented = true;
        for (Map.Entry<Long, Boolean> checkPoint : checkPoints.entrySet()) {
            // A null value counts as not ticked.
            boolean selected = Boolean.TRUE.equals(checkPoint.getValue());
            DynamicObject entry = entries.addNew();
            entry.set("articheck", checkPoint.getKey());
            entry.set("isselected", selected);
            // iscontented ends true only when every check point is ticked; for example {7: true,
            // 8: false} gives false.
            contented = contented && selected;
        }
        record.set("entryentityarticheck", entries);
        record.set("iscontented", contented);
        record.set("operation", operation);
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * 兹信扣分：通过但有差错时扣分并记录违规项，不通过时按不通过原因扣分
     * @param operation 操作：1通过，2不通过
     * @param historyTask 历史任务
     * @param creditMap 兹信参数
     */
    public static void creditSubScore(String operation, DynamicObject historyTask, Map<String, String> creditMap) {
        if (historyTask == null) {
            log.info("未查询到历史任务，不处理兹信扣分");
            return;
        }
        long historyTaskId = historyTask.getLong("id");
        // Operation "1" deducts for a pass with errors and records the broken rules, "2" deducts
        // by failure reasons, and any other code does nothing.
        if ("1".equals(operation)) {
            TaskCreditHelper.passedButFlawed(creditMap, historyTaskId);
            TaskCreditHelper.saveBreakRuleRecord(historyTaskId, creditMap);
        } else if ("2".equals(operation)) {
            TaskCreditHelper.approvalFailed(creditMap, historyTaskId);
        }
    }

    /**
     * 按共享中心归集任务id
     * @param taskIdMap 共享中心 -> 任务id
     * @param sscId 共享中心id
     * @param taskId 任务id
     */
    public static void updateTaskIdMap(Map<Long, List<Long>> taskIdMap, Long sscId, Long taskId) {
        // Creates the list the first time a shared centre appears, so repeated calls append task
        // ids in call order.
        taskIdMap.computeIfAbsent(sscId, k -> new ArrayList<>(8)).add(taskId);
    }
}
