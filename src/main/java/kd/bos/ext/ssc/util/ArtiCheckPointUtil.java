/*
 * Decides whether the selected tasks satisfy their manual check items, and shows an error
 * notification on the given view for the first task that does not. Stored check-point records are
 * read first: any record not passed fails at once, and each task that has a record is removed from
 * the caller's list. Tasks left over are joined with the task bill setup and its child check-item
 * rows. A check item with a non-blank condition only applies when the bound bill matches the
 * filter that analysisFilter builds from the condition JSON.
 */
package kd.bos.ext.ssc.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 人工检查项
 */
public class ArtiCheckPointUtil {

    private static final Log logger = LogFactory.getLog(ArtiCheckPointUtil.class);

    /**
     * 根据单据实体和条件获取查询过滤条件
     * @param entityNumber 实体标识
     * @param conditionJson 条件json
     * @return 过滤条件
     */
    public static QFilter analysisFilter(String entityNumber, String conditionJson){
        // The condition JSON is turned into a FilterCondition and then built against the entity's
        // metadata type, so field names in the condition must exist on that entity.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition, true);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    /**
     * 判断当前选中的行的任务是否符合检查项的勾选要求，需要考虑检查条件的判断
     * @param view 视图
     * @param taskIdList 当前选中的任务id列表
     * @return 是否符合检查项要求
     */
    public static boolean isArtiCheckPointSelectedOfList(IFormView view, List<Long> taskIdList){
        // 有人工检查项记录且都通过时，直接返回true
        List<String> taskids = taskIdList.stream().map(id -> id + "").collect(Collectors.toList());
        QFilter filterTaskids = new QFilter("taskid", "in", taskids);
        // Used only on the child check-item query, so only check entries whose check item id is
        // set and non-zero become rows.
        QFilter filterArticheckId = QFilter.isNotNull("entryentityarticheck.articheck.id").and("entryentityarticheck.articheck.id", "!=", 0L);
        DynamicObjectCollection articheckpointrecords = QueryServiceHelper.query("task_articheckpointrecord",
                "iscontented,taskid", new QFilter[]{filterTaskids});
        if (articheckpointrecords != null && articheckpointrecords.size() > 0){
            for (DynamicObject articheckpointrecord : articheckpointrecords){
                // The passed list is changed in place, so the configuration check below only sees
                // tasks that have no stored record.
                taskIdList.remove(articheckpointrecord.getLong("taskid"));
                // The first record that is not passed ends the whole check, even when other
                // records would pass.
                if (!articheckpointrecord.getBoolean("iscontented")){
                    String subject = getSubjectFromTask(articheckpointrecord.getString("taskid"));
                    view.showErrorNotification(String.format(
                            ResManager.loadKDString("“%s”人工检查项没有检查通过，请先检查通过后并勾选。","ArtiCheckPointUtil_1","bos-ext-ssc", new Object[0]), subject));
                    return false;
                }
            }
            // Every selected task had a record and all of them passed, so the configuration check
            // is skipped; if some tasks remain, they are checked below.
            if (taskIdList.size() == 0){
                return true;
            }
        }
        long count = 0;
        ORM orm = ORM.create();
        // Tasks join task bills on billtype = taskbillid and tasktypeid = tasktype, then join
        // child rows on childpkid. For example, a task with billtype 5 and tasktypeid 7 matches
        // the entry of task bill 5 with tasktype 7; if that entry's childpkid is 9 and child 9 has
        // two check items, the task yields two rows. A task with no match yields no rows and
        // passes.
        try(DataSet taskrows = orm.queryDataSet("task_task", "task_task", "id as taskid,billtype,tasktypeid,subject,billid",
                new QFilter[]{new QFilter("id", "in", taskIdList)});
            DataSet billtyperows = orm.queryDataSet("task_taskbill", "task_taskbill", "id as taskbillid," +
                            "entryentity.tasktype as tasktype,entryentity.childpkid as childid,bindbill.number as bindbillnumber", null);
            DataSet billtypechildrows = orm.queryDataSet("task_taskbill_child", "task_taskbill_child", "id as taskbillchildid," +
                            "entryentityarticheck.articheck.isselected as articheckpointselected," +
                            "entryentityarticheck.checkconditionjson_tag as checkconditionjson," +
                            "entryentityarticheck.checkcondition as checkcondition",
                    filterArticheckId.toArray());
            DataSet alltasksrows = taskrows.join(billtyperows, JoinType.INNER).on("billtype", "taskbillid").on("tasktypeid", "tasktype")
                    .select(new String[]{"taskid", "subject", "childid", "billid","bindbillnumber"})
                    .finish()
                    .join(billtypechildrows, JoinType.INNER).on("childid", "taskbillchildid")
                    .select(new String[]{"taskid", "subject", "billid", "bindbillnumber", "articheckpointselected","checkconditionjson","checkcondition"})
                    .finish()
        ){
            // 遍历所有行，依次找到未通过的行提示，且需要注意检查条件
            for (Row taskrow : alltasksrows){
                // A blank condition means the check item always applies; otherwise a bill that
                // fails the condition skips the item.
                if (StringUtils.isNotBlank(taskrow.getString("checkcondition"))) {
                    if (!meetCondition(taskrow.getString("bindbillnumber"),taskrow.getString("checkconditionjson"),taskrow.get("billid"))){
                        continue;
                    }
                }
                // Counts the check items that apply and reached this point; it is only written to
                // the log.
                count++;
                // Any applicable check item that is not selected fails the whole selection.
                if (!taskrow.getBoolean("articheckpointselected")){
                    view.showErrorNotification(String.format(
                            ResManager.loadKDString("“%s”人工检查项没有检查通过，请先检查通过后并勾选。","ArtiCheckPointUtil_1","bos-ext-ssc", new Object[0]), taskrow.getString("subject")));
                    logger.info("count:"+count);
                    return false;
                }
            }
        }
        logger.info("count:"+count);
        // Reached when no row applies or every applicable item is selected.
        return true;
    }

    /**
     * 根据任务id获取任务名称
     * @param taskid 任务id
     * @return 任务名称
     */
    private static String getSubjectFromTask(String taskid){
        // The id arrives as a string from the record row and is parsed back to long; a non-numeric
        // value throws NumberFormatException.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(taskid), "task_task",
                "subject");
        return dynamicObject.getString("subject");
    }

    /**
     * 判断当前选中行的绑定单据是否符合检查条件
     * @param bindEntityNumber 绑定单据实体标识
     * @param conditionJson 检查条件json
     * @param billId 当前选中的单据id
     * @return 是否符合查询条件
     */
    private static boolean meetCondition(String bindEntityNumber,String conditionJson,Object billId){
        QFilter qFilter = analysisFilter(bindEntityNumber, conditionJson);
        try {
            // A numeric id is compared as Long so it matches a numeric id field; anything else is
            // compared as given.
            billId = Long.parseLong(String.valueOf(billId));
        } catch (Exception e) {
            // 非数字id时保留原值
        }
        // The bill id is ANDed onto the condition filter, so exists is true only when that one
        // bill meets the condition.
        qFilter.and("id", "=", billId);
        return QueryServiceHelper.exists(bindEntityNumber, qFilter.toArray());
    }
}
