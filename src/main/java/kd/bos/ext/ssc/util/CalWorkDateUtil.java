/*
 * Computes working minutes between two times from a work calendar that is loaded once, when the
 * object is built. The constructor reads the ssc_userworkperiod rows for every month in the range
 * at the chosen level (user, group or center). It keeps the highest-id row per
 * center/group/user/month and stores each day's periods under a key of the form
 * ssc[-group][-user], with the day rewritten as a yyyyMMdd integer. calWorkTime builds the same
 * key from a SimpleJob and sums the minutes of every day in range. It trims the first and last day
 * with the start-day and end-day helpers, working on cloned periods so the cached calendar stays
 * unchanged.
 */
package kd.bos.ext.ssc.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.ssc.pojo.DailyWorkPeriod;
import kd.bos.ext.ssc.pojo.SimpleJob;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 根据开始时间、结束时间和缓存好的工作日历，计算开始时间至结束时间的工作时长。
 */
public class CalWorkDateUtil {

    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(CalWorkDateUtil.class);

    /**
     * key:用户所属业务中心 key:用户组Id key:用户  value：用户当月工作时间集合
     */
    private Map<String, List<DailyWorkPeriod>> userDailyWorkPeriodMap;

    /**
     * 获取实例
     *
     * @param shareCenterId 单据所属组织
     * @param startDate     开始时间
     * @param endDate       结束时间
     * @param type          用户工作日历配置类型，包含三种：user-使组中特定用户的工作日历；group-用户组的工作日历；ssc-共享中心的工作日历；
     * @return 当前类的实例
     */
    public static CalWorkDateUtil getInstance(long shareCenterId, Date startDate, Date endDate, String type) {
        // Each call builds a new instance and queries the calendar again; reuse one instance for
        // many jobs over the same range.
        return new CalWorkDateUtil(shareCenterId, startDate, endDate, type);
    }

    /**
     * 初始化工作时间设置
     */
    public CalWorkDateUtil(long shareCenterId, Date startDate, Date endDate, String type) {
        // All database reads happen here; calWorkTime and getDailyWorkPeriods only read the map
        // built by this call.
        iniCalendar(shareCenterId, startDate, endDate, type);
    }

