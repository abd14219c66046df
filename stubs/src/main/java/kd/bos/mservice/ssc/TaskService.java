// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.mservice.ssc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 共享任务服务（ssc/task 与 ssc/hstc 的 ITaskService）的替身，数据都在存储中：
 * task_task（进行中的任务）、task_taskhistory（已处理的任务）、task_taskbill（业务单据配置）、task_tasktype（任务类型）。
 * 失败的回答为 {"success":"false","msg":...,"msgType":"1"（提示）或 "2"（错误）}，成功为 {"success":"true",...}。
 * <ul>
 * <li>createTaskByWf(taskTypeId, billTypeId, billId, taskLevelId, subject, billNumber, parentTaskId, assignId)：
 * 为工作流任务 assignId 建一条待处理任务（state "13"，pooltype "1"，billid、billtype、tasktypeid、sscid（业务单据的
 * sscid）、assignid、billnumber（空时取单据 billno）、subject（空时为"业务单据名称 单据编号"）、creator（单据的）、
 * tasklevelid、parenttaskid（大于 0 时）、createtime），返回其 id；任务类型、业务单据配置或单据（bindbill.number
 * 实体中的 billId）不存在时返回 0；同一工作流任务、同一任务类型已有未完成任务时返回该任务 id。</li>
 * <li>taskApproveSubmit({taskId, operation "1" 通过 / "2" 不通过, currentPersonId, opinion, innerMsg, withdrawal,
 * withdrawalIdList, decisionItem, curDecisionItem, ...})：通过只对状态 13、7 的任务，不通过对 13、7、2；任务已分给他人
 * （personid 与 currentPersonId 都非 0 且不同）时拒绝。写一条 task_taskhistory（任务的副本，新 id，sourcetaskid =
 * 任务 id，state "3" / "4"，pooltype "2"，apprevalmessage、innermsg、unpassreasondesc、withdrawalids（JSON）、
 * decisionitem、auditorid、audittime），删除 task_task 行；工作流任务（assignid）仍在 wf_task 中时以 Consent / Reject
 * 办结它。回答 data {historyTaskId}。</li>
 * <li>taskApproveByPend({taskId, pendingOpinionList, reason, currentPersonId})：状态 13、7 的任务暂挂：state "0"，
 * pendingopinion = reason，pendingreasonids（JSON），pauseuserid，pausetime。没有原因时拒绝。</li>
 * <li>taskApproveByCancelPend({taskId, currentPersonId})：状态 0 的任务回到 "13"，清空 pendingopinion。</li>
 * <li>deleteTaskAfterProcessAbandon(sscId, taskIds)：删除其中属于该共享中心（sscid）的未完成任务（pooltype 不为 "2"），
 * 返回删除了的 id。</li>
 * <li>taskWithdrawFromSSC(billId, wfTaskId)：删除该单据由该工作流任务（assignid）建立的未完成任务；没有时回答 false。
 * 回答 data {taskIds}。</li>
 * <li>queryTaskRealBillId(taskId, processingTask)：任务（进行中的在 task_task，否则 task_taskhistory）的前置单据 id：
 * 任务的 parentbillid，没有时为 parenttaskid 所指任务的 billid。回答 data {realBillId}；任务不存在或没有前置单据时 false。</li>
 * </ul>
 */
public class TaskService {
    public static final String TASK = "task_task";
    public static final String HISTORY = "task_taskhistory";
    public static final String TASK_BILL = "task_taskbill";
    public static final String TASK_TYPE = "task_tasktype";
    public static final String MSG_WARN = "1";
    public static final String MSG_ERROR = "2";
    public static final String STATE_TO_AUDIT = "13";
    public static final String STATE_PAUSE = "0";
    public static final String STATE_RESCAN = "2";
    public static final String STATE_REUPLOAD = "7";
    public static final String STATE_PASSED = "3";
    public static final String STATE_NOT_PASSED = "4";
    public static final String POOL_PROCESSING = "1";
    public static final String POOL_COMPLETED = "2";

