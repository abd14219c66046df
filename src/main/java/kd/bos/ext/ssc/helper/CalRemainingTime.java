/*
 * Works out each task's remaining time in hours and saves it into resttime. The value is the
 * timeliness configured for the task's priority minus the working time used since the task was
 * received. calRemainingTime loads the tasks and asks getTimeliness for each task's hours from its
 * bill type's child configuration. It measures working minutes with CalWorkDateUtil for the task's
 * shared centre, then saves in one batch only the tasks that got a value.
 */
package kd.bos.ext.ssc.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.ssc.enums.EntityName;
import kd.bos.ext.ssc.pojo.SimpleJob;
import kd.bos.ext.ssc.util.CalWorkDateUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计算任务剩余时间：优先级时效（小时）减去接单后已用的工作时间
 */
public class CalRemainingTime {

    private static final Log log = LogFactory.getLog(CalRemainingTime.class);

    /**
     * Divisor that turns working minutes into hours.
     */
    private static final BigDecimal MINUTES_OF_HOUR = new BigDecimal(60);

    /**
     * 计算并保存任务剩余时间
     * @param taskIds 任务id
     * @param type 计算场景：2 修改优先级
     */
    public void calRemainingTime(List<Long> taskIds, String type) {
        DynamicObject[] tasks = BusinessDataServiceHelper.load(EntityName.ENTITY_TASK,
            "id,sscid,tasktypeid,tasklevelid,receivetime,resttime", new QFilter[] {new QFilter("id", "in", taskIds)});
        List<DynamicObject> changedTasks = new ArrayList<>(tasks.length);
        Date now = new Date();
        for (DynamicObject task : tasks) {
            long taskId = task.getLong("id");
            BigDecimal timeliness = getTimeliness(taskId, task.getLong("tasktypeid"), task.getLong("tasklevelid"));
            // Tasks with no timeliness for their priority are skipped and keep their old resttime;
            // type is used only in this log line.
            if (timeliness == null) {
                log.info("任务优先级未配置时效，不计算剩余时间，taskId = {}, type = {}", taskId, type);
                continue;
            }
            // 接单后已用的工作时间（分钟）
            long workMinutes = 0L;
            Date receiveTime = task.getDate("receivetime");
            // A task not yet received counts zero used minutes, so its remaining time equals the
            // full timeliness.
            if (receiveTime != null) {
                long sscId = task.getLong("sscid");
                SimpleJob simpleJob = new SimpleJob(sscId);
                simpleJob.setReceiveTime(new Timestamp(receiveTime.getTime()));
                workMinutes = CalWorkDateUtil.getInstance(sscId, receiveTime, now, "ssc")
                    .calWorkTime(simpleJob, receiveTime, now);
            }
            // Minutes become hours rounded half up to two places: 90 minutes gives 1.50 and 125
            // gives 2.08. When the used hours exceed the timeliness, resttime becomes negative.
            BigDecimal usedHours = new BigDecimal(workMinutes).divide(MINUTES_OF_HOUR, 2, RoundingMode.HALF_UP);
            task.set("resttime", timeliness.subtract(usedHours));
            changedTasks.add(task);
        }
        // The save is skipped when no task qualified, which includes the case where taskIds
        // matched nothing.
        if (!changedTasks.isEmpty()) {
            SaveServiceHelper.save(changedTasks.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 任务所属业务单据子配置中该优先级的时效（小时），未配置时为null
     */
    private BigDecimal getTimeliness(long taskId, long taskTypeId, long taskLevelId) {
        DynamicObjectCollection tasks = QueryServiceHelper.query(EntityName.ENTITY_TASK,
            "id,billtype.entryentity.childpkid childpkid", new QFilter[] {new QFilter("id", "=", taskId),
                new QFilter("billtype.entryentity.tasktype", "=", taskTypeId)});
        // No row means the task's bill type has no entry for its task type, so there is no child
        // configuration to read.
        if (tasks.isEmpty()) {
            return null;
        }
        DynamicObjectCollection levels = QueryServiceHelper.query("task_taskbill_child",
            "id,entryentitylevel.timeliness timeliness", new QFilter[] {
                new QFilter("id", "=", tasks.get(0).getLong("childpkid")),
                new QFilter("entryentitylevel.priority", "=", taskLevelId)});
        BigDecimal timeliness = null;
        // If several level rows match, the last one read wins; no match leaves null.
        for (DynamicObject level : levels) {
            timeliness = level.getBigDecimal("timeliness");
        }
        return timeliness;
    }
}
