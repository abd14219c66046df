/*
 * When a workflow process is terminated, removes the bill's still-open shared-service tasks, but
 * only if the process definition contains an SSCApprove node. notify loads the candidate tasks for
 * the bill. It keeps those whose shared center allows automatic deletion and whose task bill type
 * is bound to the same entity, and groups the surviving ids by shared center id.
 * deleteTaskBySscBatch then calls the remote task service once per center, so a failure for one
 * center is logged without stopping the others. The node, center type, parameter and bill-binding
 * lookups are made through service helpers, one task at a time.
 */
package kd.ssc.task.workflow.listener;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.ssc.helper.TaskApproveSuccessHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 流程终止后，删除单据未完成的共享任务
 */

public class WFTerminateDeleteTaskListener implements IWorkflowPlugin {

    private static final Log log = LogFactory.getLog(WFTerminateDeleteTaskListener.class);

    private static final String TASK_TASK = "task_task";

    /**
     * Element type compared against each node of the process definition; a single match is enough
     * to go on.
     */
    private static final String SSC_APPROVE = "SSCApprove";

    //未完成任务的过滤条件
    private static final QFilter TASK_NOTFINISH_FILTER =  new QFilter("pooltype", "!=" , "2");

    /**
     * Entry point called by the workflow engine. It returns without deleting when the instance id
     * is 0, when no SSCApprove node exists, or when the entity number or business key is empty.
     */
    @Override
    public void notify(AgentExecution execution) {
        log.info("--WFTerminateDeleteTaskListener--start");
        Long processInstanceId = execution.getProcessInstanceId();// 获取当前流程实例ID
        log.info(String.format("--WFTerminateDeleteTaskListener--流程实例%s终止进入共享删除任务插件",processInstanceId));
        if(processInstanceId.equals(0L)){
            return;
        }
        Long processDefinitionId = execution.getProcessDefinitionId();
        // 判断流程定义是否含有SSCApprove节点
        if (containSSCApproveNode(processDefinitionId)) {
            // 获取当前单据的实体编码
            String billEntityNumber = execution.getEntityNumber();
            // 获取当前单据的主键id
            String billId = execution.getBusinessKey();
            if (StringUtils.isEmpty(billEntityNumber)
                    || StringUtils.isEmpty(billId)) {
                return;
            }
            String logPreMsg = String.format(ResManager.loadKDString("--WFTerminateDeleteTaskListener--%1$s的单据：%2$s",
                    "WFTerminateDeleteTaskListener_0", "bos-ext-ssc"), billEntityNumber, billId);
            log.info(logPreMsg + "在共享节点终止，开始删除未完成共享任务流程");

            // 构造查询未完成任务参数
            QFilter billIdFilter = new QFilter("billid", "=", billId);
            // 排除质检任务
            QFilter approveTaskFilter = new QFilter("tasktypeid.qualityjudge","!=","1");
            // The three filters are combined: same bill id, pool type not "2", and task type
            // quality-judge flag not "1". Only id, bill type, center and task type are loaded,
            // which is all the loop reads.
            DynamicObject[] notFinishTasks = BusinessDataServiceHelper
                    .load(
                            TASK_TASK,
                            "id,billtype,sscid,tasktypeid",
                            new QFilter[] {billIdFilter, TASK_NOTFINISH_FILTER, approveTaskFilter });
            if (notFinishTasks.length < 1) {
                log.info(logPreMsg + "不存在未完成且属性不为质检任务的共享任务，已返回。");
                return;
            }

            List<Long> needDeleteTaskIds = new ArrayList<>();
            // 按共享中心分组的任务id
            Map<Long, List<Long>> taskIdMap = new HashMap<Long, List<Long>>(8);
            // Each task must pass the checks below in order. A failed check skips only that task,
            // so the remaining tasks are still considered.
            for (DynamicObject task : notFinishTasks) {
                long sscId = task.getLong("sscid.id");
                // 共享中心业务类型
                String sscType = getSSCType(sscId);
                // When the center's business type is "3" and the task type flag is "4", the task
                // is logged as an error and kept out of deletion.
                if ("3".equals(sscType)) {
                    DynamicObject taskTypeDo = task.getDynamicObject("tasktypeid");
                    String taskProperty = taskTypeDo.getString("qualityjudge");
                    if("4".equals(taskProperty)){
                        log.error(logPreMsg + "人力共享中心的办理类任务不该触发该事件");
                        continue;
                    }
                }
                // Center-level switch: tasks are deleted only where the center's parameter reads
                // true.
                if (!checkSystemParam(sscId)) {
                    continue;
                }
                Long billType = task.getLong("billtype.id");
                if (!checkBillTypeBindEntity(billType, billEntityNumber)) {
                    continue;
                }
                Long taskId = task.getLong("id");
                needDeleteTaskIds.add(taskId);
                // Files the id under its sscId key, so tasks from two centers give two map entries
                // and later two service calls.
                TaskApproveSuccessHelper.updateTaskIdMap(taskIdMap, sscId, taskId);
            }
            // needDeleteTaskIds serves only as this emptiness check; the map carries the ids that
            // are actually sent for deletion.
            if (needDeleteTaskIds.size() < 1) {
                log.info(logPreMsg + "不存在未完成且属性不为质检任务的共享任务，已返回。");
                return;
            }
            deleteTaskBySscBatch(taskIdMap);
        }
        // Reached only when no early return happened, including the path where the definition has
        // no SSCApprove node.
        log.info("--WFTerminateDeleteTaskListener--end");
    }

