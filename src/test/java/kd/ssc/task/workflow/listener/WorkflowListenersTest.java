/*
 * Tests two workflow listeners against records saved through Host. ImageUploadListener uses bill
 * 900's image map entry: on notify it moves the current wf_task into wf_hitaskinst with a handler,
 * and on withdraw it sends the image back for a new scan. The handler is the map's scanuserid
 * until the scannershowcontrol parameter is set to submitter, after which it is the creator.
 * WFTerminateDeleteTaskListener deletes the bill's tasks when the process ends, but only in
 * centers whose autodeletetask is true and only for task types with qualityjudge "0".
 */
package kd.ssc.task.workflow.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.ssc.Host;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.workflow.api.impl.AgentExecutionImpl;

class WorkflowListenersTest {

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @Test
    void imageReadyCompletesWorkflowTaskAndWithdrawSendsRescan() {
        Host.save("bos_org", 1L, "name", "root");
        Host.save("image_system", 1L, "imagenumber", "IMG1", "state", "2");
        Host.save("task_billimagemap", 70L, "billid", "900", "imagestate", "2", "imagenumber", "IMG1",
            "scanuserid", "77", "creator", 88L);
        Host.save("wf_task", 5001L, "name", "upload");
        // The upload task leaves wf_task and reappears in wf_hitaskinst under the same id 5001,
        // with scanuserid 77 as handler.
        new ImageUploadListener().notify(execution(5001L));
        assertNull(Host.load("wf_task", 5001L));
        assertEquals(77L, Host.load("wf_hitaskinst", 5001L).getLong("handlerid"));
        DynamicObject map = Host.load("task_billimagemap", 70L);
        // The map also records the workflow task id as text and the time the node was entered.
        assertEquals("5001", map.getString("wfprocessingid"));
        assertNotNull(map.getDate("enternodetime"));

        // With scannershowcontrol set to submitter, the handler becomes the map's creator 88
        // instead of 77.
        SystemParamServiceHelper.saveAppParameter(new AppParam("18XSXYEL8//U", 1L), "scannershowcontrol", "submitter");
        Host.save("wf_task", 5002L, "name", "upload");
        new ImageUploadListener().notify(execution(5002L));
        assertEquals(88L, Host.load("wf_hitaskinst", 5002L).getLong("handlerid"));

        // Withdraw sets both the image_system state and the map's imagestate to "3".
        new ImageUploadListener().notifyByWithdraw(execution(5002L));
        assertEquals("3", Host.load("image_system", 1L).getString("state"));
        assertEquals("3", Host.load("task_billimagemap", 70L).getString("imagestate"));
    }

    @Test
    void terminatedProcessDeletesAuditTasksWhereSscAllows() {
        Host.save("wf_procelement", 1L, "procdefid", 3001L, "number", "ssc", "type", "SSCApprove");
        Host.save("task_taskbill", 601L, "bindbill", obj("bos_entityobject", "number", "er_bill"));
        Host.save("task_tasktype", 41L, "qualityjudge", "0");
        Host.save("task_tasktype", 43L, "qualityjudge", "1");
        // Task 1 is in center 31 with type 41. Task 2 is in center 32, where autodeletetask is
        // false. Task 3 is in center 31 but has type 43, with qualityjudge "1".
        task(1L, 31L, 41L);
        task(2L, 32L, 41L);
        task(3L, 31L, 43L);
        SystemParamServiceHelper.saveAppParameter(new AppParam("83bfebc8000020ac", "12", 31L, 0L), "autodeletetask", true);
        SystemParamServiceHelper.saveAppParameter(new AppParam("83bfebc8000020ac", "12", 32L, 0L), "autodeletetask", false);
        AgentExecutionImpl execution = execution(5001L);
        execution.setProcessInstanceId(4001L);
        // Only task 1 is deleted, which leaves ids 2 and 3.
        new WFTerminateDeleteTaskListener().notify(execution);
        List<Long> left = DataStore.find("task_task", null).stream().map(t -> t.getLong("id")).sorted()
            .collect(Collectors.toList());
        assertEquals("[2, 3]", left.toString());
    }

    private static void task(long id, long sscId, long taskTypeId) {
        // Every task points at bill 900 and configuration 601, which binds er_bill like the
        // execution does.
        Host.save("task_task", id, "billid", "900", "pooltype", "1", "sscid", sscId,
            "tasktypeid", obj("task_tasktype", "id", taskTypeId), "billtype", obj("task_taskbill", "id", 601L));
    }

    /**
     * Business key 900 and entity er_bill tie the execution to the saved records; process
     * definition 3001 matches the SSCApprove element saved in the terminate test.
     */
    private static AgentExecutionImpl execution(long taskId) {
        AgentExecutionImpl execution = new AgentExecutionImpl();
        execution.setBusinessKey("900");
        execution.setEntityNumber("er_bill");
        execution.setCurrentTaskId(taskId);
        execution.setProcessDefinitionId(3001L);
        return execution;
    }

    private static DynamicObject obj(String type, Object... kv) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(type));
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }
}
