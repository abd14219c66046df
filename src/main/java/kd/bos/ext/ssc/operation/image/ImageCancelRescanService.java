/*
 * Cancels a bill's return-for-rescan in the image service and moves the bill's row in the
 * bill-image map back to state "2". excute first runs the base operation and stops on any error or
 * validation info. It then reads the map row for the first id and rejects a missing row, a blank
 * image number, or a state other than "3". Only after these checks does it call
 * ImageServiceHelper.cancelRescan and then updateImagestateIntoRescan. When the option variables
 * contain "wf", each rejection still sets its message but reports success.
 */
package kd.bos.ext.ssc.operation.image;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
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
 * 取消退回重扫
 */
public class ImageCancelRescanService extends EntityOperateService{
    private final static Log log = LogFactory.getLog(ImageCancelRescanService.class);

    @Override
    public OperationResult excute(Object[] ids) throws Exception {
        OperationResult operationResult = super.excute(ids);
        String userID = String.valueOf(RequestContext.get().getUserId());
        // Any error or validation entry from the base operation ends the call here, before the map
        // table is read.
        if(operationResult.getAllErrorOrValidateInfo().size()>0){
            return operationResult;
        }
        //如果包含wf字段判断是否来源于审批流传入
        Map<String, String> option = this.getOption().getVariables();
        // Only the presence of the "wf" key matters; its value is never read. With it, the three
        // rejection branches below set success back to true and log the reason.
        boolean isFromWf = option.containsKey("wf");

        // Only ids[0] is looked up, so ids must hold at least one element; further ids get no
        // check or image call here.
        QFilter filter = new QFilter("billid", "=", String.valueOf(ids[0]));
        QFilter[] filters = new QFilter[]{filter};
        ORM orm = ORM.create();
        DynamicObjectCollection doc = orm.query("task_billimagemap", "id,billid,billtype,imagenumber,imagestate", filters);
        log.error("获取到的影像映射记录:" + doc.size());
        if (doc == null || doc.size() == 0) {
            operationResult.setMessage(ResManager.loadKDString("此单据不支持影像。","SscWorkFlowFormatPlugin_4",
                    "bos-ext-ssc",new Object[0]));
            operationResult.setSuccess(false);
            if (isFromWf){
                operationResult.setSuccess(true);
                log.error("此单据不支持影像!");
            }
            return operationResult;
        }
        DynamicObject mapInfo = doc.get(0);
        String imageNumber = mapInfo.getString("imagenumber");
        String imageState = mapInfo.getString("imagestate");
        log.error("获取到的imageNumber:"+imageNumber);
        if (StringUtils.isBlank(imageNumber)) {
            operationResult.setMessage(ResManager.loadKDString("此单据不支持影像。","SscWorkFlowFormatPlugin_4",
                    "bos-ext-ssc",new Object[0]));
            operationResult.setSuccess(false);
            if (isFromWf){
                operationResult.setSuccess(true);
                log.error("此单据不支持影像!");
            }
            return operationResult;
        }
        // Only state "3", the state the message names as returned for rescan, may be cancelled; a
        // row in state "2", for example, stops here.
        if(!imageState.equals("3")){
            operationResult.setMessage(ResManager.loadKDString("只有影像退回重扫状态的单据才可以取消退回重扫。","SscWorkFlowFormatPlugin_5",
                    "bos-ext-ssc",new Object[0]));
            operationResult.setSuccess(false);
            if (isFromWf){
                operationResult.setSuccess(true);
                log.error("只有影像退回重扫状态的单据才可以取消退回重扫！");
            }
            return operationResult;
        }
        try {
            // The map row changes only after cancelRescan returns; an exception from either step
            // is caught below and reported as failure, even when "wf" was given.
            ImageServiceHelper.cancelRescan(imageNumber, ResManager.loadKDString("取消退回重扫", "SscWorkFlowFormatPlugin_11", "bos-ext-ssc", new Object[0]), userID);
            this.updateImagestateIntoRescan(imageNumber, "2");
            operationResult.setMessage(ResManager.loadKDString("影像取消退回重扫成功。", "SscWorkFlowFormatPlugin_6", "bos-ext-ssc", new Object[0]));
            operationResult.setSuccess(true);
        }catch (Exception e){
            operationResult.setMessage(e.getMessage());
            operationResult.setSuccess(false);
            log.error("影像取消退回重扫失败！"+e.getMessage(),e);
        }
        return operationResult;
    }

    @Override
    protected void executeOperate(DynamicObject[] dynamicObjects) {

    }

    /**
     * Reloads the map row by image number rather than by bill id, writes the new state and saves
     * it; a missing row raises KDBizException, which excute catches.
     */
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
}