    /**
     * 针对共享Id进行每次操作
     * @param taskIdMap
     */
    private void deleteTaskBySscBatch(Map<Long, List<Long>> taskIdMap){
        if (taskIdMap.size() != 0) {
            Iterator<Map.Entry<Long, List<Long>>> iterator = taskIdMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<Long, List<Long>> entry = iterator.next();
                Long sscId = entry.getKey();
                List<Long> needDeleteTaskIds = entry.getValue();
                if(CollectionUtils.isNotEmpty(needDeleteTaskIds)){
                    try {
                        // Remote call into the task service with the center id and its id list.
                        // The returned array is only logged and is not compared with the ids sent.
                        Long[] successDeleteTaskIds = (Long[]) DispatchServiceHelper.invokeBizService("ssc", "task",
                                "ITaskService", "deleteTaskAfterProcessAbandon", new Object[]{sscId, needDeleteTaskIds});
                        log.info("deleteTaskAfterProcessAbandon end, sscId = {}, successDeleteTaskIds = {}", sscId, JSONObject.toJSONString(successDeleteTaskIds));
                    }catch (Throwable th) {
                        // Catching Throwable keeps one center's failure from stopping deletion for
                        // the remaining centers.
                        log.error("deleteTaskAfterProcessAbandon error, sscId = {}, needDeleteTaskIds = {}", sscId, JSONObject.toJSONString(needDeleteTaskIds), th);
                    }
                }else{
                    log.error("deleteTaskAfterProcessAbandon empty, sscId = {}", sscId);
                }
            }
        }
    }

    // 判断流程定义是否含有SSCApprove节点
    private boolean containSSCApproveNode(Long processDefinitionId) {
        // A null element list is treated the same as a definition without an SSCApprove node.
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcElementsByProcDefId(processDefinitionId);
        if (elements == null) {
            return false;
        } else {
            for (WFFlowElement element : elements) {
                if (SSC_APPROVE.equals(element.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the task bill type by id and checks that its bound bill entity number equals the
     * terminated bill's entity number; a missing record gives false. Example: a bill of entity X
     * whose task bill type is bound to Y is skipped.
     */
    private boolean checkBillTypeBindEntity(Long billType, final String entityNumber) {
        DynamicObject taskBill = BusinessDataServiceHelper.loadSingle(
                billType,
                "task_taskbill",
                "bindbill.number");
        if (taskBill == null) {
            return false;
        }
        String bindBillEntityNumber = taskBill.getString("bindbill.number");
        return entityNumber.equals(bindBillEntityNumber);
    }

    // 读取共享中心的自动删除任务参数
    private static boolean checkSystemParam(long orgId){
        // The parameter is read from cache on every call, keyed by the center id passed in as the
        // org id.
        AppParam param=new AppParam("83bfebc8000020ac","12",orgId,0L);
        Object params=SystemParamServiceHelper.loadAppParameterFromCache(param,"autodeletetask");
        boolean result = false;
        // A missing parameter value leaves the result false, so such centers never get tasks
        // deleted.
        if (null != params){
            result = (boolean)params;
        }
        return result;
    }

    private String getSSCType(long sscOrgId){
        QFilter idFilter = new QFilter("sscorg", "=", sscOrgId);
        DynamicObject dyn = QueryServiceHelper.queryOne(
                "ssc_dutymanage",
                "sscbusinesstype",
                idFilter.toArray());
        // A center with no duty-management record is treated as type "1", so the type-"3" branch
        // in notify never applies to it.
        return (null == dyn) ? "1" : dyn.getString("sscbusinesstype");
    }

}
