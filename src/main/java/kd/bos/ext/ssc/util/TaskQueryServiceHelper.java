/*
 * Read helpers for shared-service tasks. They build a serialized task filter and load one task row
 * from the live or history entity. They also run a raw SQL join of several tasks with their
 * priority and down-adjust settings on the "ssc" route, and look up a bill type's ERP number. The
 * rest check whether a live task belongs to the current user and resolve a task's real bill id
 * through a remote service, which throws KDBizException on failure.
 */
package kd.bos.ext.ssc.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

public class TaskQueryServiceHelper {
    private static final Log log = LogFactory.getLog(TaskQueryServiceHelper.class);

    /**
     * The "1 = 1" seed lets each filter be and-chained, so an empty list yields a match-all
     * filter. Non-admin callers are further limited to the current user's tasks, and a non-numeric
     * user id throws.
     */
    public static String getGeneralFiler(List<QFilter> filterList,boolean isAdmin){
        QFilter generalFilter = new QFilter("1", "=", 1);
        for (QFilter f : filterList) {
            generalFilter = generalFilter.and(f);
        }
        if(!isAdmin){
            QFilter filter = new QFilter("personid", "=", Long.valueOf(RequestContext.get().getUserId()));
            generalFilter = generalFilter.and(filter);
        }
        return generalFilter.toSerializedString();
    }
    /**
     * History queries add sourcetaskid, while live queries add the pending-approval fields; the
     * result holds the one row with this id, or none.
     */
    public static DynamicObjectCollection getDataMyTasklist(Long pkid, boolean isHistory){
        String entityName = "task_task";
        String selector = "id,billtype,billtype.isembed,billtype.bindbill.number,billtype.isstoredindb,billtype.externalerp.number,billtype.isuseimage,oprt,billid,pooltype,state,subject,tasktypeid,tasktypeid.qualityjudge,bizdata_tag,qualitystate,apprevalmessage,qualitysamplelibrary,imagenumber,billnumber,innermsg,personid,decisionitem,unpassreasondesc,billlongid";
        if (isHistory) {
            selector += ",sourcetaskid";
            entityName = "task_taskhistory";
        }else{
            selector += ",approveop,pendingopinion,rescanopinion,unpassreasondata";
        }
        ORM orm = ORM.create();
        QFilter filter = new QFilter("id", "=", pkid);
        QFilter[] filters = new QFilter[]{filter};
        // The DataSet is converted inside try-with-resources so it is closed once the collection
        // is built.
        try (DataSet dataset = orm.queryDataSet("tasklist", entityName, selector,filters)){
            return ORMUtil.toDynamicObjectCollection(dataset, entityName);
        }
    }

    public static List<Map<String, Object>> getMyTaskListInfoByPkIds(Set<Long> pkids){
        // %s receives the comma-joined ids, e.g. {3, 7} becomes "in (3,7)". The left joins keep
        // tasks lacking a level, rule or child row, leaving those columns null.
        String sql = "select a.*,c.fpriorityid, bc.fdownadjust from " +
                "(select aa.fid,aa.ftasktypeid,aa.fbilltypeid,aa.fsubject,aa.ftasklevelid,bb.fpriority,aa.fqualitysamplelibraryid,aa.fstate from t_tk_task aa left join t_tk_tasklevel bb on aa.ftasklevelid = bb.fid where aa.fid in (%s))a " +
                "left join t_tk_taskrulebill b on a.fbilltypeid = b.fid and a.ftasktypeid = b.ftasktype " +
                "left join t_tk_levelentry c on b.fchildpkid = c.fid  left join T_tk_taskbillchild bc on b.fchildpkid = bc.fid";
        String params = StringUtils.join(pkids.toArray(), ",");
        try (DataSet ds = DB.queryDataSet("kd.ssc.getMyTaskListInfoByPkIds", DBRoute.of("ssc"), String.format(sql, params))) {
            List<Map<String, Object>> resultList = new ArrayList<>(10);
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String,Object> result = new HashMap<>(8);
                // "id" and "taskId" both carry fid. "priority" is the level entry's fpriorityid,
                // while "level" is the task level's fpriority.
                result.put("qualitySampleLibrary",row.getLong("fqualitysamplelibraryid"));
                result.put("id",row.getLong("fid"));
                result.put("state",row.getString("fstate"));
                result.put("priority",row.getLong("fpriorityid"));
                result.put("taskId",row.getLong("fid"));
                result.put("subject",row.getString("fsubject"));
                result.put("taskLevelId",row.getLong("ftasklevelid"));
                result.put("level",row.getInteger("fpriority"));
                result.put("billTypeId",row.getLong("fbilltypeid"));
                result.put("taskTypeId",row.getLong("ftasktypeid"));
                result.put("downAdjust",row.getString("fdownadjust"));
                resultList.add(result);
            }
            return resultList;
        }
    }

    /**
     * Returns the bill type's external ERP number in lower case, or null when the bill type or its
     * ERP number is absent.
     */
    public static String getErpNumber(long billtypeid){
        ORM orm = ORM.create();
        DynamicObject billType = orm.queryOne("task_taskbill","id,externalerp.id,externalerp.number", new QFilter[]{new QFilter("id","=",billtypeid)});
        if(billType == null){
            return null;
        }
        String erpNumber = (String)billType.get("externalerp.number");
        return erpNumber == null ? null : erpNumber.toLowerCase();
    }

    /**
     * 判断提交任务是否是当前用户的任务，如果不是则禁用提交
     * @param id
     * @return
     */
    public static boolean isTaskforcurrentperson(long id){
        RequestContext requestContext = RequestContext.get();
        long currentUserId = NumberUtils.toLong(requestContext.getUserId());
        ORM orm = ORM.create();
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject obj = orm.queryOne("task_task", "id,personid", filter.toArray());
        if (obj != null) {
            long personid = (Long) obj.get("personid");
            if (personid == currentUserId) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取目标ID
     */
    public static String findParentBillId(long billid, boolean processingTask) {
        // Asks the hstc service for the task's real bill id.
        log.info(String.format("request queryTaskRealBillId,param is %1s and %2s", billid, processingTask));
        Object data = DispatchServiceHelper.invokeBizService("ssc","hstc","ITaskService","queryTaskRealBillId",new Object[]{billid, processingTask});
        log.info(String.format("request queryTaskRealBillId,return is %s ", data));
        // Expects a map whose "success" is the string "true" and whose "data" map holds
        // "realBillId". A failed call throws with the returned msg, and a null or non-map reply
        // throws the generic error.
        if(data instanceof Map){
            Map<String,Object> map = (Map<String, Object>) data;
            String success = (String) map.get("success");
            if("true".equals(success)) {
                Map<String, String> realBillId = (Map<String, String>) map.get("data");
                return realBillId.get("realBillId");
            }else{
                throw new KDBizException(String.format(ResManager.loadKDString("获取该任务的目ID失败，失败原因：%s", "TaskQueryServiceHelper_0", "bos-ext-ssc", new Object[0]), map.get("msg")));
            }
        }else{
            throw new KDBizException(ResManager.loadKDString("获取该任务的目ID失败，请联系管理员。", "TaskQueryServiceHelper_1", "bos-ext-ssc", new Object[0]));
        }
    }
}
