package ru.ixlelia.money;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

/**
 * This class provides summaries and statistical calculations.
 */
public final class Summarizer {
	/**
	 * Bookkeeping store for performing calculations.
	 */
	private BookStore store;

	/**
	 * Creates new module for values calculation
	 * 
	 * @param s
	 *            Book store for caching
	 */
	public Summarizer(final BookStore s) {
		this.store = s;
	}

	/**
	 * Calculates total money amount for specified period of time
	 * 
	 * @param start
	 *            Date for period start.
	 * @param finish
	 *            Date for period finish.
	 * @return Money entity. Positive value in Money means you are consuming and
	 *         you earned someging. Negative value means you spent more.
	 * @throws RecordStoreException
	 *             Could be thrown if record found is broken or operation cannot
	 *             be completed.
	 */
	public final Money totalBetween(final long start,
	        final long finish)
			throws RecordStoreException, IOException {
		// Net sum of all non-deleted transactions dated within [start, finish], both ends
		// inclusive. Income adds and spending subtracts.
		Money total = new Money();
		final Transaction[] results;
		results = this.store.findTransactions(start, finish, null, true);
		for (int i = 0; i < results.length; i++) {
			total = total.add(results[i].getAmount());
		}
		return total;
	}

	/*
	 * Этот метод вычисляет суммы по категориям. Stores category identifiers by
	 * Integer keys Stores result money amounts for appropriate category Then
	 * value could be accessed by category identifier, for example: @code
	 * totalsByCategory.get(new Integer(1)); @endcode
	 */
	public final Hashtable categoryTotals(final long start,
			final long finish) throws RecordStoreException, IOException {
		// Only negative amounts are summed, per category. A category absent from the result had no
		// spending in the range, and id 0 gets its own key.
		final SortedHashtable totalsByCategory = new SortedHashtable();
		final Transaction[] results;
		results = this.store.findTransactions(start,
				finish, null, true);
		for (int i = 0; i < results.length; i++) {
			if (results[i].getAmount().isNegative()) {
				final int catId = results[i].getCategoryId();
				final Integer key = new Integer(catId);
				if (totalsByCategory.get(key) != null) {
					totalsByCategory.put(key, ((Money) totalsByCategory.get(key))
							.add(results[i].getAmount()));
				} else {
					// The first amount for a category is stored as it is; later ones are combined
					// with add.
					totalsByCategory.put(key, results[i].getAmount());
				}
			}
		}
		return totalsByCategory;

	}

	/*
	 * This function returns start date and finish date for given month.
	 * Results are set to starttime and finishtime parameters.
	 */
	public final static void monthRange(final Date month,
			final Date starttime, final Date finishtime) {
		// Start becomes midnight of the first day and finish becomes 23:59:59.999 of the last day.
		// Both results are written into the caller's Date objects.
		final Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(month);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		final int mon = calendar.get(Calendar.MONTH);
		final long starttimeVal = calendar.getTime().getTime();

		// The default of 30 covers April, June, September and November.
		int daysInMonth = 30;
		switch (mon) {
		case Calendar.JANUARY:
		case Calendar.MARCH:
		case Calendar.MAY:
		case Calendar.JULY:
		case Calendar.AUGUST:
		case Calendar.OCTOBER:
		case Calendar.DECEMBER:
			daysInMonth = 31;
			break;
		case Calendar.FEBRUARY:
			daysInMonth = 28;
			final int year = calendar.get(Calendar.YEAR);
			final boolean isLeap;
			isLeap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
			if (isLeap) {
				daysInMonth = 29;
			}
			break;
		default:
			break;
		}

		// The same calendar is reused, so year and month stay the same and only the day and time
		// move to the month's last instant.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		calendar.set(Calendar.DAY_OF_MONTH, daysInMonth);

		final long finishtimeVal = calendar.getTime().getTime();

		starttime.setTime(starttimeVal);
		finishtime.setTime(finishtimeVal);
	}

	/*
	 * Calculated total for one single day.
	 */
	public final Money dayTotal(Date day)
			throws RecordStoreException, IOException {
		// Day bounds run from 00:00:00.000 to 23:59:59.999 in the default time zone, and both ends
		// are inclusive.
		final Date finishTime, startTime;
		finishTime = new Date();
		startTime = new Date();
		final Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(day);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		startTime.setTime(calendar.getTime().getTime());
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		finishTime.setTime(calendar.getTime().getTime());
		return totalBetween(startTime.getTime(), finishTime.getTime());
	}

	/*
	 * This function gives previous month for given in basemonth parameter.
	 */
	public final void previousMonth(final Date basemonth,
			final Date starttime, final Date finishtime) {
		final Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(basemonth);
		// 28 days guarantees us that next month will not skip some month.
		if (calendar.get(Calendar.DAY_OF_MONTH) > 28) {
			calendar.set(Calendar.DAY_OF_MONTH, 28);
		}
		final int monthNumber = calendar.get(Calendar.MONTH);
		switch (monthNumber) {
		case Calendar.JANUARY:
			// January wraps to December of the previous year.
			calendar.set(Calendar.MONTH, Calendar.DECEMBER);
			// Small hack to take previous year
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
			break;
		default:
			calendar.set(Calendar.MONTH, monthNumber - 1);
			break;
		}
		Date previousTime;
		previousTime = calendar.getTime();
		// basemonth itself is left unchanged, unlike nextMonth.
		monthRange(previousTime, starttime, finishtime);

	}

	/*
	 * This function gives next month for given in newmonth parameter.
	 */
	public final void nextMonth(final Date newmonth, final Date starttime,
			final Date finishtime) {
		final Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(newmonth);
		// 28 days guarantees us that next month will not skip some month.
		if (calendar.get(Calendar.DAY_OF_MONTH) > 28) {
			calendar.set(Calendar.DAY_OF_MONTH, 28);
		}
		final int monthNumber = calendar.get(Calendar.MONTH);
		switch (monthNumber) {
		case Calendar.DECEMBER:
			calendar.set(Calendar.MONTH, Calendar.JANUARY);
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
			break;
		default:
			calendar.set(Calendar.MONTH, monthNumber + 1);
			break;
		}
		// newmonth is advanced in place with its day clamped to at most 28, so repeated calls keep
		// stepping forward one month.
		newmonth.setTime(calendar.getTime().getTime());
		monthRange(calendar.getTime(), starttime, finishtime);
	}

}
