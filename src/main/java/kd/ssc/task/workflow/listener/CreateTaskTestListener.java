/*
 * Decides, when a workflow reaches a shared-service node, which shared-service task rule applies
 * to the business bill, and arranges for its tasks to be created. notify reads the bill id, entity
 * number and an optional task level. matchTaskBillType and getFitTaskBillType then narrow the
 * candidate task rules by effective status, applicable organisation and applicable condition.
 * getTaskTypeIds loads the task types of the chosen rule, and a commit listener is registered with
 * them. createTaskOfWF and matchTaskTypeByTaskLevel are package-private for that listener.
 * notifyByWithdraw forwards a bill withdrawal to the task service and logs failures instead of
 * propagating them.
 */
package kd.ssc.task.workflow.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;

/**
 * 创建任务
 */
public class CreateTaskTestListener implements ExecutionListener {

    private static final long serialVersionUID = 1L;

    static final Log LOG = LogFactory.getLog(CreateTaskTestListener.class);

    private static final String LOG_PRE_TAG = "--CreateTaskTestListener--";

    /**
     * Error code shared by every KDException thrown from this listener.
     */
    private static final String EXCEPTION_ERROR_CODE = "workFlowCreateSSCTaskException";

    // 共享审批节点标识
    private static final String SSCNODE_WFKEY = "SSCApprove";

    // 根据业务单据汇总规则主单id查询可创建的任务类型
    private static final String QUERY_TASKTYPE_SQL = "select ftasktypeid,ftaskoriginal from t_tk_taskbillchild where fid "
            + "in(select fchildpkid from t_tk_taskrulebill where fid = ?) and ftaskoriginal<'9'";

    /**
     * Marks the start of a field name inside the condition JSON, so matchApplyCond rewrites only
     * field names and not other values.
     */
    private static final String REPLACE_PREFIX = "\"fieldName\":\"";

