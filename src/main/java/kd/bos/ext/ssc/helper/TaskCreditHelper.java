/*
 * Records credit-point deductions for shared-service tasks that are rejected, or approved with
 * violations, along two routes. updateWfVariableByTaskId gathers the current task's result and
 * earlier history results for the same assignment into ApproveTaskResult entries. It then merges
 * them as one node record into a JSON process variable of the workflow instance. passedButFlawed
 * and approvalFailed resolve sub-score rule ids from the entry map and call the fircm
 * ICreditService through DispatchServiceHelper, either to deduct points or to log a zero change.
 * saveBreakRuleRecord stores one break record per rule against a history task, and the
 * pass-history query later reads those records back.
 */
package kd.bos.ext.ssc.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fircm.dto.ApproveTaskResult;
import kd.bos.ext.fircm.dto.WorkFlowNodeCreditRecordDto;
import kd.bos.ext.fircm.enums.WorkFlowAuditTypeEnum;
import kd.bos.ext.ssc.util.ExceptionPlatformUtil;
import kd.bos.ext.ssc.util.ExceptionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.ssc.task.workflow.dto.CreditPointDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * @implSpec description： 共享在审批不通过或通过但有差错时上传兹信项
 */
public class TaskCreditHelper {
    private static final Log log = LogFactory.getLog(TaskCreditHelper.class);


    /**
     * Audit result key for approval with violations. Only this key and BAR_NOT_PASS make
     * updateWfVariableByTaskId do any work.
     */
    private static final String BAR_PASS = "bar_pass";

    /**
     * Audit result key for rejection, matched alongside BAR_PASS.
     */
    private static final String BAR_NOT_PASS = "bd_nopass";

    /**
     * Pass history: tasks in state '3' for one assignment, joined to their break-rule records, so
     * each recorded sub-score rule gives its own row. The single %s receives the assignment id
     * through String.format.
     */
    private static final String QUERY_SQL_PASS = "SELECT a.fid,a.fsubject,b.fsubscorerule FROM t_tk_taskhistory a,t_tk_crebreakrulerecord b WHERE a.fstate='3' AND a.fid=b.fhistaskid AND a.fassignid='%s'";

    /**
     * Reject history: tasks in state '4' for one assignment, linked through their source task to
     * withdrawal-unpass rows and on to withdrawals, giving one row per withdrawal's sub-score
     * rule.
     */
    private static final String QUERY_SQL_NOT_PASS = "SELECT a.fid,a.fsubject,c.fsubscorerule FROM t_tk_taskhistory a,t_tk_withdrawal_unpass b,t_tk_withdrawal c WHERE a.fstate='4' AND a.fsourcetaskid=b.ftask AND b.fwithdrawal = c.fid AND a.fassignid='%s'";


    /**
     * 修改更新流程变量
     *
     * @param key      审核结果
     * @param map      差错单据(分录)
     * @param taskInfo 任务信息
     */
    public static void updateWfVariableByTaskId(String key, Map<String, String> map, DynamicObject taskInfo) {
        // 判断审核结果
        boolean supportBar = StringUtils.equals(BAR_PASS, key) || StringUtils.equals(BAR_NOT_PASS, key);
        // Any other key returns before anything is read or written, so the workflow variable stays
        // as it was.
        if (!supportBar) {
            return;
        }


        String currentTaskSubject = taskInfo.getString("subject");
        // The assignment id is kept as a string for the SQL and parsed to long later for the
        // workflow lookup. A non-numeric value makes Long.parseLong throw.
        String assignId = taskInfo.getString("assignid");
        long sscTaskId = taskInfo.getLong("id");
        // Entry order: the current task first, then the pass-history rows, then the reject-history
        // rows.
        List<ApproveTaskResult> approveTaskResultList = new ArrayList<>();
        // 将本次要更新的添加进去
        addCurrentTaskApproveResult(key, map, approveTaskResultList, currentTaskSubject, sscTaskId);

        // 获取上一次记录的值
        loadApproveResultFromHisTask(assignId, approveTaskResultList, key);
        // The list is empty when neither the map nor the history gives any rule. In that case no
        // workflow task is loaded and nothing is written.
        if (approveTaskResultList.isEmpty()) {
            return;
        }
        // 构建流程节点兹信对象
        DynamicObject wfHiTaskInst = WorkFlowCreditHelper.getWfHiTaskInst(Long.parseLong(assignId));
        List<WorkFlowNodeCreditRecordDto> flowCSSInfo = buildWfNodeCreditRecordDto(approveTaskResultList, wfHiTaskInst);
        // The merged list of all node records is serialized and written back as the process
        // variable's whole new value.
        WorkFlowCreditHelper.updateWfVariable(wfHiTaskInst.getLong("processinstanceid"), SerializationUtils.toJsonString(flowCSSInfo));
    }