    /**
     * 初始化每个人每天的工作时间设置
     */
    private void iniCalendar(long centerId, Date startDate, Date endDate, String type) {
        //加载跨的所有月份
        QFilter filter = new QFilter("monthofyear", "in", WorkCalendarTaskUtil.getMonthOfYear(startDate, endDate));
        // A type other than user, group or ssc adds no user or group filter, so rows of every
        // level come back.
        filter.and(
                new QFilter("sscId", "=", centerId));
        //当前用户
        if (type.equals("user")) {
            // The user level needs both a user and a group, matching the three-part key built
            // below.
            filter.and(new QFilter("user", ">", 0));
            filter.and(new QFilter("usergroup", ">", 0));
        } else if (type.equals("group")) {
            //配置对象为组
            filter.and(new QFilter("user", "=", 0));
            filter.and(new QFilter("usergroup", ">", 0));
        } else if (type.equals("ssc")) {
            //配置对象为共享中心
            filter.and(new QFilter("user", "=", 0));
            filter.and(new QFilter("usergroup", "=", 0));
        }
        //查出一个user的所有月的工作时间集合数据
        DynamicObjectCollection monthlyWorkPeriods = QueryServiceHelper.query(
                "ssc_userworkperiod",
                "id,sscid,usergroup,user,monthofyear,monthlyworkperiod_tag",
                filter.toArray(), "monthofyear asc");
        //根据sscid、usergroup、user和monthofyear分组
        Collection<DynamicObject> sortedDistinctWorkPeriods = monthlyWorkPeriods.stream()
                .collect(Collectors.toMap(k -> k.getString("sscid") + '-' + k.getLong("usergroup") + '-'
                        + k.getLong("user") + '-' + k.getLong("monthofyear"), v -> v,
                        (e1, e2) -> e1.getLong("id") > e2.getLong("id") ? e1 : e2)) //若日期重复，则取id较大的（新）一个
                .values().stream()
                .sorted(Comparator.comparingLong(a -> a.getLong("monthofyear")))
                .collect(Collectors.toList());
        //初始化
        userDailyWorkPeriodMap = new HashMap<>(16);
        // One builder is shared for map keys and day numbers, so it is cleared with setLength(0)
        // after each use; a missed reset would corrupt the next value.
        StringBuilder sBuilder = new StringBuilder();
        sortedDistinctWorkPeriods.forEach(monthlyPeriod -> {
            long sscId = monthlyPeriod.getLong("sscid");
            long userGroup = monthlyPeriod.getLong("usergroup");
            long userId = monthlyPeriod.getLong("user");
            Long monthOfYear = monthlyPeriod.getLong("monthofyear");
            List<DailyWorkPeriod> monthlyWorkPeriod = SerializationUtils.fromJsonStringToList(
                    monthlyPeriod.getString("monthlyworkperiod_tag"), DailyWorkPeriod.class);
            // Zero parts are left out; for example, center 100 with group 20 and user 30 gives
            // "100-20-30", and center 100 alone gives "100". getDailyWorkPeriods must build keys
            // the same way.
            sBuilder.append(sscId);
            if (userGroup > 0L) {
                sBuilder.append('-').append(userGroup);
            }
            if (userId > 0L) {
                sBuilder.append('-').append(userId);
            }
            String mapKey = sBuilder.toString();
            sBuilder.setLength(0);
            // Several months with the same key go into one list; the earlier sort by month keeps
            // their days in ascending order.
            if (!userDailyWorkPeriodMap.containsKey(mapKey)) {
                userDailyWorkPeriodMap.put(mapKey, new ArrayList<>(10));
            }
            monthlyWorkPeriod.forEach(dailyPeriod -> {
                int day = dailyPeriod.getDay();
                //获取年月
                sBuilder.append(monthOfYear);
                if (dailyPeriod.getDay() < 10) {
                    sBuilder.append('0');
                }
                //拼接年月日
                sBuilder.append(day);
                // For example, monthofyear 202403 and day 5 give "20240305", which parses to
                // 20240305; the loaded DailyWorkPeriod objects are changed in place.
                day = Integer.parseInt(sBuilder.toString());
                dailyPeriod.setDay(day);
                userDailyWorkPeriodMap.get(mapKey).add(dailyPeriod);
                sBuilder.setLength(0);
            });
        });
    }

