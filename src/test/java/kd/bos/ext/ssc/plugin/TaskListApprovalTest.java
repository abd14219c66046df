/*
 * Drives TaskListButtonPlugin's pass, no-pass and reassignment checks through a ListView on
 * task_task, the way the platform would. Each test seeds records with Host.save, opens a fresh
 * list with a selection, clicks a toolbar item, then plays back each dialog the plugin opens by
 * passing its return data to Host.answer. Results are read back from the task, task history,
 * withdrawal table, credit log and the flowcreditinfo workflow variable. setUp seeds the shared
 * fixtures: bill entity er_bill, a non-quality task type, a task bill bound to er_bill whose entry
 * points at child config CHILD, and history task 7001, which every task reaches through its
 * assignid.
 */
package kd.bos.ext.ssc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.ssc.Host;
import kd.bos.ext.ssc.util.WithdrawalSelectorUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务列表的通过、不通过（J1、J2）与重分配校验（J9），由平台的方式驱动 TaskListButtonPlugin。
 */
class TaskListApprovalTest {
    /**
     * Sharing centre id, passed to the list as showsscid and stored as each task's sscid.
     */
    private static final long SSC = 100L;
    private static final long BILLTYPE = 200L;
    private static final long TASKTYPE = 300L;
    /**
     * Child config id referenced by the task bill entry; reasons() stores the withdrawal and
     * decision entries under it.
     */
    private static final long CHILD = 400L;
    /**
     * Creator of every task; credit deductions are expected against this user, not the approver.
     */
    private static final long CREATOR = 77L;
    private static final String BILL = "er_bill";

