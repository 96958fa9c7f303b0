package ru.ixlelia.money;

/**
 * Thread whose only work is updating the midlet's ticker.
 */
final class MidletStartThread extends Thread {
	/**
	 * Parent midlet instance.
	 */
	private final MoneyMIDlet midlet;

	/**
	 * Creates new Midlet start thread with specified MIDlet instance.
	 * 
	 * @param midlet
	 *            Parent midlet instance.
	 */
	MidletStartThread(MoneyMIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Thread work. Updates ticker.
	 */
	public final void run() {
		MoneyMIDlet.updateTicker(midlet);
	}
}
