package ru.ixlelia.money;

/**
 * This thread is started on midlet startup.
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
	 * Performs midlet startup work. Start updating book store.
	 */
	public final void run() {
		// Hands a StoreUpdateTask built with this thread to the detail form; this runs on this
		// thread, not on the caller that started it.
		MoneyMIDlet.getDetailForm(midlet).generate(new StoreUpdateTask(this));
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
