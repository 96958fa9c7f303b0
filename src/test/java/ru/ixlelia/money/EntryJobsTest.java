/*
 * Exercises an open book, opened fresh before each test, through its day view. It adds and edits
 * entries with the entry form, then checks the list lines, the ticker's today, week and month
 * totals, and the Repeat, Copy entry, Mark done and day navigation commands. Lines read "HH:mm
 * amount y.e. - note [payee]", so the tests sort the lines or search them by text instead of
 * relying on list order. daysWithEntries walks the day view forward with Next day to find which
 * days hold entries after a repeat.
 */
package ru.ixlelia.money;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The jobs in an open book: its entries, their totals, repeats and the days. */
public class EntryJobsTest extends MidletTest {

    @Before
    public void openBook() {
        newBook("Home");
        screen(title(today(12, 0)));
    }

    @Test
    public void tickerTotalsTheEntriesNotDone() {
        addEntry(today(8, 0), "-100", "Lost", null);
        press("Mark done");
        alert();
        addEntry(today(9, 0), "10", "Pay", null);
        addEntry(today(10, 0), "-2.50", "Bus", null);
        addEntry(day(2020, 6, 1, 12, 0), "-7", "Old", null);
        // 10 - 2.50 gives +7.50 for each period; the done -100 counts nowhere, and the -7 of a
        // past year falls outside all three periods.
        waitForTicker(" Today +7.50 | Week +7.50 | Month +7.50");
    }

    @Test
    public void addEntrySavesItAndItsPayeeBecomesACategory() {
        addEntry(today(9, 5), "-12.50", "Lunch", "Cafe");
        assertArrayEquals(new String[] {"09:05 -12.50y.e. - Lunch [Cafe]"}, lines());
        press("Add entry");
        // Item 4 is the category choice: a fixed first choice, then "Cafe", learned from the payee
        // just saved.
        ChoiceGroup categories = (ChoiceGroup) ((Form) screen("Add entry")).get(4);
        assertEquals(2, categories.size());
        assertEquals("<No category>", categories.getString(0));
        assertEquals("Cafe", categories.getString(1));
        categories.setSelectedIndex(1, true);
        // The payee is null, so its field is left alone and the chosen category fills the
        // brackets.
        fillEntry(today(10, 0), "4", "Cake", null);
        assertEquals("10:00 +4.00y.e. - Cake [Cafe]", sorted(lines())[1]);
    }

    @Test
    public void amountsParseWithEitherSeparatorAndSign() {
        // The amounts accept either a comma or a dot, an optional sign and surrounding spaces.
        // Extra decimals are cut off, not rounded, so 1.999 shows +1.99, and an unsigned amount
        // counts as positive.
        String[] amounts = {"-12.50", "12,5", "+3", " -0.5 ", "1.999", ".5", "-7,05", "-,5"};
        String[] expected = {"-12.50", "+12.50", "+3.00", "-0.50", "+1.99", "+0.50", "-7.05", "-0.50"};
        for (int i = 0; i < amounts.length; i++) {
            addEntry(today(10, i), amounts[i], "n", null);
            // Each entry gets minute i, so after sorting, "10:0i" puts it at index i.
            assertEquals("10:0" + i + " " + expected[i] + "y.e. - n", sorted(lines())[i]);
        }
        press("Add entry");
        ((TextField) ((Form) screen("Add entry")).get(1)).setString("1,234.50");
        press("OK");
        String error = alert();
        assertTrue(error, error.startsWith("Error: ") && error.contains("1,234"));
        screen("Add entry");
        press("Cancel");
        // Cancel after the error saves nothing, so the count stays at the entries added above.
        assertEquals(amounts.length, lines().length);
    }

    @Test
    public void editEntryRewritesTheSameRecord() {
        addEntry(today(9, 0), "-5", "Tea", "Shop");
        addEntry(today(11, 0), "-1", "Bun", null);
        String[] before = lines();
        int tea = Arrays.asList(before).indexOf("09:00 -5.00y.e. - Tea [Shop]");
        choose(tea);
        Form form = (Form) screen("Edit entry");
        // Editing preselects the entry's category: index 1 is Shop, after the no-category choice.
        assertEquals(1, ((ChoiceGroup) form.get(4)).getSelectedIndex());
        // The null date and payee keep their values. The same record is rewritten, so two lines
        // remain, and the totals become -6.20 - 1 = -7.20.
        fillEntry(null, "-6,20", "Green tea", null);
        assertArrayEquals(new String[] {"09:00 -6.20y.e. - Green tea [Shop]", "11:00 -1.00y.e. - Bun"},
                sorted(lines()));
        waitForTicker(" Today -7.20 | Week -7.20 | Month -7.20");
    }

