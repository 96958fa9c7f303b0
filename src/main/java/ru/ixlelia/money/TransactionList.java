package ru.ixlelia.money;

import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.List;

/**
 * Btw, this list actually represents bunch of transactions of one particular
 * day. So some of functionallity needs to be moved to 'Day' class.
 * 
 */
public final class TransactionList extends List {
    /**
     * Date, for which transactions are displayed. 
     */
    private Date date;
    /**
     * Store, links to which are cached.
     */
    private BookStore store;
    /**
     * Caches transaction objects. 
     */
    private Transaction[] transactions;

    /**
     * Caches transaction record identifiers.
     */
    private int[] recordIds;
    /**
     * Stack for caching exceptions occurred.
     */
    private Stack errors = new Stack();

    /**
     * Transactions list organized for specified book store and date
     * @param s store instance, among with this list will be operating
     * @param date date entity, for which list will be organized. Note that, in fact, there could be more than one entity and they will be combined, but calculations are performed for one midnight.
     */
    public TransactionList(final BookStore s, final Date date) {
        // The title is a placeholder until setTitle below sets the formatted date.
        super(Messages.get(46), List.IMPLICIT);
        this.store = s;
        this.date = date;
        // TODO: check if we can load transactions on demand when user scrolls list.
        loadTransactions();
        // This day of week we will show as title
        /*
         * Formats current date to user display. It won't be elegant, but at
         * least all work with dates and display formats will be gathered
         * together into this method.
         */
        String output = "";
        final Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(this.date);
        // Title is day, localized month name, year, localized weekday. The day is not zero-padded.
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int month = calendar.get(Calendar.MONTH);
        final int year = calendar.get(Calendar.YEAR);
        final int thisDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        output += Integer.toString(day);
        output += ' ';
        switch(month) {
        case Calendar.JANUARY: output += Messages.get(29); break;
        case Calendar.FEBRUARY: output += Messages.get(30); break;
        case Calendar.MARCH: output += Messages.get(31); break;
        case Calendar.APRIL: output += Messages.get(32); break;
        case Calendar.MAY: output += Messages.get(33); break;
        case Calendar.JUNE: output += Messages.get(34); break;
        case Calendar.JULY: output += Messages.get(35); break;
        case Calendar.AUGUST: output += Messages.get(36); break;
        case Calendar.SEPTEMBER: output += Messages.get(37); break;
        case Calendar.OCTOBER: output += Messages.get(38); break;
        case Calendar.NOVEMBER: output += Messages.get(39); break;
        case Calendar.DECEMBER: output += Messages.get(40); break;
        }
        output += ' ';
        output += Integer.toString(year);
        output += ' ';
        switch(thisDayOfWeek) {
        case Calendar.MONDAY: output += Messages.get(54); break;
        case Calendar.TUESDAY: output += Messages.get(55); break;
        case Calendar.WEDNESDAY: output += Messages.get(56); break;
        case Calendar.THURSDAY: output += Messages.get(57); break;
        case Calendar.FRIDAY: output += Messages.get(58); break;
        case Calendar.SATURDAY: output += Messages.get(59); break;
        case Calendar.SUNDAY: output += Messages.get(60); break;
        }
        this.setTitle(output);
    }

    /**
     * Retrieves array of transactions from store and populate internal cache
     * with it.
     */
    private void loadTransactions() {
        // Bounds are midnight to 23:59:59.999 of this list's date, the same range dayTotal uses.
        final long dateStart;
        final long dateFinish;
        final Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(this.date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        dateStart = calendar.getTime().getTime();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        dateFinish = calendar.getTime().getTime();
        // Failures are pushed onto errors instead of thrown, so the constructor always completes.
        // Callers must check getErrors, and the list may then be empty or partly filled.
        try {
            final Vector indexes = new Vector();
            this.transactions = this.store.findTransactions(dateStart, dateFinish, indexes, true);
            // TODO: probably it would bem better to have some pool of IDs by what we can
            // get them to use them in one go
            this.recordIds = new int[indexes.size()];
            for (int i = 0; i < indexes.size(); i++) {
                this.recordIds[i] = ((Integer) indexes.elementAt(i)).intValue();
            }
            for (int i = 0; i < this.transactions.length; i++) {
                // TODO: Later on we will add images here or achieve better visualisation in some other way.
                // A null image gives a text-only entry.
                append(transactions[i].describe(), null);
            }
        } catch (Exception e) {
            this.errors.push(e);
        }
    }
    
    /**
     * Returns stask of exceptions occurred.
     * @return stack of exceptions. 
     */
    public final Stack getErrors() {
        return this.errors;
    }

    /**
     * Retrieves selected transaction entity
     * @return transaction. Or null if no selected element exists.
     */
    public final Transaction getSelectedTransaction() {
        final int index;
        // transactions stays null when loading failed, and getSelectedIndex is -1 when nothing is
        // selected; both cases return null.
        if (this.transactions != null && (index = this.getSelectedIndex()) >= 0
                && index < this.transactions.length) {
            return this.transactions[this.getSelectedIndex()];
        } else {
            return null;
        }
    }

    /**
     * Get ID of transaction record
     * @return record identifier
     * @throws NoSuchElementException if no record currently selected 
     */
    public final int getSelectedRecordId() {
        final int index;
        if (this.transactions != null && (index = this.getSelectedIndex()) >= 0
                && index < this.transactions.length) {
            // Uses the same index as transactions, relying on both arrays being filled in
            // parallel.
            return this.recordIds[this.getSelectedIndex()];
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * Getting next day date following from date from which we was created.
     * 
     * @return date entity
     */
    public final Date nextDay() {
        // TODO: check correctness through daylight saving gap
        final Date result = new Date(this.date.getTime() + (long)1000 * 60 * 60
                * 24);
        // Returns a new Date exactly 24 hours later; this list's own date is not changed.
        System.out.println(result);
        return result;
    }

    /**
     * Getting previous day date, preceding date from which we was created.
     * 
     * @return date entity.
     */
    public final Date previousDay() {
        // TODO: check correctness through daylight saving gap
        final Date result = new Date(this.date.getTime() - (long)1000 * 60 * 60
                * 24);
        // Returns a new Date exactly 24 hours earlier; this list's own date is not changed.
        System.out.println(result);
        return result;
    }

    /**
     * Returns date entity, which was currently got.
     * 
     * @return date entity.
     */
    public final Date getDate() {
        return this.date;
    }
}