    /**
     * Adds at most one entry for the current task. That entry holds every rule id from the map,
     * with the audit type chosen by key. An empty rule list adds nothing.
     */
    private static void addCurrentTaskApproveResult(String key, Map<String, String> map,
                                                    List<ApproveTaskResult> approveTaskResultList,
                                                    String currentTaskSubject, long sscTaskId) {
        switch (key) {
            case BAR_PASS:
                // 获取本次分录控制的兹信项
                List<Long> subScoreRuleIdList = getFlawedSubScoreRule(map);
                if (CollectionUtils.isEmpty(subScoreRuleIdList)) {
                    return;
                }
                final String passDescription = String.format(ResManager.loadKDString("审批通过但有违规，任务主题为：%s", "TaskCreditHelper_0", "bos-ext-ssc", new Object[0]), currentTaskSubject);
                approveTaskResultList.add(new ApproveTaskResult(subScoreRuleIdList, WorkFlowAuditTypeEnum.APPROVE.getCode(), passDescription, sscTaskId));
                break;
            case BAR_NOT_PASS:
                // For a rejection the rules come from the withdrawals named in the map, not from
                // the map's own subscorerule value.
                List<Long> subScoreRuleByWithdrawal = getSubScoreRuleByWithdrawal(map);
                if (CollectionUtils.isEmpty(subScoreRuleByWithdrawal)) {
                    return;
                }
                final String notPassDescription = String.format(ResManager.loadKDString("审批不通过，任务主题为：%s", "TaskCreditHelper_1", "bos-ext-ssc", new Object[0]), currentTaskSubject);
                approveTaskResultList.add(new ApproveTaskResult(subScoreRuleByWithdrawal, WorkFlowAuditTypeEnum.REJECT.getCode(), notPassDescription, sscTaskId));
                break;
            default:
                break;
        }
    }

    /**
     * Builds the record for the current workflow node and merges it into the stored variable. Each
     * flow node id keeps one record, and the current node's record is moved to the end. Example:
     * stored [A, B] with current node A gives [B, A'], where A' holds the new results.
     */
    private static List<WorkFlowNodeCreditRecordDto> buildWfNodeCreditRecordDto(List<ApproveTaskResult> approveTaskResultList, DynamicObject wfHiTaskInst) {
        WorkFlowNodeCreditRecordDto nowNodeCSSInfoDto = new WorkFlowNodeCreditRecordDto(wfHiTaskInst.getString("taskdefinitionkey"), wfHiTaskInst.getString("name"), approveTaskResultList);
        // 获取当前工作流兹信流程变量信息
        String flowCSSInfoStr = WorkFlowCreditHelper.getWfVariable(wfHiTaskInst.getLong("processinstanceid"));

        List<WorkFlowNodeCreditRecordDto> flowCSSInfo;
        // No stored value yet means this is the first record for the process, so the list holds
        // only this node.
        if (flowCSSInfoStr == null || flowCSSInfoStr.isEmpty()) {
            flowCSSInfo = Collections.singletonList(nowNodeCSSInfoDto);
        } else {
            flowCSSInfo = SerializationUtils.fromJsonStringToList(flowCSSInfoStr, WorkFlowNodeCreditRecordDto.class);
            // Dropping any earlier record with the same node id stops the node from appearing
            // twice. The new record carries both current and history results, so nothing is lost.
            flowCSSInfo.removeIf(item -> item.getFlowNodeId().equals(nowNodeCSSInfoDto.getFlowNodeId()));
            flowCSSInfo.add(nowNodeCSSInfoDto);
        }
        return flowCSSInfo;
    }

