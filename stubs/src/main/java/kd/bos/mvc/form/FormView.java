// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;

/**
 * The one form view. It is registered by its page id when created, answers what a plug-in asks
 * and records what a plug-in does to it, for a host to read back: visibility and enabled state
 * a key, control metadata updates, notifications / messages / confirms, forms shown, URLs
 * opened, operations invoked and client commands (see {@link #getClientViewProxy()}).
 * showForm only records the parameter; a host answers a child form by calling the plug-in's
 * closedCallBack itself.
 */
public class FormView implements IFormView {

    /** One notification, message or confirm. kind: "tip", "success", "error", "message", "confirm". */
    public static class Notice {
        private final String kind;
        private final String title;
        private final String text;

        public Notice(String kind, String title, String text) {
            this.kind = kind;
            this.title = title;
            this.text = text;
        }

        public String getKind() {
            return kind;
        }

        /** The first text of a two-text message or confirm; null otherwise. */
        public String getTitle() {
            return title;
        }

        /** The only text, or the second text of a two-text message or confirm. */
        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return kind + ": " + (title == null ? "" : title + " / ") + text;
        }
    }

    /** One operation invoked on the view. */
    public static class InvokedOperation {
        private final String operateKey;
        private final OperateOption option;

        public InvokedOperation(String operateKey, OperateOption option) {
            this.operateKey = operateKey;
            this.option = option;
        }

        public String getOperateKey() {
            return operateKey;
        }

        public OperateOption getOption() {
            return option;
        }
    }

    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    private final String pageId;
    private final FormShowParameter formShowParameter;
    private String entityId;
    private String serviceAppId;
    private IDataModel model;
    private Container rootControl;
    private final IPageCache pageCache = new PageCache();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> pluginControls = new LinkedHashMap<>();

    private final Map<String, Boolean> visibleStates = new LinkedHashMap<>();
    private final Map<String, Boolean> enableStates = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<InvokedOperation> invokedOperations = new ArrayList<>();

    /**
     * A page of the parameter's form; a null page id gets a new one. The entity id is the
     * form id, the root control an empty container keyed by the form id.
     */
    public FormView(String pageId, FormShowParameter formShowParameter) {
        this.pageId = pageId == null ? UUID.randomUUID().toString().replace("-", "") : pageId;
        this.formShowParameter = formShowParameter == null ? new FormShowParameter() : formShowParameter;
        this.entityId = this.formShowParameter.getFormId();
        this.rootControl = new Container(this.formShowParameter.getFormId());
        VIEWS.put(this.pageId, this);
    }

    /** The registered view of a page id, or null. */
    public static FormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** Host side: takes the view out of the registry. */
    public void close() {
        VIEWS.remove(pageId, this);
    }

    /** Host side: adds a plug-in, which gets this view. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugins.add(plugin);
        plugin.setView(this);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The model the host set, else a new one over the registered type of the entity id. */
    @Override
    public IDataModel getModel() {
        if (model == null && entityId != null) {
            model = new BillModel(EntityMetadataCache.getDataEntityType(entityId));
        }
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public Container getRootControl() {
        return rootControl;
    }

    /**
     * The control of that key in the tree; else the one a plug-in gives through onGetControl
     * (kept for the page); else null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = find(rootControl, key);
        if (control == null) {
            control = pluginControls.get(key);
        }
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.onGetControl(args);
                if (args.getControl() != null) {
                    break;
                }
            }
            control = args.getControl();
            if (control != null) {
                pluginControls.put(key, control);
            }
        }
        if (control != null && control.getView() == null) {
            control.setView(this);
        }
        return (T) control;
    }

    private static Control find(Control control, String key) {
        if (control == null || key == null) {
            return null;
        }
        if (key.equalsIgnoreCase(control.getKey())) {
            return control;
        }
        if (control instanceof Container) {
            for (Control item : ((Container) control).getItems()) {
                Control found = find(item, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The client proxy for IClientViewProxy; null for any other service. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        return null;
    }

    public ClientViewProxy getClientViewProxy() {
        return clientViewProxy;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** The app id the host gave the view of that page, or null. */
    @Override
    public String getServiceAppId(String pageId) {
        FormView view = getView(pageId);
        return view == null ? null : view.serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibleStates.put(key, visible);
        }
    }

    /** The last visibility set for the key, or null when none was set. */
    public Boolean getVisible(String key) {
        return visibleStates.get(key);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enableStates.put(key, enable);
        }
    }

    /** The last enabled state set for the key, or null when none was set. */
    public Boolean getEnable(String key) {
        return enableStates.get(key);
    }

    public Map<String, Boolean> getEnableStates() {
        return enableStates;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    /** All metadata set for the key, merged, or null when none was set. */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    private Notice notice(String kind, String title, String text) {
        Notice notice = new Notice(kind, title, text);
        notices.add(notice);
        return notice;
    }

    @Override
    public void showMessage(String msg) {
        notice("message", null, msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        notice("message", msg, detail);
    }

    @Override
    public void showTipNotification(String msg) {
        notice("tip", null, msg);
    }

    @Override
    public void showTipNotification(String msg, int duration) {
        notice("tip", null, msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notice("success", null, msg);
    }

    @Override
    public void showSuccessNotification(String msg, int duration) {
        notice("success", null, msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        notice("error", null, msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        notice("confirm", null, msg);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        notice("confirm", msg, detail);
    }

    public List<Notice> getNotices() {
        return notices;
    }

    /** The notices of one kind, in order. */
    public List<Notice> getNotices(String kind) {
        List<Notice> result = new ArrayList<>();
        for (Notice notice : notices) {
            if (notice.getKind().equals(kind)) {
                result.add(notice);
            }
        }
        return result;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /** Records the operation and answers a successful result. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        invokedOperations.add(new InvokedOperation(operateKey, option));
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    public List<InvokedOperation> getInvokedOperations() {
        return invokedOperations;
    }
}
