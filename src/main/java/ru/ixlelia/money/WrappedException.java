package ru.ixlelia.money;

/**
 * Checked exception raised in place of another exception.
 *
 */
final class WrappedException extends Exception {

    /**
     * The message is the given exception's text, its class and message.
     */
    public WrappedException(Exception e) {
        super(e.toString());
    }

}
