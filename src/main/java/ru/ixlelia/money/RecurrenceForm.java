/*
 * Lets the user copy one transaction onto later dates. The form offers a repeat mode, a set of
 * weekdays and an end date; generate then walks day by day from the source date and stores a copy
 * for each day the mode selects, while a gauge shows progress. itemStateChanged keeps the weekday
 * choices on screen only for the weekday mode. cancel sets a flag that generate checks on every
 * day step, which also keeps the completion callback from running.
 */
package ru.ixlelia.money;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * The RecurrenceForm provides an UI for generating transactions to span a
 * given time range.
 */
public final class RecurrenceForm extends Form implements ItemStateListener {

    /**
     * Creates a new instance of RecurrenceForm
     *
     * @param source the transaction to copy
     */
    public RecurrenceForm(Transaction source) {
        super(Messages.getString(49));
        this.source = source;

        // Index 0 is the chosen-weekdays mode, 1 repeats on the source's weekday, 2 on the
        // source's day of the month; generate and itemStateChanged switch on these indexes.
        repeatMode = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
        repeatMode.append(Messages.getString(50), null);
        repeatMode.append(Messages.getString(51), null);
        repeatMode.append(Messages.getString(52), null);
        repeatMode.setSelectedIndex(0, true);
        append(repeatMode);

        // Choice order matters: generate reads flag 0 as Monday through flag 6 as Sunday.
        weekdays = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        weekdays.append(Messages.getString(54), null);
        weekdays.append(Messages.getString(55), null);
        weekdays.append(Messages.getString(56), null);
        weekdays.append(Messages.getString(57), null);
        weekdays.append(Messages.getString(58), null);
        weekdays.append(Messages.getString(59), null);
        weekdays.append(Messages.getString(60), null);
        for (int i = 0; i < weekdays.size(); i++)
            weekdays.setSelectedIndex(i, true);
        append(weekdays);

        endDateField = new DateField(Messages.getString(61),
                DateField.DATE);
        endDateField.setDate(new Date());
        append(endDateField);

        progressGauge = new Gauge(Messages.getString(25),
                false, 99, 0);

        setItemStateListener(this);
    }

    /**
     * Flags the generation as cancelled.
     */
    public final void cancel() {
        this.cancelled = true;
    }

    /**
     * Generates the actual records.
     *
     * @param r this will be run once the generation has
     * completed
     */
    public final void generate(Runnable r) {
        Calendar calSource = Calendar.getInstance();
        calSource.setTime(new Date(source.getDate()));

        Calendar calCurrent = Calendar.getInstance();
        calCurrent.setTime(new Date(source.getDate()));

        Calendar calFinal = Calendar.getInstance();
        calFinal.setTime(endDateField.getDate());

        boolean[] days = null;
        // diff is the full span in milliseconds from the source moment to the chosen end date; the
        // progress step divides by it.
        long diff = calFinal.getTime().getTime() - calSource.getTime().getTime();

        // now remove all elements from the form...
        while (size() > 0) delete(0);
        // ...and add the progress bar
        append(progressGauge);
        Thread.yield();

        // The end test comes before the one-day step, so the source date itself is never copied,
        // and the day handled in the last pass can lie on or after the end date.
        while (calCurrent.before(calFinal) && !cancelled) {
            // advance by one day
            calCurrent.setTime(new Date(calCurrent.getTime().getTime() + 86400 * 1000));

            System.out.println(calCurrent.getTime() + " " + calFinal.getTime());

            switch (repeatMode.getSelectedIndex()) {
                case 0:
                    // Weekday flags are read once, on the first pass, and reused for every later
                    // day.
                    if (days == null) {
                        days = new boolean[weekdays.size()];
                        weekdays.getSelectedFlags(days);
                    }

                    if (days[0] && calCurrent.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
                        addRecord(calCurrent);
                    else if (days[1] && calCurrent.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
                        addRecord(calCurrent);
                    else if (days[2] && calCurrent.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
                        addRecord(calCurrent);
                    else if (days[3] && calCurrent.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
                        addRecord(calCurrent);
                    else if (days[4] && calCurrent.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
                        addRecord(calCurrent);
                    else if (days[5] && calCurrent.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                        addRecord(calCurrent);
                    else if (days[6] && calCurrent.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                        addRecord(calCurrent);
                    break;
                case 1:
                    if (calSource.get(Calendar.DAY_OF_WEEK) == calCurrent.get(Calendar.DAY_OF_WEEK))
                        addRecord(calCurrent);
                    break;
                case 2:
                    if (calSource.get(Calendar.DATE) == calCurrent.get(Calendar.DATE))
                        addRecord(calCurrent);
                    break;
            }

            // Progress is elapsed span over full span in percent: 5 of 10 days gives 50. A zero
            // span is skipped to avoid dividing by zero.
            if (diff != 0) {
                long newDiff = calCurrent.getTime().getTime() - calSource.getTime().getTime();
                progressGauge.setValue((int) (newDiff * 100 / diff));
                Thread.yield();
            }
        }

        // The callback runs only when the walk ended by reaching the end date, not by cancel.
        if (!cancelled)
            r.run();
    }

    /**
     * Reacts properly on UI changes.
     *
     * @param item the item to react on
     */
    public final void itemStateChanged(Item item) {
        // Items are repeat mode, weekdays and end date, so size 3 means the weekday list is shown
        // at index 1 and size 2 means it is hidden; the size checks stop a second insert or
        // delete.
        if (item == repeatMode) {
            switch (repeatMode.getSelectedIndex()) {
                case 0:
                    if (size() == 2)
                        insert(1, weekdays);
                    break;
                case 1:
                case 2:
                    if (size() == 3)
                        delete(1);
                    break;
            }
        }
    }

    private void addRecord(Calendar c) {
        // The copy keeps the source's deleted flag, amount, category, note and store and takes
        // only the new date; a failed add skips that date and the walk goes on.
        try {
            source.getStore().addTransaction(new Transaction(source.isDeleted(),
                    source.getAmount(), source.getCategoryId(),
                    c.getTime().getTime(), source.getNote(), source.getStore()));
        } catch (Exception e) {
            // the record for this date is skipped
        }
    }

    private Transaction source;
    private ChoiceGroup repeatMode;
    private ChoiceGroup weekdays;
    private DateField endDateField;
    /**
     * Set by cancel and never cleared, so after a cancel this form generates nothing more.
     */
    private boolean cancelled;
    private Gauge progressGauge;

}
