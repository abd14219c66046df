/*
 * Decides whether a shared-service task may be circulated and returns a map with "canCirculate",
 * "msg" and, once the workflow task id parses, "wfTaskId". checkTaskAndCirculateParam loads the
 * task row and rejects tasks that are missing, that are quality checks, or whose assignid is not
 * numeric. For the rest, getCirculateParam picks the flag's source by the shared center's business
 * type. Non-HR centers read the "circulate" entry of the workflow task's control JSON, and HR
 * centers ask a configured extension microservice, where a missing configuration or a failed call
 * counts as false.
 */
package kd.bos.ext.ssc.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.ssc.enums.SscTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.TaskInfo;

public class CirculateUtil {

    private static final Log log = LogFactory.getLog(CirculateUtil.class);

    /**
     * Business extension case number used to find the microservice that answers the circulate
     * question for HR centers.
     */
    private static final String EXT_SERVICE_NUMBER = "004";

    /**
     * Columns read from the task: assignid holds the workflow task id, sscid the shared center,
     * and a positive qualitysamplelibrary marks a quality-check task.
     */
    private static final String QUERY_TASK_FIELD = "assignid,sscid,qualitysamplelibrary";

    /**
     * 校验传阅的任务以及参数
     * @param taskId
     * @param entityName
     * @return
     */
    public static Map<String, Object> checkTaskAndCirculateParam(Long taskId, String entityName) {

        log.info("共享任务传阅， taskId = {}, entityName = {}", taskId, entityName);

        Map<String, Object> result = new HashMap<>();

        QFilter qFilter = new QFilter("id", "=", taskId);
        //查询任务是否存在
        DynamicObject taskInfo = QueryServiceHelper.queryOne("task_task".equals(entityName) ? "task_task" : "task_taskhistory", QUERY_TASK_FIELD, new QFilter[]{qFilter});

        if (taskInfo == null) {
            result.put("canCirculate", false);
            result.put("msg", ResManager.loadKDString("所选任务不存在，请刷新任务列表。", "CirculateUtil_0", "bos-ext-ssc", new Object[0]));
            return result;
        }
        boolean isQualityCheckTask = taskInfo.getLong("qualitysamplelibrary") > 0;
        if (isQualityCheckTask) { //是质检任务
            result.put("canCirculate", false);
            result.put("msg", ResManager.loadKDString("请选择审单任务进行传阅。", "CirculateUtil_1", "bos-ext-ssc", new Object[0]));
            return result;
        }
        //校验流程任务id
        Long wfTaskId = null;
        // A null or non-numeric assignid, such as "" or "abc", throws here and is reported as a
        // node without circulation configured.
        try {
            wfTaskId = Long.valueOf(taskInfo.getString("assignid"));
        } catch (Exception e) {
            result.put("canCirculate", false);
            result.put("msg", ResManager.loadKDString("请选择工作流节点配置了允许传阅的非质检任务进行传阅。", "CirculateUtil_2", "bos-ext-ssc", new Object[0]));
            return result;
        }
        Long sscId = taskInfo.getLong("sscid");
        // The history flag is true only for the exact name "task_taskhistory", which enables the
        // wf_hitaskinst fallback when the live workflow task is gone.
        boolean canCirculate = getCirculateParam(sscId, wfTaskId, "task_taskhistory".equals(entityName));
        result.put("canCirculate", canCirculate);
        result.put("msg", canCirculate? "" : ResManager.loadKDString("当前共享审批节点未开启允许传阅，请联系管理员。" ,"CirculateUtil_3", "bos-ext-ssc", new Object[0]));
        // wfTaskId is returned even when canCirculate is false.
        result.put("wfTaskId", wfTaskId);
        return result;
    }

    /**
     * 根据任务查询配置的传阅参数
     * @param sscId
     * @param wfTaskId
     * @return
     */
    private static boolean getCirculateParam(Long sscId, Long wfTaskId, boolean isHistoryTask) {
        QFilter idFilter = new QFilter("sscorg", "=", sscId);
        DynamicObject sscDuty = QueryServiceHelper.queryOne("ssc_dutymanage", "sscbusinesstype", idFilter.toArray());
        // With no duty record for the center, the type defaults to "1" before the HR comparison.
        String sscType = (sscDuty == null ? "1" : sscDuty.getString("sscbusinesstype"));
        log.info("sscId = {}的共享中心类型为：{}", sscId, sscType);

        if (!sscType.equals(SscTypeEnum.HR.getType())) {
            return getWfSscTaskNodeCirculateParam(wfTaskId, isHistoryTask);
        } else {
            return getCirculateParamByMicroService(sscType, wfTaskId);
        }
    }

