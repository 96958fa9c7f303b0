package ru.ixlelia.money;

/**
 * Thread that shows the please-wait text on the export form and runs the export.
 */
final class RefreshThread extends Thread {
	/**
	 * Parent MIDlet instance.
	 */
	private final MoneyMIDlet midlet;

	/**
	 * Creates new refresh thread with specified midlet instance.
	 * 
	 * @param midlet
	 *            Parent MIDlet instance.
	 */
	RefreshThread(MoneyMIDlet midlet) {
		this.midlet = midlet;
	}

	public final void run() {
		// Remove all items from the form and show a single message
		ConnectionForm cf = MoneyMIDlet.getExportForm(midlet);
		// Always deletes index 0 until the form is empty, then leaves message 25 as the only item.
		while (cf.size() > 0) {
			cf.delete(0);
		}
		cf.append(Messages.get(25));
		// The OK command is removed before the export starts, so it is no longer offered on the
		// form.
		MoneyMIDlet.getExportForm(midlet).removeCommand(MoneyMIDlet.getOkCommand(midlet));
		MoneyMIDlet.exportBook(midlet, MoneyMIDlet.getExportForm(midlet).getConnectionSuffix(),
				MoneyMIDlet.getExportForm(midlet).getEmail());
	}
}
