/*
 * Changes the priority level of a batch of selected tasks. modifyPriorityNew merges the input rows
 * per task id, with each task's allowed priorities collected into one set. It then checks each
 * task against the target level read from task_tasklevel. Tasks that pass are handed to
 * taskModifyPriority, which sets and saves tasklevelid, then uses recordAndCal and checkTimeliness
 * to recalculate remaining time only for tasks whose bill configuration defines a timeliness for
 * that level. One shared message list gathers failures from both stages and decides between a
 * summary dialog and a success toast, after which a task_statechange record is saved for every
 * task that passed validation.
 */
package kd.bos.ext.ssc.pojo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.ssc.helper.CalRemainingTime;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Has no fields, so each call works only on the lists and maps it builds itself.
 */
public class TaskModifyPriority {

    /**
     * 修改任务优先级
     * 新版：
     * 1、修改优先级的任务本身的层级不允许大于目标优先级的层级
     * 2、选择的任务配置的任务优先级用户选择
     * @param taskListInfo
     * @param targetLevelId
     * @param view
     * @param downAdjust
     */
    public void modifyPriorityNew(List<Map<String, Object>> taskListInfo, Long targetLevelId, IFormView view, String downAdjust) {
        //用于记录提示信息
        List<String> resultList = new ArrayList(10);
        //用于记录state change数据
        List<Map<String, Object>> stateChangeList = new ArrayList(10);
        // Filled in step with stateChangeList, one id per task that passes every check.
        List<Long> successTask = new ArrayList(10);
        //整理数据
        Map<Long, Map<String, Object>> finalData = new HashMap(10);
        // 下调参数
        Map<Long, Object> downAdjustMap = new HashMap<>(8);
        // A task can arrive in several rows, one per priority it may take. The basic fields are
        // overwritten by the last row, while priorities accumulate: rows for task 5 with priority
        // 11 and 12 give canSelectPriority {11, 12}.
        for (Map<String, Object> map : taskListInfo) {
            //把billtypeid， priority数据整理为基础信息在最外一级，其他可供选择的优先级记录到一个canSelectList中
            Long taskId = Long.valueOf(String.valueOf(map.get("taskId")));
            // Reuses the map from an earlier row of the same task so its priority set keeps
            // growing.
            Map<String, Object> detailMap = finalData.get(taskId);
            if (detailMap == null) {
                detailMap = new HashMap(4);
            }
            
            //先将基础信息加入到Map中
            detailMap.put("billTypeId", Long.valueOf(String.valueOf(map.get("billTypeId"))));
            detailMap.put("taskTypeId", Long.valueOf(String.valueOf(map.get("taskTypeId"))));
            detailMap.put("level",Integer.parseInt(String.valueOf(map.get("level"))));
            
            //在提示消息中加入任务主题以便让用户快速明确是哪一条失败了
            detailMap.put("subject",String.valueOf(map.get("subject")));

            //根据基础信息获取set，解决同一个任务的不同可能的优先级
            detailMap.put("taskId", Long.valueOf(String.valueOf(map.get("taskId"))));
            //根据每一次循环，读取基础信息中的set集合，判断是否存在当前的任务确认优先级
            Set<Long> canSelectList =  (Set<Long>)detailMap.get("canSelectPriority");
            //初始化当前状态的Set
            if (canSelectList == null) {
                canSelectList = new HashSet();
            }
            //将当前状态的优先级信息添加到状态Set中并存下当前状态
            canSelectList.add(Long.valueOf(String.valueOf(map.get("priority"))));
            // Only the first row of a task needs this put; later rows add to the same set object.
            detailMap.put("canSelectPriority", canSelectList);

            //将基础信息Map添加到主Map中
            finalData.put(taskId, detailMap);
            //将下调参数存入
            downAdjustMap.put(taskId,map.get("downAdjust"));
        }

        // 获取目标优先级信息
        DynamicObject taskLevel = QueryServiceHelper.queryOne("task_tasklevel", "priority", new QFilter[]{new QFilter("id", "=", targetLevelId)});
        // A missing target level stops the method before any task is checked, saved or logged.
        if (taskLevel == null) {
            view.showTipNotification(ResManager.loadKDString("任务优先级未找到。","TaskModifyPriority_6", "bos-ext-ssc"));
            return;
        }
        // finalData is a HashMap, so messages follow hash order, not input order.
        for (Map.Entry<Long, Map<String, Object>> task : finalData.entrySet()) {
            Map<String, Object> detail = task.getValue();
            Set<Long> canSelectPriority =(Set<Long>) detail.get("canSelectPriority");
            // Membership is tested with the level record id, while the comparison below uses that
            // record's numeric priority field.
            if (!canSelectPriority.contains(targetLevelId)) {
                //任务没有配置目标优先级
                resultList.add(String.format(ResManager.loadKDString("%s：任务没有配置目标优先级","TaskModifyPriority_7", "bos-ext-ssc"), detail.get("subject")));
                continue;
            }
            // Current value 1 and target 3 is rejected when the row's downAdjust is null. It is
            // allowed when that value contains the caller's downAdjust text, for example "1,2"
            // with "2"; the test is a substring match.
            int currLevel = (Integer) detail.get("level");
            // Same for every task; it is read again on each pass.
            int targetLevel = taskLevel.getInt("priority");
            // 下调
            Object downAdjustStr = downAdjustMap.get(task.getKey());

            //修改优先级的任务本身的层级不允许大于目标优先级的层级
            if (currLevel < targetLevel && (Objects.isNull(downAdjustStr) || !downAdjustStr.toString().contains(downAdjust))){
                resultList.add(String.format(ResManager.loadKDString("%s：任务优先级高于目标优先级，不允许修改为低优先级","TaskModifyPriority_5", "bos-ext-ssc"), detail.get("subject")));
            } else if (currLevel == targetLevel) {
                //不改变优先级
                resultList.add(String.format(ResManager.loadKDString("%s：任务已是目标优先级","TaskModifyPriority_8", "bos-ext-ssc"), detail.get("subject")));
            } else {
                //优先级信息存储信息
                Map<String, Object> paraMap = new HashMap(4);
                // Reached when the current value is above the target, or below it with a matching
                // downAdjust. The map keeps only what updateStateChange needs.
                paraMap.put("selectedRowId", task.getKey());
                paraMap.put("billTypeId", detail.get("billTypeId"));
                paraMap.put("taskTypeId", detail.get("taskTypeId"));

                //符合条件的任务存入变更成功Set
                successTask.add(task.getKey());
                stateChangeList.add(paraMap);
            }
        }
        //优先级满足条件的任务执行优先级变更逻辑
        taskModifyPriority(successTask, targetLevelId, view,resultList,finalData.size());
        //优先级变更后存入变更信息到state change
        updateStateChange(stateChangeList);
    }