    /**
     * 工作流流程流转方法：匹配单据对应的业务单据及任务类型，在工作流事务提交后创建共享任务
     * @param execution 代理执行内容
     * @see ExecutionListener#notify(AgentExecution)
     */
    @Override
    public void notify(AgentExecution execution) {
        // 获取流程定义id
        Long processDefinitionId = execution.getProcessDefinitionId();
        // 获取单据主键id
        String billId = getBillTypeKey(execution);
        // 获取当前工作流任务id
        long workFlowId = execution.getCurrentTaskId();
        // 获取单据元数据编码
        String entityNumber = getEntityNumber(execution);
        // 是否配置创建共享任务模式参数

        String taskLevelStr = getTaskLevel(execution);
        // A non-empty task level, from the process variable or the node property, switches on
        // multi-node mode.
        boolean isMultiNodePattern = StringUtils.isNotEmpty(taskLevelStr);
        // Outside multi-node mode the level is -1, so it is only meaningful when the pattern flag
        // is true.
        int taskLevel = getTaskLevel(isMultiNodePattern, taskLevelStr);
        // 通过单据信息，获取单据实际绑定的单据任务参数信息(匹配审批流), 并且判断配置与是否成功
        DynamicObject billType = matchTaskBillType(entityNumber, billId, isMultiNodePattern, processDefinitionId);
        // 完成判断单据类型
        if (billType != null) {
            // 获取单据类型id
            long billTypeId = billType.getLong("id");
            // The rule's creation mode is not checked again here; it is passed on to the commit
            // listener.
            String createTaskModel = billType.getString("createtaskmodel");
            // 获取该单据类型下所有可共享的任务类型,单据类型未配置共享任务则抛出异常
            Map<String, Object> objectMap = getTaskTypeIds(billTypeId);
            // These casts depend on getTaskTypeIds always putting both keys, even when the query
            // returns no rows.
            HashSet<Long> taskTypeIds = (HashSet<Long>) objectMap.get("taskTypeIds");
            boolean isParTask = (Boolean) objectMap.get("isParTask");
            if (taskTypeIds.size() < 1) {
                ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE,
                    ResManager.loadKDString("该单据匹配到的业务单据未配置单据任务，请检查。进入共享失败的单据id为：%1s, "
                        + "单据实体为：%2s，匹配到的业务单据id为：%3s。", "CreateTaskTestListener_10",
                        "bos-ext-ssc", new Object[0]));
                throw new KDException(errorCode, new Object[] {billId, entityNumber, billTypeId});
            } else {
                // 提交事务后再进行创建任务处理
                TX.addCommitListener(new CreateTaskTestListenerClosure(this, isParTask, billId, billTypeId, taskTypeIds,
                        workFlowId, entityNumber, createTaskModel, taskLevel));
            }
        } else {
            // matchTaskBillType throws rather than returning null on its effective-status paths,
            // so null arrives here only from its single-node branch, when the on-way lookup finds
            // no record.
            ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE,
                ResManager.loadKDString("该单据流程采用了单共享节点模式，但不存在生效或在途的共享创建任务模式的业务单据。", "CreateTaskTestListener_9",
                    "bos-ext-ssc", new Object[0]));
            throw new KDException(errorCode);
        }
    }

    /**
     * 在工作流中按任务类型逐个创建共享任务，存在创建失败的任务类型时抛出异常
     * @param billId 主单id
     * @param billTypeId 单据类型id
     * @param taskTypeIds 任务类型id集合
     * @param workFlowId 工作流任务id
     */
    void createTaskOfWF(String billId, Long billTypeId, HashSet<Long> taskTypeIds, long workFlowId) {
        // Failures are collected instead of thrown at once, so every task type is attempted before
        // one exception reports the whole failed set.
        List<Long> createFailTaskTypeIds = new ArrayList<>();
        for (Long taskTypeId : taskTypeIds) {
            long taskID = (Long) DispatchServiceHelper.invokeBizService(
                "ssc",
                "task",
                "ITaskService",
                "createTaskByWf",
                new Object[] {taskTypeId, billTypeId, billId, 0, "", "", 0, Long.toString(workFlowId)});
            // The service signals failure by returning id 0 rather than by throwing.
            if (taskID == 0L) {
                createFailTaskTypeIds.add(taskTypeId);
            }
        }
        if (createFailTaskTypeIds.size() > 0) {
            ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE,
                ResManager.loadKDString("调用共享ssc微服务方法createParTaskByWf创建来源为工作流的共享任务失败。进入共享失败的单据Id为：%1s，"
                    + "使用的业务单据id为：%2s，创建失败的任务类型id集为：%3s。", "CreateTaskTestListener_12",
                    "bos-ext-ssc", new Object[0]));
            throw new KDException(errorCode, new Object[] {billId, billTypeId, createFailTaskTypeIds});
        }
    }

    /**
     * 获取单据id
     * @param execution 代理执行内容
     * @return 单据id
     */
    private String getBillTypeKey(AgentExecution execution) {
        // The business key is the bill's primary key; matchTaskBillType later parses it with
        // Long.valueOf.
        if (StringUtils.isEmpty(execution.getBusinessKey())) {
            LOG.error("创建任务报错:单据ID为空,任务ID:" + execution.getCurrentTaskId());
            ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE, ResManager.loadKDString("单据ID为空",
                "CreateTaskTestListener_2", "bos-ext-ssc", new Object[0]));
            throw new KDException(errorCode);
        } else {
            return execution.getBusinessKey();
        }
    }

    /** 
     * 获取单据实体-单据元数据编码
     * @param execution 代理执行内容
     * @return 单据实体的元数据标识
     */
    private String getEntityNumber(AgentExecution execution) {
        if (StringUtils.isEmpty(execution.getEntityNumber())) {
            LOG.error("创建任务报错:单据元数据编码为空,任务ID:" + execution.getCurrentTaskId());
            ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE, ResManager.loadKDString("单据元数据编码为空",
                "CreateTaskTestListener_4", "bos-ext-ssc", new Object[0]));
            throw new KDException(errorCode);
        } else {
            return execution.getEntityNumber();
        }
    }

    /**
     * Turns the task-level text into a number, e.g. "2" becomes 2; text that is not an integer,
     * such as "abc", raises the format error below.
     */
    private int getTaskLevel(boolean isMultiNodePattern, String taskLevelStr) {
        int taskLevel = -1;
        if (isMultiNodePattern) {
            try {
                taskLevel = Integer.parseInt(taskLevelStr);
            } catch (Exception ex) {
                ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE,
                    ResManager.loadKDString("共享节点配置的任务级次参数格式错误，请填写正整数。", "CreateTaskTestListener_6",
                        "bos-ext-ssc", new Object[0]));
                throw new KDException(errorCode);
            }
        }
        return taskLevel;
    }

    /**
     * 匹配合适的单据任务, 规则如下:
     * 1、先匹配生效的业务单据，任务创建模式为工作流创建时，配置了任务级次参数则报错，否则返回该业务单据
     * 2、配置了任务级次参数（多节点共享模式）时，返回生效的业务单据
     * 3、否则流程中共享节点多于一个时报错，只有一个时匹配在途生效的业务单据
     * @param entityNumber 业务单据标识
     * @param billId 单据id
     * @param isMultiNodePattern 是否为多节点共享模式
     * @param processDefinitionId 流程定义id
     * @return 完成匹配的单据类型
     */
    private DynamicObject matchTaskBillType(String entityNumber, String billId, boolean isMultiNodePattern,
                                            Long processDefinitionId) {
        // 查询单据有效的单据任务
        DynamicObject billData = BusinessDataServiceHelper.loadHead(Long.valueOf(billId),
                EntityMetadataCache.getDataEntityType(entityNumber));
        // Effective-status ("1") rules are always looked up first; getFitTaskBillType either
        // returns an id or throws.
        long effectiveBillTypeId = getFitTaskBillType(entityNumber, billData, "1");
        DynamicObject billTypeDyo = QueryServiceHelper.queryOne("task_taskbill", "id,createtaskmodel", new QFilter[] {
                new QFilter("id", "=", effectiveBillTypeId) });
        if (billTypeDyo == null) {
            ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE,
                ResManager.loadKDString("未在任一共享中心下，找到生效的业务单据。进入共享失败的单据Id为：%1s, 单据实体为：%2s", "CreateTaskTestListener_5",
                    "bos-ext-ssc", new Object[0]));
            throw new KDException(errorCode, new Object[] {billId, entityNumber});
        }
        String createTaskModel = billTypeDyo.getString("createtaskmodel");
        // Mode "0" rules are returned directly on the single-node path, and they reject a task
        // level.
        if ("0".equals(createTaskModel)) {
            if (isMultiNodePattern) {
                ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE,
                    ResManager.loadKDString("该共享节点配置了任务级次参数但未在任一共享中心下找到适配的工作流模式共享业务单据。",
                        "CreateTaskTestListener_7", "bos-ext-ssc", new Object[0]));
                throw new KDException(errorCode);
            }
            return billTypeDyo;
        } else if (isMultiNodePattern) {
            return billTypeDyo;
        } else {
            // With one shared node and no level, the effective rule is set aside and an on-way
            // ("2") rule is looked up instead; more than one node without a level is rejected.
            int sscNodeCount = getCountOfSSCNodeInDef(processDefinitionId);
            if (sscNodeCount > 1) {
                ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE,
                    ResManager.loadKDString("工作流设计多共享节点时，需要共享节点设置任务级次参数。", "CreateTaskTestListener_8",
                        "bos-ext-ssc", new Object[0]));
                throw new KDException(errorCode);
            } else {
                // 查询单据在途生效任务
                long onWayBIllTypeId = getFitTaskBillType(entityNumber, billData, "2");
                // This may return null if the record is missing; notify turns null into its
                // single-node error.
                return QueryServiceHelper.queryOne("task_taskbill", "id,createtaskmodel", new QFilter[] {
                        new QFilter("id", "=", onWayBIllTypeId) });

            }
        }
    }

    /**
     * 匹配合适的绑定的单据任务类型
     * @param entityNumber 业务单据标识
     * @param billData 业务单据数据
     * @param effectiveStatus 生效状态
     * @return 合适的单据任务id
     */
    private long getFitTaskBillType(String entityNumber, DynamicObject billData, String effectiveStatus) {
        // 查询业务单据类型：来源单据、含组织映射字段且为指定生效状态的单据类型
        DynamicObjectCollection taskBillTypes = QueryServiceHelper.query("task_taskbill",
            "id,entryentityfield.sourcefieldnumber sourcefieldnumber", new QFilter[] {
                new QFilter("bindbill.number", "=", entityNumber),
                new QFilter("entryentityfield.fieldconfiguration", "=", "10"),
                new QFilter("effective", "=", effectiveStatus) });
        // No candidate rule for this entity and status: the message differs for on-way status, and
        // for other statuses it names the status by its display text.
        if (taskBillTypes.size() < 1) {
            String errorMsg;
            if ("2".equals(effectiveStatus)) {
                errorMsg = String.format(ResManager.loadKDString(
                    "该单据的工作流共享审核节点未配置任务级次（tasklevel）值，创建任务时匹配到“任务创建模式”为“工作流创建”"
                        + "的业务单据，需在工作流共享审批节点设置任务级次值，或者设置一条“任务创建模式”为“共享中心创建任务”，“来源单据”为%s，"
                        + "且生效状态为“在途生效”的业务单据。",
                    "CreateTaskTestListener_15", "bos-ext-ssc", new Object[0]),
                    entityNumber);
            } else {
                errorMsg = String.format(ResManager.loadKDString("未查询一条来源单据为%1s，生效状态为%2s"
                    + "且含有组织映射字段的业务单据。", "CreateTaskTestListener_14", "bos-ext-ssc",
                    new Object[0]), entityNumber, getNameOfComboByValue(effectiveStatus));
            }
            ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE, errorMsg);
            throw new KDException(errorCode);
        }

        // 业务单据id-组织映射字段
        Map<Long, String> orgFiledMap = taskBillTypes.stream().collect(
            Collectors.toMap(dyn -> dyn.getLong("id"),
                dyn -> dyn.getString("sourcefieldnumber"), (v1, v2) -> v1));

        // Applicable organisations are multi-valued, so each rule appears once per organisation,
        // and the loop below gathers them into sets.
        DynamicObjectCollection applyOrgCollection =
            QueryServiceHelper.query("task_taskbill", "id,applycond.id,sscbillorgpar.fbasedataid sscbillorgpar",
                new QFilter[] {new QFilter("id", "in", orgFiledMap.keySet())});
        // 单据类型-适用条件
        Map<Long, Long> applyCondIdMap = new HashMap<>(16);
        // 符合条件的业务单据类型
        Map<Long, Set<Long>> billTypeApplyOrgMap = new HashMap<>(16);
        for (DynamicObject applyOrg : applyOrgCollection) {
            Long billTypeId = applyOrg.getLong("id");
            Long applyCondId = applyOrg.getLong("applycond.id");
            Long applyOrgId = applyOrg.getLong("sscbillorgpar");
            // Only rules with a positive condition id count as conditional; rules without a
            // condition stay only in billTypeApplyOrgMap.
            if (applyCondId > 0L) {
                applyCondIdMap.putIfAbsent(billTypeId, applyCondId);
            }
            billTypeApplyOrgMap.computeIfAbsent(billTypeId, k -> new HashSet<>(16)).add(applyOrgId);
        }
        LOG.info("start execute matchApplyOrg(). billId = {}, orgFiledMap.size = {}, billTypeApplyOrgMap.size = {}, " +
                "applyCondIdMap.size = {}", billData.getPkValue(), orgFiledMap.size(), billTypeApplyOrgMap.size(),
                applyCondIdMap.size());
        // 匹配适用组织
        matchApplyOrg(billData, orgFiledMap, billTypeApplyOrgMap, applyCondIdMap);
        LOG.info("matchApplyOrg() end. billId = {}, orgFiledMap.size = {}, billTypeApplyOrgMap.size = {}, " +
                        "applyCondIdMap.size = {}", billData.getPkValue(), orgFiledMap.size(), billTypeApplyOrgMap.size(),
                applyCondIdMap.size());

        // keySet is a live view, so removeAll also drops the conditional rules from
        // billTypeApplyOrgMap, leaving only organisation-matched rules without a condition.
        Set<Long> matchedOrgIds = billTypeApplyOrgMap.keySet();
        matchedOrgIds.removeAll(applyCondIdMap.keySet());
        // 匹配适用条件
        matchApplyCond(billData, applyCondIdMap);
        LOG.info("matchApplyOrg() end. billId = {}, applyCondIdMap.size = {}", billData.getPkValue(),
                applyCondIdMap.size());
        // Matching conditional rules outrank unconditional ones. Example: rules A (org {100},
        // condition 7), B (org {100}, no condition) and C (org {200}), with the bill's org 100. C
        // is dropped, A stays conditional and B stays unconditional. A is returned if condition 7
        // matches, otherwise B.
        if(applyCondIdMap.size() == 1){
            return applyCondIdMap.keySet().iterator().next();
        }else if(applyCondIdMap.size() > 1){
            String errorMsg = String.format(
                    ResManager.loadKDString("不满足唯一性约束：存在多个业务单据同时满足适用组织及适用条件。业务单据id：%1s",
                            "CreateTaskTestListener_18","bos-ext-ssc",new Object[0]),
                    applyCondIdMap.keySet().toString());
            ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE, errorMsg);
            throw new KDException(errorCode,entityNumber);
        }
        // When several unconditional rules match, the first in HashMap iteration order is
        // returned, so the choice among them is not defined by the data.
        if(matchedOrgIds.size() > 0){
            return matchedOrgIds.iterator().next();
        }
        // 未能找到合适的绑定的单据类型
        String errorMsg;
        // Reached when no rule survives either match; the message again depends on whether on-way
        // rules were searched.
        if ("2".equals(effectiveStatus)) {
            errorMsg =
                ResManager.loadKDString("该单据流程配置了单共享审核节点，但是未配置任务级次，根据任务创建逻辑匹配在途生效状态的业务单据，"
                        + "找到了来源单据为%s的业务单据为在途生效状态，但是无匹配的适用组织范围，请检查在途生效状态的业务单据中组织字段配置对应"
                        + "的值，是否包含在适用组织范围中。", "CreateTaskTestListener_16",
                    "bos-ext-ssc", new Object[0]);
        } else {
            errorMsg = ResManager.loadKDString("找到了生效状态的业务单据来源单据为%s，但是无匹配的适用组织范围，"
                    + "请检查生效状态的业务单据中组织字段配置对应的值，是否包含在适用组织范围中。",
                "CreateTaskTestListener_17", "bos-ext-ssc", new Object[0]);
        }
        ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE, errorMsg);
        throw new KDException(errorCode, new Object[] {entityNumber});
    }

    /**
     * Returns 0 for a blank field key, a null value or an unrecognised value type; 0 then fails
     * the organisation check in matchApplyOrg.
     */
    private long getMainOrgId(DynamicObject billData, String orgFieldKey) {
        if (StringUtils.isEmpty(orgFieldKey)) {
            return 0L;
        }
        Object orgObj = billData.get(orgFieldKey);
        if (orgObj == null) {
            return 0L;
        }
        // A base-data field holds the organisation object itself, so its id is taken directly.
        if (orgObj instanceof DynamicObject){
            return ((DynamicObject)orgObj).getLong("id");
        }
        // A text field is resolved by exact organisation name through bos_org; no match gives 0.
        if (orgObj instanceof String){
            DynamicObject orgRel = ORM.create().queryOne("bos_org", "id", new QFilter[] {
                    new QFilter("name","=", orgObj.toString()) });
            if (orgRel != null){
                return orgRel.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 获取流程中共享节点总数
     * @param processDefinitionId 流程定义id
     * @return 共享节点总数
     */
    private int getCountOfSSCNodeInDef(Long processDefinitionId) {
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcElementsByProcDefId(processDefinitionId);
        int result = 0;
        for (WFFlowElement element : elements) {
            // Counts only flow elements whose type is the shared-approval key, so other node types
            // never affect the single-node check.
            if (SSCNODE_WFKEY.equals(element.getType())) {
                result++;
            }
        }
        return result;
    }

    /**
     * 根据单据类型，获取下面可创建的所有任务类型
     * @param billTypeId 单据类型id
     * @return 任务类型id集合(taskTypeIds)及是否存在来源为2的任务(isParTask)
     */
    private Map<String, Object> getTaskTypeIds(Long billTypeId) {
        // Both keys are always filled, even when the query returns nothing, so callers can cast
        // without null checks.
        Map<String, Object> result = new HashMap(2);
        boolean isParTask = false;
        HashSet<Long> taskTypeIds = new HashSet<>();
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter("fid", java.sql.Types.BIGINT, billTypeId);
        // The query key is built from the class's toString plus a suffix and only labels this
        // DataSet query.
        String algoKey = this.getClass() + ".getTaskTypeByBillTypeId()";
        // Try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet taskTypeDataSet = DB.queryDataSet(algoKey, DBRoute.of("ssc"), QUERY_TASKTYPE_SQL, params)) {
            if (taskTypeDataSet.hasNext()) {
                for (Row row : taskTypeDataSet) {
                    String taskOriginal = row.getString("ftaskoriginal");
                    // One row with origin "2" is enough to mark the result as having a parallel
                    // task.
                    if ("2".equals(taskOriginal)) {
                        isParTask = true;
                    }
                    Long taskTypeId = row.getLong("ftasktypeid");
                    // Rows with task type 0 are skipped, so such a rule yields an empty set and
                    // notify's "no task configured" error.
                    if (!taskTypeId.equals(0L)) {
                        taskTypeIds.add(taskTypeId);
                    }
                }
            }
        }
        result.put("isParTask", isParTask);
        result.put("taskTypeIds", taskTypeIds);
        return result;
    }

    /**
     *  根据任务级次参数，匹配任务类型
     * @param allTaskTypes 单据类型下所有任务类型id集合
     * @param taskLevel 任务级次参数值
     * @return 符合taskLevel的任务类型id集合
     */
    HashSet<Long> matchTaskTypeByTaskLevel(HashSet<Long> allTaskTypes, int taskLevel) {
        HashSet<Long> result = new HashSet<>();
        // The level is compared as text, e.g. level 2 matches a stored "2" but not "02".
        String taskLevelStr = String.valueOf(taskLevel);
        QFilter idFilter = new QFilter("id", "in", allTaskTypes);
        DynamicObjectCollection taskTypes = QueryServiceHelper.query("task_tasktype", "id,tasklevel", idFilter.toArray());
        for (DynamicObject taskType : taskTypes) {
            if (taskLevelStr.equals(taskType.getString("tasklevel"))) {
                result.add(taskType.getLong("id"));
            }
        }
        return result;
    }

    /**
     * Gives the display text of an effective-status value for error messages, or the raw value if
     * the property is not a combo.
     */
    private String getNameOfComboByValue(String value) {
        ComboProp comboProp = (ComboProp)EntityMetadataCache.getDataEntityType("task_taskbill").getProperty("effective");
        if (comboProp != null) {
            return comboProp.getItemByName(value);
        }
        return value;
    }

    /**
     * A process variable overrides the node's tasklevel property.
     */
    private String getTaskLevel(AgentExecution agentExecution) {
        String extTaskLevel = (String) agentExecution.getVariable("extTaskLevel");
        if (extTaskLevel != null) {
            // The variable is cleared after reading, so it affects only this pass, and a later
            // notify on the execution falls back to the node property.
            agentExecution.setVariable("extTaskLevel", null);
            return extTaskLevel;
        } else {
            return (String) agentExecution.getCurrentFlowElement().getCustomPropValue("tasklevel");
        }
    }

    /**
     * 单据撤回时调用共享中心撤回任务
     * @param execution 代理执行内容
     */
    @Override
    public void notifyByWithdraw(AgentExecution execution) {
        // A null execution is only logged; withdrawal never throws to the workflow engine from
        // this listener.
        if (execution == null) {
            LOG.error("共享撤回入参为空，直接返回");
            return;
        }
        Object billKey = execution.getBusinessKey();
        LOG.info("单据撤回执行开始" + billKey);
        try {
            // 获取单据id
            String billId = billKey + "";
            // 获取当前工作流任务id
            String wfTaskId = execution.getCurrentTaskId() + "";
            // The bill id and the workflow task id are passed as strings; a null business key
            // becomes the text "null".
            DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                    "taskWithdrawFromSSC", new Object[]{billId, wfTaskId});
        } catch (Exception e) {
            LOG.error("单据撤回执行失败：" + billKey, e);
        }
        LOG.info("单据撤回执行完成" + billKey);
    }

    /**
     * 匹配适用组织，如果适用组织不匹配，则移除之
     * @param billData 单据主数据数据包
     * @param orgFiledMap 单据任务绑定的组织字段
     * @param billTypeApplyOrgMap 单据任务适用组织
     * @param applyCondIdMap 单据任务适用条件
     */
    private void matchApplyOrg(DynamicObject billData, Map<Long, String> orgFiledMap,
                               Map<Long, Set<Long>> billTypeApplyOrgMap, Map<Long, Long> applyCondIdMap) {
        // Both maps are keyed by the same rule ids as orgFiledMap, so each lookup here expects an
        // organisation set to exist for the id.
        for (Map.Entry<Long, String> item : orgFiledMap.entrySet()) {
            Long billTypeId = item.getKey();
            String orgFieldKey = item.getValue();

            long mainOrgId = getMainOrgId(billData, orgFieldKey);
            // A missing organisation is only logged; the id 0 then goes on to the membership test
            // and normally removes the rule.
            if (mainOrgId == 0L) {
                LOG.info(LOG_PRE_TAG + String.format(
                        "获取单据主业务组织错误：依据id为%s的业务单据配置的组织映射字段从实体%s的单据%s获取组织错误，请检查。",
                        billTypeId, billData.getDataEntityType().getName(), billData.getPkValue()));
            }
            // Rules are removed from both maps so a rule with a failed organisation cannot still
            // win through its condition.
            if (!billTypeApplyOrgMap.get(billTypeId).contains(mainOrgId)) {
                billTypeApplyOrgMap.remove(billTypeId);
                applyCondIdMap.remove(billTypeId);
            }
        }
    }

    /**
     * 匹配适用条件，如果适用条件不匹配，则移除之
     * @param billData 单据主数据
     * @param applyCondIdMap 单据任务与适用条件的映射
     */
    private void matchApplyCond(DynamicObject billData, Map<Long, Long> applyCondIdMap) {
        // Nothing conditional remains, so no queries are needed.
        if (applyCondIdMap == null || applyCondIdMap.isEmpty()) {
            return;
        }
        String entityNumber = billData.getDataEntityType().getName();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        QFilter idFilter = new QFilter("id", "in", applyCondIdMap.values());
        DynamicObjectCollection applyCondDyos = QueryServiceHelper.query("ssc_apply_condition",
                "id,conditionjson_tag", idFilter.toArray());
        Map<Long, String> applyCondMap = applyCondDyos.stream().collect(
                Collectors.toMap(p -> p.getLong("id"), p -> p.getString("conditionjson_tag")));
        // Maps condition field numbers to this bill's field numbers. Each confieldnum must be
        // unique here, because Collectors.toMap without a merge function throws
        // IllegalStateException on a repeated key.
        QFilter srcBillFilter = new QFilter("sourcebill", "=", entityNumber);
        DynamicObjectCollection condFiledMappingColl = QueryServiceHelper.query("ssc_confield_mapping",
                "id,confield.number confieldnum,billfieldnumber,billfield", srcBillFilter.toArray());
        Map<String, DynamicObject> condFiledMapping = condFiledMappingColl.stream()
                .collect(Collectors.toMap(p -> p.getString("confieldnum"), p -> p));
        // Without entity metadata no filter can be built, so every conditional rule is left in
        // place.
        if (mainEntityType == null) {
            return;
        }
        // Removes each rule whose condition the bill does not meet; an empty or missing condition
        // JSON also removes the rule.
        applyCondIdMap.entrySet().removeIf(p -> {
            String condJson = applyCondMap.get(p.getValue());
            if (StringUtils.isNotEmpty(condJson)) {
                for (Map.Entry<String, DynamicObject> ele: condFiledMapping.entrySet()) {
                    // Rewrites condition field names to bill field names. With mapping amount to
                    // billamount, "fieldName":"amount" and "fieldName":"amount.name" gain
                    // billamount, while "fieldName":"amountx" is untouched because the lookahead
                    // needs a quote or a dot. Pattern.quote and quoteReplacement keep special
                    // characters literal.
                    condJson = condJson.replaceAll(Pattern.quote(REPLACE_PREFIX + ele.getKey()) + "(?=[\".])",
                            Matcher.quoteReplacement(REPLACE_PREFIX + ele.getValue().getString("billfieldnumber")));
                }
                FilterCondition filterCondition = SerializationUtils.fromJsonString(
                        condJson, FilterCondition.class);
                // Each filter row is pointed at the bill's entity, so the builder resolves the
                // rewritten fields against it.
                for (SimpleFilterRow row: filterCondition.getFilterRow()) {
                    row.setEntityNumber(entityNumber);
                }
                FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition, true);
                filterBuilder.buildFilter(true);
                // Restricting the filter to this bill's id makes the exists query below test only
                // this bill.
                QFilter qFilter = filterBuilder.getQFilter().and("id", "=", billData.getPkValue());
                LOG.info("execute matchApplyCond(). billId = {}, qFilter = {}",
                        billData.getPkValue(), qFilter);
                // The rule is kept only when this bill satisfies its condition.
                return !QueryServiceHelper.exists(entityNumber, qFilter.toArray());
            }
            return true;
        });
    }
}
