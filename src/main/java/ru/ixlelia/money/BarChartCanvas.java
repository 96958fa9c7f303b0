package ru.ixlelia.money;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a bar chart of the values loaded for a date range.
 *
 */
public final class BarChartCanvas extends Canvas {
    
    private Date startDate, endDate;
    private BookStore store;
    private Vector values;
    private boolean loaded = false;
    private GraphLoader loader;
    private int scrollX;
    private boolean dragging;
    private int dragStartX;
    private String caption;

    
    
     /**
     * Creates a new instance of BarChartCanvas
     *
     * @param store the store to read data from
     * @param startDate the first date to consider
     * @param endDate the last date to consider
     */
     
    public BarChartCanvas(BookStore store, Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.store = store;
    }
    
    /**
     * While not loaded, shows the waiting message and starts one GraphLoader. setRange clears
     * loader so that the next paint starts a new one for the new range.
     */
    protected final void paint(Graphics g) {
        // clear the background
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        if (!loaded) {
            g.setColor(0x000000);
            g.drawString(Messages.getString(25),
                    getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
            if (loader == null) {
                loader = new GraphLoader(this);
                loader.start();
            }
            return;
        }
        
        // draw a zero line...
        g.setColor(0x888888);
        g.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
        
        // find out the width of a bar...
        int w = getWidth() / values.size();
        if (w < 5) w = 5;
        
        // first, draw the bars...
        g.drawLine(scrollX, 0, scrollX, getHeight());
        g.drawLine(scrollX + w * values.size(), 0, scrollX + w * values.size(), getHeight());
        int x = scrollX;
        // Drawing stops once a bar would start past the right edge. Bars scrolled off the left are
        // still drawn and get clipped.
        for (int i = 0; i < values.size() && x < getWidth(); i++) {
            int barHeight = ((Integer)values.elementAt(i)).intValue();
            
            // Values are pixel heights measured from the middle line: negative values are red
            // below it, others green above it. The x + 1 and w - 1 leave a one-pixel gap between
            // bars.
            if (barHeight < 0) {
                g.setColor(0xFF0000);
                g.fillRect(x + 1, getHeight() / 2, w - 1, -barHeight);
            } else {
                g.setColor(0x00FF00);
                g.fillRect(x + 1, getHeight() / 2 - barHeight, w - 1, barHeight);
            }
            
            x += w;
        }
        
        // then, draw the labels...
        g.setColor(0x000000);
        if (caption != null) {
            g.drawString(caption, getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
        
    }
    
    protected final void keyPressed(int keyCode) {
        int ga = getGameAction(keyCode);
        
        // LEFT raises scrollX, moving the chart right by 5 pixels, and RIGHT lowers it. scrollX
        // has no bounds.
        switch (ga) {
            case LEFT:
                scrollX += 5;
                break;
            case RIGHT:
                scrollX -= 5;
                break;
        }
        
        repaint();
    }
    
    protected final void pointerPressed(int x, int y) {
        dragging = true;
        dragStartX = x;
    }
    protected final void pointerDragged(int x, int y) {
        if (dragging) {
            // Adds the movement since the last event: a drag from x 100 to 90 raises scrollX by
            // 10.
            scrollX += dragStartX - x;
            dragStartX = x;
            repaint();
        }
    }
    protected final void pointerReleased(int x, int y) {
        if (dragging) {
            scrollX += dragStartX - x;
            dragging = false;
            repaint();
        }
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
        
        // Clearing loader lets the next paint start a fresh load. The old values stay in place
        // until they are replaced; a loader still running for the old range then drops its own.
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
        return this.startDate;
    }
    
    // accessors used by the loader thread
    
    static BookStore getStore(BarChartCanvas canvas) {
        return canvas.store;
    }
    
    static Date readStartDate(BarChartCanvas canvas) {
        return canvas.startDate;
    }
    
    static Date readEndDate(BarChartCanvas canvas) {
        return canvas.endDate;
    }
    
    static GraphLoader readLoader(BarChartCanvas canvas) {
        return canvas.loader;
    }
    
    static Vector setValues(BarChartCanvas canvas, Vector values) {
        canvas.values = values;
        return values;
    }
    
    static Vector readValues(BarChartCanvas canvas) {
        return canvas.values;
    }
    
    static boolean setLoaded(BarChartCanvas canvas, boolean loaded) {
        canvas.loaded = loaded;
        return loaded;
    }
    
}