    /**
     * 计算任务耗时
     *
     * @param simpleJob      任务所属用户单据的单据实体；
     * @param receiveTime 接收时间
     * @param now            完成时间
     * @return 耗时时间
     */
    public long calWorkTime(SimpleJob simpleJob, Date receiveTime, Date now) {

        //汇总时间
        long totalWorkMinutes = 0L;
        // Missing or reversed times give 0 minutes and are only logged.
        if (receiveTime == null || now == null || receiveTime.after(now)) {
            log.error(ResManager.loadKDString("时间不符合。","CalWorkDateUtil_0","bos-ext-ssc", new Object[0]));
            return totalWorkMinutes;
        }
        List<DailyWorkPeriod> dailyWorkPeriods = getDailyWorkPeriods(simpleJob);
        // A job whose key has no calendar gives 0; there is no fallback from the user to the group
        // or center calendar.
        if (dailyWorkPeriods == null || dailyWorkPeriods.isEmpty()) {
            log.info(ResManager.loadKDString("没有取到工作日历。","CalWorkDateUtil_1","bos-ext-ssc", new Object[0]));
            return totalWorkMinutes;
        }

        //开始日期的字符串，防止跨月跨年
        String startDate = DateUtil.format(receiveTime, "yyyyMMdd HHmm");
        //获取开始的年月日
        int startDay = Integer.parseInt(startDate.split(" ")[0]);
        //获取开始的时分，减少数字比较时间
        int startTime = Integer.parseInt(startDate.split(" ")[1]);

        //结束日期的字符串，防止跨月跨年
        String endDate = DateUtil.format(now, "yyyyMMdd HHmm");
        //获取结束的年月日
        int endDay = Integer.parseInt(endDate.split(" ")[0]);
        //获取结束的时分，减少数字比较时间
        int endTime = Integer.parseInt(endDate.split(" ")[1]);

        // yyyyMMdd integers sort in date order, so a range such as 20240330 to 20240402 takes in
        // 20240331 and 20240401 across the month boundary.
        for (DailyWorkPeriod dailyWorkPeriod: dailyWorkPeriods){ //遍历集合
            int day = dailyWorkPeriod.getDay();
            //天数在开始年月日与结束天日天之间的数据才获取分钟数
            if(startDay <= day && day <= endDay){
                //注意：逐个日期从用户当月集合中获取---日期唯一
                List<Map<String, Integer>> workPeriodsBak = clonePeriod(dailyWorkPeriod.getWorkPeriods());//deepCopy，防止操作时影响原集合
                // An empty day adds nothing, and skipping it keeps the trim helpers from calling
                // get(0) on an empty list.
                if (workPeriodsBak.isEmpty()) {
                    continue;
                }
                // When start and end fall on the same day, both trims run on the same list, first
                // the start trim and then the end trim.
                if (day == startDay){//开始日期
                    //获取有作用的时间段
                    workPeriodsBak = getStartDayWorkPeriod(startTime, workPeriodsBak);
                }

                // Null from the start trim means work began after the day's last period ended, so
                // the day adds 0 and the end trim is skipped.
                if (workPeriodsBak != null && day == endDay) {//结束日期
                    //获取有作用的时间段
                    workPeriodsBak = getEndDayWorkPeriod(endTime, workPeriodsBak);
                }
                //当天最终集合
                if (workPeriodsBak != null) {
                    // Each remaining period adds its minutes through
                    // WorkCalendarTaskUtil.getMinutes, with start and end passed as strings.
                    totalWorkMinutes += workPeriodsBak.stream().mapToInt(period
                            -> WorkCalendarTaskUtil.getMinutes(period.get("start") + "", period.get("end") + "")).sum();
                }
            }

        }
        return totalWorkMinutes;
    }

    /**
     * 获取每月的工作时间设置
     *
     * @param simpleJob 基础信息
     * @return 工作时间设置
     */
    public List<DailyWorkPeriod> getDailyWorkPeriods(SimpleJob simpleJob) {
        //key
        StringBuilder sBuilder = new StringBuilder();
        // Same key rule as in iniCalendar, so a SimpleJob finds the level loaded for the same
        // center, group and user ids.
        long sscId = simpleJob.getShareCenterId();
        long userGroup = simpleJob.getUserGroupId();
        long userId = simpleJob.getPersonId();
        sBuilder.append(sscId);
        if (userGroup > 0L) {
            sBuilder.append('-').append(userGroup);
        }
        if (userId > 0L) {
            sBuilder.append('-').append(userId);
        }
        return userDailyWorkPeriodMap.get(sBuilder.toString());
    }

