package ru.ixlelia.money;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Background thread that fills the canvas with one bar per day from the canvas start date up to
 * its end date, scaled to half the canvas height.
 */
final class GraphLoader extends Thread {
	/**
	 * Холст на котором будет рисоваться график.
	 */
	private final BarChartCanvas canvas;
	/**
	 * Конструктор.
	 * 
	 * @param c
	 *            Холст на котором будет рисоваться график.
	 */
	GraphLoader(final BarChartCanvas c) {
		this.canvas = c;
	}
	/**
	 * Выполняет работу по загрузке информации из хранилища и подготовки значений.
	 */
	public final void run() {
		// Массив для хранения значений по дням
		final Vector dayValues = new Vector();
		// Суммировщик для получения значений.
		final Summarizer summarizer = new Summarizer(BarChartCanvas.getStore(this.canvas));
		// Дата начала запроса
		final Calendar day;
		(day = Calendar.getInstance()).setTime(BarChartCanvas.readStartDate(this.canvas));

		// Максимум в массиве
		Money max = new Money();
		// Steps in fixed 24-hour intervals, and the end date is exclusive, so a start equal to the
		// end gives no bars.
		while (day.getTime().getTime() < BarChartCanvas
				.readEndDate(this.canvas).getTime()) {
			// Placeholder, который будет помещен на местро
			// если значения еще никто не подготовил
			final Money placeholder = new Money();
			// Запрос значений за один день
			Money dayTotal = placeholder;
			// On a store failure the day keeps the zero placeholder, so there is still exactly one
			// value per day.
			try {
				dayTotal = summarizer.dayTotal(day.getTime());
			} catch (final RecordStoreException rse) {
			    // This may happen that record store does not exist.
			    // We want to ignore this situation and recover gracefully.
			} catch (final IOException ioe) {
                // This may happen that we have not enough memory to open record store.
                // We want to ignore this situation and recover gracefully.
			}
			// если значение больше, чем мы получили ранее, запоминаем
			if (max.isLessThan(dayTotal.abs())) {
				max = dayTotal.abs();
			}
			// помещаем значение в кэш
			dayValues.addElement(dayTotal);
			// переходим к следующему дню
			day.setTime(new Date(day.getTime().getTime() + (long) 24 * 60 * 60 * 1000));
		}

		// вычисляем соотношение высоты холста к числу, которое мы будем на него отображать
		final long halfHeight = canvas.getHeight() / 2;
		// Largest absolute daily total in cents; it is zero when every day is empty, and that case
		// is handled below to avoid dividing by zero.
		final long maxCents = max.getAbsoluteCents();

		// Under the canvas lock, so that setRange cannot run in between: a loader that setRange
		// has replaced publishes nothing.
		synchronized (this.canvas) {
			if (BarChartCanvas.readLoader(this.canvas) != this) {
				return;
			}
			// чистим старые значение
			BarChartCanvas.setValues(this.canvas, new Vector());
			for (int i = 0; i < dayValues.size(); i++) {
				// запрашиваем полученные из хранилища значения и отображаем их на холсте
				final Money dayTotal = (Money) dayValues.elementAt(i);
				// Example: half height 100, max 5000 cents, day -2500 cents gives 50, stored as -50.
				// The value never exceeds half the height, so the int cast cannot overflow.
				final long value = maxCents != 0 ? dayTotal.getAbsoluteCents() * halfHeight
						/ maxCents : 0;
				BarChartCanvas.readValues(this.canvas).addElement(
						new Integer((dayTotal.isNegative() ? -1 : 1) * (int) value));
			}
			// фиксируем сам факт, что все загружено и перерисовываемся
			BarChartCanvas.setLoaded(this.canvas, true);
		}
		// Loaded is set before the repaint is requested, so that repaint draws the completed list.
		this.canvas.repaint();
	}
}
