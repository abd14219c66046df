/*
 * Drives TaskListButtonPlugin's priority change, flowchart, circulation and remaining toolbar
 * items on a task_task list whose parent page is a FormView named ssc_main. Tests build tasks with
 * the helpers, select rows and click through click(), answer any dialog with Host.answer, and then
 * check stored tasks, state changes, opened URLs, shown forms, notices and operations invoked on
 * the list or its parent. Unlike the approval tests, one view serves a whole test, so notices
 * accumulate in click order. setUp seeds org 100, task bill 200 and non-quality task type 300,
 * which task() uses as defaults.
 */
package kd.bos.ext.ssc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.kingdee.eas.cp.eip.sso.ltpa.LtpaTokenManager;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.ssc.Host;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * 任务列表的修改优先级（J5）、查看流程图（J6）、传阅（J7）与其他按钮（J8）。
 */
public class TaskListButtonsTest {
    private ListView view;
    private FormView parent;
    private TaskListButtonPlugin plugin;

    @BeforeEach
    public void setUp() {
        Host.reset();
        Host.save("bos_org", 100L, "name", "共享中心");
        Host.save("task_taskbill", 200L, "name", "费用报销单");
        Host.save("task_tasktype", 300L, "qualityjudge", "0");
        // The list's parent page id matches this view, which is how refresh and close are seen
        // reaching the parent.
        parent = new FormView("ssc_main", new FormShowParameter());
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("task_task");
        param.setParentPageId("ssc_main");
        param.setCustomParam("showsscid", 100L);
        param.setCustomParam("showpooltype", "process");
        // shownodeid node1 and the pooltype filter reappear below, in the refreshtree option and
        // in the qing filter string.
        param.setCustomParam("shownodeid", "node1");
        param.getListFilterParameter().setFilter(new QFilter("pooltype", "=", "1"));
        view = new ListView(null, param);
        plugin = new TaskListButtonPlugin();
        view.addPlugin(plugin);
        plugin.initialize();
    }

    /** 一条待处理任务（业务单据 200、任务类型 300），其余字段依次给出 */
    private static void task(long id, Object... fields) {
        // Extra fields come after these defaults, and the tests rely on a repeated key such as
        // tasktypeid taking the later value; task id 1 gets billid "5001".
        Object[] base = {"subject", "任务" + id, "billnumber", "ER-" + id, "billid", "500" + id,
            "sscid", Host.load("bos_org", 100L), "billtype", Host.load("task_taskbill", 200L),
            "tasktypeid", Host.load("task_tasktype", 300L), "personid", Host.USER, "state", "13", "pooltype", "1"};
        Object[] all = Arrays.copyOf(base, base.length + fields.length);
        System.arraycopy(fields, 0, all, base.length, fields.length);
        Host.save("task_task", id, all);
    }

    private static DynamicObjectCollection rows(Object[]... rows) {
        DynamicObjectCollection entries = new DynamicObjectCollection(new DynamicObjectType("entry"));
        for (Object[] kv : rows) {
            DynamicObject row = entries.addNew();
            for (int i = 0; i < kv.length; i += 2) {
                row.set((String) kv[i], kv[i + 1]);
            }
        }
        return entries;
    }

    private static void level(long id, int priority) {
        Host.save("task_tasklevel", id, "number", "L" + priority, "priority", priority, "enable", "1");
    }

    /** 任务类型在业务单据 200 下的子配置（id = 任务类型 + 300）：优先级及其时效（小时，null 为未设） */
    private static Object[] child(long taskType, Object... levelHours) {
        // Child id is the task type plus 300, so 300 gives 600; each pair in levelHours is a task
        // level id and its timeliness, stored as that row's priority and timeliness.
        long childId = taskType + 300;
        DynamicObjectCollection levels = rows();
        for (int i = 0; i < levelHours.length; i += 2) {
            levels.addAll(rows(new Object[] {"priority", levelHours[i], "timeliness", levelHours[i + 1]}));
        }
        Host.save("task_taskbill_child", childId, "tasktypeid", taskType, "entryentitylevel", levels);
        // The returned pairs form a task bill entry row linking the task type to the child config.
        return new Object[] {"tasktype", taskType, "childpkid", childId};
    }

    private static void priorityTask(long id, long taskType, long levelId, Object... fields) {
        // Host.save's result serves as the task type reference, and the level must already exist
        // through level().
        Object[] own = {"tasktypeid", Host.save("task_tasktype", taskType, "qualityjudge", "0"),
            "tasklevelid", Host.load("task_tasklevel", levelId)};
        Object[] all = Arrays.copyOf(own, own.length + fields.length);
        System.arraycopy(fields, 0, all, own.length, fields.length);
        task(id, all);
    }

