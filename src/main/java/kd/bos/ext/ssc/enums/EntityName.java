/*
 * Holds entity codes as string constants, used to name the entity when data is loaded or saved;
 * the helper here loads tasks through ENTITY_TASK.
 */
package kd.bos.ext.ssc.enums;

/**
 * 实体编码
 *
 */
public class EntityName {
    public static final String ENTITY_TASK = "task_task";
    public static final String ENTITY_TASKHISTORY = "task_taskhistory";
    public static final String ENTITY_TASKBILL = "task_taskbill";
    public static final String ENTITY_DECISIONITEM = "task_decisionitem";

    /**
     * Code of the quality-check pending record entity, separate from TASK_QCPENDING_REASON, which
     * holds the configured reasons.
     */
    public static final String TASK_QCPENDING_RECORD = "task_qcpendingrecord";

    // 撤回原因
    public static final String ENTITY_WITHDRAWAL = "task_withdrawal";
    //质检暂挂原因配置
    public static final String TASK_QCPENDING_REASON = "task_qcpendingreason";
    //暂挂原因配置
    public static final String ENTITY_PENDING ="task_pendingreason";
    //业务扩展配置
    public static final String SSC_BIZEXTSERVICE = "ssc_bizextservice";
    /**
     * 职责管理
     */
    public static final String SSC_DUTY_MANAGE = "ssc_dutymanage";
}
