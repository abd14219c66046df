/*
 * Holds one calendar day and its working periods, each period a map whose start and end are HHmm
 * numbers, such as start 900 and end 1730.
 */
package kd.bos.ext.ssc.pojo;

import java.util.List;
import java.util.Map;

/**
 * 一天的工作时间段
 */
public class DailyWorkPeriod {

    /**
     * 日（读取后拼接为 yyyyMMdd）
     */
    private int day;

    /**
     * 工作时间段：start、end，格式 HHmm
     */
    private List<Map<String, Integer>> workPeriods;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<Map<String, Integer>> getWorkPeriods() {
        return workPeriods;
    }

    public void setWorkPeriods(List<Map<String, Integer>> workPeriods) {
        this.workPeriods = workPeriods;
    }
}
