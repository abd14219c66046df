/*
 * Drives the task list button plugin end to end as a console program. It saves an organization, a
 * task bill type, a task type and two tasks that point to them. It then builds a task_task list
 * view with shared-centre and pool-type custom parameters and registers the plugin on it. Next it
 * selects both tasks, fires the pause toolbar item, takes the first form the plugin opened and
 * answers that form's close callback with a reply map. At the end it prints the notices the view
 * collected and each task's id and state.
 */
package kd.bos.ext.ssc.example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.ssc.plugin.TaskListButtonPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 宿主示例：在平台替身中放两条待处理任务，像平台一样打开任务列表插件，点"暂挂"，回答暂挂原因页面，打印结果。
 */
public class PauseExample {

    public static void main(String[] args) {
        // Sets user 10 on the request context; the tasks below are saved with personid 10, the
        // same id.
        RequestContext.get().setUserId("10");
        // save returns the stored object, so ssc, billType and taskType can be set straight onto
        // each task's reference fields.
        DynamicObject ssc = save("bos_org", 100L, "name", "共享中心");
        DynamicObject billType = save("task_taskbill", 200L, "name", "费用报销单");
        DynamicObject taskType = save("task_tasktype", 300L, "qualityjudge", "0");
        for (long id : new long[]{1001L, 1002L}) {
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("task_task");
            task.set("id", id);
            task.set("subject", "报销任务" + id);
            task.set("billid", String.valueOf(id + 5000));
            task.set("billnumber", "ER-" + id);
            task.set("sscid", ssc);
            task.set("billtype", billType);
            task.set("tasktypeid", taskType);
            task.set("personid", 10L);
            task.set("state", "13");
            task.set("pooltype", "1");
            SaveServiceHelper.save(new DynamicObject[]{task});
        }

        // 平台打开列表：自定义参数、initialize、选中行
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("task_task");
        param.setCustomParam("showsscid", 100L);
        param.setCustomParam("showpooltype", "process");
        ListView view = new ListView("mytask", param);
        TaskListButtonPlugin plugin = new TaskListButtonPlugin();
        view.addPlugin(plugin);
        // initialize runs after the plugin is added to the view and before the rows are selected
        // or any item is clicked.
        plugin.initialize();
        view.getBillList().selectRows(1001L, 1002L);

        // 点击"暂挂"，再以暂挂原因页面的返回值回调
        plugin.itemClick(new ItemClickEvent(view, "tk_mytask_pause", ""));
        // get(0) expects the click to have opened at least one form; if none was opened this
        // throws IndexOutOfBoundsException.
        FormShowParameter shown = view.getShownForms().get(0);
        System.out.println("form shown: " + shown.getFormId());
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("pendingids", Arrays.asList(1L));
        returnData.put("reason", "等待补充资料");
        // The action id is read from the shown form's close callback, so closedCallBack receives
        // the id the plugin attached when it opened that form.
        plugin.closedCallBack(new ClosedCallBackEvent(view, shown.getCloseCallBack().getActionId(), returnData));

        view.getNotices().forEach(n -> System.out.println(n.getKind() + ": " + n.getText()));
        QueryServiceHelper.query("task_task", "id,state", null)
                .forEach(t -> System.out.println("task " + t.getLong("id") + " state " + t.getString("state")));
        // DataStore.reset runs last, after the notices and task states have been printed.
        DataStore.reset();
    }

    /**
     * Creates an object of the given entity, sets its id and one other field, saves it and returns
     * it.
     */
    private static DynamicObject save(String entity, long id, String field, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
