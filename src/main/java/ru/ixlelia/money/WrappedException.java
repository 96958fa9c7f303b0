package ru.ixlelia.money;

/**
 * Checked exception raised in place of another exception.
 *
 */
final class WrappedException extends Exception {

    /**
     * The given exception is not kept. This exception carries no message and no cause.
     */
    public WrappedException(Exception e) {
    }

}
