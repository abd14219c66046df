/*
 * Lists task pool categories, each pairing a string code with a display name that getName loads
 * from the bos-ext-ssc resources.
 */
package kd.bos.ext.ssc.enums;

public enum TaskPoolTypeEnum {

    TO_BE_DIS("0",new MultiLangEnumBridge("待分配","TaskPoolTypeEnum_0","bos-ext-ssc")),
    PROCESSING("1",new MultiLangEnumBridge("处理中","TaskPoolTypeEnum_1","bos-ext-ssc")),
    COMPLETE("2",new MultiLangEnumBridge("已完成","TaskPoolTypeEnum_2","bos-ext-ssc")),
    TO_UPLOAD_IMAGE("3",new MultiLangEnumBridge("待上传影像","TaskPoolTypeEnum_3","bos-ext-ssc"));

    private String value;

    private MultiLangEnumBridge bridge = null;

    TaskPoolTypeEnum(String value, MultiLangEnumBridge bridge){
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName(){
        return bridge.loadKDString();
    }

    /**
     * Scans all constants in declaration order and returns the one whose code equals value, or
     * null for an unknown or null value; for example "3" gives TO_UPLOAD_IMAGE.
     */
    public static TaskPoolTypeEnum getTaskPoolType(String value) {
        TaskPoolTypeEnum[] taskPoolTypes = TaskPoolTypeEnum.values();
        for (TaskPoolTypeEnum taskPoolType : taskPoolTypes) {
            if (taskPoolType.getValue().equals(value)){
                return taskPoolType;
            }
        }
        return null;
    }
}
