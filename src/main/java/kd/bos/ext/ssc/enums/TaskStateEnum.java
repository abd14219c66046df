/*
 * Enumerates task states, each pairing a numeric string code kept in a task's state field with a
 * localized name. getTaskState turns a stored code back into a constant and getAllTaskState lists
 * every code, so callers compare states through getValue rather than by ordinal. The quality-check
 * states come in pairs, such as CHECKING "14" and PAUSE_CHECKING "17", which the pending helper
 * switches between. Codes are neither in declaration order nor contiguous.
 */
package kd.bos.ext.ssc.enums;

import java.util.ArrayList;
import java.util.List;

public enum TaskStateEnum {

    /**
     * 待上传影像
     */
    TO_UPLOAD_IMAGE("11",new MultiLangEnumBridge("待上传影像","TaskStateEnum_11","bos-ext-ssc")),
    /**
     * 待分配
     */
    TO_BE_DIS("12",new MultiLangEnumBridge("待分配","TaskStateEnum_12","bos-ext-ssc")),
    /**
     * 待手工分配
     */
    TO_BE_MANUAL_DIS("22",new MultiLangEnumBridge("待手工分配","TaskStateEnum_22","bos-ext-ssc")),
    /**
     * 分配异常
     */
    DIS_EXCEPTION("10",new MultiLangEnumBridge("分配异常","TaskStateEnum_10","bos-ext-ssc")),
    /**
     * 回收
     */
    RECYCLE("8",new MultiLangEnumBridge("回收","TaskStateEnum_8","bos-ext-ssc")),
    /**
     * 待处理
     */
    TO_BE_AUDIT("13",new MultiLangEnumBridge("待处理","TaskStateEnum_13","bos-ext-ssc")),
    /**
     * 暂挂
     */
    PAUSE("0",new MultiLangEnumBridge("暂挂","TaskStateEnum_0","bos-ext-ssc")),
    /**
     * 退回重扫
     */
    RESCAN("2",new MultiLangEnumBridge("退回重扫","TaskStateEnum_2","bos-ext-ssc")),
    /**
     * 影像重传
     */
    REUPLOAD_IMAGE("7",new MultiLangEnumBridge("影像重传","TaskStateEnum_7","bos-ext-ssc")),
    /**
     * 审核通过
     */
    AUDIT_PASSED("3",new MultiLangEnumBridge("审核通过","TaskStateEnum_3","bos-ext-ssc")),
    /**
     * 审核不通过
     */
    AUDIT_NOTPASSED("4",new MultiLangEnumBridge("审核不通过","TaskStateEnum_4","bos-ext-ssc")),
    /**
     * 取消
     */
    CANCEL("20",new MultiLangEnumBridge("取消","TaskStateEnum_20","bos-ext-ssc")),
    /**
     * 待质检
     */
    CHECKING("14",new MultiLangEnumBridge("待质检","TaskStateEnum_14","bos-ext-ssc")),
    /**
     * 待整改
     */
    RECTIFYING("15",new MultiLangEnumBridge("待整改","TaskStateEnum_15","bos-ext-ssc")),
    /**
     * 待复核
     */
    REVIEW("16",new MultiLangEnumBridge("待复核","TaskStateEnum_16","bos-ext-ssc")),
    /**
     * 质检暂挂
     */
    PAUSE_CHECKING("17",new MultiLangEnumBridge("质检暂挂","TaskStateEnum_17","bos-ext-ssc")),
    /**
     * 整改暂挂
     */
    PAUSE_RECTIFYING("18",new MultiLangEnumBridge("整改暂挂","TaskStateEnum_18","bos-ext-ssc")),
    /**
     * 复核暂挂
     */
    PAUSE_REVIEW("19",new MultiLangEnumBridge("复核暂挂","TaskStateEnum_19","bos-ext-ssc")),
    /**
     * 质检完成
     */
    QUA_CHECK_COMPLETED("21",new MultiLangEnumBridge("质检完成","TaskStateEnum_21","bos-ext-ssc")),
    /**
     * 废弃
     */
    DISCARD("24",new MultiLangEnumBridge("废弃","TaskStateEnum_23","bos-ext-ssc")),
    /**
     * 已处理
     */
    PROCESSED("25",new MultiLangEnumBridge("已处理","TaskStateEnum_24","bos-ext-ssc")),
    /**
     * 已终止
     */
    TERMINATED("26",new MultiLangEnumBridge("已终止","TaskStateEnum_25","bos-ext-ssc")),
    /**
     * 待跟进
     */
    TO_BE_TRACKED("99",new MultiLangEnumBridge("待跟进","TaskStateEnum_99","bos-ext-ssc")),

    /**
     * 打回
     */
    @Deprecated
    FLOWBACK("6",new MultiLangEnumBridge("打回","TaskStateEnum_6","bos-ext-ssc"));

    /**
     * Code stored in the task's state field; lookups match on this string, not on the constant's
     * position.
     */
    private String value;

    private MultiLangEnumBridge bridge = null;

    TaskStateEnum(String value, MultiLangEnumBridge bridge){
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Loads the text through the bridge on each call instead of keeping it in a field.
     */
    public String getName(){
        return bridge.loadKDString();
    }

    /**
     * Linear search over values(); returns null when no code matches, including for null input,
     * because equals is called on the constant's code. For example "17" yields PAUSE_CHECKING.
     */
    public static TaskStateEnum getTaskState(String value) {
        TaskStateEnum[] values = TaskStateEnum.values();
        for (TaskStateEnum taskState : values) {
            if (taskState.getValue().equals(value)){
                return taskState;
            }
        }
        return null;
    }

    /**
     * Returns a new list of every code in declaration order, including the deprecated FLOWBACK
     * code "6"; the initial capacity of 32 exceeds the 24 constants, so the list never grows.
     */
    public static List<String> getAllTaskState(){
        List<String> taskStateList = new ArrayList<>(32);
        TaskStateEnum[] values = TaskStateEnum.values();
        for (TaskStateEnum taskState : values) {
            taskStateList.add(taskState.getValue());
        }
        return taskStateList;
    }

}