    /**
     * 从历史任务中获取审批信息
     */
    private static void loadApproveResultFromHisTask(String assignId, List<ApproveTaskResult> approveTaskResultList, String key) {
        queryPassHisTask(assignId, approveTaskResultList, key);
        queryNotPassHisTask(assignId, approveTaskResultList, key);
    }


    /**
     * 通过但是有差错
     */
    public static void passedButFlawed(Map<String, String> map, long historyTaskId) {
        // 分录中获取兹信项
        List<Long> subScoreRuleIdList = getFlawedSubScoreRule(map);
        if (CollectionUtils.isEmpty(subScoreRuleIdList)) {
            return;
        }
        String description = ResManager.loadKDString("审批通过但有违规", "TaskCreditHelper_2", "bos-ext-ssc", new Object[0]);
        dispatch2FircmDeductPoint(description, historyTaskId, subScoreRuleIdList);
    }

    /**
     * A missing or empty "subscorerule" value gives a new empty list. Otherwise the JSON array is
     * parsed, so "[101,102]" becomes [101, 102].
     */
    private static List<Long> getFlawedSubScoreRule(Map<String, String> map) {
        // 分录中获取兹信项
        String subScoreRuleIdsJson = map.get("subscorerule");
        if (StringUtils.isEmpty(subScoreRuleIdsJson)) {
            return new ArrayList<>();
        }
        return SerializationUtils.fromJsonStringToList(subScoreRuleIdsJson, Long.class);
    }

    /**
     * 不通过
     */
    public static void approvalFailed(Map<String, String> map, long historyTaskId) {
        List<Long> subScoreRuleIds = getSubScoreRuleByWithdrawal(map);
        if (CollectionUtils.isEmpty(subScoreRuleIds)) {
            dispatch2FircmInsert0Log(historyTaskId);
            return;
        }

        String description = ResManager.loadKDString("审批不通过", "TaskCreditHelper_3", "bos-ext-ssc", new Object[0]);
        dispatch2FircmDeductPoint(description, historyTaskId, subScoreRuleIds);
    }

    /**
     * Resolves rules in two steps: withdrawal ids are parsed from the "withdrawalids" JSON, then
     * the rules of the enabled withdrawals are queried. An empty result at the first step returns
     * early, so no query runs.
     */
    private static List<Long> getSubScoreRuleByWithdrawal(Map<String, String> map) {
        // 分录中获取fcss_withdrawal
        String withdrawalIdsJson = map.get("withdrawalids");
        if (StringUtils.isEmpty(withdrawalIdsJson)) {
            return new ArrayList<>();
        }
        List<Long> withdrawalIds = SerializationUtils.fromJsonStringToList(withdrawalIdsJson, Long.class);
        if (CollectionUtils.isEmpty(withdrawalIds)) {
            return new ArrayList<>();
        }
        return getSubScoreRuleIdsByWithdrawalIds(withdrawalIds);
    }


    /**
     * The history task lookup and DTO building run before the try, so their exceptions reach the
     * caller. Failures inside the try are logged and saved through ExceptionPlatformUtil, not
     * rethrown.
     */
    public static void dispatch2FircmDeductPoint(String description, long historyTaskId, List<Long> subScoreRuleIds) {
        DynamicObject hisTaskDyn = getHisTaskDyn(historyTaskId);
        CreditPointDTO dto = buildCreditPointDTO(hisTaskDyn);
        try {
            // The user id starts as the history task's creator id. It is replaced only when
            // getCreditArgAppObj, called with the bound bill form number and bill id, returns a
            // non-null id.
            Long userIdByAppObj = (Long) DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService", "getCreditArgAppObj", new Object[]{dto.getBillNumber(), dto.getBillId()});
            Optional.ofNullable(userIdByAppObj).ifPresent(id -> {
                dto.setUserId(id);
            });
            // A user id of -1, whether from the service or the creator field, stops the deduction
            // with only an error log.
            if (dto.getUserId() == -1L) {
                log.error(String.format("dispatch2FircmDeductPoint error, billType:{%s}, billNo:{%s}", dto.getBillNumber(), dto.getBillNo()));
                return;
            }
            String creditPointDTOStr = SerializationUtils.toJsonString(dto);
            log.info(String.format("dispatch2FircmDeductPoint, creditPointDTO:%s, subScoreRuleIds:%s, description:%s", dto, subScoreRuleIds, description));
            // Arguments go in this order: the rule id list, the fixed code "2", the JSON form of
            // the DTO, and the description.
            DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService", "deductCreditPoints", new Object[]{subScoreRuleIds, "2", creditPointDTOStr, description});
        } catch (Exception e) {
            log.error(String.format("deductCreditPoints error, msg:%s", ExceptionUtil.getStackTrace(e)));
            // 记录异常日志
            ExceptionPlatformUtil.saveErrorInfo(TaskCreditHelper.class.getName(), "dispatch2FircmDeductPoint", dto.toString(), e);
        }
    }

