package ru.ixlelia.money;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A fixed point money object, holding two digits after the decimal point.
 *
 */
public final class Money {

    /**
     * Signed count of hundredths: 12.34 is held as 1234 and -0.05 as -5.
     */
    private long cents;

    /**
     * Create a new money object with the given amount of cents.
     *
     * @param cents amount of cents
     */
    public Money(long cents) {
        this.cents = cents;
    }
    /**
     * Create a new empty money object (0.00).
     */
    public Money() {
        this(0);
    }
    /**
     * Create a new money object with the given amount. The cents byte
     * must contain a value between 0 and 99, that is, '1' would be
     * equal to '0.01' and '18' be equal to '0.18'.
     * <p>
     * The first parameter denotes the sign of the amount.
     *
     * @exception IllegalArgumentException thrown if the cents are out
     * of range or the dollars are negative
     * @param positive if true then positive, otherwise negative
     * @param dollars the dollars amount (e.g. 'X' in X.Y)
     * @param cents the cents amount (e.g. 'Y' in X.Y)
     */
    public Money(boolean positive, int dollars, byte cents) {
        // The sign comes only from positive. Dollars must not be negative and cents must be 0 to
        // 99, so (false, 3, 7) gives -307, that is -3.07.
        if (cents < 0 || cents > 99 || dollars < 0) throw new IllegalArgumentException();

        this.cents = (long) dollars * 100 + cents;
        if (!positive)
            this.cents = -this.cents;
    }

    /**
     * Returns an absolute amount of this amount.
     *
     * @return an absolute amount of this amount
     */
    public final Money abs() {
        return new Money(Math.abs(cents));
    }
    /**
     * Adds the given amount to this amount.
     *
     * @param other the amount to add
     * @return the sum
     */
    public final Money add(Money other) {
        // Returns a new object. No method changes cents after construction, so instances can be
        // shared.
        return new Money(cents + other.cents);
    }
    /**
     * Checks whether this amount is smaller than the other amount.
     *
     * @param other other amount
     */
    public final boolean isLessThan(Money other) {
        if (cents < other.cents)
            return true;
        else return false;
    }
    /**
     * Checks whether this amount is negative.
     *
     * @return whether this amount is negative
     */
    public final boolean isNegative() {
        if (cents < 0)
            return true;
        else return false;
    }
    /**
     * Write the long representation of this object to the given stream.
     *
     * @param out the stream to write to
     */
    public final void write(DataOutputStream out) throws IOException {
        // Eight bytes, big-endian, holding the signed cents.
        out.writeLong(cents);
    }

    /**
     * Returns the absolute amount of cents of this object.
     */
    public final long getAbsoluteCents() {
        return abs().cents;
    }

    /**
     * Returns a hash code for this money object.
     *
     * @return a hash code
     */
    public final int hashCode() {
        // Folds the long the same way as Long.hashCode, plus a constant, so amounts that are equal
        // also hash equal.
        return 29 * 3 + (int)(cents ^ (cents >>> 32));
    }
    /**
     * Compares the specified object with this money object for equality.
     *
     * @return true if the amounts are equal
     */
    public final boolean equals(Object o) {
        if (o instanceof Money) {
            Money m = (Money) o;
            if (m.cents == this.cents)
                return true;
            return false;
        } else return false;
    }

    /**
     * Returns a currency representation of this money object.
     *
     * @return a currency representation
     */
    public final String toString() {
        // Positive amounts get '+', negative ones '-', and zero gets no sign: 1234 gives "+12.34",
        // -5 gives "-0.05" and 0 gives "0.00".
        StringBuffer sb = new StringBuffer();

        long c = abs().cents;

        if (!(cents == 0)) {
            sb.append(cents > 0 ? '+' : '-');
        }
        sb.append(c / 100);
        sb.append('.');

        // rest is c modulo 100. Single digits get a leading zero.
        long rest = c - c / 100 * 100;
        if (rest < 10) sb.append('0');
        sb.append(Long.toString(rest));

        return sb.toString();
    }

}
