/*
 * Two calendar helpers: getMonthOfYear lists the yyyyMM numbers that span two dates, and
 * getMinutes turns two HHmm times into the minutes between them.
 */
package kd.bos.ext.ssc.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 工作日历工具类
 */
public class WorkCalendarTaskUtil {

    /**
     * 开始日期所在月至结束日期所在月的每个月（yyyyMM）
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 年月集合
     */
    public static List<Long> getMonthOfYear(Date startDate, Date endDate) {
        List<Long> months = new ArrayList<>(12);
        if (startDate == null || endDate == null) {
            return months;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        // Months are encoded as year*100+month, so values compare in calendar order across a year
        // boundary.
        long endMonth = calendar.get(Calendar.YEAR) * 100L + calendar.get(Calendar.MONTH) + 1;
        calendar.setTime(startDate);
        // The day is pinned to 1, so each month step lands on the first of the next month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        long month = calendar.get(Calendar.YEAR) * 100L + calendar.get(Calendar.MONTH) + 1;
        // A start after the end gives an empty list.
        while (month <= endMonth) {
            months.add(month);
            calendar.add(Calendar.MONTH, 1);
            month = calendar.get(Calendar.YEAR) * 100L + calendar.get(Calendar.MONTH) + 1;
        }
        return months;
    }

    /**
     * 两个时间（HHmm）之间的分钟数，如 900 至 1730 为 510
     * @param start 开始时间
     * @param end 结束时间
     * @return 分钟数
     */
    public static int getMinutes(String start, String end) {
        // trim allows surrounding spaces; non-numeric text throws NumberFormatException, and an
        // end before the start gives a negative count.
        return toMinutes(Integer.parseInt(end.trim())) - toMinutes(Integer.parseInt(start.trim()));
    }

    private static int toMinutes(int time) {
        // HHmm to minutes: 1730 gives 17*60+30 = 1050 and 900 gives 540, so 900 to 1730 is 510.
        return time / 100 * 60 + time % 100;
    }
}
