/*
 * Checks CalWorkDateUtil's work-minute sums against calendars saved into ssc_userworkperiod
 * through cal(). setUp gives center 1 three calendar levels for the last days of January and the
 * first of February: a center calendar (group 0, user 0) with two periods a day, a calendar for
 * group 5 with one 08:00–12:00 period, and one for group 5 user 6 with a single 10:00–11:00
 * period. minutes() parses both times, builds the util for one calendar type and asks for the
 * job's work time between them.
 */
package kd.bos.ext.ssc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.ssc.Host;
import kd.bos.ext.ssc.pojo.SimpleJob;

class CalWorkDateUtilTest {
    /**
     * Times are written as hhmm: 09:00–12:00 plus 13:30–17:30 make 180 + 240 = 420 minutes a day.
     */
    private static final String TWO = "[{\"start\":900,\"end\":1200},{\"start\":1330,\"end\":1730}]";

    @BeforeEach
    void setUp() {
        Host.reset();
        cal(0L, 0L, 202401L, TWO, 30, 31);
        cal(0L, 0L, 202402L, TWO, 1, 2);
        cal(5L, 0L, 202401L, "[{\"start\":800,\"end\":1200}]", 31);
        cal(5L, 0L, 202402L, "[{\"start\":800,\"end\":1200}]", 1);
        cal(5L, 6L, 202401L, "[{\"start\":1000,\"end\":1100}]", 31);
        cal(5L, 6L, 202402L, "[{\"start\":1000,\"end\":1100}]", 1);
    }

    @Test
    void sumsWorkMinutesOfSscGroupAndUserCalendarsAcrossMonthEnd() throws ParseException {
        SimpleJob group = new SimpleJob(1L);
        group.setUserGroupId(5L);
        SimpleJob user = new SimpleJob(1L);
        user.setUserGroupId(5L);
        user.setPersonId(6L);
        // 1-30 10:00 起：360 + 420 + 到 2-1 14:00 的 210
        assertEquals(990L, minutes("ssc", new SimpleJob(1L), "2024-01-30 10:00", "2024-02-01 14:00"));
        // The group 5 calendar lacks 30 Jan, so that day adds nothing: 240 on 31 Jan plus 240 on 1
        // Feb before 14:00 give 480. The user calendar gives 60 a day, so 120.
        assertEquals(480L, minutes("group", group, "2024-01-30 10:00", "2024-02-01 14:00"));
        assertEquals(120L, minutes("user", user, "2024-01-30 10:00", "2024-02-01 14:00"));
    }

    @Test
    void keepsTheNewestCalendarOfEachGroupInOneMonth() throws ParseException {
        // Two group 7 calendars for the same month. The later one (09:00–12:00) decides, giving
        // 180 instead of 60, while group 5 still gives 240.
        cal(7L, 0L, 202401L, "[{\"start\":800,\"end\":900}]", 31);
        cal(7L, 0L, 202401L, "[{\"start\":900,\"end\":1200}]", 31);
        SimpleJob five = new SimpleJob(1L);
        five.setUserGroupId(5L);
        SimpleJob seven = new SimpleJob(1L);
        seven.setUserGroupId(7L);
        assertEquals(240L, minutes("group", five, "2024-01-31 08:00", "2024-01-31 18:00"));
        assertEquals(180L, minutes("group", seven, "2024-01-31 08:00", "2024-01-31 18:00"));
    }

    @Test
    void trimsStartAndEndDays() throws ParseException {
        SimpleJob ssc = new SimpleJob(1L);
        // A start after 31 Jan's last period skips that day; only 09:00–10:00 on 1 Feb counts,
        // which is 60.
        assertEquals(60L, minutes("ssc", ssc, "2024-01-31 18:00", "2024-02-01 10:00"));
        // 11:00–12:00 and 13:30–17:30 on 31 Jan give 60 + 240; an end before 09:00 adds nothing
        // from 1 Feb.
        assertEquals(300L, minutes("ssc", ssc, "2024-01-31 11:00", "2024-02-01 08:00"));
        // A start inside the lunch gap counts from 13:30, so 13:30–17:00 gives 210.
        assertEquals(210L, minutes("ssc", ssc, "2024-01-31 12:30", "2024-01-31 17:00"));
        // An end earlier than the start gives 0.
        assertEquals(0L, minutes("ssc", ssc, "2024-02-01 10:00", "2024-01-31 10:00"));
    }

    private static long minutes(String type, SimpleJob job, String from, String to) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date start = format.parse(from);
        Date end = format.parse(to);
        // The 1L passed to getInstance is the sscid that every cal row is saved with.
        return CalWorkDateUtil.getInstance(1L, start, end, type).calWorkTime(job, start, end);
    }

    private static void cal(long group, long user, long month, String periods, int... days) {
        StringBuilder json = new StringBuilder("[");
        for (int day : days) {
            // A comma goes before each day but the first; every day carries the same periods JSON.
            json.append(json.length() > 1 ? "," : "").append("{\"day\":").append(day).append(",\"workPeriods\":")
                .append(periods).append('}');
        }
        // Rows are saved with a null id; group 0 with user 0 is how setUp stores the center-level
        // calendar.
        Host.save("ssc_userworkperiod", null, "sscid", 1L, "usergroup", group, "user", user, "monthofyear", month,
            "monthlyworkperiod_tag", json.append(']').toString());
    }
}
