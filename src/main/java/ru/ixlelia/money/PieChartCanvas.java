package ru.ixlelia.money;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a pie chart of the category totals, or its legend.
 *
 */
public final class PieChartCanvas extends Canvas {
    
    private Date startDate, endDate;
    private BookStore store;
    private Hashtable totals;
    private Vector legend;
    private Money grandTotal;
    private boolean loaded = false;
    private LegendLoader loader;
    private int offsetY, offsetX;
    /**
     * Twelve colours. In the pie, slices past the twelfth are gray. In the legend, a single
     * "Other" row follows the twelfth entry.
     */
    private int[] palette = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF,
    0x00FFFF, 0x7F0000, 0x007F00, 0x00007F, 0x7F7F00, 0x7F007F, 0x007F7F};
    private boolean showLegend;
    private boolean dragging;
    private int lastX, lastY;
    private String caption;
    
    /**
     * Creates a new instance of PieChartCanvas
     *
     * @param store the store to read data from
     * @param startDate the first date to consider
     * @param endDate the last date to consider
     */
    public PieChartCanvas(BookStore store, Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.store = store;
    }
    
    /**
     * While not loaded, shows the waiting message and starts one LegendLoader. The loader fills
     * totals, grandTotal and legend, then sets loaded and repaints.
     */
    protected final void paint(Graphics g) {
        // clear the canvas...
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        if (!loaded) {
            g.setColor(0x000000);
            g.drawString(Messages.getString(25), getWidth() / 2, getHeight() / 2,
                    Graphics.BASELINE | Graphics.HCENTER);
            if (loader == null) {
                loader = new LegendLoader(this);
                loader.start();
            }
            return;
        }
        
        if (showLegend) {
            
            // Legend colours match the pie slices only because both loops walk totals.keys() in
            // the same order and count colours the same way.
            Enumeration categories = legend.elements();

            Font f = Font.getDefaultFont();
            // rowBaseline is the baseline of the current row. The swatch is a square one font
            // height wide, and the text starts 3 pixels after it.
            int rowBaseline = offsetY + f.getHeight();
            int textX = offsetX + 3 + (f.getHeight() + 3);

            int colorCount = 0;

            while (categories.hasMoreElements()) {

                String category = (String)categories.nextElement();

                if (colorCount < palette.length) {
                    g.setColor(palette[colorCount]);
                    g.fillRect(offsetX + 3, rowBaseline - f.getHeight(),
                            f.getHeight(), f.getHeight());

                    g.setColor(0x000000);
                    g.drawString(category, textX, rowBaseline, Graphics.BASELINE | Graphics.LEFT);
                } else {
                    g.setColor(0x888888);
                    g.fillRect(offsetX + 3, rowBaseline - f.getHeight(),
                            f.getHeight(), f.getHeight());

                    g.setColor(0x000000);
                    g.drawString("Other", textX, rowBaseline, Graphics.BASELINE | Graphics.LEFT);
                    break;
                }

                rowBaseline += f.getHeight();
                colorCount++;
            }
            
        } else {
        
            // create the slices...
            int count = totals.size();
            Enumeration categories = totals.keys();
            int start = 0;

            int diameter = Math.min(getWidth(), getHeight());
            int colorCount = 0;
            while (categories.hasMoreElements()) {
                Integer categoryKey = (Integer)categories.nextElement();
                Money categoryTotal = (Money)totals.get(categoryKey);
                // Slice angle in degrees in proportion to the absolute total: totals of 300 and
                // 100 out of 400 give 270 and 90. grandTotal must not be zero here.
                long sliceAngle = categoryTotal.getAbsoluteCents() * 360 / grandTotal.getAbsoluteCents();

                if (colorCount < palette.length)
                    g.setColor(palette[colorCount]);
                else
                    g.setColor(0x888888);
                // The last slice takes whatever is left up to 360, so rounding down leaves no gap.
                // Totals 1, 2 and 4 out of 7 give 51, 102 and then 207 rather than 205.
                if (count - 1 == colorCount)
                    sliceAngle = 360 - start;

                // A centred circle whose diameter is the shorter side of the canvas.
                g.fillArc(getWidth() / 2 - diameter / 2, getHeight() / 2 - diameter / 2,
                        diameter, diameter, start, (int)sliceAngle);
                start += sliceAngle;
                colorCount++;
            }

            g.setColor(0x000000);
            if (caption != null) {
                g.drawString(caption, getWidth() / 2, getHeight() / 2 - g.getFont().getHeight() / 2,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
    
    protected final void keyPressed(int keyCode) {
        int ga = getGameAction(keyCode);
        
        // Arrow keys scroll only the legend, 5 pixels per press. FIRE switches between pie and
        // legend, and the offsets are kept across switches.
        switch (ga) {
            case UP:
                if (showLegend)
                    offsetY += 5;
                break;
            case DOWN:
                if (showLegend)
                    offsetY -= 5;
                break;
            case LEFT:
                if (showLegend)
                    offsetX += 5;
                break;
            case RIGHT:
                if (showLegend)
                    offsetX -= 5;
                break;
            case FIRE:
                showLegend = !showLegend;
                break;
        }
        
        repaint();
    }
    
    protected final void pointerPressed(int x, int y) {
        // Dragging starts only while the legend is shown.
        if (showLegend) {
            dragging = true;
            lastX = x;
            lastY = y;
        }
    }
    protected final void pointerDragged(int x, int y) {
        if (showLegend && dragging) {
            // Adds the movement since the last event: a drag from y 100 to 90 raises offsetY by
            // 10.
            offsetY += lastY - y;
            offsetX += lastX - x;
            lastX = x;
            lastY = y;
            repaint();
        }
    }
    protected final void pointerReleased(int x, int y) {
        if (showLegend && dragging) {
            offsetY += lastY - y;
            offsetX += lastX - x;
            dragging = false;
            repaint();
        }
    }
    
    /**
     * Toggles the legend for this canvas.
     */
    public final void toggleLegend() {
        showLegend = !showLegend;
        repaint();
    }
    
    /**
     * Sets the range of transactions covered by this canvas.
     *
     * @param startDate the first date to consider
     * @param endDate the last date to consider
     */
    public final synchronized void setRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        
        // Clearing loader lets the next paint start a fresh load for the new range; a loader still
        // running for the old range then writes nothing.
        loaded = false;
        loader = null;
        
        repaint();
    }
    
    /**
     * Sets a caption for this canvas. The caption is usually rendered
     * centered on the canvas.
     *
     * @param caption the caption
     */
    public final void setCaption(String caption) {
        this.caption = caption;
        
        repaint();
    }
    
    /**
     * Returns the start date for this canvas.
     *
     * @return the start date
     */
    public final Date getStartDate() {
        return startDate;
    }
    
    // accessors used by the loader thread
    
    static BookStore getStore(PieChartCanvas canvas) {
        return canvas.store;
    }
    
    static LegendLoader readLoader(PieChartCanvas canvas) {
        return canvas.loader;
    }
    
    static Hashtable setTotals(PieChartCanvas canvas, Hashtable totals) {
        canvas.totals = totals;
        return totals;
    }
    
    static Date readStartDate(PieChartCanvas canvas) {
        return canvas.startDate;
    }
    
    static Date readEndDate(PieChartCanvas canvas) {
        return canvas.endDate;
    }
    
    static Money setGrandTotal(PieChartCanvas canvas, Money grandTotal) {
        canvas.grandTotal = grandTotal;
        return grandTotal;
    }
    
    static Vector setLegend(PieChartCanvas canvas, Vector legend) {
        canvas.legend = legend;
        return legend;
    }
    
    static boolean setLoaded(PieChartCanvas canvas, boolean loaded) {
        canvas.loaded = loaded;
        return loaded;
    }
    
}
