/*
 * Drives the task list's pause and cancel-pause buttons end to end. setUp saves an org, a bill
 * type and a task type with qualityjudge "0" through Host, opens a ListView for task_task with the
 * center and pool custom params, and attaches TaskListButtonPlugin. Each test saves tasks with
 * task(), selects rows and fires a toolbar item through click(), then reads back task states, the
 * forms the view opened and its notices. Tasks with quality library 0 and tasks with a library
 * above 0 take separate paths: the first open task_pendingreasonsel, the second
 * task_qcpendingreasonsel.
 */
package kd.bos.ext.ssc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.ssc.Host;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * 任务列表的暂挂（J3）与取消暂挂（J4）。
 */
public class TaskListPauseTest {
    private ListView view;
    private TaskListButtonPlugin plugin;

    @BeforeEach
    public void setUp() {
        Host.reset();
        Host.save("bos_org", 100L, "name", "共享中心");
        Host.save("task_taskbill", 200L, "name", "费用报销单");
        Host.save("task_tasktype", 300L, "qualityjudge", "0");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("task_task");
        // showsscid 100 is the bos_org record saved above; the first test expects it back as the
        // string "100" in the reason form's sscid param.
        param.setCustomParam("showsscid", 100L);
        param.setCustomParam("showpooltype", "process");
        view = new ListView(null, param);
        plugin = new TaskListButtonPlugin();
        view.addPlugin(plugin);
        plugin.initialize();
    }

    /** 一条任务：qualityLib > 0 为质检任务 */
    private static void task(long id, String state, long qualityLib) {
        // Every task shares the same center, bill type, task type and Host.USER as person; billid
        // joins "500" and the id, so task 1 gets "5001". Only the state and the quality library
        // vary per test.
        Host.save("task_task", id, "subject", "任务" + id, "billnumber", "ER-" + id, "billid", "500" + id,
            "sscid", Host.load("bos_org", 100L), "billtype", Host.load("task_taskbill", 200L),
            "tasktypeid", Host.load("task_tasktype", 300L), "personid", Host.USER, "state", state,
            "pooltype", "1", "qualitysamplelibrary", qualityLib);
    }

    /**
     * Selects the given task ids in the bill list, then fires the item with that key into the
     * plugin's itemClick.
     */
    private void click(String itemKey, Object... ids) {
        view.getBillList().selectRows(ids);
        plugin.itemClick(new ItemClickEvent(view, itemKey, ""));
    }

    private static String state(long id) {
        return Host.load("task_task", id).getString("state");
    }

    /**
     * Pairs alternating key/value arguments; an odd count throws ArrayIndexOutOfBoundsException at
     * kv[i + 1].
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void pauseOfAuditTasksAsksReasonAndPausesEach() {
        task(1L, "13", 0L);
        task(2L, "13", 0L);
        click("tk_mytask_pause", 1L, 2L);

        // Tasks in state 13 with no quality library open the plain reason form.
        FormShowParameter shown = Host.lastForm(view);
        assertEquals("task_pendingreasonsel", shown.getFormId());
        assertEquals("100", shown.getCustomParam("sscid"));
        // Host.answer hands this map to the view as the reason form's result; the reason text is
        // then stored on each selected task as pendingopinion.
        Host.answer(view, map("pendingids", Arrays.asList(7L), "reason", "等待补充资料"));

        // Both tasks move from 13 to 0, and one success notice covers the whole batch.
        assertEquals("0", state(1L));
        assertEquals("0", state(2L));
        assertEquals("等待补充资料", Host.load("task_task", 2L).getString("pendingopinion"));
        assertEquals(Collections.singletonList("暂挂成功。"), Host.notices(view, "success"));
    }

    @Test
    public void pauseOfQualityTaskShowsTheResultOfItsReasonForm() {
        task(1L, "14", 500L);
        click("tk_mytask_pause", 1L);

        FormShowParameter shown = Host.lastForm(view);
        assertEquals("task_qcpendingreasonsel", shown.getFormId());
        // The selected ids go to the quality reason form as a list under taskIds.
        assertEquals(Collections.singletonList(1L), shown.getCustomParam("taskIds"));
        // The answer carries counts rather than a reason; with 1 of 1 succeeded, the plugin shows
        // the same success text as the other path.
        Host.answer(view, map("totalTaskCount", 1, "totalSuccessCount", 1, "digest", "", "errorMsg", ""));
        assertEquals(Collections.singletonList("暂挂成功。"), Host.notices(view, "success"));
    }

    @Test
    public void pauseRefusesMixedOrWrongStateSelection() {
        task(1L, "13", 0L);
        task(2L, "14", 500L);
        task(3L, "3", 0L);
        task(4L, "13", 500L);
        // Three refusals: tasks 1 and 2 mix the two kinds, task 3 is in state 3 instead of 13, and
        // task 4 is in state 13 but has a quality library, which is not a quality state that can
        // be paused. Each refusal adds one tip, opens no form and leaves task 1 in 13.
        click("tk_mytask_pause", 1L, 2L);
        click("tk_mytask_pause", 3L);
        click("tk_mytask_pause", 4L);
        assertEquals(Arrays.asList("请勿同时选择审核任务及质检任务。", "只有“待处理”状态的任务才可以暂挂。",
            "请选择待质检、待整改、待复核的质检任务。"), Host.notices(view, "tip"));
        assertTrue(view.getShownForms().isEmpty());
        assertEquals("13", state(1L));
    }

    @Test
    public void cancelPauseReturnsAuditTaskToPending() {
        task(1L, "0", 0L);
        // A task in state 0 returns to 13, and the selection is cleared after success.
        click("tk_cancelpause", 1L);
        assertEquals("13", state(1L));
        assertEquals(Collections.singletonList("取消暂挂成功。"), Host.notices(view, "success"));
        assertTrue(view.getBillList().getSelectedRows().isEmpty());
    }

    @Test
    public void cancelPauseOfQualityTasksRecordsAndReports() {
        task(1L, "17", 500L);
        // A quality task in state 17 returns to 14 and gets one task_qcpendingrecord with
        // operationtype "2" and the current user as operator.
        click("tk_cancelpause", 1L);
        assertEquals("14", state(1L));
        List<DynamicObject> records = DataStore.find("task_qcpendingrecord",
            new QFilter("taskid", "=", 1L).toArray());
        assertEquals(1, records.size());
        assertEquals("2", records.get(0).getString("operationtype"));
        assertEquals(Host.USER, records.get(0).getLong("operator"));
        assertEquals(Collections.singletonList("取消暂挂成功。"), Host.notices(view, "success"));

        task(2L, "19", 500L);
        task(3L, "14", 500L);
        // Task 2, in state 19, moves to 16. Task 3 is in 14 and cannot be un-paused. The partial
        // failure shows a confirm notice whose title gives the counts and whose text has one line
        // per failed task, keyed by bill number.
        click("tk_cancelpause", 2L, 3L);
        assertEquals("16", state(2L));
        assertEquals("14", state(3L));
        FormView.Notice confirm = view.getNotices("confirm").get(0);
        assertEquals("共2条任务，取消暂挂成功1条，失败1条。", confirm.getTitle());
        assertEquals("ER-3：请选择质检暂挂、整改暂挂、复核暂挂的质检任务。\n", confirm.getText());
    }
}