    /**
     * Pointing bill 200 at an external ERP numbered EAS switches the flowchart to the EAS single
     * sign-on path.
     */
    private static void easBill() {
        Host.save("task_taskbill", 200L, "name", "EAS报销单",
            "externalerp", Host.save("bd_externalerp", 700L, "number", "EAS"));
    }

    private void click(String itemKey, Object... ids) {
        // Rows are selected on the same view each time, so notices from earlier clicks stay.
        view.getBillList().selectRows(ids);
        plugin.itemClick(new ItemClickEvent(view, itemKey, ""));
    }

    /**
     * Built as the F7 level list's return value, holding one selected level id.
     */
    private static ListSelectedRowCollection chosen(long id) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(id));
        return rows;
    }

    @Test
    public void modifyPriorityOffersConfiguredLevelsAndRecalculatesRemainingTime() {
        // The priority numbers are 3, 1 and 2; the child config lists only 401 (8 hours) and 402
        // (24 hours), so 403 must not be offered.
        level(401L, 3);
        level(402L, 1);
        level(403L, 2);
        Host.save("task_taskbill", 200L, "name", "费用报销单",
            "entryentity", rows(child(300L, 401L, new BigDecimal("8"), 402L, new BigDecimal("24"))));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, 8);
        day.set(Calendar.MINUTE, 0);
        // monthofyear is the year times 100 plus the one-based month, because Calendar.MONTH
        // counts from zero; the day's periods 900-1200 and 1330-1800 give 3 and 4.5 working hours.
        Host.save("ssc_userworkperiod", 900L, "sscid", 100L, "usergroup", 0L, "user", 0L,
            "monthofyear", day.get(Calendar.YEAR) * 100L + day.get(Calendar.MONTH) + 1, "monthlyworkperiod_tag",
            "[{\"day\":" + day.get(Calendar.DAY_OF_MONTH) + ",\"workPeriods\":[{\"start\":900,\"end\":1200},"
                + "{\"start\":1330,\"end\":1800}]}]");
        // The task was received yesterday at 8:00, before the first period, so the whole working
        // day counts against its time limit.
        priorityTask(1L, 300L, 401L, "receivetime", day.getTime());
        click("tk_mytask_modifypriority", 1L);

        ListShowParameter f7 = (ListShowParameter) Host.lastForm(view);
        assertEquals("bos_listf7", f7.getFormId());
        assertEquals("task_tasklevel", f7.getBillFormId());
        QFilter filter = f7.getListFilterParameter().getQFilters().get(0);
        assertEquals("id", filter.getProperty());
        // The F7 filter restricts task_tasklevel ids to the levels configured for the task's type.
        assertEquals(new HashSet<>(Arrays.asList(401L, 402L)), new HashSet<>((Collection<?>) filter.getValue()));
        Host.answer(view, chosen(402L));

        DynamicObject task = Host.load("task_task", 1L);
        assertEquals(402L, task.getLong("tasklevelid"));
        // 时效 24 小时减去昨天 8:00 接单后的工作时间 3 + 4.5 小时
        assertEquals(0, new BigDecimal("16.5").compareTo(task.getBigDecimal("resttime")));
        // One state change with operation "22" and task type 300 records the change.
        List<DynamicObject> changes = DataStore.find("task_statechange", new QFilter("jobid", "=", 1L).toArray());
        assertEquals(1, changes.size());
        assertEquals("22", changes.get(0).getString("operation"));
        assertEquals(300L, changes.get(0).getLong("tasktype"));
        assertEquals(Collections.singletonList("任务优先级修改成功。"), Host.notices(view, "success"));

        // 再改为同一优先级：SQL 的校验读到列表刚改过的优先级
        click("tk_mytask_modifypriority", 1L);
        Host.answer(view, chosen(402L));
        assertEquals("任务1：任务已是目标优先级", view.getNotices("message").get(0).getText());
        // No second state change is written when the target equals the current level.
        assertEquals(1, DataStore.find("task_statechange", new QFilter("jobid", "=", 1L).toArray()).size());
    }

    @Test
    public void modifyPriorityReportsEachTaskItCannotChange() {
        level(411L, 1);
        level(412L, 2);
        level(413L, 3);
        // Child 600 for type 300 has levels 411, 412 with no timeliness, and 413; child 601 for
        // type 301 lacks 412.
        Host.save("task_taskbill", 200L, "name", "费用报销单", "entryentity", rows(
            child(300L, 411L, new BigDecimal("8"), 412L, null, 413L, new BigDecimal("8")),
            child(301L, 411L, new BigDecimal("8"), 413L, new BigDecimal("8"))));
        // Every task targets 412 (priority 2): task 1 at priority 1 may not be lowered, task 2 is
        // already there, task 3 at priority 3 fails on the missing timeliness, and task 4's type
        // has no 412.
        priorityTask(1L, 300L, 411L);
        priorityTask(2L, 300L, 412L);
        priorityTask(3L, 300L, 413L);
        priorityTask(4L, 301L, 413L);
        click("tk_mytask_modifypriority", 1L, 2L, 3L, 4L);
        Host.answer(view, chosen(412L));

        FormView.Notice message = view.getNotices("message").get(0);
        // One message covers all tasks: a count title and one line per task joined by \r\n,
        // compared as a set so line order does not matter.
        assertEquals("0条任务修改成功，4条任务修改优先级或计算剩余时间失败", message.getTitle());
        assertEquals(new HashSet<>(Arrays.asList("任务1：任务优先级高于目标优先级，不允许修改为低优先级", "任务2：任务已是目标优先级",
            "任务3：计算剩余时间失败，请检查业务单据优先级配置", "任务4：任务没有配置目标优先级")),
            new HashSet<>(Arrays.asList(message.getText().split("\r\n"))));
        // A refused task keeps its level.
        assertEquals(411L, Host.load("task_task", 1L).getLong("tasklevelid"));
        assertTrue(Host.notices(view, "success").isEmpty());
    }

    @Test
    public void viewFlowchartOfEasBillOpensSingleSignOnUrl() {
        easBill();
        Host.save("task_easurl", 1L, "eassystermip", "eas.example.com:6888", "ltpatoken", "key-a,key-b");
        // The mapping turns internal user "10" into the EAS username zhangsan.
        Host.save("sysint_mapping", 2L, "systemid", 1L, "entitynumber", "bos_user", "internalid", "10",
            "externalnumber", "zhangsan");
        task(1L);
        click("tk_mytask_viewflowchart", 1L);

        String url = view.getOpenedUrls().get(0);
        assertTrue(url.startsWith("http://eas.example.com:6888/portal/index2sso.jsp?username=zhangsan&password="), url);
        assertTrue(url.endsWith("&redirectTo=/easweb/webviews/workflow/viewProcessDiagram.jsp?billId=5001"), url);
        // The password is the text between "password=" (9 characters) and "&redirectTo", compared
        // with a token generated for zhangsan.
        String token = url.substring(url.indexOf("password=") + 9, url.indexOf("&redirectTo"));
        assertEquals(LtpaTokenManager.generate("zhangsan", "LtpaToken.properties").toString(), token);
    }

    @Test
    public void viewFlowchartOfHandleOrOwnBillAndMissingEasConfig() {
        Host.save("task_tasktype", 301L, "qualityjudge", "4");
        task(1L);
        // Task 2 is a handle task (qualityjudge "4") whose parent is task 1; its own billid is
        // "5002".
        task(2L, "tasktypeid", Host.load("task_tasktype", 301L), "parenttaskid", 1L);
        click("tk_mytask_viewflowchart", 2L);
        click("tk_mytask_viewflowchart", 1L);
        List<String> bills = view.getShownForms().stream().filter(f -> "wf_flowchart".equals(f.getFormId()))
            .map(f -> (String) f.getCustomParam("billId")).collect(Collectors.toList());
        // Both clicks open wf_flowchart for bill "5001", so the handle task shows its parent's
        // bill.
        assertEquals(Arrays.asList("5001", "5001"), bills);

        easBill();
        // With the EAS bill but no task_easurl record, the click throws instead of raising a
        // notice.
        KDBizException error = assertThrows(KDBizException.class, () -> click("tk_mytask_viewflowchart", 1L));
        assertEquals("EAS单点登录地址未配置，请检查基础资料【task_easurl】", error.getMessage());
    }

    @Test
    public void circulateOpensCirculationOfWorkflowTaskAndItsLog() {
        // Workflow task 8001 allows circulation through its control JSON, and task 1 points at it
        // through assignid.
        Host.save("wf_task", 8001L, "control", "{\"circulate\":\"true\"}");
        task(1L, "assignid", "8001");
        click("tk_btncirculation", 1L);
        FormShowParameter shown = Host.lastForm(view);
        assertEquals("task_taskcirculation", shown.getFormId());
        assertEquals(8001L, (Long) shown.getCustomParam("taskid"));
        // The circulation form returns the number of contacts, 3 here, which the success text
        // repeats.
        Host.answer(view, 3);
        assertEquals(Collections.singletonList("已成功传阅至3名联系人。"), Host.notices(view, "success"));

        click("tk_circulatelog", 1L);
        assertEquals("task_taskcirculationlog", Host.lastForm(view).getFormId());
        assertEquals(8001L, (Long) Host.lastForm(view).getCustomParam("taskid"));
    }

    @Test
    public void circulateRefusesQualityTaskBadAssignOrClosedNode() {
        Host.save("wf_task", 8003L, "control", "{\"circulate\":\"false\"}");
        // Task 1 comes from a quality sample library, task 2's assignid "abc" is not a number, and
        // workflow task 8003 disallows circulation.
        task(1L, "assignid", "8001", "qualitysamplelibrary", 500L);
        task(2L, "assignid", "abc");
        task(3L, "assignid", "8003");
        click("tk_btncirculation", 1L);
        click("tk_btncirculation", 2L);
        click("tk_btncirculation", 3L);
        // Tips follow click order, one per refused task.
        assertEquals(Arrays.asList("请选择审单任务进行传阅。", "请选择工作流节点配置了允许传阅的非质检任务进行传阅。",
            "当前共享审批节点未开启允许传阅，请联系管理员。"), Host.notices(view, "tip"));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    public void formButtonsOpenStateTrackerLightAnalysisAndAskForTasks() {
        task(1L);
        click("tk_mytask_statetracker", 1L);
        FormShowParameter tracker = Host.lastForm(view);
        assertEquals("task_statechangeshow", tracker.getFormId());
        // The state tracker receives the selected task ids under taskdis.
        assertEquals(Collections.singletonList(1L), tracker.getCustomParam("taskdis"));

        click("tk_qingviewlist");
        FormShowParameter qing = Host.lastForm(view);
        assertEquals("task_administrateqing", qing.getFormId());
        // The qing filter string combines the list's pooltype filter with a personid condition.
        assertEquals("(1 = 1 AND (pooltype = '1') AND (personid = 10))", qing.getCustomParam("qFilter"));

        click("tk_mytask_ask");
        assertEquals("task_taskask", Host.lastForm(view).getFormId());
        // The ssc id reaches the ask form as the string "100".
        assertEquals("100", Host.lastForm(view).getCustomParam("sscid.id"));
        Map<String, StringBuffer> result = new HashMap<>();
        result.put("success", new StringBuffer("成功获取2条任务。"));
        // The ask form returns a map whose success text is shown as it is and logged as 获取任务
        // against task_task on bos_list for Host.USER.
        Host.answer(view, result);
        assertEquals(Collections.singletonList("成功获取2条任务。"), Host.notices(view, "success"));
        DynamicObject log = DataStore.find("bos_log", null).get(0);
        assertEquals("获取任务", log.getString("opname"));
        assertEquals("task_task", log.getString("bizobjid"));
        assertEquals("bos_list", log.getString("formid"));
        assertEquals(Host.USER, log.getLong("userid"));
    }

    @Test
    public void pageButtonsRefreshExportAndClose() {
        task(1L);
        task(2L);
        // Refresh reloads both rows, clears the selection and asks the parent to refresh its tree
        // at node1.
        click("tk_refresh", 1L);
        assertEquals(2, view.getBillList().getData().size());
        assertTrue(view.getBillList().getSelectedRows().isEmpty());
        FormView.InvokedOperation tree = parent.getInvokedOperations().get(0);
        assertEquals("refreshtree", tree.getOperateKey());
        assertEquals("node1", tree.getOption().getVariableValue("nodeid"));

        click("tk_mytask_exportexcel");
        assertEquals("exportlistbyselectfields", view.getInvokedOperations().get(0).getOperateKey());

        // tk_close is handled in beforeItemClick: the click is cancelled and close is invoked on
        // the parent as its second operation, after refreshtree.
        BeforeItemClickEvent close = new BeforeItemClickEvent(view, "tk_close", "");
        plugin.beforeItemClick(close);
        assertTrue(close.isCancel());
        assertEquals("close", parent.getInvokedOperations().get(1).getOperateKey());
        assertNotNull(parent.getInvokedOperations().get(1).getOption());
    }
}
