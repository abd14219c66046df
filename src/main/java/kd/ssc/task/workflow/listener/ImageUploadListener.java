/*
 * A workflow execution listener that ties task progress to the image record stored for a bill in
 * task_billimagemap. notify runs under a per-bill lock. When the record's image state is "2" or
 * "4" and the task is still pending, it completes the task with "Consent" on behalf of a user
 * chosen by a system parameter. In every case where a record is found, it stores the task id and
 * the time the node was entered. notifyByWithdraw sends images in the same two states back for
 * rescanning and sets the state to "3".
 */
package kd.ssc.task.workflow.listener;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.ssc.enums.ImageScannerShowTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 下一代影像上传完成的监听事件
 */
public class ImageUploadListener implements ExecutionListener {
    private static final String ENTITY = "task_billimagemap";
    private static final String SELECFIELD = "billid,billtype,imagestate,wfprocessingid,imagenumber,scanuserid,enternodetime";
    private static final long serialVersionUID = -2805474979956979956L;
    /**
     * Application id used when loading the scannershowcontrol parameter.
     */
    private static final String SYS_APP_ID = "18XSXYEL8//U";
    private static Log log = LogFactory.getLog(ImageUploadListener.class);
    /**
     * The lock key is this prefix, "/" and the bill id, e.g. "/bos/image/imageReady//123" for bill
     * 123.
     */
    private static final String LOCK_PREFIX = "/bos/image/imageReady/";
    @Override
    public void notify(AgentExecution execution) {
        // 单据ID
        String billkeyid = execution.getBusinessKey();
        // 任务ID
        Long workFlowId = execution.getCurrentTaskId();
        log.info("当前工作流任务id:" + workFlowId + " 单据id:" + billkeyid);

        // Without a task id there is nothing to complete or record.
        if (workFlowId == null) {
            log.info("未获取到工作流任务Id");
            return;
        }

        //按单据级锁控制请求的并发
        try(DLock dLock = DLock.create(LOCK_PREFIX + "/" + billkeyid).fastMode()){
            // Waits up to 5000 ms; if another call still holds the lock for this bill it returns
            // without changes, and try-with-resources releases the lock otherwise.
            if(!dLock.tryLock(5000L)){
                return;
            }

            // 单据ID 过滤条件
            QFilter qFilter = new QFilter("billid", "=", billkeyid);
            // 找到对应的影像数据
            DynamicObject result = BusinessDataServiceHelper.loadSingle(
                    ENTITY,
                    SELECFIELD,
                    new QFilter[] { qFilter });
            if(result != null){
                //历史任务不存在或尚未结束时，视为未完成，防止历史任务缺失导致误判
                DynamicObject historyTask = BusinessDataServiceHelper.loadSingle("wf_hitaskinst", "id,endtime", new QFilter[]{new QFilter("id","=",workFlowId)});
                // A missing history row counts as not ended, the same as an empty endtime.
                boolean historyTaskNotEnd = historyTask == null || historyTask.getDate("endtime") == null;
                // A row still in wf_task means the task has not been executed yet.
                boolean taskNotExecute = QueryServiceHelper.exists("wf_task", workFlowId.longValue());
                log.info("任务表存在数据：" + taskNotExecute + "  历史任务表存在数据" + (historyTask == null) + " 历史任务是否完成：" + historyTaskNotEnd);
                // 任务仍存在或历史任务未结束时，才推进工作流
                if(taskNotExecute || historyTaskNotEnd){
                    String imageState = result.getString("imagestate");
                    log.info("当前单据影像状态为：" + imageState);
                    // Only image states "2" and "4" lead to completing the task.
                    if("2".equals(imageState) || "4".equals(imageState)){
                        String param = this.getScannerShowControlParam();
                        // -1 stays the user when no branch below finds one, e.g. when the
                        // submitter mode finds no creator.
                        Long userId = -1L;
                        if (ImageScannerShowTypeEnum.SCANNER.getShowType().equals(param)) {
                            String scanUserId = result.getString("scanuserid");
                            // A numeric scanuserid is used directly; otherwise the current request
                            // user stands in.
                            if(StringUtils.isNumberString(scanUserId)){
                                userId = Long.parseLong(scanUserId);
                            } else{
                                userId = RequestContext.get().getCurrUserId();
                            }
                        } else if (ImageScannerShowTypeEnum.SUBMITTER.getShowType().equals(param)) {
                            Long creator = queryCreatorId(new QFilter[] { qFilter });
                            // queryCreatorId returns 0 when no row matches, which leaves userId at
                            // -1.
                            if (creator > 0) {
                                userId = creator;
                            }
                        }
                        // Failures are only logged, so the record below is still updated.
                        try{
                            WorkflowServiceHelper.completeTask(workFlowId, userId, "Consent", ResManager.loadKDString("上传影像成功","ImageUploadListener_0", "bos-ext-ssc"));
                        }catch(Exception e){
                            log.error("推工作流异常：" + e);
                        }
                    }
                }
                //记录当前任务id，标记进入当前节点的时间
                result.set("wfprocessingid", String.valueOf(workFlowId));
                result.set("enternodetime", new Date());
                SaveServiceHelper.save(new DynamicObject[] { result });
                return;

            }
            log.info("未找到影像记录");
        }
    }
    /**
     * 监控工作流撤回(通知执行人),扫描员退回重扫
     *
     * @param execution
     */
    public void notifyByWithdraw(AgentExecution execution) {
        Long currentTaskId = execution.getCurrentTaskId();
        String businessKey = execution.getBusinessKey();
        log.info("任务id："+currentTaskId+",单据id："+businessKey);
        QFilter qFilter = new QFilter("billid", "=", businessKey);
        // 找到对应的影像数据
        DynamicObject image = BusinessDataServiceHelper.loadSingle(
                "task_billimagemap",
                "billid,billtype,imagestate,wfprocessingid,imagenumber,scanuserid,enternodetime",
                new QFilter[] { qFilter });
        if (image == null) {
            log.info("未找到影像记录");
            return;
        }
        String imageNumber = image.getString("imagenumber");
        String imageState = image.getString("imagestate");
        log.info("imagenumber："+imageNumber+",imagestate："+imageState);
        // Only states "2" and "4" are sent back; other states are left unchanged.
        if("2".equals(imageState) || "4".equals(imageState)){
            try {
                ImageServiceHelper.imageRscan(imageNumber, ResManager.loadKDString("扫描员退回重扫", "ImageUploadListener_1",
                        "bos-ext-ssc"), RequestContext.get().getUserId());
                // The state is saved as "3" only after imageRscan returns; if it throws, nothing
                // is saved.
                image.set("imageState", "3");
                SaveServiceHelper.save(new DynamicObject[] { image });
                log.info(imageNumber + "扫描员退扫成功");
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    private String getScannerShowControlParam() {
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        AppParam param = new AppParam(SYS_APP_ID, rootOrgId);
        // Read from the cached application parameters of the root organization.
        Object paramValue = SystemParamServiceHelper.loadAppParameterFromCache(param, "scannershowcontrol");
        // An empty or missing value falls back to the scanner show type.
        return (ObjectUtils.isEmpty(paramValue)) ? ImageScannerShowTypeEnum.SCANNER.getShowType() : paramValue.toString();
    }

    private Long queryCreatorId(QFilter[] filters) {
        // Takes creator.id from the first matching row, or 0 when none match; the DataSet is
        // closed by try-with-resources.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryCreatorId", "task_billimagemap",
                "creator.id", filters, null);) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                return row.getLong("creator.id");
            }
            return 0L;
        }
    }
}