    private ListView view;
    private TaskListButtonPlugin plugin;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.save("bos_entityobject", 1L, "number", BILL);
        Host.save("task_tasktype", TASKTYPE, "qualityjudge", "0");
        // isuseimage false keeps bill type 200 out of the image-retransmission state rule that
        // approveRefusals exercises with bill type 201.
        Host.save("task_taskbill", BILLTYPE, "bindbill", ref("bos_entityobject", 1L), "isuseimage", false,
            "entryentity", rows(row("tasktype", TASKTYPE, "childpkid", CHILD)));
        // task() sets assignid "7001", linking each task to this workflow task, its node audit1
        // and process instance 8001, where the flowcreditinfo variable is expected.
        Host.save("wf_hitaskinst", 7001L, "taskdefinitionkey", "audit1", "name", "共享审核", "processinstanceid", 8001L);
    }

    @Test
    void approveGoesThroughTaskServiceAndCreditSteps() {
        task(1L, "13", Host.USER, TASKTYPE, BILLTYPE);
        task(2L, "13", Host.USER, TASKTYPE, BILLTYPE);
        // 同一工作流任务上一次不通过（原因 501 对应扣分项 61），历史由任务服务写下
        reasons(rows(row("withdrawal", 501L)), rows());
        // Task 9 is rejected through the task service itself, so its history and reason rows exist
        // before the list is opened.
        task(9L, "13", Host.USER, TASKTYPE, BILLTYPE);
        new WithdrawalSelectorUtil().saveTaskWithdrawalUnpass(Collections.singletonList(501L), 9L);
        // Operation "2" submits task 9 through ITaskService; its history id is kept as earlier
        // because the credit variable checked below must refer to it.
        DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "taskApproveSubmit",
            new Object[] {map("taskId", 9L, "operation", "2", "currentPersonId", Host.USER)});
        long earlier = QueryServiceHelper.queryOne("task_taskhistory", "id",
            new QFilter[] {new QFilter("sourcetaskid", "=", 9L)}).getLong("id");
        open(1L, 2L);
        click("tk_mytask_pass");
        FormShowParameter opinion = Host.lastForm(view);
        assertEquals("task_taskapprevalmessage", opinion.getFormId());
        assertEquals("action_pass", opinion.getCloseCallBack().getActionId());

        // Only task 2 is named in taskids, yet the checks below expect both selected tasks to be
        // approved.
        Host.answer(view, map("opinion", "同意", "innermsg", "", "taskids", Collections.singletonList(2L)));

        assertEquals(Collections.singletonList("操作成功。"), Host.notices(view, "success"));
        // One refresh and a cleared selection are the list's visible reaction to a finished
        // approval.
        assertEquals(1, view.getBillList().getRefreshCount());
        assertTrue(view.getSelectedRows().isEmpty());
        // No task remains: 1 and 2 were approved and 9 was already submitted by the task service.
        assertTrue(QueryServiceHelper.query("task_task", "id", null).isEmpty());
        for (long id : new long[] {1L, 2L}) {
            DynamicObject history = QueryServiceHelper.queryOne("task_taskhistory", "state,apprevalmessage",
                new QFilter[] {new QFilter("sourcetaskid", "=", id)});
            assertEquals("3", history.getString("state"));
            assertEquals("同意", history.getString("apprevalmessage"));
        }
        // Approvals add no credit results: the audit1 entry holds only task 9's earlier rejection,
        // with reason 501 mapped to rule 61.
        DynamicObject variable = QueryServiceHelper.queryOne("wf_variable", "value",
            new QFilter[] {new QFilter("processinstanceid", "=", 8001L), new QFilter("name", "=", "flowcreditinfo")});
        JSONArray nodes = JSON.parseArray(variable.getString("value"));
        assertEquals(1, nodes.size());
        assertEquals("audit1", nodes.getJSONObject(0).getString("flowNodeId"));
        JSONArray results = nodes.getJSONObject(0).getJSONArray("results");
        assertEquals(1, results.size());
        assertEquals(earlier, results.getJSONObject(0).getLongValue("taskId"));
        assertEquals(Collections.singletonList(61L),
            results.getJSONObject(0).getJSONArray("ruleIds").toJavaList(Long.class));
    }

    @Test
    void approveOfTwentyTasksOpensBatchForm() {
        // Twenty selected tasks, ids 1 to 20, send the pass down the batch path rather than the
        // direct one used for two tasks.
        Object[] ids = new Object[20];
        for (int i = 0; i < 20; i++) {
            ids[i] = (long) (i + 1);
            task(i + 1, "13", Host.USER, TASKTYPE, BILLTYPE);
        }
        open(ids);
        click("tk_mytask_pass");
        Host.answer(view, map("opinion", "同意", "innermsg", "", "taskids", Collections.singletonList(20L)));

        // The batch form takes over the work, so right after the opinion is answered all twenty
        // tasks are still open and no history exists.
        FormShowParameter batch = Host.lastForm(view);
        assertEquals("task_approval_progress", batch.getFormId());
        assertEquals("bar_pass", batch.getCustomParams().get("opkey"));
        assertEquals(20, QueryServiceHelper.query("task_task", "id", null).size());
        assertTrue(QueryServiceHelper.query("task_taskhistory", "id", null).isEmpty());
    }

    @Test
    void rejectChainsReasonsAndOpinionThenDeductsCredit() {
        // Reasons 501, 502 and 504 are configured for the child; 504 belongs to org 999, so the
        // list must drop it, and 503 is not configured at all.
        reasons(rows(row("withdrawal", 501L), row("withdrawal", 502L), row("withdrawal", 504L)), rows());
        task(1L, "13", Host.USER, TASKTYPE, BILLTYPE);
        open(1L);
        click("tk_mytask_nopass");
        ListShowParameter reasonList = (ListShowParameter) Host.lastForm(view);
        assertEquals("task_approvalwithdrawal", reasonList.getFormId());
        // 列表只给出配置的、本共享中心可用的原因
        List<QFilter> filters = reasonList.getListFilterParameter().getQFilters();
        // Running the list's own filters over task_withdrawal shows which reasons the user may
        // pick: 501 and 502.
        assertEquals(new TreeSet<>(Arrays.asList(501L, 502L)),
            ids(QueryServiceHelper.query("task_withdrawal", "id", filters.toArray(new QFilter[0]))));

        List<Object> chosen = Arrays.<Object>asList(501L, 502L);
        // Answering the reason list stores the choice before any opinion is given: rows in
        // t_tk_withdrawal_unpass and a JSON array on the task.
        Host.answer(view, map("taskids", Collections.singletonList(1L), "withdrawalids", chosen));
        assertEquals(new TreeSet<>(Arrays.asList(501L, 502L)), savedReasons(1L));
        assertEquals("[501,502]", Host.load("task_task", 1L).getString("unpassreasondata"));
        // btnkey btndown moves on from the reason list to the opinion form, whose callback action
        // bd_nopass marks a rejection.
        Host.answer(view, map("btnkey", "btndown", "taskids", Collections.singletonList(1L), "withdrawalids", chosen));
        FormShowParameter opinion = Host.lastForm(view);
        assertEquals("task_taskapprevalmessage", opinion.getFormId());
        assertEquals("bd_nopass", opinion.getCloseCallBack().getActionId());

        // The final answer rejects the task: the history gets state 4 and the reason names joined
        // by ";", and the live task is removed.
        Host.answer(view, map("opinion", "资料不全", "innermsg", "", "taskids", Collections.singletonList(1L),
            "withdrawalids", new JSONArray(chosen), "decisionitemids", new ArrayList<Object>()));

        assertEquals(Collections.singletonList("操作成功。"), Host.notices(view, "success"));
        DynamicObject history = QueryServiceHelper.queryOne("task_taskhistory", "state,unpassreasondesc",
            new QFilter[] {new QFilter("sourcetaskid", "=", 1L)});
        assertEquals("4", history.getString("state"));
        assertEquals("原因501;原因502", history.getString("unpassreasondesc"));
        assertNull(Host.load("task_task", 1L));
        // Each reason's rule yields one log: rule 61 scores 2 and rule 62 scores 3, recorded as -2
        // and -3 against CREATOR for bill "5001", which is task id 1 plus 5000.
        DynamicObjectCollection logs = QueryServiceHelper.query("fircm_creditmodlog", "userid,ruleid,points,billid",
            null, "ruleid asc");
        assertEquals(2, logs.size());
        assertEquals(61L, logs.get(0).getLong("ruleid"));
        assertEquals(-2, logs.get(0).getBigDecimal("points").intValue());
        assertEquals(62L, logs.get(1).getLong("ruleid"));
        assertEquals(-3, logs.get(1).getBigDecimal("points").intValue());
        assertEquals(CREATOR, logs.get(0).getLong("userid"));
        assertEquals("5001", logs.get(0).getString("billid"));
        assertEquals(1, view.getBillList().getRefreshCount());
        // 流程变量：本次的原因扣分项，及 SQL 从任务服务写的历史与原因明细读到的每一项
        DynamicObject variable = QueryServiceHelper.queryOne("wf_variable", "value", null);
        JSONArray results = JSON.parseArray(variable.getString("value")).getJSONObject(0).getJSONArray("results");
        // Comparing as a set keeps the check independent of the order the results were written in.
        assertEquals(new TreeSet<>(Arrays.asList("[61,62]", "[61]", "[62]")), results.stream()
            .map(r -> ((JSONObject) r).getString("ruleIds")).collect(Collectors.toCollection(TreeSet::new)));
    }

    @Test
    void rejectWithDecisionItemsAndReasonWithoutRuleWritesZeroLog() {
        // Reason 503 has no scoring rule, and decision item 601 is tied to operation bd_nopass, so
        // no-pass opens the decision item form before the reason list.
        reasons(rows(row("withdrawal", 503L)), rows(row("decisionitem", 601L, "operationkey", "bd_nopass")));
        Host.save("task_decisionitem", 601L, "name", "退回提交人");
        task(1L, "13", Host.USER, TASKTYPE, BILLTYPE);
        open(1L);
        click("tk_mytask_nopass");
        FormShowParameter decisions = Host.lastForm(view);
        assertEquals("task_approvaldecisionitem", decisions.getFormId());
        assertEquals("action_decisionitemdialog", decisions.getCloseCallBack().getActionId());

        List<Object> decision = Collections.<Object>singletonList(601L);
        // Answering the decision form leads on to the reason list, carrying the chosen decision
        // ids along.
        Host.answer(view, map("decisionitemids", decision, "taskids", Collections.singletonList(1L),
            "operationkey", "bd_nopass"));
        assertEquals("task_approvalwithdrawal", Host.lastForm(view).getFormId());
        List<Object> chosen = Collections.<Object>singletonList(503L);
        Host.answer(view, map("btnkey", "btndown", "taskids", Collections.singletonList(1L), "withdrawalids", chosen,
            "decisionitemids", decision));
        // The opinion form receives the decision ids as a custom parameter, so the final answer
        // can store them on the history.
        assertEquals(decision, Host.lastForm(view).getCustomParams().get("decisionitemids"));
        Host.answer(view, map("opinion", "退回", "innermsg", "", "taskids", Collections.singletonList(1L),
            "withdrawalids", new JSONArray(chosen), "decisionitemids", decision));

        assertEquals(Collections.singletonList("操作成功。"), Host.notices(view, "success"));
        DynamicObject history = QueryServiceHelper.queryOne("task_taskhistory", "state,decisionitem",
            new QFilter[] {new QFilter("sourcetaskid", "=", 1L)});
        assertEquals("4", history.getString("state"));
        assertEquals(601L, history.getLong("decisionitem"));
        // A reason without a rule still writes exactly one log, with rule id 0 and zero points,
        // against CREATOR.
        DynamicObjectCollection logs = QueryServiceHelper.query("fircm_creditmodlog", "userid,ruleid,points", null);
        assertEquals(1, logs.size());
        assertEquals(0L, logs.get(0).getLong("ruleid"));
        assertEquals(0, logs.get(0).getBigDecimal("points").signum());
        assertEquals(CREATOR, logs.get(0).getLong("userid"));
    }

    @Test
    void reassignedTaskCancelsApprovalClick() {
        task(1L, "13", Host.USER, TASKTYPE, BILLTYPE);
        // Task 2 belongs to person 99 rather than the current user, as a reassigned task would.
        task(2L, "13", 99L, TASKTYPE, BILLTYPE);
        open(1L);
        BeforeItemClickEvent own = new BeforeItemClickEvent(view, "tk_mytask_pass", "");
        // beforeItemClick is called directly: with only the user's own task selected the click
        // goes through.
        plugin.beforeItemClick(own);
        assertFalse(own.isCancel());

        open(1L, 2L);
        BeforeItemClickEvent evt = new BeforeItemClickEvent(view, "tk_mytask_pass", "");
        // Adding task 2 to the selection cancels the click and raises the refresh tip.
        plugin.beforeItemClick(evt);
        assertTrue(evt.isCancel());
        assertEquals(Collections.singletonList("此任务已经重分配，请刷新页面。"), Host.notices(view, "tip"));
    }

    @Test
    void approveRefusals() {
        // qualityjudge "1" and "4" make task types 301 and 302 quality and handle tasks, both of
        // which pass refuses.
        Host.save("task_tasktype", 301L, "qualityjudge", "1");
        Host.save("task_tasktype", 302L, "qualityjudge", "4");
        // Bill type 201 uses images, which widens the allowed states; tasks 4 and 5 share state
        // "0" but get different tips because of it.
        Host.save("task_taskbill", 201L, "bindbill", ref("bos_entityobject", 1L), "isuseimage", true);
        task(1L, "13", Host.USER, TASKTYPE, BILLTYPE);
        task(2L, "13", Host.USER, 301L, BILLTYPE);
        task(3L, "13", Host.USER, 302L, BILLTYPE);
        task(4L, "0", Host.USER, TASKTYPE, BILLTYPE);
        task(5L, "0", Host.USER, TASKTYPE, 201L);
        task(6L, "13", Host.USER, TASKTYPE, 201L);

        // Each passTip opens a new list, so every tip below comes from one click with just the
        // listed tasks selected.
        assertEquals("请选择要执行的数据。", passTip());
        assertEquals("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。", passTip(2L));
        assertEquals("选择的任务中包含“办理任务”，请选择非“办理任务”进行处理。", passTip(3L));
        assertEquals("只有“待处理”状态的任务才能进行“通过”操作。", passTip(4L));
        assertEquals("只有“待处理”和“影像重传”状态的任务才能进行“通过”操作。", passTip(5L));
        // Tasks 1 and 6 use bill types 200 and 201, which counts as mixing business bill types.
        assertEquals("您选择的数据中包含不同类型的业务单据,请选择同一类型的业务单据数据。", passTip(1L, 6L));

        // With task 1 alone the click raises no tip and opens the opinion form, which the next
        // answer returns without an opinion.
        assertNull(passTip(1L));
        Host.answer(view, map("innermsg", "", "taskids", Collections.singletonList(1L)));
        assertEquals(Collections.singletonList("请录入审批意见"), Host.notices(view, "tip"));

        assertNull(passTip(1L));
        // Deleting er_bill 5001, the bill behind task 1, makes the approval stop with an error
        // naming billno ER-1 and leave the task in place.
        DataStore.delete(BILL, 5001L);
        Host.answer(view, map("opinion", "同意", "innermsg", "", "taskids", Collections.singletonList(1L)));
        assertEquals(Collections.singletonList("编号 ER-1 的单据可能已删除，无法进行审核，请联系管理员和提单人处理。"),
            Host.notices(view, "error"));
        assertNotNull(Host.load("task_task", 1L));
        assertTrue(Host.notices(view, "success").isEmpty());

        // 业务单据配置的人工检查项未勾选
        Host.save("task_articheck", 9L, "isselected", false);
        // Child CHILD now lists check item 9, which is unselected, so pass reports the task by its
        // subject and shows no form.
        Host.save("task_taskbill_child", CHILD, "entryentityarticheck", rows(row("articheck", ref("task_articheck", 9L))));
        assertNull(passTip(1L));
        assertEquals(Collections.singletonList("“任务1”人工检查项没有检查通过，请先检查通过后并勾选。"),
            Host.notices(view, "error"));
        assertTrue(view.getShownForms().isEmpty());
    }

    /** 新开列表点"通过"，给出唯一的提示（没有时为 null） */
    private String passTip(Object... selected) {
        open(selected);
        click("tk_mytask_pass");
        List<String> tips = Host.notices(view, "tip");
        // More than one tip would mean several checks fired for one click, which the tests treat
        // as a failure.
        assertTrue(tips.size() <= 1);
        return tips.isEmpty() ? null : tips.get(0);
    }

    /**
     * Each call builds a new view and plugin, so notices and shown forms from earlier calls do not
     * carry over.
     */
    private void open(Object... selected) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("task_task");
        param.setCustomParam("showsscid", SSC);
        param.setCustomParam("showpooltype", "process");
        view = new ListView(null, param);
        plugin = new TaskListButtonPlugin();
        view.addPlugin(plugin);
        plugin.initialize();
        view.getBillList().selectRows(selected);
    }

    private void click(String itemKey) {
        plugin.itemClick(new ItemClickEvent(view, itemKey, ""));
    }

    /**
     * Stores a task plus its er_bill record: task id 1 gets billid "5001", billnumber ER-1 and
     * subject 任务1, tied to workflow task 7001 and creator CREATOR.
     */
    private static void task(long id, String state, long person, long taskType, long billType) {
        Host.save("task_task", id, "billid", String.valueOf(id + 5000), "billnumber", "ER-" + id, "subject", "任务" + id,
            "billtype", ref("task_taskbill", billType), "tasktypeid", ref("task_tasktype", taskType), "sscid", SSC,
            "personid", person, "state", state, "pooltype", "1", "assignid", "7001", "creator", CREATOR);
        // The bill record lets the pass check find the business bill; approveRefusals deletes it
        // to trigger the missing-bill error.
        Host.save(BILL, id + 5000, "billno", "ER-" + id);
    }

    /** 子配置的不通过原因与决策项；原因 501、502 有扣分项，503 没有，504 属于别的组织 */
    private static void reasons(DynamicObjectCollection withdrawals, DynamicObjectCollection decisions) {
        Host.save("task_taskbill_child", CHILD, "entryentitywithdrawal", withdrawals, "entryentitydecision", decisions);
        Host.save("fircm_subscorerule", 61L, "score", 2);
        Host.save("fircm_subscorerule", 62L, "score", 3);
        Host.save("task_withdrawal", 501L, "name", "原因501", "enable", "1", "subscorerule", 61L);
        Host.save("task_withdrawal", 502L, "name", "原因502", "enable", "1", "subscorerule", 62L);
        Host.save("task_withdrawal", 503L, "name", "原因503", "enable", "1");
        Host.save("task_withdrawal", 504L, "name", "原因504", "enable", "1", "createorg", 999L);
    }

    /**
     * Reads the stored reasons straight from t_tk_withdrawal_unpass on the ssc route; the TreeSet
     * sorts them so comparisons ignore row order.
     */
    private static Set<Long> savedReasons(long taskId) {
        Set<Long> ids = new TreeSet<>();
        try (DataSet rows = DB.queryDataSet("test", DBRoute.of("ssc"),
            "SELECT fwithdrawal FROM t_tk_withdrawal_unpass WHERE ftask = " + taskId)) {
            for (Row r : rows) {
                ids.add(r.getLong("fwithdrawal"));
            }
        }
        return ids;
    }

    private static Set<Long> ids(DynamicObjectCollection rows) {
        Set<Long> ids = new TreeSet<>();
        rows.forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /**
     * Returns a new object of the entity carrying only its id, used as a reference field value.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject(entity);
        ref.set("id", id);
        return ref;
    }

    /**
     * Builds a row on an object with no type from alternating key/value arguments, so the argument
     * count must be even.
     */
    private static DynamicObject row(Object... kv) {
        DynamicObject r = new DynamicObject(null);
        for (int i = 0; i < kv.length; i += 2) {
            r.set((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    private static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection c = new DynamicObjectCollection();
        c.addAll(Arrays.asList(rows));
        return c;
    }

    /**
     * Keys and values alternate; a repeated key keeps its last value, since HashMap.put
     * overwrites.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
