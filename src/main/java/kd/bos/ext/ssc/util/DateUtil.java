package kd.bos.ext.ssc.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * 按格式输出日期
     * @param date 日期
     * @param pattern 格式
     * @return 日期文本，日期为空时为null
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
