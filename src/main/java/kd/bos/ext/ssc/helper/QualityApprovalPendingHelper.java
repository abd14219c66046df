/*
 * Moves quality-check tasks from paused states back to their active states and reports the outcome
 * on a form. qualityCancelPending loads the selected tasks, restores each paused one, records the
 * cancellation and saves the task, then returns a map with totalTaskCount, totalSuccessCount,
 * digest and errorMsg. The two action methods read a map of that shape and show either one
 * notification or a batch summary dialog; isPause and isCancelPause classify a state code.
 */
package kd.bos.ext.ssc.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.ssc.enums.EntityName;
import kd.bos.ext.ssc.enums.TaskStateEnum;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 质检任务批量暂挂/取消暂挂
 */
public class QualityApprovalPendingHelper {

    /**
     * Expects a pause result map with the same four keys; both counts must be present, since
     * comparing them with int literals unboxes them.
     */
    public static void qualityPauseAction(IFormView formView,Map<String,Object> dataMap){
        Integer totalTaskCount = (Integer)dataMap.get("totalTaskCount");
        Integer totalSuccessCount = (Integer)dataMap.get("totalSuccessCount");
        String digest = (String)dataMap.get("digest");
        String errorMsg = (String)dataMap.get("errorMsg");
        // A single task gets a plain toast; on failure its own error text is shown, falling back
        // to a generic message when that text is empty.
        if (totalTaskCount == 1){                // 非批量操作
            if (totalSuccessCount == 0){
                if (StringUtils.isEmpty(errorMsg)){
                    errorMsg = ResManager.loadKDString("暂挂失败。",
                            "QualityApprovalPendingHelper_0", "bos-ext-ssc");
                }
                formView.showTipNotification(errorMsg);
            }else{
                formView.showSuccessNotification(ResManager.loadKDString("暂挂成功。",
                        "QualityApprovalPendingHelper_1", "bos-ext-ssc"));
            }
        }else{       // 批量操作
            // Relabels the dialog's OK button, the only button under MessageBoxOptions.OK; the
            // dialog shows the digest together with the collected per-bill error lines.
            Map<Integer,String> btnNameMaps = new HashMap<>(8);
            btnNameMaps.put(MessageBoxResult.OK.getValue(),
                    ResManager.loadKDString("我知道了。",
                            "QualityApprovalPendingHelper_2", "bos-ext-ssc"));
            formView.showConfirm(digest,errorMsg,
                    MessageBoxOptions.OK, ConfirmTypes.Save,null,btnNameMaps);
        }
    }

    /**
     * True only for the three active quality-check states CHECKING, RECTIFYING and REVIEW, the
     * states the paused ones map back to.
     */
    public static boolean isPause(String state){
        return    TaskStateEnum.CHECKING.getValue().equals(state)
                || TaskStateEnum.RECTIFYING.getValue().equals(state)
                || TaskStateEnum.REVIEW.getValue().equals(state);
    }

    /**
     * True only for the three paused quality-check states; qualityCancelPending rejects any task
     * for which this is false.
     */
    public static boolean isCancelPause(String state){
        return   TaskStateEnum.PAUSE_CHECKING.getValue().equals(state)
                || TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(state)
                || TaskStateEnum.PAUSE_REVIEW.getValue().equals(state);
    }