    @Test
    public void markDoneDropsTheEntryFromListAndTotals() {
        Displayable empty = current();
        // With no entries, Mark done changes neither the screen left by the command nor the
        // current one, and shows no alert.
        press("Mark done");
        assertSame(empty, shown);
        assertSame(empty, current());
        addEntry(today(9, 0), "-5", "Tea", null);
        addEntry(today(11, 0), "3", "Tip", null);
        ((List) current()).setSelectedIndex(Arrays.asList(lines()).indexOf("09:00 -5.00y.e. - Tea"), true);
        press("Mark done");
        assertEquals("Info: Entry marked done", alert());
        assertArrayEquals(new String[] {"11:00 +3.00y.e. - Tip"}, lines());
        waitForTicker(" Today +3.00 | Week +3.00 | Month +3.00");
    }

    @Test
    public void copyEntryAddsACopyDatedNow() {
        // 24 hours before 9:00 today lands on yesterday even across a one-hour clock change.
        Date yesterday = new Date(today(9, 0).getTime() - 24L * 60 * 60 * 1000);
        addEntry(yesterday, "-4", "Milk", "Shop");
        // Saving an entry for another date leaves the day view on that date.
        screen(title(yesterday));
        press("Copy entry");
        assertEquals("Info: Saved", alert());
        screen(title(today(12, 0)));
        assertEquals(1, lines().length);
        // The copy is stamped with the current time, so its first five characters, HH:mm, are
        // skipped.
        assertEquals(" -4.00y.e. - Milk [Shop]", lines()[0].substring(5));
        goTo(yesterday);
        // The original stays on yesterday.
        assertEquals(1, lines().length);
    }

    @Test
    public void repeatCopiesOnEachMatchingDayUpToTheEndDate() {
        addEntry(day(2026, 3, 2, 9, 0), "-5", "Rent", null);
        // Mode 1 repeats every seven days: from the 2nd, copies fall on the 9th, 16th, 23rd and
        // 30th, up to the end date on the 31st. After OK, the form holds a single Gauge instead of
        // its fields.
        Form form = repeat(1, null, day(2026, 3, 31, 0, 0));
        assertEquals(1, form.size());
        assertTrue(form.get(0) instanceof Gauge);
        assertEquals("[2, 9, 16, 23, 30]", daysWithEntries(day(2026, 3, 1, 12, 0), 31));
    }

    @Test
    public void repeatOnTickedWeekdaysOrMonthlyAndCancel() {
        addEntry(day(2026, 1, 31, 9, 0), "-5", "Rent", null);
        press("Repeat");
        press("Cancel");
        screen(title(today(12, 0)));
        // Cancel on Repeat adds nothing: the 31st holds the entry and the day after holds none.
        assertEquals("[31]", daysWithEntries(day(2026, 1, 31, 12, 0), 2));
        goTo(day(2026, 1, 31, 12, 0));
        // Monthly from a 31st, a month with a 31st gets a copy on that day, and a 30-day month
        // gets no copy at all.
        repeat(2, null, day(2026, 5, 31, 12, 0));
        assertEquals("[31]", daysWithEntries(day(2026, 3, 1, 12, 0), 31));
        assertEquals("[]", daysWithEntries(day(2026, 4, 1, 12, 0), 30));
        addEntry(day(2026, 6, 1, 9, 0), "-1", "Gym", null);
        // Mode 0 with only the second and fourth weekday flags ticked. From the original on the
        // 1st through the 14th, copies fall on the 2nd, 4th, 9th and 11th.
        repeat(0, new boolean[] {false, true, false, true, false, false, false}, day(2026, 6, 14, 0, 0));
        assertEquals("[1, 2, 4, 9, 11]", daysWithEntries(day(2026, 6, 1, 12, 0), 14));
    }

    @Test
    public void nextPreviousAndGoToDateShowThatDay() {
        long oneDay = 24L * 60 * 60 * 1000;
        press("Next day");
        screen(title(new Date(today(12, 0).getTime() + oneDay)));
        press("Previous day");
        press("Previous day");
        screen(title(new Date(today(12, 0).getTime() - oneDay)));
        goTo(day(2026, 2, 14, 12, 0));
        assertEquals("14 February 2026 Saturday", current().getTitle());
    }

    /** The days of the month that have entries, of the days from this one on. */
    private static String daysWithEntries(Date from, int days) {
        // Day i is dated as the start plus i days. For example, starting on the 1st with days 3,
        // lines on the 1st and 3rd give [1, 3].
        goTo(from);
        java.util.List found = new ArrayList();
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < days; i++) {
            // lines reads the list current now; press waits for the event thread, so each check
            // sees the day the last Next day moved to.
            if (lines().length > 0) {
                c.setTime(new Date(from.getTime() + i * 24L * 60 * 60 * 1000));
                found.add(c.get(Calendar.DAY_OF_MONTH));
            }
            press("Next day");
        }
        return found.toString();
    }
}
