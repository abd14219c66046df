/*
 * Keeps a default text, a resource id and an app name, so the localized text is looked up only
 * when loadKDString is called.
 */
package kd.bos.ext.ssc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言桥接：保存文本、资源id和应用，取名称时再翻译
 */
public class MultiLangEnumBridge {

    private final String text;

    private final String resourceId;

    private final String app;

    public MultiLangEnumBridge(String text, String resourceId, String app) {
        this.text = text;
        this.resourceId = resourceId;
        this.app = app;
    }

    /**
     * Each call repeats the ResManager lookup; nothing is cached in this object.
     */
    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, app);
    }
}