    /**
     * 从工作流自定义属性获取传阅参数
     * @param wfTaskId
     * @return
     */
    public static boolean getWfSscTaskNodeCirculateParam(Long wfTaskId, boolean isHistoryTask) {
        // The live task's control is parsed as a JSON map, and only a "circulate" string that
        // Boolean.parseBoolean accepts, such as "true" or "TRUE", gives true.
        TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(wfTaskId);
        if (taskInfo != null && StringUtils.isNotBlank(taskInfo.getControl())) {
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo.getControl(), Map.class);
            String circulate = (String)map.get("circulate");
            return Boolean.parseBoolean(circulate);
        }
        // The fallback runs only when the live task is absent and the caller marked a history
        // task; a live task with blank control returns false without checking history.
        if(taskInfo == null && isHistoryTask){
            DynamicObject[] control = BusinessDataServiceHelper.load("wf_hitaskinst", "control",
                    new QFilter[]{new QFilter("id", "=", wfTaskId)});
            String circulate = null;
            // If several rows match, the last row's control is used; with no rows circulate stays
            // null and the method returns false.
            for (DynamicObject controlValue : control) {
                circulate = (String)controlValue.get("control");
            }

            if(!kd.bos.util.StringUtils.isEmpty(circulate)) {
                String circulateResult = "false";
                // The lazy group captures the first quoted circulate value, e.g.
                // {"circulate":"true"} gives "true". Here any captured value except "false" counts
                // as allowed, while no match keeps "false" and returns false.
                String regex = "\"circulate\":\"(.*?)\"";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(circulate);
                if (matcher.find()) {
                    circulateResult = matcher.group(1);
                }
                return !"false".equals(circulateResult);
            }
        }
        return false;
    }

    /**
     * 获取微服务传阅参数
     * @param sscType
     * @param wfTaskId
     * @return
     */
    public static boolean getCirculateParamByMicroService(String sscType, Long wfTaskId) {
        // Only an enabled service registered under case 004 for this center type is used; enable
        // is matched against the character '1'.
        QFilter caseNumberFilter = new QFilter("bizextcase.number", "=", EXT_SERVICE_NUMBER);
        QFilter sscTypeFilter = new QFilter("sscbusinesstype", "=", sscType);
        QFilter enableFilter = new QFilter("enable", "=", '1');

        DynamicObject bizExtServiceDo = QueryServiceHelper.queryOne("ssc_bizextservice", "id,servicename,methodname,cloudid.number,appid.number", new QFilter[]{caseNumberFilter, sscTypeFilter, enableFilter});
        if (bizExtServiceDo == null) {
            log.info("未找到相关业务扩展微服务，参数值默认为false。 sscType = {}，caseNumber = " + EXT_SERVICE_NUMBER, sscType);
            return false;
        }
        String serviceName = bizExtServiceDo.getString("servicename");
        String methodName = bizExtServiceDo.getString("methodname");
        String cloudId = bizExtServiceDo.getString("cloudid.number");
        String appId = bizExtServiceDo.getString("appid.number");
        log.info("业务扩展微服务数据：serviceName = {}, methodName = {}, cloudId = {}, appId = {}", serviceName, methodName, cloudId, appId);

        // All four configuration values must be non-empty, otherwise no call is made and the
        // result is false.
        if (!kd.bos.util.StringUtils.isEmpty(serviceName) && !kd.bos.util.StringUtils.isEmpty(methodName)
                && !kd.bos.util.StringUtils.isEmpty(cloudId) && !kd.bos.util.StringUtils.isEmpty(appId)) {
            cloudId = cloudId.toLowerCase();
            boolean canCirculate = false;
            try {
                // The workflow task id is sent as its decimal string.
                Object result = DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, new Object[]{String.valueOf(wfTaskId)});
                log.info("微服务调用结果：" + result);
                if (result != null) {
                    // A null result stays false; a non-Boolean result fails the cast, is caught
                    // below, and also yields false.
                    canCirculate = (boolean)result;
                }
            } catch (Exception e) {
                log.error("调用微服务接口异常", e);
            }
            return canCirculate;
        }
        return false;
    }

}