    public Long createTaskByWf(Long taskTypeId, Long billTypeId, String billId, Number taskLevelId, String subject,
            String billNumber, Number parentTaskId, String assignId) {
        DynamicObject taskType = taskTypeId == null ? null : DataStore.get(TASK_TYPE, taskTypeId);
        DynamicObject billType = billTypeId == null ? null : DataStore.get(TASK_BILL, billTypeId);
        if (taskType == null || billType == null || billId == null) {
            return 0L;
        }
        String entityNumber = bindEntity(billType);
        DynamicObject bill = entityNumber == null ? null : DataStore.get(entityNumber, billId);
        if (bill == null) {
            return 0L;
        }
        for (DynamicObject existing : DataStore.find(TASK, new QFilter[] {new QFilter("billid", "=", billId),
            new QFilter("tasktypeid", "=", taskTypeId), new QFilter("assignid", "=", assignId),
            new QFilter("pooltype", "!=", POOL_COMPLETED)})) {
            return existing.getLong("id");
        }
        String number = isEmpty(billNumber) ? bill.getString("billno") : billNumber;
        DynamicObject task = newObject(TASK);
        task.set("billid", billId);
        task.set("billtype", reference(TASK_BILL, billTypeId));
        task.set("tasktypeid", reference(TASK_TYPE, taskTypeId));
        task.set("sscid", billType.get("sscid"));
        task.set("state", STATE_TO_AUDIT);
        task.set("pooltype", POOL_PROCESSING);
        task.set("assignid", assignId);
        task.set("billnumber", number);
        task.set("subject", isEmpty(subject) ? (nullToEmpty(billType.getString("name")) + " " + nullToEmpty(number)).trim()
                : subject);
        task.set("creator", bill.get("creator"));
        task.set("qualitysamplelibrary", 0L);
        task.set("createtime", new Date());
        if (taskLevelId != null && taskLevelId.longValue() > 0L) {
            task.set("tasklevelid", reference("task_tasklevel", taskLevelId.longValue()));
        }
        if (parentTaskId != null && parentTaskId.longValue() > 0L) {
            task.set("parenttaskid", parentTaskId.longValue());
        }
        return (Long) DataStore.save(task);
    }

    public Map<String, Object> taskApproveSubmit(Map<String, Object> param) {
        DynamicObject task = loadTask(param.get("taskId"));
        if (task == null) {
            return fail("任务不存在或已被处理，请刷新列表。", MSG_WARN);
        }
        String operation = param.get("operation") == null ? "" : param.get("operation").toString();
        boolean pass = "1".equals(operation);
        if (!pass && !"2".equals(operation)) {
            return fail(String.format("不支持的审批操作：%s。", operation), MSG_ERROR);
        }
        String state = task.getString("state");
        boolean allowed = STATE_TO_AUDIT.equals(state) || STATE_REUPLOAD.equals(state)
                || (!pass && STATE_RESCAN.equals(state));
        if (!allowed) {
            return fail(String.format("任务“%s”当前状态不能%s。", task.getString("subject"), pass ? "审批通过" : "审批不通过"),
                    MSG_WARN);
        }
        long currentPersonId = toLong(param.get("currentPersonId"));
        Map<String, Object> reassigned = checkPerson(task, currentPersonId);
        if (reassigned != null) {
            return reassigned;
        }
        DynamicObject history = newObject(HISTORY);
        history.getValues().putAll(task.copy().getValues());
        history.set("id", null);
        history.set("sourcetaskid", task.getLong("id"));
        history.set("state", pass ? STATE_PASSED : STATE_NOT_PASSED);
        history.set("pooltype", POOL_COMPLETED);
        history.set("apprevalmessage", param.get("opinion"));
        history.set("innermsg", param.get("innerMsg"));
        if (!pass) {
            history.set("unpassreasondesc", param.get("withdrawal"));
            Object withdrawalIds = param.get("withdrawalIdList");
            history.set("withdrawalids", withdrawalIds instanceof Collection ? JSON.toJSONString(withdrawalIds)
                    : withdrawalIds);
        }
        history.set("decisionitem", param.get("curDecisionItem"));
        history.set("auditorid", currentPersonId);
        history.set("audittime", new Date());
        Object historyId = DataStore.save(history);
        DataStore.delete(TASK, task.getPkValue());
        completeWorkflowTask(task.getString("assignid"), currentPersonId, pass ? "Consent" : "Reject",
                param.get("opinion"));
        Map<String, Object> data = new HashMap<>();
        data.put("historyTaskId", historyId);
        return succeed(data);
    }

    public Map<String, Object> taskApproveByPend(Map<String, Object> param) {
        DynamicObject task = loadTask(param.get("taskId"));
        if (task == null) {
            return fail("任务不存在或已被处理，请刷新列表。", MSG_WARN);
        }
        String state = task.getString("state");
        if (!STATE_TO_AUDIT.equals(state) && !STATE_REUPLOAD.equals(state)) {
            return fail(String.format("任务“%s”当前状态不能暂挂。", task.getString("subject")), MSG_WARN);
        }
        Object reasons = param.get("pendingOpinionList");
        Object reason = param.get("reason");
        boolean noReasonIds = reasons == null || (reasons instanceof Collection && ((Collection<?>) reasons).isEmpty());
        if (noReasonIds && isEmpty(reason == null ? null : reason.toString())) {
            return fail("请选择暂挂原因。", MSG_WARN);
        }
        long currentPersonId = toLong(param.get("currentPersonId"));
        Map<String, Object> reassigned = checkPerson(task, currentPersonId);
        if (reassigned != null) {
            return reassigned;
        }
        task.set("state", STATE_PAUSE);
        task.set("pendingopinion", reason);
        task.set("pendingreasonids", reasons instanceof Collection ? JSON.toJSONString(reasons) : reasons);
        task.set("pauseuserid", currentPersonId);
        task.set("pausetime", new Date());
        DataStore.save(task);
        return succeed(null);
    }

