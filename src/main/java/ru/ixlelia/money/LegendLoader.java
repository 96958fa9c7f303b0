/*
 * Runs on its own thread to compute each category's total for the canvas's current store and date
 * range, their grand total, and one legend line per category. It then hands all of them to the
 * canvas and asks it to repaint. The canvas starts this thread from paint when no loader is set.
 * Only the loader the canvas still holds may publish.
 */
package ru.ixlelia.money;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * The LegendLoader computes the category totals and the legend of a pie chart.
 *
 */
final class LegendLoader extends Thread {

    private final PieChartCanvas canvas;

    LegendLoader(PieChartCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            Summarizer summarizer = new Summarizer(PieChartCanvas.getStore(canvas));
            Hashtable totals = summarizer.categoryTotals(PieChartCanvas.readStartDate(canvas).getTime(), PieChartCanvas.readEndDate(canvas).getTime());

            Enumeration categoryTotals = totals.elements();

            // The grand total sums signed amounts, so categories of opposite sign offset each
            // other.
            Money grandTotal = new Money();

            while (categoryTotals.hasMoreElements()) {
                grandTotal = grandTotal.add((Money)categoryTotals.nextElement());
            }

            Vector legend = new Vector();

            Enumeration categories = totals.keys();
            while (categories.hasMoreElements()) {
                Integer categoryKey = (Integer)categories.nextElement();
                
                Money categoryTotal = (Money)totals.get(categoryKey);
                
                // Share is absolute cents times 100 over the grand total's absolute cents,
                // truncated: 250 of 1000 cents gives 25. A zero grand total leaves every share at
                // 0.
                long percTotal = 0;
                if (grandTotal.getAbsoluteCents() != 0)
                    percTotal = categoryTotal.getAbsoluteCents() * 100 / grandTotal.getAbsoluteCents();
                if (percTotal < 0) percTotal = 0;
                
                String name = "Uncategorized";
                // Key 0 has no stored category, so it gets a fixed name instead of a store lookup.
                if (categoryKey.intValue() != 0)
                    name = PieChartCanvas.getStore(canvas).getCategory(categoryKey.intValue()).getName();
                
                legend.addElement(name + " [" + percTotal + "%]");
                
            }

            // Under the canvas lock, so that setRange cannot run in between: a loader that
            // setRange has replaced publishes nothing.
            synchronized (canvas) {
                if (PieChartCanvas.readLoader(canvas) != this) {
                    return;
                }
                PieChartCanvas.setTotals(canvas, totals);
                PieChartCanvas.setGrandTotal(canvas, grandTotal);
                PieChartCanvas.setLegend(canvas, legend);
                PieChartCanvas.setLoaded(canvas, true);
            }
            canvas.repaint();

        } catch (RecordStoreException recordStoreException) {
            // On a store or read failure nothing is published, so the canvas keeps showing its
            // loading text.
            recordStoreException.printStackTrace();
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
    }


}
