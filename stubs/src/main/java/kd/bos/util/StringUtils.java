// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** 全部为数字 */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("\\d+");
    }

    /** 数字（可带符号和小数） */
    public static boolean isNumberString(String s) {
        return s != null && s.matches("-?\\d+(\\.\\d+)?");
    }
}
