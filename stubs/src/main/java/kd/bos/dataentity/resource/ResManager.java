// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.dataentity.resource;

/**
 * 多语言文本：返回原文，仅在给出参数时格式化。
 */
public class ResManager {
    /**
     * Ignores resourceId and app, unlike the platform, which looks up the translated text.
     */
    public static String loadKDString(String text, String resourceId, String app, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
