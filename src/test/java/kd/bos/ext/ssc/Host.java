/*
 * Test helpers shared by the suites. reset clears DataStore and sets the request user to USER;
 * save and load write and read entity rows through the business service helpers. lastForm and
 * answer close the most recently shown child page by invoking the plugin of its close callback,
 * and notices returns the texts of one kind of notice recorded on a view.
 */
package kd.bos.ext.ssc;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试中的宿主：清空并填充平台替身，回答子页面，读取视图记录。
 */
public final class Host {
    /**
     * Tests compare operator ids with String.valueOf(USER), which matches what reset puts in the
     * request context.
     */
    public static final long USER = 10L;

    private Host() {
    }

    /** 清空替身，当前用户为 USER */
    public static void reset() {
        DataStore.reset();
        RequestContext.get().setUserId(String.valueOf(USER));
        RequestContext.get().setUserName("user" + USER);
    }

    /** 保存一条实体数据：键值对依次给出 */
    public static DynamicObject save(String entity, Object id, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        // Arguments are read as field/value pairs; with an odd count the last read runs past the
        // array and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** 最后显示的子页面 */
    public static FormShowParameter lastForm(FormView view) {
        List<FormShowParameter> forms = view.getShownForms();
        return forms.isEmpty() ? null : forms.get(forms.size() - 1);
    }

    /** 以返回值关闭最后显示的子页面，回调其插件 */
    public static void answer(FormView view, Object returnData) {
        // Expects a child page that was shown with a close callback; if none was shown, lastForm
        // returns null and the next line throws.
        FormShowParameter shown = lastForm(view);
        AbstractFormPlugin plugin = shown.getCloseCallBack().getPlugin();
        plugin.closedCallBack(new ClosedCallBackEvent(view, shown.getCloseCallBack().getActionId(), returnData));
    }

    /** 某类通知的文本，如 "tip"、"success"、"error"、"message"、"confirm" */
    public static List<String> notices(FormView view, String kind) {
        return view.getNotices(kind).stream().map(n -> n.getText()).collect(Collectors.toList());
    }
}