    /**
     * 获取第一天的有作用的工作时间段
     * @param startTime 实际开始的具体时间
     * @param workPeriods 包括那天的所有工作日历时间分裂集合
     * @return 有作用的时间段，开始时间晚于当天最后结束时间时返回null
     */
    public List<Map<String, Integer>> getStartDayWorkPeriod(int startTime, List<Map<String, Integer>> workPeriods){

        //优先按start时间从小到大排序
        Collections.sort(workPeriods, new Comparator<Map<String, Integer>>() {
            @Override
            public int compare(Map<String, Integer> o1, Map<String, Integer> o2) {
                // Sorts the caller's list in place by start; the first and last entries below rely
                // on this order.
                return o1.get("start").compareTo(o2.get("start"));
            }
        });

        //第一个和最后一个时间段
        Map<String, Integer> firstPeriodsOfDay = workPeriods.get(0);
        Map<String, Integer> lastPeriodsOfDay = workPeriods.get(workPeriods.size() - 1);

        //若开始时间大于最大结束时间，则代表之前完成了 计算0
        if(startTime > lastPeriodsOfDay.get("end")){
            // For example, with periods 900-1200 and 1330-1800, a start of 1900 returns null.
            return null;
        }

        //自己开始时间，在最小开始时间之后
        if(startTime >= firstPeriodsOfDay.get("start")){
            // A start before the first period leaves the list as it is. A start of 1000 turns
            // 900-1200 into 1000-1200; a start of 1230 drops 900-1200 and keeps 1330-1800 whole.
            int len = workPeriods.size();
            for (int i = 0; i < len; i++){
                Map<String, Integer> period = workPeriods.get(i);
                int start = period.get("start");
                int end = period.get("end");
                //开始时间大于结束时间，则删除此时间段，从当前时间段开始算
                if (startTime > end) {
                    // After a removal, i and len step back so the next element, now at this index,
                    // is not skipped.
                    workPeriods.remove(period);
                    i--;
                    len = workPeriods.size();
                } else if (startTime >= start) {//自己开始时间，在时间段内
                    // The map is changed in place, which is why calWorkTime passes a clone.
                    workPeriods.get(i).put("start", startTime);
                }

            }
        }

        return workPeriods;

    }

    /**
     * 获取最后一天的有作用的工作时间段
     * @param endTime 实际结束的具体时间
     * @param workPeriods 包括那天的所有工作日历时间分裂集合
     * @return 有作用的时间段，结束时间早于当天最早开始时间时返回null
     */
    private List<Map<String, Integer>> getEndDayWorkPeriod(int endTime, List<Map<String, Integer>> workPeriods){

        //优先按start时间从小到大排序
        Collections.sort(workPeriods, new Comparator<Map<String, Integer>>() {
            @Override
            public int compare(Map<String, Integer> o1, Map<String, Integer> o2) {
                return o1.get("start").compareTo(o2.get("start"));
            }
        });

        //第一个和最后一个时间段
        Map<String, Integer> firstPeriodsOfDay = workPeriods.get(0);
        Map<String, Integer> lastPeriodsOfDay = workPeriods.get(workPeriods.size() - 1);

        //自己结束时间小于最小开始时间，则代表还未开始 计算0
        if(endTime < firstPeriodsOfDay.get("start")){
            // For example, with periods 900-1200 and 1330-1800, an end of 800 returns null.
            return null;
        }

        //自己结束时间在最大结束时间前
        if(endTime <= lastPeriodsOfDay.get("end")){
            // An end after the last period leaves the list as it is. An end of 1500 turns
            // 1330-1800 into 1330-1500; an end of 1230 drops 1330-1800 and keeps 900-1200.
            int len = workPeriods.size();
            for (int i = 0; i < len; i++){
                Map<String, Integer> period = workPeriods.get(i);
                int start = period.get("start");
                int end = period.get("end");
                //结束时间小于开始时间，则删除此时间段，从当前时间段开始算
                if (endTime < start) {
                    // Same index correction as in the start trim, so no period is skipped after a
                    // removal.
                    workPeriods.remove(period);
                    i--;
                    len = workPeriods.size();
                }else if (endTime <= end){  //自己结束时间在中间
                    workPeriods.get(i).put("end", endTime);
                }
            }
        }

        return workPeriods;

    }

    /**
     * 深拷贝Map源对象。
     * @param workPeriods 源对象
     * @return 深拷贝结果
     */
    private List<Map<String, Integer>> clonePeriod(List<Map<String, Integer>> workPeriods) {
        List<Map<String, Integer>> workPeriodsBak = new ArrayList<>(10);
        // Each period map is cloned through ObjectCloneUtil, so later trimming and removals leave
        // the cached calendar untouched for the next calWorkTime call.
        workPeriods.forEach(period -> workPeriodsBak.add((Map<String, Integer>) ObjectCloneUtil.cloneObject(period)));
        return workPeriodsBak;
    }
}
