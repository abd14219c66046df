/*
 * Tells whether any of the given ids is a quality-check task in the given entity, meaning its
 * qualitysamplelibrary is above zero.
 */
package kd.bos.ext.ssc.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 质检任务工具类
 */
public class QualityCheckSchemeUtil {

    /**
     * 选中的任务中是否包含质检任务（质检样本库大于0）
     * @param ids 任务id
     * @param entity 任务实体：task_task 或 task_taskhistory
     * @return 是否包含质检任务
     */
    public static boolean isQualityCheckTask(Object[] ids, String entity) {
        // Null or empty ids return false without a query.
        if (ids == null || ids.length == 0) {
            return false;
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter qualityFilter = new QFilter("qualitysamplelibrary", ">", 0L);
        // One such task among the ids is enough to return true.
        return QueryServiceHelper.exists(entity, new QFilter[] {idFilter, qualityFilter});
    }
}