    /**
     * Resolves the user the same way as dispatch2FircmDeductPoint. It then asks the credit service
     * for a zero-change log entry, so it sends no rule ids.
     */
    private static void dispatch2FircmInsert0Log(long historyTaskId) {
        DynamicObject hisTaskDyn = getHisTaskDyn(historyTaskId);
        CreditPointDTO dto = buildCreditPointDTO(hisTaskDyn);
        try {
            Long userIdByAppObj = (Long) DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService", "getCreditArgAppObj", new Object[]{dto.getBillNumber(), dto.getBillId()});
            Optional.ofNullable(userIdByAppObj).ifPresent(id -> {
                dto.setUserId(id);
            });
            if (dto.getUserId() == -1L) {
                log.error(String.format("dispatch2FircmInsert0Log error, billType:{%s}, billNo:{%s}", dto.getBillNumber(), dto.getBillNo()));
                return;
            }
            // The description is built from the history task's subject, not passed in by the
            // caller.
            String description = String.format(ResManager.loadKDString("共享审核不通过，任务主题为：%s", "TaskCreditHelper_4", "bos-ext-ssc", new Object[0]), hisTaskDyn.getString("subject"));
            log.info(String.format("dispatch2FircmInsert0Log, creditPointDTO:%s, description:%s", dto, description));
            String creditPointDTOStr = SerializationUtils.toJsonString(dto);
            DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService", "insertCreditModLogOfZero", new Object[]{creditPointDTOStr, "2", description});
        } catch (Exception e) {
            log.error("insertCreditModLogOfZero error, msg:%s", ExceptionUtil.getStackTrace(e));
            // 记录异常日志
            ExceptionPlatformUtil.saveErrorInfo(TaskCreditHelper.class.getName(), "insertCreditModLogOfZero", e);
        }
    }

    /**
     * 保存历史任务记录兹信点的数据
     * 任务分录中保存兹采项
     */
    public static void saveBreakRuleRecord(Long historyTaskId, Map<String, String> map) {
        List<Long> flawedSubScoreRule = getFlawedSubScoreRule(map);
        if (CollectionUtils.isEmpty(flawedSubScoreRule)) {
            return;
        }
        List<DynamicObject> breakRecords = new ArrayList<>(10);

        for (Long subScoreRuleId : flawedSubScoreRule) {
            DynamicObject breakRule = BusinessDataServiceHelper.newDynamicObject("task_crebreakrulerecord");
            breakRule.set("histaskid", historyTaskId);
            // 兹采项
            breakRule.set("subscorerule", subScoreRuleId);
            breakRecords.add(breakRule);
        }
        if (breakRecords.size() > 0) {
            SaveServiceHelper.save(breakRecords.toArray(new DynamicObject[0]));
        }
    }


    /**
     * Returns the sub-score rule ids of the enabled withdrawals among the given ids. The order
     * follows the DataSet rows, and try-with-resources closes the DataSet after reading.
     */
    private static List<Long> getSubScoreRuleIdsByWithdrawalIds(List<Long> ids) {
        final String algoKey = "kd.ssc.task.common.TaskApprevalUtil#getSubScoreRuleIdsByWithdrawalIds";

        final List<Long> subScoreRuleIds = new ArrayList<>();

        final QFilter idFil = new QFilter("id", "in", ids);
        final QFilter enableFil = new QFilter("enable", "=", '1');

        try (final DataSet resultDS = QueryServiceHelper.queryDataSet(algoKey, "task_withdrawal", "subscorerule.id",
                new QFilter[]{idFil, enableFil}, null)) {

            for (Row row : resultDS) {
                Long id = row.getLong("subscorerule.id");
                // Rows whose rule id is zero add nothing, so the result can be shorter than the
                // list of withdrawal ids.
                if (id == 0) {
                    continue;
                }

                subScoreRuleIds.add(id);
            }
        }

        return subScoreRuleIds;
    }


