/*
 * Checks the two reports by painting the chart canvas into an image and reading single pixel rows
 * and columns, plus private fields read by reflection. Each test opens a book, adds entries, then
 * picks a report from the Reports list. The chart's values arrive on another thread, so loaded
 * repaints and polls the canvas's loaded flag before any pixel is read. first and count then
 * locate green bars for money in and red for money out. Scrolling by key and by drag, month
 * stepping, and a month step made during loading are all covered.
 */
package ru.ixlelia.money;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The two reports of an open book: the daily balance and the spending by category. */
public class ChartJobsTest extends MidletTest {

    /**
     * Pixels are compared on their low 24 bits only, so the alpha byte of a painted pixel never
     * matters.
     */
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;

    /**
     * Today's day of month, the month's length and the expected captions are all derived from this
     * one reading.
     */
    private Calendar now = Calendar.getInstance();

    @Before
    public void openBook() {
        newBook("Home");
        screen(title(today(12, 0)));
    }

    @Test
    public void dailyBalanceBarsPerDayWithMonthCaption() {
        int today = now.get(Calendar.DAY_OF_MONTH);
        // The second entry goes on another day of the same month: day 1, or day 2 when today is
        // the 1st.
        int other = today == 1 ? 2 : 1;
        addEntry(today(9, 0), "10", "Pay", null);
        addEntry(day(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, other, 9, 0), "-5", "Tea", null);
        press("Reports");
        screen("Reports");
        choose(0);
        Canvas chart = (Canvas) current();
        int middle = chart.getHeight() / 2;
        // Each day gets an equal integer slot width. For example, a 240-pixel canvas and a 30-day
        // month give 8 pixels per day, so day 5's bar starts at x = 4 * 8 + 1 = 33.
        int width = chart.getWidth() / now.getActualMaximum(Calendar.DAY_OF_MONTH);
        Image image = loaded(chart);
        // Just above the middle line, the green +10 bar starts one pixel into today's slot; just
        // below it, the red -5 bar starts in the other day's slot.
        assertEquals((today - 1) * width + 1, first(row(image, middle - 2), GREEN));
        assertEquals((other - 1) * width + 1, first(row(image, middle + 2), RED));
        // Heights scale with the amount: +10 fills all middle pixels of the upper half, while -5
        // fills half as many below.
        assertEquals(middle, count(column(image, (today - 1) * width + 1), GREEN));
        assertEquals(middle / 2, count(column(image, (other - 1) * width + 1), RED));
        assertEquals(month(0), field(chart, "caption"));

        // The right key moves the bars 5 pixels left. The drag 10 pixels leftward then moves them
        // 10 pixels right, ending 5 right of where they began.
        display().keyPressed(chart.getKeyCode(Canvas.RIGHT));
        // settle lets the repaint queued by the key event run before the next picture is taken.
        settle();
        assertEquals((today - 1) * width + 1 - 5, first(row(loaded(chart), middle - 2), GREEN));
        display().pointerPressed(100, 50);
        display().pointerDragged(90, 50);
        display().pointerReleased(90, 50);
        settle();
        assertEquals((today - 1) * width + 1 + 5, first(row(loaded(chart), middle - 2), GREEN));

        press("Next month");
        assertEquals(month(1), field(chart, "caption"));
        // The next month has no entries, so no green pixel is found on that row.
        assertEquals(-1, first(row(loaded(chart), middle - 2), GREEN));
        press("Previous month");
        // Two steps back from the next month land on the month before the current one.
        press("Previous month");
        assertEquals(month(-1), field(chart, "caption"));
    }

    @Test
    public void aMonthStepWhileTheChartLoadsShowsOnlyTheNewMonth() {
        // Five years of daily copies make loading slow enough that the month steps below arrive
        // while a month is still loading.
        addEntry(day(now.get(Calendar.YEAR) - 5, 1, 1, 9, 0), "1", "Pay", null);
        repeat(0, null, new Date());
        press("Reports");
        screen("Reports");
        choose(0);
        Canvas chart = (Canvas) current();
        loaded(chart);
        // Next month pressed while a month still loads: only the last month's loader may show.
        press("Previous month");
        screenshot(chart); // the paint that starts the previous month's loader
        press("Next month");
        press("Next month");
        press("Next month");
        loaded(chart);
        // Waits for every loader thread to finish, so a late loader for an earlier month has had
        // its chance to overwrite the values before they are checked.
        waitForThreads("GraphLoader");
        // Three Next steps from the previous month end two months after this one; the values
        // vector must hold one value per day of that month.
        Calendar last = (Calendar) now.clone();
        last.set(Calendar.DAY_OF_MONTH, 1);
        last.add(Calendar.MONTH, 2);
        assertEquals(month(2), field(chart, "caption"));
        assertEquals(last.getActualMaximum(Calendar.DAY_OF_MONTH), ((Vector) field(chart, "values")).size());
    }

