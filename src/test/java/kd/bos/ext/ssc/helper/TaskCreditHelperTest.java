/*
 * Checks the credit helper's deductions and records against rows saved in setUp: bill 900 with
 * applier 88, a credit argument naming applier as the user field for er_bill, rules 61 and 62
 * scoring 5 and 3, and history task 700 whose bill type binds to er_bill. The logs helper renders
 * each credit change row as user/rule/points/description/history task, so one string assertion
 * covers all rows. Other tests cover break-rule records, merging results into the workflow
 * variable, and sending a failed credit call to the exception platform.
 */
package kd.bos.ext.ssc.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.ext.ssc.Host;
import kd.bos.orm.impl.DataStore;

class TaskCreditHelperTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.save("er_bill", 900L, "billno", "B900", "applier", 88L);
        Host.save("fircm_creditarg", 1L, "billnumber", "er_bill", "userfield", "applier");
        Host.save("fircm_subscorerule", 61L, "score", new BigDecimal("5"));
        Host.save("fircm_subscorerule", 62L, "score", new BigDecimal("3"));
        // Task bill 601 binds to entity er_bill, and history task 700 refers to it as its
        // billtype; this chain connects task 700 to the er_bill credit argument.
        Host.save("task_taskbill", 601L, "bindbill", obj("bos_entityobject", "number", "er_bill"));
        Host.save("task_taskhistory", 700L, "billid", "900", "billnumber", "B900", "subject", "S", "assignid", "5001",
            "billtype", obj("task_taskbill", "id", 601L));
    }

    @Test
    void passedButFlawedDeductsEachRuleFromTheCreditUser() {
        // Each rule id in the JSON array becomes one row that deducts its score, so 61 and 62 give
        // -5 and -3 for user 88.
        TaskCreditHelper.passedButFlawed(map("subscorerule", "[61,62]"), 700L);
        assertEquals("[88/61/-5/审批通过但有违规/700, 88/62/-3/审批通过但有违规/700]", logs());
    }

    @Test
    void approvalFailedDeductsWithdrawalRulesOrLogsZero() {
        Host.save("task_withdrawal", 81L, "subscorerule", obj("fircm_subscorerule", "id", 62L), "enable", "1");
        Host.save("task_withdrawal", 82L, "subscorerule", obj("fircm_subscorerule", "id", 61L), "enable", "0");
        // Only the enabled withdrawal 81 counts, so only rule 62 is deducted. The second call,
        // with an empty list, still writes one row with rule 0 and 0 points, and its description
        // carries the task subject S.
        TaskCreditHelper.approvalFailed(map("withdrawalids", "[81,82]"), 700L);
        assertEquals("[88/62/-3/审批不通过/700]", logs());
        // Clears the earlier rows so the next assertion sees only the second call's output.
        DataStore.table("fircm_creditmodlog").clear();
        TaskCreditHelper.approvalFailed(map("withdrawalids", "[]"), 700L);
        assertEquals("[88/0/0/共享审核不通过，任务主题为：S/700]", logs());
    }

    @Test
    void saveBreakRuleRecordWritesOneRowPerRule() {
        TaskCreditHelper.saveBreakRuleRecord(700L, map("subscorerule", "[61,62]"));
        assertEquals("[700/61, 700/62]", DataStore.find("task_crebreakrulerecord", null).stream()
            .map(r -> r.getLong("histaskid") + "/" + r.getLong("subscorerule")).sorted().collect(Collectors.toList())
            .toString());
    }

    @Test
    void updateWfVariableReplacesTheNodeEntry() {
        Host.save("wf_hitaskinst", 5001L, "taskdefinitionkey", "node1", "name", "共享审核", "processinstanceid", 4001L);
        Host.save("wf_variable", 1L, "processinstanceid", 4001L, "name", "flowcreditinfo", "value",
            "[{\"flowNodeId\":\"node1\",\"flowNodeName\":\"old\",\"results\":[]},"
                + "{\"flowNodeId\":\"node0\",\"flowNodeName\":\"first\",\"results\":[]}]");
        // History task 7 gets a break-rule record for rule 62, and that result later appears with
        // task id 7 and subject T next to the current task's result.
        Host.save("task_taskhistory", 7L, "subject", "T", "state", "3", "assignid", "5001");
        TaskCreditHelper.saveBreakRuleRecord(7L, map("subscorerule", "[62]"));
        DynamicObject task = obj("task_task", "id", 1L, "subject", "S", "assignid", "5001");
        // The node1 entry is replaced in place. Its name becomes the task instance name from
        // wf_hitaskinst 5001, its old results are dropped, and node0 keeps its position; both
        // results carry auditType 1 for bar_pass.
        TaskCreditHelper.updateWfVariableByTaskId("bar_pass", map("subscorerule", "[61]"), task);
        JSONArray nodes = JSON.parseArray(Host.load("wf_variable", 1L).getString("value"));
        assertEquals(2, nodes.size());
        assertEquals("node0", nodes.getJSONObject(0).getString("flowNodeId"));
        JSONObject node = nodes.getJSONObject(1);
        assertEquals("node1/共享审核", node.getString("flowNodeId") + "/" + node.getString("flowNodeName"));
        assertEquals("[[61]/1/1/审批通过但有违规，任务主题为：S, [62]/1/7/审批通过但有违规，任务主题为：T]",
            node.getJSONArray("results").stream().map(o -> (JSONObject) o).map(r -> r.getJSONArray("ruleIds") + "/"
                + r.getString("auditType") + "/" + r.getLong("taskId") + "/" + r.getString("description"))
                .collect(Collectors.toList()).toString());
    }

    @Test
    void creditServiceFailureIsRecordedOnExceptionPlatform() {
        // Rule 69 was never saved, so no credit row is written. The failure is stored as one
        // exception platform row that names dispatch2FircmDeductPoint and contains hisTaskId=700.
        TaskCreditHelper.passedButFlawed(map("subscorerule", "[69]"), 700L);
        assertTrue(DataStore.find("fircm_creditmodlog", null).isEmpty());
        List<DynamicObject> errors = DataStore.find("task_exceptionplatform", null);
        assertEquals(1, errors.size());
        assertEquals(TaskCreditHelper.class.getName() + "/dispatch2FircmDeductPoint/信用扣分项 69 不存在或已停用。",
            errors.get(0).getString("classname") + "/" + errors.get(0).getString("methodname") + "/"
                + errors.get(0).getString("exceptioninfo"));
        assertTrue(errors.get(0).getString("keyinfo").contains("hisTaskId=700"));
    }

    /** 信用变动记录：被扣分人/扣分项/分数/描述/历史任务 */
    private static String logs() {
        return DataStore.find("fircm_creditmodlog", null).stream().map(r -> r.getLong("userid") + "/"
            + r.getLong("ruleid") + "/" + r.getBigDecimal("points").intValue() + "/" + r.getString("description") + "/"
            + r.getLong("histaskid")).sorted().collect(Collectors.toList()).toString();
    }

    private static Map<String, String> map(String key, String value) {
        return Collections.singletonMap(key, value);
    }

    /**
     * Builds an unsaved object of the given type from field/value pairs; it is used for reference
     * fields and for the task passed to updateWfVariableByTaskId.
     */
    private static DynamicObject obj(String type, Object... kv) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(type));
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }
}