    /**
     * 取消暂挂任务
     */
    public static Map<String,Object> qualityCancelPending(List<Long> taskIds){
        Map<String,Object> returnData = new HashMap<>(15);
        // The total counts requested ids, not loaded rows, so an id with no task counts as a
        // failure but adds no error line; for ids 1, 2, 3 where only 1 and 2 exist and only 1 is
        // paused, the digest reports 3 total, 1 success, 2 failures with one error line.
        Integer totalTaskCount = taskIds.size();
        Integer totalSuccessCount = 0;
        StringBuilder errorMsg = new StringBuilder();
        QFilter idFilter = new QFilter("id","in",taskIds);
        DynamicObject[] taskDos = BusinessDataServiceHelper.load(EntityName.ENTITY_TASK,
                "id,billnumber,state,pendingopinion",
                new QFilter[]{idFilter});
        // A null or empty load falls through to an all-failure result with empty error text.
        if (taskDos != null && taskDos.length>0){
            for (DynamicObject task : taskDos) {
                long taskId = task.getLong("id");
                String state = task.getString("state");
                String billNumber = task.getString("billnumber");
                // A task not in a paused state gets an error line naming its bill number and is
                // left unchanged and unsaved.
                if (!isCancelPause(state)){             // 不是暂挂状态的，不支持取消暂挂
                    String result = String.format(ResManager.loadKDString("%s：请选择质检暂挂、整改暂挂、复核暂挂的质检任务。",
                            "QualityApprovalPendingHelper_3", "bos-ext-ssc"),
                            billNumber);
                    errorMsg.append(result).append("\n");
                }else{      // 撤消暂挂
                    // Each paused state returns to its own active state: "17" to "14", "18" to
                    // "15", "19" to "16".
                    if (TaskStateEnum.PAUSE_CHECKING.getValue().equals(state)){
                        task.set("state", TaskStateEnum.CHECKING.getValue());
                    }else if (TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(state)){
                        task.set("state", TaskStateEnum.RECTIFYING.getValue());
                    }else if (TaskStateEnum.PAUSE_REVIEW.getValue().equals(state)){
                        task.set("state", TaskStateEnum.REVIEW.getValue());
                    }
                    // The cancellation record is written under the current user before the task is
                    // saved, with one save call per task.
                    long currUserId = RequestContext.get().getCurrUserId();
                    TaskQcPendingRecordHelper.savePendingCancelRecord(taskId,currUserId);
                    SaveServiceHelper.save(new DynamicObject[]{task});
                    totalSuccessCount++;
                }
            }
        }
        returnData.put("totalTaskCount",totalTaskCount);
        returnData.put("totalSuccessCount",totalSuccessCount);
        returnData.put("digest",createTipDigest(totalTaskCount,totalSuccessCount));
        returnData.put("errorMsg",errorMsg.toString());
        return returnData;
    }

    /**
     * Fills the localized template with the total, the successes and their difference; for 5 and 3
     * it reads 共5条任务，取消暂挂成功3条，失败2条。
     */
    private static String createTipDigest(Integer totalTaskCount,Integer totalSuccessCount){
        String digest = ResManager.loadKDString("共%1$s条任务，取消暂挂成功%2$s条，失败%3$s条。",
                "QualityApprovalPendingHelper_4", "bos-ext-ssc");
        digest = String.format(digest,totalTaskCount,
                totalSuccessCount,totalTaskCount-totalSuccessCount);
        return digest;
    }

    /**
     * Shows the outcome of qualityCancelPending, mirroring qualityPauseAction with cancel-pause
     * wording and the same button label key.
     */
    public static void qualityCancelPauseAction(IFormView formView,Map<String,Object> dataMap){
        Integer totalTaskCount = (Integer)dataMap.get("totalTaskCount");
        Integer totalSuccessCount = (Integer)dataMap.get("totalSuccessCount");
        String digest = (String)dataMap.get("digest");
        String errorMsg = (String)dataMap.get("errorMsg");
        if (totalTaskCount == 1){                 // 非批量操作
            if (totalSuccessCount == 0){
                if (StringUtils.isEmpty(errorMsg)){
                    errorMsg = ResManager.loadKDString("取消暂挂失败。",
                            "QualityApprovalPendingHelper_5", "bos-ext-ssc");
                }
                formView.showTipNotification(errorMsg);
            }else{
                formView.showSuccessNotification(ResManager.loadKDString("取消暂挂成功。",
                        "QualityApprovalPendingHelper_6", "bos-ext-ssc"));
            }
        }else{
            Map<Integer,String> btnNameMaps = new HashMap<>(8);
            btnNameMaps.put(MessageBoxResult.OK.getValue(),
                    ResManager.loadKDString("我知道了。",
                            "QualityApprovalPendingHelper_2", "bos-ext-ssc"));
            formView.showConfirm(digest,errorMsg,
                    MessageBoxOptions.OK, ConfirmTypes.Save,null,btnNameMaps);
        }
    }

}
