/*
 * Queries the id, bill id, bill type and the bill type's bound bill number of the given tasks from
 * whichever task entity is passed.
 */
package kd.bos.ext.ssc.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务关联单据工具类
 */
public class VoucherUtil {

    /**
     * 查询任务关联的单据信息，billnumber 为任务业务单据绑定的单据实体标识
     * @param taskIds 任务id
     * @param entity 任务实体
     * @return 任务行
     */
    public static DynamicObjectCollection getTaskVoucherInfos(List<Long> taskIds, String entity) {
        // billnumber is an alias of billtype.bindbill.number.
        return QueryServiceHelper.query(entity, "id,billid,billtype,billtype.bindbill.number billnumber",
            new QFilter[] {new QFilter("id", "in", taskIds)});
    }
}
