package ru.ixlelia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet in MicroEmulator's headless host, so that its classes load through the
 * MIDlet class loader as on a phone, and drives its screens as a user does.
 */
public abstract class MidletTest {

    /** What the last command left current before the screen changes it queued took place. */
    static Displayable shown;

    @Before
    public void startMidlet() {
        Headless.main(new String[] {"--quiet", "--appclasspath", "target/classes",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "ru.ixlelia.money.MoneyMIDlet"});
        screen("Books");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the screen with this title is current, and returns it. */
    static Displayable screen(String title) {
        for (int i = 0; i < 500; i++) {
            Displayable d = current();
            if (d != null && !(d instanceof Alert) && title.equals(d.getTitle())) {
                return d;
            }
            sleep(10);
        }
        fail("no screen '" + title + "', but '" + current().getTitle() + "'");
        return null;
    }

    /**
     * Returns the alert that the last command showed, or else waits for one, and dismisses it: as
     * "Title: text". The host shows a screen set by setCurrent(Displayable) only after the command
     * returns, so a message shown with setCurrent(Alert, next) is read as the command leaves it.
     */
    static String alert() {
        for (int i = 0; i < 500 && !(shown instanceof Alert) && !(current() instanceof Alert); i++) {
            sleep(10);
        }
        Displayable d = shown instanceof Alert ? shown : current();
        shown = null;
        if (!(d instanceof Alert)) {
            fail("no alert, but '" + d.getTitle() + "'");
        }
        Alert a = (Alert) d;
        if (a == current()) {
            fire(Alert.DISMISS_COMMAND, a);
        }
        return a.getTitle() + ": " + a.getString();
    }

    static String ticker() {
        return current().getTicker().getString();
    }

    /** Waits until the ticker, which a thread of the MIDlet updates, reads this text. */
    static void waitForTicker(String text) {
        for (int i = 0; i < 500 && !text.equals(ticker()); i++) {
            sleep(10);
        }
        assertEquals(text, ticker());
    }

    /** Waits until no thread of the MIDlet's with this class name is running. */
    static void waitForThreads(String name) {
        for (int i = 0; i < 1000 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getSimpleName().equals(name)); i++) {
            sleep(10);
        }
    }

    static String[] commands() {
        Vector ui = display().getCurrentUI().getCommandsUI();
        String[] labels = new String[ui.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((CommandUI) ui.elementAt(i)).getCommand().getLabel();
        }
        return labels;
    }

    /**
     * Fires a command on the host's event thread, as a key press does, and waits until the screen
     * changes that it queued have taken place.
     */
    static void fire(final Command c, final Displayable d) {
        fire(c, d, false);
    }

    /**
     * As fire; with untilAlert, the event thread is held after the command until a thread that the
     * command started has shown an alert, so that the host's queued screen change can't hide it.
     */
    static void fire(final Command c, final Displayable d, final boolean untilAlert) {
        onEventThread(() -> {
            display().commandAction(c, d);
            for (int i = 0; untilAlert && i < 1000 && !(current() instanceof Alert); i++) {
                sleep(10);
            }
            shown = current();
        });
        settle();
    }

    /** Waits until the host's event thread has handled the events queued so far. */
    static void settle() {
        onEventThread(() -> { });
    }

    /** Runs this on the host's event thread after the events queued so far, and waits for it. */
    static void onEventThread(Runnable r) {
        final Throwable[] thrown = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    /** Fires the command with this label on the current screen. */
    static void press(String label) {
        press(label, false);
    }

    /** Fires the command with this label; with untilAlert, as fire does. */
    static void press(String label, boolean untilAlert) {
        Vector ui = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++) {
            Command c = ((CommandUI) ui.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                fire(c, current(), untilAlert);
                return;
            }
        }
        fail("no command '" + label + "' on '" + current().getTitle() + "'");
    }

    /** Selects an item of the current list, as the phone's select key does. */
    static void choose(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        fire(List.SELECT_COMMAND, list);
    }

    static String[] lines() {
        List list = (List) current();
        String[] lines = new String[list.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = list.getString(i);
        }
        return lines;
    }

    static String[] sorted(String[] lines) {
        Arrays.sort(lines);
        return lines;
    }

    static void newBook(String name) {
        press("New book");
        ((TextBox) screen("New book")).setString(name);
        press("OK");
        assertEquals("Info: Book " + name + " opened", alert());
    }

    /** Fills the entry form now shown with the fields given, a null one left as it is, then OK. */
    static void fillEntry(Date date, String amount, String note, String payee) {
        Form form = (Form) current();
        if (date != null) {
            ((DateField) form.get(0)).setDate(date);
        }
        String[] texts = {amount, note, payee};
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                ((TextField) form.get(i + 1)).setString(texts[i]);
            }
        }
        press("OK");
        assertEquals("Info: Saved", alert());
    }

    static void addEntry(Date date, String amount, String note, String payee) {
        press("Add entry");
        screen("Add entry");
        fillEntry(date, amount, note, payee);
    }

    /** Repeats the selected entry in this mode, on these weekdays in mode 0, until the end date. */
    static Form repeat(int mode, boolean[] weekdays, Date until) {
        press("Repeat");
        Form form = (Form) screen("Repeat");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(mode, true);
        if (weekdays != null) {
            ((ChoiceGroup) form.get(1)).setSelectedFlags(weekdays);
        }
        ((DateField) form.get(2)).setDate(until);
        press("OK", true);
        assertEquals("Info: Saved", alert());
        screen(title(today(12, 0)));
        return form;
    }

    /** Shows the day view of this date through Go to date. */
    static void goTo(Date date) {
        press("Go to date");
        ((DateField) ((Form) screen("Go to date")).get(0)).setDate(date);
        press("OK");
        screen(title(date));
    }

    static Date day(int year, int month, int dayOfMonth, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, dayOfMonth, hour, minute);
        return c.getTime();
    }

    static Date today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        return day(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), hour, minute);
    }

    /** The day view's title for this date, "day month year weekday". */
    static String title(Date date) {
        return new SimpleDateFormat("d MMMM yyyy EEEE", Locale.ENGLISH).format(date);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