    public Map<String, Object> taskApproveByCancelPend(Map<String, Object> param) {
        DynamicObject task = loadTask(param.get("taskId"));
        if (task == null) {
            return fail("任务不存在或已被处理，请刷新列表。", MSG_WARN);
        }
        if (!STATE_PAUSE.equals(task.getString("state"))) {
            return fail(String.format("任务“%s”不是暂挂状态，不能取消暂挂。", task.getString("subject")), MSG_WARN);
        }
        task.set("state", STATE_TO_AUDIT);
        task.set("pendingopinion", null);
        task.set("pendingreasonids", null);
        DataStore.save(task);
        return succeed(null);
    }

    public Long[] deleteTaskAfterProcessAbandon(Long sscId, List<Long> taskIds) {
        List<Long> deleted = new ArrayList<>();
        for (Long taskId : taskIds == null ? new ArrayList<Long>() : taskIds) {
            DynamicObject task = loadTask(taskId);
            if (task == null || POOL_COMPLETED.equals(task.getString("pooltype"))) {
                continue;
            }
            if (sscId != null && task.getLong("sscid") != sscId) {
                continue;
            }
            if (DataStore.delete(TASK, task.getPkValue())) {
                deleted.add(task.getLong("id"));
            }
        }
        return deleted.toArray(new Long[0]);
    }

    public Map<String, Object> taskWithdrawFromSSC(String billId, String wfTaskId) {
        List<DynamicObject> tasks = DataStore.find(TASK, new QFilter[] {new QFilter("billid", "=", billId),
            new QFilter("assignid", "=", wfTaskId), new QFilter("pooltype", "!=", POOL_COMPLETED)});
        if (tasks.isEmpty()) {
            return fail(String.format("单据 %s 没有工作流任务 %s 的未完成共享任务，无法撤回。", billId, wfTaskId), MSG_WARN);
        }
        List<Long> taskIds = new ArrayList<>();
        for (DynamicObject task : tasks) {
            DataStore.delete(TASK, task.getPkValue());
            taskIds.add(task.getLong("id"));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("taskIds", taskIds);
        return succeed(data);
    }

    public Map<String, Object> queryTaskRealBillId(Long taskId, Boolean processingTask) {
        String entity = Boolean.TRUE.equals(processingTask) ? TASK : HISTORY;
        DynamicObject task = taskId == null ? null : DataStore.get(entity, taskId);
        if (task == null) {
            return fail(String.format("任务 %s 不存在。", taskId), MSG_WARN);
        }
        String realBillId = task.getString("parentbillid");
        long parentTaskId = task.getLong("parenttaskid");
        if (isEmpty(realBillId) && parentTaskId != 0L) {
            DynamicObject parent = DataStore.get(TASK, parentTaskId);
            if (parent == null) {
                List<DynamicObject> done = DataStore.find(HISTORY, new QFilter[] {
                    new QFilter("sourcetaskid", "=", parentTaskId)});
                parent = done.isEmpty() ? DataStore.get(HISTORY, parentTaskId) : done.get(0);
            }
            realBillId = parent == null ? null : parent.getString("billid");
        }
        if (isEmpty(realBillId)) {
            return fail(String.format("任务 %s 没有关联的前置单据。", taskId), MSG_WARN);
        }
        Map<String, String> data = new HashMap<>();
        data.put("realBillId", realBillId);
        return succeed(data);
    }

    private static void completeWorkflowTask(String assignId, long userId, String decision, Object opinion) {
        if (assignId == null || !assignId.matches("\\d+")) {
            return;
        }
        Long wfTaskId = Long.valueOf(assignId);
        if (DataStore.get("wf_task", wfTaskId) != null) {
            WorkflowServiceHelper.completeTask(wfTaskId, userId, decision, opinion == null ? null : opinion.toString());
        }
    }

    private static Map<String, Object> checkPerson(DynamicObject task, long currentPersonId) {
        long personId = task.getLong("personid");
        if (personId != 0L && currentPersonId != 0L && personId != currentPersonId) {
            return fail("此任务已经重分配，请刷新页面。", MSG_WARN);
        }
        return null;
    }

    private static String bindEntity(DynamicObject billType) {
        Object bindBill = billType.get("bindbill");
        if (bindBill instanceof String) {
            return (String) bindBill;
        }
        return billType.getString("bindbill.number");
    }

    private static DynamicObject loadTask(Object taskId) {
        return taskId == null ? null : DataStore.get(TASK, taskId);
    }

    private static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    private static DynamicObject reference(String entity, Object id) {
        DynamicObject ref = newObject(entity);
        ref.set("id", DataStore.normalizeId(id));
        return ref;
    }

    private static Map<String, Object> succeed(Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", "true");
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }

    private static Map<String, Object> fail(String msg, String msgType) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", "false");
        result.put("msg", msg);
        result.put("msgType", msgType);
        return result;
    }

    private static long toLong(Object value) {
        return value == null || "".equals(value) ? 0L : DynamicObject.toLong(value);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
