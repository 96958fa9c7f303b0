/*
 * Drives the book list through the helpers inherited from MidletTest. Each test starts from a
 * freshly started MIDlet on the "Books" screen. It presses commands by their label, then waits for
 * the screen, alert or ticker text that should follow. The tests cover the start screen, creating,
 * reopening, closing and deleting a book, and leaving the MIDlet.
 */
package ru.ixlelia.money;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs on the book list: start, new, open, close and delete a book, and exit. */
public class BookJobsTest extends MidletTest {

    @Test
    public void startShowsTheBookList() {
        assertEquals("Money 1.0.0", ticker());
        assertArrayEquals(new String[] {"New book", "Export", "Delete book", "Exit"}, commands());
        assertEquals(0, lines().length);
    }

    @Test
    public void newBookOpensTodayAndJoinsTheList() {
        press("New book");
        // Cancel on the name box must go back to Books without creating anything, so the list
        // later holds only the one book made below.
        press("Cancel");
        screen("Books");
        newBook("Home");
        // A new book opens straight on today's day view; noon is used only because the title shows
        // the date alone.
        screen(title(today(12, 0)));
        press("Close book");
        screen("Books");
        assertArrayEquals(new String[] {"Home"}, lines());
    }

    @Test
    public void openBookShowsTodaysEntries() {
        newBook("Home");
        addEntry(today(9, 5), "-12.50", "Lunch", "Cafe");
        addEntry(today(18, 30), "+3", "Refund", null);
        press("Close book");
        screen("Books");
        choose(0);
        assertEquals("Info: Book Home opened", alert());
        screen(title(today(12, 0)));
        // The lines are sorted before comparing, so the list's own order isn't asserted; "+3"
        // comes back with two decimals, as "+3.00".
        assertArrayEquals(new String[] {"09:05 -12.50y.e. - Lunch [Cafe]", "18:30 +3.00y.e. - Refund"},
                sorted(lines()));
    }

    @Test
    public void closeBookRestoresTheTicker() {
        newBook("Home");
        addEntry(today(9, 0), "5", "Pay", null);
        screen(title(today(12, 0)));
        waitForTicker(" Today +5.00 | Week +5.00 | Month +5.00");
        press("Close book");
        screen("Books");
        assertEquals("Money 1.0.0", ticker());
    }

    @Test
    public void closingABookWhileItsTotalsAddUpRestoresTheTicker() {
        newBook("Home");
        // One entry from twenty years back, repeated with mode 0 up to now, fills the book with
        // many records, so Close book is pressed while its totals are still being summed.
        addEntry(day(Calendar.getInstance().get(Calendar.YEAR) - 20, 1, 1, 9, 0), "1", "Pay", null);
        repeat(0, null, new Date());
        press("Close book");
        screen("Books");
        // waitForThreads only waits, up to about ten seconds, and never fails; the ticker check
        // after it is what proves that a late total didn't overwrite the book list's ticker.
        waitForThreads("MidletStartThread");
        assertEquals("Money 1.0.0", ticker());
    }

    @Test
    public void deleteBookRemovesBothStoresAndKeepKeepsThem() throws Exception {
        newBook("Home");
        addEntry(today(9, 0), "-1", "Tea", "Shop");
        press("Close book");
        screen("Books");
        press("Delete book");
        screen("Delete book");
        // Keep must leave the book where it is; only the second attempt, answered with Delete,
        // removes it.
        press("Keep");
        screen("Books");
        assertArrayEquals(new String[] {"Home"}, lines());
        press("Delete book");
        screen("Delete book");
        press("Delete");
        screen("Books");
        assertEquals(0, lines().length);
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, so null counts as zero stores.
        assertEquals(0, stores == null ? 0 : stores.length);
    }

    @Test
    public void exitEndsTheMidlet() {
        press("Exit");
        // The MIDlet may still be current just after Exit returns, so this polls up to 100 times
        // at 10 ms for the host to switch away from it.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals(
                MoneyMIDlet.class.getName()); i++) {
            sleep(10);
        }
        assertNotEquals(MoneyMIDlet.class.getName(), MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