    /**
     * 存入该账号任务状态变更信息
     * @param list
     */
    private void updateStateChange(List<Map<String, Object>> list){
        //循环保存每一个满条件的任务信息
        for(Map<String, Object> customParams : list){
            //拿到state change 表模板
            DynamicObject stateChangeInfo = BusinessDataServiceHelper.newDynamicObject("task_statechange");
            //params转参数信息
            Long id = Long.valueOf(customParams.get("selectedRowId")+"");
            // Values are already Long; the concatenation with "" converts any stored type back to
            // text before parsing.
            Long billTypeId = Long.valueOf(customParams.get("billTypeId")+"");
            Long taskTypeId = Long.valueOf(customParams.get("taskTypeId")+"");
            //目前未保存状态机只有通用的state change一种类型，所以暂时写死
            //补充当前操作人和当前时间信息
            Long operatorid = Long.valueOf(RequestContext.get().getUserId());
            Timestamp changetime = new Timestamp(System.currentTimeMillis());

            //装配并保存
            stateChangeInfo.set("operatorid", operatorid);
            stateChangeInfo.set("operation", "22");
            stateChangeInfo.set("changetime", changetime);
            stateChangeInfo.set("jobid", id);
            stateChangeInfo.set("tasktype", taskTypeId);
            stateChangeInfo.set("billtype", billTypeId);
            // Each record is saved on its own, after the priorities were already saved, so a
            // failure here leaves earlier records and all priority changes in place.
            SaveServiceHelper.save(new DynamicObject[]{stateChangeInfo});
        }
    }


