// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * A page: its parameter, model, cache and controls, and what a plug-in asks of it.
 * The one implementation is {@code kd.bos.mvc.form.FormView}.
 */
public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    Control getRootControl();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    IFormView getViewNoPlugin(String pageId);

    String getServiceAppId(String pageId);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int duration);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int duration);

    void showErrorNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
