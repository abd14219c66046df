/*
 * Reads and writes the workflow variable named by VARIABLE_CREDIT_RECORD, which carries a process
 * instance's credit record as JSON. getWfHiTaskInst resolves a workflow task id to its history
 * row. That row's processinstanceid is the key for getWfVariable and updateWfVariable, and both
 * build their filter with getVariableFilters, so they address the same row.
 */
package kd.bos.ext.ssc.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工作流兹信流程变量
 */
public class WorkFlowCreditHelper {

    private static final String ENTITY_WF_VARIABLE = "wf_variable";

    // 兹信记录流程变量名
    private static final String VARIABLE_CREDIT_RECORD = "flowcreditinfo";

    /**
     * 查询工作流历史任务
     * @param assignId 工作流任务id
     * @return 历史任务（taskdefinitionkey、name、processinstanceid），不存在时为null
     */
    public static DynamicObject getWfHiTaskInst(Long assignId) {
        return QueryServiceHelper.queryOne("wf_hitaskinst", "id,taskdefinitionkey,name,processinstanceid",
            new QFilter[] {new QFilter("id", "=", assignId)});
    }

    /**
     * 获取流程实例的兹信记录
     * @param processInstanceId 流程实例id
     * @return 兹信记录json，不存在时为null
     */
    public static String getWfVariable(Long processInstanceId) {
        DynamicObject variable = QueryServiceHelper.queryOne(ENTITY_WF_VARIABLE, "value",
            getVariableFilters(processInstanceId));
        // A missing variable row gives null rather than an empty string.
        return variable == null ? null : variable.getString("value");
    }

    /**
     * 更新流程实例的兹信记录
     * @param processInstanceId 流程实例id
     * @param json 兹信记录json
     */
    public static void updateWfVariable(Long processInstanceId, String json) {
        // Loads the existing variable so the JSON replaces its value in place; only when none
        // exists is a new row made, with the instance id and variable name set.
        DynamicObject variable = BusinessDataServiceHelper.loadSingle(ENTITY_WF_VARIABLE,
            "id,processinstanceid,name,value", getVariableFilters(processInstanceId));
        if (variable == null) {
            variable = BusinessDataServiceHelper.newDynamicObject(ENTITY_WF_VARIABLE);
            variable.set("processinstanceid", processInstanceId);
            variable.set("name", VARIABLE_CREDIT_RECORD);
        }
        variable.set("value", json);
        // The stored value is replaced whole, so the caller must pass the complete record, not a
        // change.
        SaveServiceHelper.save(new DynamicObject[] {variable});
    }

    /**
     * Matching on both instance id and variable name leaves the process's other variables
     * untouched.
     */
    private static QFilter[] getVariableFilters(Long processInstanceId) {
        return new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId),
            new QFilter("name", "=", VARIABLE_CREDIT_RECORD)};
    }
}