    /**
     * 修改任务与工单的优先级，编辑任务优先级成功后计算剩余时间
     * 
     * @param taskIds
     * @param taskLevelId
     * @param view
     */
    private void taskModifyPriority(List<Long> taskIds, Long taskLevelId, IFormView view,List<String> storeData,int totalCount) {
        // Receives, through recordAndCal, the ids of tasks whose target level has no timeliness
        // configured.
        List<Long> jobIds = new ArrayList<>();
        QFilter idFilter = new QFilter("id", "in", taskIds);
        // tasktypeid.id is loaded because recordAndCal reads it for the timeliness check.
        DynamicObject[] taskDos = BusinessDataServiceHelper.load("task_task", "id,tasktypeid.id,tasklevelid", idFilter.toArray());
        if (taskDos != null && taskDos.length > 0) {
            for (DynamicObject task : taskDos) {
                //修改优先级
                task.set("tasklevelid", taskLevelId);
            }
            //保存任务优先级
            SaveServiceHelper.save(taskDos);
            //校验时效并重算剩余时间
            recordAndCal(taskDos,taskLevelId,jobIds);
        }
        //弹框显示成功列表和不满足条件的失败列表提示消息

        //校验是否重算剩余时长失败
        boolean successFlag = true;
        //计算剩余时长失败的数量
        if(jobIds.size() > 0){
            // Any timeliness failure suppresses the success toast.
            successFlag = false;
            QFilter[] filters = {
                    new QFilter("id", "in", jobIds)
            };
            // Queried again only to get subjects for the failure messages.
            DynamicObjectCollection col  = QueryServiceHelper.query(this.getClass().getName() + "taskModifyPriority", "task_task", "id,subject", filters, null);
            for (DynamicObject obj : col) {
                //保存计算剩余时长失败的任务的名称
                storeData.add(String.format(ResManager.loadKDString("%s：计算剩余时间失败，请检查业务单据优先级配置","TaskModifyPriority_3", "bos-ext-ssc"), obj.getString("subject")));
            }
        }
        // storeData already holds the validation failures from modifyPriorityNew, plus the
        // timeliness failures added above.
        if(storeData.size() > 0){
            //校验是否条件式修改失败
            successFlag = false;
            //失败的数量
            int failCount = storeData.size();
            //成功的数量
            int successCount = totalCount - failCount;
            //参数拼接成字符串
            String title = String.format(ResManager.loadKDString("%1$s条任务修改成功，%2$s条任务修改优先级或计算剩余时间失败","TaskModifyPriority_1", "bos-ext-ssc"), successCount, failCount);
            // One message per line, joined with CRLF.
            String message = StringUtils.join(storeData.toArray(), "\r\n");
            view.showMessage(title,message,MessageTypes.Default);
        }
        //成功提示
        if(successFlag){
            // Shown only when neither validation nor timeliness produced a message.
            view.showSuccessNotification(ResManager.loadKDString("任务优先级修改成功。","TaskModifyPriority_4", "bos-ext-ssc"), 2000);
        }
    }

    /**
     * Splits saved tasks by checkTimeliness. Passing ids are recalculated together in one batch
     * with mode "2", and failing ids are appended to the caller's list.
     */
    private void recordAndCal(DynamicObject[] taskDos,long taskLevelId,List<Long> failJobIdList){
        List<Long> passJobIdList = new ArrayList<>(8);
        for (DynamicObject task : taskDos) {
            Long jobId = task.getLong("id");
            Long taskTypeId = task.getLong("tasktypeid.id");
            boolean checkTimeliness = checkTimeliness(jobId,taskLevelId,taskTypeId);
            if(checkTimeliness){
                passJobIdList.add(jobId);
            }
            else {
                failJobIdList.add(jobId);
            }
        }
        CalRemainingTime cal = new CalRemainingTime();
        // Skips the recalculation call when no task passed.
        if (CollectionUtils.isNotEmpty(passJobIdList)) {
            cal.calRemainingTime(passJobIdList,"2");
        }
    }


    /**
     * 是否满足时效性的校验
     * @param jobId
     * @param taskLevelId
     * @param taskTypeId
     * @return
     */
    private boolean checkTimeliness(Long jobId,Long taskLevelId,Long taskTypeId){
        //查询任务对应的业务单据子配置，再校验该配置下目标优先级是否设置了时效
        QFilter fjobId = new QFilter("id", "=", jobId);
        // The task type filter limits the bill type entry join to the row for this task's type.
        QFilter taskTypeFilter = new QFilter("billtype.entryentity.tasktype", "=", taskTypeId);
        QFilter[] filter = {fjobId,taskTypeFilter};
        BigDecimal taskduration = null;
        DataSet taskDataSet = null;
        DataSet levelDataSet = null;
        try {
            String selectField = "id,tasklevelid.id,resttime,billtype.entryentity.childpkid";
            taskDataSet = QueryServiceHelper.queryDataSet("ssc.getCalculateJob", "task_task", selectField,
                    filter, null);
            // Stays -1 if no row matches, and the level query then looks for id -1 and finds no
            // timeliness. With several rows, the last one wins.
            long childpkid = -1L;
            for (Row row : taskDataSet) {
                childpkid = row.getLong("billtype.entryentity.childpkid");
            }
            QFilter fchildid = new QFilter("id", "=", childpkid);
            // The target level id is matched against the priority field of the child
            // configuration's level entries.
            QFilter ftaskLevelId = new QFilter("entryentitylevel.priority", "=", taskLevelId);
            String selectField1 = "id,entryentitylevel.priority,entryentitylevel.timeliness";
            levelDataSet = QueryServiceHelper.queryDataSet("ssc.getCreateRule", "task_taskbill_child", selectField1,
                    new QFilter[] { fchildid, ftaskLevelId }, null);
            for (Row row : levelDataSet) {
                // Only null versus non-null matters afterwards, so a configured timeliness of zero
                // still passes.
                taskduration = row.getBigDecimal("entryentitylevel.timeliness");
            }
            if(taskduration != null){
                return true;
            }
            return false;
        }
        finally {
            // Both datasets are closed even when a query throws, the level dataset first.
            if(levelDataSet != null){
                levelDataSet.close();
            }
            if(taskDataSet != null){
                taskDataSet.close();
            }
        }
    }
}
