package kd.bos.ext.ssc.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;

/**
 * 构建操作日志
 */
public class LogBuildUtil {

    /**
     * 构建操作日志
     * @param view 当前视图
     * @param description 操作描述
     * @param formId 表单标识，为空时取当前视图的表单标识
     * @param entity 业务对象标识
     * @param operationName 操作名称
     * @return 日志信息
     */
    public static AppLogInfo buildLogInfo(IFormView view, String description, String formId, String entity,
        String operationName) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setOpTime(new Date());
        logInfo.setFormID(formId != null ? formId : view.getFormShowParameter().getFormId());
        logInfo.setBizObjID(entity);
        logInfo.setOpName(operationName);
        logInfo.setOpDescription(description);
        return logInfo;
    }
}
