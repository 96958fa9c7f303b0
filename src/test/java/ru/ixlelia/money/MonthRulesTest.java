/*
 * Checks Summarizer's month arithmetic directly, without starting the emulator. monthRange and the
 * previous and next month methods fill the start and end Dates passed in, and range formats both
 * to the millisecond. Every expected range runs from midnight on day 1 to the last millisecond of
 * the month's last day.
 */
package ru.ixlelia.money;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** The month ranges that the charts and the ticker's month total rest on. */
public class MonthRulesTest {

    private static String range(Date start, Date end) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return f.format(start) + " - " + f.format(end);
    }

    private static String monthOf(int year, int month, int day) {
        Date start = new Date(), end = new Date();
        // Any time within the month must give the same range; 15:30 shows that the time of day is
        // dropped.
        Summarizer.monthRange(MidletTest.day(year, month, day, 15, 30), start, end);
        return range(start, end);
    }

    @Test
    public void monthRangeCoversEveryDayOfTheMonthWithTheLeapRule() {
        assertEquals("2026-04-01 00:00:00.000 - 2026-04-30 23:59:59.999", monthOf(2026, 4, 17));
        assertEquals("2026-12-01 00:00:00.000 - 2026-12-31 23:59:59.999", monthOf(2026, 12, 31));
        assertEquals("2026-02-01 00:00:00.000 - 2026-02-28 23:59:59.999", monthOf(2026, 2, 1));
        assertEquals("2024-02-01 00:00:00.000 - 2024-02-29 23:59:59.999", monthOf(2024, 2, 10));
        // A century year has a 29th of February only when it divides by 400.
        assertEquals("2100-02-01 00:00:00.000 - 2100-02-28 23:59:59.999", monthOf(2100, 2, 10));
        assertEquals("2400-02-01 00:00:00.000 - 2400-02-29 23:59:59.999", monthOf(2400, 2, 10));
        assertEquals("3000-02-01 00:00:00.000 - 3000-02-28 23:59:59.999", monthOf(3000, 2, 10));
    }

    @Test
    public void previousAndNextMonthCrossTheYearAndKeepLongMonthsApart() {
        Summarizer s = new Summarizer(null);
        Date start = new Date(), end = new Date();
        s.previousMonth(MidletTest.day(2026, 1, 15, 12, 0), start, end);
        assertEquals("2025-12-01 00:00:00.000 - 2025-12-31 23:59:59.999", range(start, end));
        // Stepping back from a 31st gives the whole shorter month before it, not a date carried
        // over into the next month.
        s.previousMonth(MidletTest.day(2026, 3, 31, 12, 0), start, end);
        assertEquals("2026-02-01 00:00:00.000 - 2026-02-28 23:59:59.999", range(start, end));
        s.nextMonth(MidletTest.day(2026, 12, 31, 12, 0), start, end);
        assertEquals("2027-01-01 00:00:00.000 - 2027-01-31 23:59:59.999", range(start, end));
        s.nextMonth(MidletTest.day(2027, 1, 31, 12, 0), start, end);
        assertEquals("2027-02-01 00:00:00.000 - 2027-02-28 23:59:59.999", range(start, end));
    }
}
