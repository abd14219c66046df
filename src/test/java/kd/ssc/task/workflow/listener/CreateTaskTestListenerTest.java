/*
 * Tests CreateTaskTestListener against bill er_bill 900, whose org points to branch org 2 (parent
 * 1) and whose amount 100 is mapped to condition field amt. setUp saves two apply conditions (amt
 * > 50 and amt > 500) and task types 41 and 42 with levels 1 and 2; taskBill() saves task_taskbill
 * configurations bound to er_bill through its org field. Each test builds an execution with
 * execution(), carrying bill id, entity, workflow task 5001, process definition 3001 and a
 * tasklevel custom property, then calls notify or notifyByWithdraw. Task creation is checked
 * around a transaction opened with TX.requiresNew.
 */
package kd.ssc.task.workflow.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDException;
import kd.bos.ext.ssc.Host;
import kd.bos.orm.impl.DataStore;
import kd.bos.workflow.api.impl.AgentExecutionImpl;
import kd.bos.workflow.bpmn.model.FlowElement;

class CreateTaskTestListenerTest {
    private static final String BILL = "er_bill";

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.save("bos_org", 1L, "name", "root");
        Host.save("bos_org", 2L, "name", "branch", "parent", 1L);
        Host.save(BILL, 900L, "billno", "B900", "org", ref("bos_org", 2L), "amount", new BigDecimal("100"));
        // Maps condition field amt to the bill's amount, so the conditions built by cond() compare
        // against 100.
        Host.save("ssc_confield_mapping", 80L, "sourcebill", BILL, "confield", obj("ssc_confield", "number", "amt"),
            "billfieldnumber", "amount");
        Host.save("ssc_apply_condition", 71L, "conditionjson_tag", cond(">", 50));
        Host.save("ssc_apply_condition", 72L, "conditionjson_tag", cond(">", 500));
        Host.save("task_tasktype", 41L, "tasklevel", "1");
        Host.save("task_tasktype", 42L, "tasklevel", "2");
    }

    @Test
    void createsTasksAfterCommitForMatchedBillAndLevel() {
        // Of the three configurations only 601 yields a task. 602's condition amt > 500 fails for
        // 100, and 603 differs from 601 only by naming org 1 instead of 2.
        taskBill(601L, 2L, 71L, "1", 41L, 42L);
        taskBill(602L, 2L, 72L, "1", 41L, 42L);
        taskBill(603L, 1L, 71L, "1", 41L, 42L);
        TXHandle tx = TX.requiresNew();
        new CreateTaskTestListener().notify(execution("900", "2"));
        // Inside the open transaction notify has created nothing yet; the task appears only after
        // close.
        assertTrue(tasks().isEmpty());
        tx.close();
        List<DynamicObject> tasks = tasks();
        assertEquals(1, tasks.size());
        // Tasklevel "2" picks type 42, the one with level 2, from 601's two types. assignid is the
        // current workflow task id as text, and the new task's state is "13".
        assertEquals(42L, tasks.get(0).getLong("tasktypeid"));
        assertEquals(601L, tasks.get(0).getLong("billtype"));
        assertEquals("5001", tasks.get(0).getString("assignid"));
        assertEquals("13", tasks.get(0).getString("state"));
    }

    @Test
    void withdrawRemovesTasksOfThatWorkflowTask() {
        Host.save("task_task", 1L, "billid", "900", "assignid", "5001", "pooltype", "1");
        Host.save("task_task", 2L, "billid", "900", "assignid", "5002", "pooltype", "1");
        // Withdraw deletes only the task whose assignid equals the current workflow task 5001.
        new CreateTaskTestListener().notifyByWithdraw(execution("900", null));
        assertEquals(1, tasks().size());
        assertEquals("5002", tasks().get(0).getString("assignid"));
    }

    @Test
    void errorPathsThrowTheirMessages() {
        // Gives task_taskbill metadata an effective combo whose item "1" is captioned 生效, the word
        // the not-found message uses for the state it requires.
        MainEntityType taskBillType = new MainEntityType("task_taskbill");
        ComboProp effective = new ComboProp();
        effective.setName("effective");
        effective.putItem("1", "生效");
        taskBillType.registerSimpleProperty(effective);
        EntityMetadataCache.register(taskBillType);
        // An empty business key is refused first.
        assertEquals("单据ID为空", fail(execution("", "2")));
        // No task_taskbill is saved yet, so no configuration matches the bill.
        assertEquals("未查询一条来源单据为er_bill，生效状态为生效且含有组织映射字段的业务单据。", fail(execution("900", "2")));
        // A matching configuration with no task types has nothing to create.
        taskBill(601L, 2L, 71L, "1");
        assertEquals("该单据匹配到的业务单据未配置单据任务，请检查。进入共享失败的单据id为：900, 单据实体为：er_bill，"
            + "匹配到的业务单据id为：601。", fail(execution("900", "2")));
        // A tasklevel that is not a positive integer, such as x, is refused.
        assertEquals("共享节点配置的任务级次参数格式错误，请填写正整数。", fail(execution("900", "x")));
        Host.save("wf_procelement", 1L, "procdefid", 3001L, "number", "ssc1", "type", "SSCApprove");
        Host.save("wf_procelement", 2L, "procdefid", 3001L, "number", "ssc2", "type", "SSCApprove");
        // With two SSCApprove elements in process 3001, a missing tasklevel is an error.
        assertEquals("工作流设计多共享节点时，需要共享节点设置任务级次参数。", fail(execution("900", null)));
        // With createtaskmodel "0" the same missing tasklevel no longer fails notify. Type 49 has
        // no task_tasktype record, so the failure only comes when the transaction closes and names
        // 49.
        taskBill(601L, 2L, 71L, "0", 41L, 49L);
        TXHandle tx = TX.requiresNew();
        new CreateTaskTestListener().notify(execution("900", null));
        assertEquals("调用共享ssc微服务方法createParTaskByWf创建来源为工作流的共享任务失败。进入共享失败的单据Id为：900，"
            + "使用的业务单据id为：601，创建失败的任务类型id集为：[49]。", assertThrows(KDException.class, tx::close).getMessage());
    }

    private static String fail(AgentExecutionImpl execution) {
        // Returns the message of the KDException that notify must throw; the test fails if nothing
        // is thrown.
        return assertThrows(KDException.class, () -> new CreateTaskTestListener().notify(execution)).getMessage();
    }

    private static AgentExecutionImpl execution(String billId, String taskLevel) {
        AgentExecutionImpl execution = new AgentExecutionImpl();
        execution.setBusinessKey(billId);
        execution.setEntityNumber(BILL);
        execution.setCurrentTaskId(5001L);
        execution.setProcessDefinitionId(3001L);
        FlowElement element = new FlowElement();
        // The share node's tasklevel parameter reaches the listener as this custom property of the
        // current flow element.
        element.setCustomPropValue("tasklevel", taskLevel);
        execution.setCurrentFlowElement(element);
        return execution;
    }

    /** 业务单据：组织字段 org、适用组织、适用条件、生效，任务类型及其子配置 */
    private static void taskBill(long id, long orgId, long condId, String createModel, long... taskTypes) {
        // Each configuration names org as the bill's org field, one applicable org and one rule
        // per task type. Child ids are id * 100 + type, so 601 with 42 gives 60142, saved as
        // task_taskbill_child with taskoriginal "1".
        DynamicObjectCollection fields = new DynamicObjectCollection();
        fields.add(obj("entryentityfield", "sourcefieldnumber", "org", "fieldconfiguration", "10"));
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        orgs.add(obj("sscbillorgpar", "fbasedataid", ref("bos_org", orgId)));
        DynamicObjectCollection rules = new DynamicObjectCollection();
        for (long taskType : taskTypes) {
            long childId = id * 100 + taskType;
            rules.add(obj("entryentity", "tasktype", taskType, "childpkid", childId));
            Host.save("task_taskbill_child", childId, "tasktypeid", taskType, "taskoriginal", "1");
        }
        Host.save("task_taskbill", id, "bindbill", obj("bos_entityobject", "number", BILL), "entryentityfield", fields,
            "effective", "1", "createtaskmodel", createModel, "sscbillorgpar", orgs, "sscid", 31L,
            "applycond", ref("ssc_apply_condition", condId), "entryentity", rules);
    }

    private static String cond(String cp, int value) {
        // One filter row on amt: cond(">", 50) yields compareType ">" and value "50", with the
        // number quoted as text.
        return "{\"filterRow\":[{\"fieldName\":\"amt\",\"compareType\":\"" + cp + "\",\"value\":\"" + value + "\"}]}";
    }

    private static List<DynamicObject> tasks() {
        return DataStore.find("task_task", null);
    }

    private static DynamicObject ref(String entity, long id) {
        return obj(entity, "id", id);
    }

    private static DynamicObject obj(String type, Object... kv) {
        // Builds an unsaved DynamicObject of the named type from alternating key/value pairs.
        DynamicObject obj = new DynamicObject(new DynamicObjectType(type));
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }
}