    /**
     * Copies the history task into the DTO. BillNumber takes the bound bill's form number and
     * BillNo the bill's own number. The creator id is only the starting user id, which the
     * dispatch methods may replace.
     */
    private static CreditPointDTO buildCreditPointDTO(DynamicObject historyTask) {
        CreditPointDTO dto = new CreditPointDTO();
        dto.setBillId(historyTask.getString("billid"));
        dto.setBillNo(historyTask.getString("billnumber"));
        dto.setBillNumber(historyTask.getString("billtype.bindbill.number"));
        dto.setUserId(historyTask.getLong("creator.id"));
        dto.setHisTaskId(historyTask.getLong("id"));
        return dto;
    }

    /**
     * Loads one history task by id with the fields used by buildCreditPointDTO and the zero-log
     * description.
     */
    public static DynamicObject getHisTaskDyn(Long historyTaskId) {
        String entityName = "task_taskhistory";
        String selectFields = "id, sourcetaskid, tasktypeid.id, creator.id, billtype.id, billid, billtype.bindbill.number, billnumber, subject,assignid";

        QFilter idFilter = new QFilter("id", "=", historyTaskId);
        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{idFilter});
    }

    /**
     * Each row becomes one REJECT entry holding a single rule id. A task with several rules
     * therefore gives several entries with the same task id.
     */
    private static void queryNotPassHisTask(String assignId, List<ApproveTaskResult> approveTaskResultList, String key) {
        final String algoKey = TaskCreditHelper.class + ".queryNotPassHisTask()";
        String querySql = String.format(QUERY_SQL_NOT_PASS, assignId);
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("ssc"), querySql)) {
            if (dataSet.isEmpty()) {
                return;
            }

            for (Row row : dataSet) {
                String subject = row.getString("fsubject");
                Long subScoreRuleId = row.getLong("fsubscorerule");
                long taskId = row.getLong("fid");

                // Uses the same resource key and text as the current-task rejection, so current
                // and history entries read alike.
                String description = String.format(
                                ResManager.loadKDString("审批不通过，任务主题为：%s", "TaskCreditHelper_1", "bos-ext-ssc", new Object[0]),
                        subject
                );

                ApproveTaskResult approveTaskResult = new ApproveTaskResult(Collections.singletonList(subScoreRuleId), WorkFlowAuditTypeEnum.REJECT.getCode(), description, taskId);
                approveTaskResultList.add(approveTaskResult);
            }
        }
    }

    /**
     * Mirrors queryNotPassHisTask for approvals with violations. It reads break-rule rows saved by
     * saveBreakRuleRecord and produces one APPROVE entry per row.
     */
    private static void queryPassHisTask(String assignId, List<ApproveTaskResult> approveTaskResultList, String key) {
        final String algoKey = TaskCreditHelper.class + ".queryNotPassHisTask()";
        String querySql = String.format(QUERY_SQL_PASS, assignId);
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("ssc"), querySql)) {
            if (dataSet.isEmpty()) {
                return;
            }

            for (Row row : dataSet) {
                String subject = row.getString("fsubject");
                Long subScoreRuleId = row.getLong("fsubscorerule");
                long taskId = row.getLong("fid");

                String description = String.format(
                                ResManager.loadKDString("审批通过但有违规，任务主题为：%s", "TaskCreditHelper_0", "bos-ext-ssc", new Object[0]),
                        subject
                );
                ApproveTaskResult approveTaskResult = new ApproveTaskResult(Collections.singletonList(subScoreRuleId), WorkFlowAuditTypeEnum.APPROVE.getCode(), description, taskId);
                approveTaskResultList.add(approveTaskResult);
            }
        }
    }

}
