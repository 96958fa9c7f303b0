package ru.ixlelia.money;

/**
 * This thread is started by OK on the repeat form.
 */
final class MidletInitThread extends Thread {
	/**
	 * Parent midlet instance.
	 */
	private final MoneyMIDlet midlet;

	/**
	 * Create thread with parent midlet instance specified.
	 * 
	 * @param midlet
	 *            Parent midlet instance.
	 */
	MidletInitThread(MoneyMIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Generates the repeated entries, then, unless cancelled, opens today's view.
	 */
	public final void run() {
		// Hands a StoreUpdateTask built with this thread to the repeat form; this runs on this
		// thread, not on the caller that started it.
		MoneyMIDlet.getRepeatForm(midlet).generate(new StoreUpdateTask(this));
	}

	/**
	 * Getter for parent midlet instance.
	 * 
	 * @param t
	 *            thread instance
	 */
	final static MoneyMIDlet getMidlet(MidletInitThread t) {
		// Static accessor for the midlet field, taking the thread instance as its argument.
		return t.midlet;
	}
}
