// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 工作流引擎的数据都是存储中的行：
 * wf_task（进行中的任务：id, name, category, control, taskdefinitionkey, processinstanceid,
 * processdefinitionid, businesskey, entitynumber），
 * wf_hitaskinst（历史任务，id 与任务相同：id, name, control, taskdefinitionkey, processinstanceid, endtime,
 * handlerid, decision, opinion），
 * wf_procelement（流程定义的节点：procdefid, type）。
 */
public class WorkflowServiceHelper {
    public static final String FLOWCHART_FORM = "wf_flowchart";
    private static final String TASK = "wf_task";
    private static final String HISTORY = "wf_hitaskinst";
    private static final String ELEMENT = "wf_procelement";

    /** 进行中的流程任务；已结束或不存在时为 null */
    public static TaskInfo findTaskById(Long taskId) {
        DynamicObject row = taskId == null ? null : DataStore.get(TASK, taskId);
        if (row == null) {
            return null;
        }
        TaskInfo task = new TaskInfo();
        task.setCategory(row.getString("category"));
        task.setControl(row.getString("control"));
        return task;
    }

    /** 流程定义的全部节点，按存储顺序 */
    public static List<WFFlowElement> getProcElementsByProcDefId(Long procDefId) {
        List<WFFlowElement> elements = new ArrayList<>();
        for (DynamicObject row : DataStore.find(ELEMENT, new QFilter[] {new QFilter("procdefid", "=", procDefId)})) {
            elements.add(new WFFlowElement(row.getString("type")));
        }
        return elements;
    }

    /**
     * 以某人的身份办结流程任务：删除 wf_task 行，在 wf_hitaskinst 行（没有时由任务行生成）上记下结束时间、
     * 处理人、决策与意见。任务不存在（已处理）时抛出异常。
     */
    public static void completeTask(Long taskId, Long userId, String decision, String opinion) {
        DynamicObject task = taskId == null ? null : DataStore.get(TASK, taskId);
        if (task == null) {
            throw new KDException(String.format("流程任务不存在或已处理：%s", taskId));
        }
        DynamicObject history = DataStore.get(HISTORY, taskId);
        if (history == null) {
            history = new DynamicObject(EntityMetadataCache.getDataEntityType(HISTORY));
            for (String field : new String[] {"id", "name", "category", "control", "taskdefinitionkey",
                "processinstanceid", "processdefinitionid", "businesskey", "entitynumber"}) {
                history.set(field, task.get(field));
            }
        }
        history.set("endtime", new Date());
        history.set("handlerid", userId);
        history.set("decision", decision);
        history.set("opinion", opinion);
        DataStore.save(history);
        DataStore.delete(TASK, taskId);
    }

    /**
     * 在页面上打开单据的流程图（表单 wf_flowchart，自定义参数 billId；
     * 能从流程任务找到流程实例时另带 processInstanceId）。
     */
    public static void viewFlowchart(String pageId, String billId) {
        IFormView view = FormView.getView(pageId);
        if (view == null) {
            throw new KDException(String.format("页面不存在：%s", pageId));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FLOWCHART_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("billId", billId);
        Long processInstanceId = findProcessInstanceId(billId);
        if (processInstanceId != null) {
            parameter.setCustomParam("processInstanceId", processInstanceId);
        }
        view.showForm(parameter);
    }

    private static Long findProcessInstanceId(String billId) {
        QFilter[] filters = new QFilter[] {new QFilter("businesskey", "=", billId)};
        for (String entity : new String[] {TASK, HISTORY}) {
            for (DynamicObject row : DataStore.find(entity, filters)) {
                long id = row.getLong("processinstanceid");
                if (id != 0L) {
                    return id;
                }
            }
        }
        return null;
    }
}