    @Test
    public void spendingByCategoryPieAndLegend() {
        addEntry(today(9, 0), "-30", "Lunch", "Food");
        addEntry(today(10, 0), "-10", "Ticket", "Bus");
        addEntry(today(11, 0), "50", "Pay", null);
        press("Reports");
        screen("Reports");
        choose(1);
        Canvas pie = (Canvas) current();
        Image image = loaded(pie);
        int middle = pie.getHeight() / 2;
        // Both colours appear on a row just below the centre, so both spending slices are drawn.
        assertTrue(first(row(image, middle + 5), RED) >= 0);
        assertTrue(first(row(image, middle + 5), GREEN) >= 0);
        assertEquals(month(0), field(pie, "caption"));

        press("Show legend");
        // The shares are taken of spending by payee: 30 of 40 is 75% and 10 of 40 is 25%. The +50
        // entry has no payee and adds nothing.
        assertEquals("[Food [75%], Bus [25%]]", field(pie, "legend").toString());
        // With the legend shown, Hide legend takes the place of Show legend among the commands.
        assertArrayEquals(new String[] {"OK", "Hide legend", "Previous month", "Next month"}, commands());
        // Column 4 passes through the legend's swatches; the first red pixel marks where the red
        // swatch begins.
        int swatch = first(column(loaded(pie), 4), RED);
        // UP moves the legend 5 pixels down. Dragging upward by 10 moves it 10 more, 15 pixels in
        // all from the start.
        display().keyPressed(pie.getKeyCode(Canvas.UP));
        settle();
        assertEquals(swatch + 5, first(column(loaded(pie), 4), RED));
        display().pointerPressed(50, 100);
        display().pointerDragged(50, 90);
        display().pointerReleased(50, 90);
        settle();
        assertEquals(swatch + 15, first(column(loaded(pie), 4), RED));

        press("Previous month");
        assertEquals(month(-1), field(pie, "caption"));
        loaded(pie);
        // The previous month has no spending, so its legend is empty.
        assertEquals("[]", field(pie, "legend").toString());
        press("Hide legend");
        // With the legend hidden and nothing to draw, no red pixel is left on the row below the
        // centre.
        assertEquals(-1, first(row(loaded(pie), middle + 5), RED));
    }

    /**
     * Expected caption for the month that is add months from now; for example, add -1 in January
     * gives December of the year before.
     */
    private String month(int add) {
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, add);
        return new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(c.getTime());
    }

    /** Waits until the chart has loaded its values, and returns a picture of it. */
    private static Image loaded(Canvas chart) {
        // Polls up to 500 times at 10 ms, about five seconds. Each screenshot paints the chart,
        // and a paint can be what starts loading, so the picture is taken before the flag is read.
        for (int i = 0; i < 500; i++) {
            screenshot(chart);
            if (Boolean.TRUE.equals(field(chart, "loaded"))) {
                // A fresh picture is taken once the flag is set, because the previous one may have
                // been painted before the values arrived.
                return screenshot(chart);
            }
            sleep(10);
        }
        fail("chart not loaded");
        return null;
    }

    private static int[] row(Image image, int y) {
        int[] rgb = new int[image.getWidth()];
        // A scan length equal to the width reads exactly one row of pixels at y.
        image.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
        return rgb;
    }

    private static int[] column(Image image, int x) {
        int[] rgb = new int[image.getHeight()];
        // A scan length of 1, read over height rows, gives the single column of pixels at x.
        image.getRGB(rgb, 0, 1, x, 0, 1, rgb.length);
        return rgb;
    }

    /** The index of the first pixel of this colour in a row or column, or -1. */
    private static int first(int[] pixels, int color) {
        for (int i = 0; i < pixels.length; i++) {
            // Drops the alpha byte before comparing.
            if ((pixels[i] & 0xFFFFFF) == color) {
                return i;
            }
        }
        return -1;
    }

    private static int count(int[] pixels, int color) {
        int count = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == color) {
                count++;
            }
        }
        return count;
    }

    /** Paints the current screen on the host's event thread, as the phone does, into an image. */
    private static Image screenshot(Canvas chart) {
        Image image = Image.createImage(chart.getWidth(), chart.getHeight());
        // Paints whatever the display has current into an image sized from the canvas, and the
        // event thread waits until the paint is done.
        onEventThread(() -> display().paint(image.getGraphics()));
        return image;
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField finds only fields declared on the object's own class; any failure
            // here becomes a test failure.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
