/*
 * Sends a bill's images back for rescan through the image service and records this in the
 * bill-image map. excute runs the base operation and stops on any error or validation info. It
 * then reads the map row for the first id and rejects a missing row, a blank image number, or a
 * state other than "2" or "4". With an "auditnumber" option variable it stops after these checks
 * and reports success. Otherwise it calls ImageServiceHelper.imageRscan, sets the row to state
 * "3", and rewrites needimagescan when that flag is "2".
 */
package kd.bos.ext.ssc.operation.image;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 退回重扫
 */
public class ImageRescanService extends EntityOperateService {
    private final static Log log = LogFactory.getLog(ImageRescanService.class);

    @Override
    protected void executeOperate(DynamicObject[] dynamicObjects) {

    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        super.addDefaultValidator(validators);
    }

    @Override
    public OperationResult excute(Object[] ids) throws Exception {
        String userID = String.valueOf(RequestContext.get().getUserId());
        OperationResult operationResult = super.excute(ids);
        // Any error or validation info from the base operation ends the call here, before the map
        // table is read.
        if(operationResult.getAllErrorOrValidateInfo().size()>0){
            return operationResult;
        }
        // Only ids[0] is checked, so ids must not be empty.
        QFilter filter = new QFilter("billid", "=", String.valueOf(ids[0]));
        QFilter[] filters = new QFilter[]{filter};
        ORM orm = ORM.create();
        // needimagescan is read together with the state, so the flag update after the rescan is
        // decided from this single read.
        DynamicObjectCollection doc = orm.query("task_billimagemap", "id,billid,billtype,imagenumber,imagestate,needimagescan", filters);
        log.info("获取到的影像映射记录:" + doc.size());
        if (doc == null || doc.size() == 0) {
            operationResult.setMessage(ResManager.loadKDString("此单据不支持影像。","SscWorkFlowFormatPlugin_4",
                    "bos-ext-ssc",new Object[0]));
            operationResult.setSuccess(false);
            return operationResult;
        }
        DynamicObject mapInfo = doc.get(0);
        String imageNumber = mapInfo.getString("imagenumber");
        String imagestate = mapInfo.getString("imagestate");
        String needimagescan = mapInfo.getString("needimagescan");
        log.info("获取到的imageNumber:"+imageNumber+" 影像状态为："+imagestate);
        if (StringUtils.isBlank(imageNumber)) {
            operationResult.setMessage(ResManager.loadKDString("此单据不支持影像。","SscWorkFlowFormatPlugin_4",
                    "bos-ext-ssc",new Object[0]));
            operationResult.setSuccess(false);
            return operationResult;
        }

        // A bill is rejected only when both tests are true. For "4" the first test is true but the
        // second is false, so the bill goes on; for "3" both are true and it stops here.
        if(!imagestate.equals("2") && !imagestate.equals("4")){
            operationResult.setMessage(ResManager.loadKDString("只有正常或影像重传状态的单据才可以退扫。","SscWorkFlowFormatPlugin_8",
                    "bos-ext-ssc",new Object[0]));
            operationResult.setSuccess(false);
            return operationResult;
        }

        Map<String, String> variables = this.getOption().getVariables();
        log.info("操作变量："+variables);
        //指定了auditnumber参数时只做校验，不执行退扫
        if(variables.containsKey("auditnumber")){
            operationResult.setMessage(ResManager.loadKDString("校验成功,可以退扫。","SscWorkFlowFormatPlugin_9",
                    "bos-ext-ssc",new Object[0]));
            operationResult.setSuccess(true);
            return operationResult;
        }

        try {
            log.info("开始执行退扫操作");
            // The image service call comes first; if it throws, the map row keeps its old state
            // and the catch reports failure with the exception message, without logging.
            ImageServiceHelper.imageRscan(imageNumber, ResManager.loadKDString("工作流审批退回重扫","SscWorkFlowFormatPlugin_12",
                    "bos-ext-ssc",new Object[0]),userID);
            this.updateImagestateIntoRescan(imageNumber, "3");
            // The flag is rewritten only after the state update has been saved; a row whose
            // needimagescan is anything other than "2" is left as it is.
            if ("2".equals(needimagescan)){
                log.info("变更影像映射维护表 是否需要影像扫描字段值为 2");
                this.updateImageScanIntoRescan(imageNumber);
            }
            operationResult.setMessage(ResManager.loadKDString("影像退回重扫成功。","SscWorkFlowFormatPlugin_10",
                    "bos-ext-ssc",new Object[0]));
            operationResult.setSuccess(true);
        }catch (Exception e){
            operationResult.setMessage(e.getMessage());
            operationResult.setSuccess(false);
        }
        return operationResult;
    }

    private void updateImagestateIntoRescan(String imageNumber,String imageState){
        QFilter filter = new QFilter("imagenumber", "=", imageNumber);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject image = BusinessDataServiceHelper.loadSingle("task_billimagemap", "id,imagestate", filters);
        if (image == null) {
            throw new KDBizException(ResManager.loadKDString("此单据不支持影像。","SscWorkFlowFormatPlugin_4",
                    "bos-ext-ssc",new Object[0]));
        }
        image.set("imageState", imageState);
        SaveServiceHelper.save(new DynamicObject[]{image});
    }

    /**
     * Uses the same lookup by image number as updateImagestateIntoRescan, but also loads
     * needimagescan and stores the value '1' in it; a missing row raises KDBizException, which
     * excute catches.
     */
    private void updateImageScanIntoRescan(String imageNumber){
        QFilter filter = new QFilter("imagenumber", "=", imageNumber);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject image = BusinessDataServiceHelper.loadSingle("task_billimagemap", "id,imagestate,needimagescan", filters);
        if (image == null) {
            throw new KDBizException(ResManager.loadKDString("此单据不支持影像。","SscWorkFlowFormatPlugin_4",
                    "bos-ext-ssc",new Object[0]));
        }
        image.set("needimagescan", '1');
        SaveServiceHelper.save(new DynamicObject[]{image});
    }
}
