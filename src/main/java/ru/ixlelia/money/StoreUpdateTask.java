package ru.ixlelia.money;

import java.util.Date;

/**
 * The StoreUpdateTask opens the book at the current date and shows a message.
 */
final class StoreUpdateTask implements Runnable {

    StoreUpdateTask(MidletInitThread owner) {
        this.owner = owner;
    }

    /**
     * Opens the book at the current time, then shows message 45 together with the book view. This
     * runs on whichever thread executes this Runnable.
     */
    public final void run() {
        MoneyMIDlet.openBookAt(MidletInitThread.getMidlet(owner), new Date());
        MoneyMIDlet.showMessageOn(
                MidletInitThread.getMidlet(owner),
                Messages.getString(45),
                MoneyMIDlet.getBookView(MidletInitThread.getMidlet(owner)));
    }

    private final MidletInitThread owner;

}
