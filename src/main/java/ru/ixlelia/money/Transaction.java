package ru.ixlelia.money;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * One single transaction.
 * Transaction occurs when money incoming or outgoing.
 */
public final class Transaction {
    /**
     * Is transaction marked as deleted.
     */
    private boolean deleted;
    /**
     * Transaction amount. Positive values means income. Negative means outcome.
     */
    private Money amount;
    /**
     * Category identifier. 
     */
    private int categoryId;
    /**
     * Transaction date. 
     */
    private long date;
    /**
     * Some note.
     */
    private String note;
    /**
     * Store, where this transaction resides.
     */
    private BookStore store;
    
    /**
     * Converts this transaction to array of bytes which can be included in record store.
     * @return array of bytes with serialized data about transaction.
     */
    public final byte[] toBytes() throws IOException {
        // Field order is boolean, amount, int category, long date, UTF note, and fromBytes must
        // read in the same order. fromBytes reads the amount with readLong, so this layout depends
        // on Money.write writing a single long.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(this.deleted);
            this.amount.write(dos);
            dos.writeInt(this.categoryId);
            dos.writeLong(this.date);
            // The note is never null here because the constructor replaces null with an empty
            // string.
            dos.writeUTF(this.note);
            return baos.toByteArray();
        } finally {
            dos.close();
        }
    }

    /**
     * Create transaction from serialized data array.
     * @param data array of data.
     * @param bs Store from which data was received. It is important for correct operation with categories.
     * @return freshly minted transaction entity.
     */
	public final static Transaction fromBytes(final byte[] data, final BookStore bs)
			throws IOException {
		final DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(data));
		try {
			// A record shorter than this layout throws EOFException, which is an IOException.
			// Extra trailing bytes are ignored.
			boolean deleted = dis.readBoolean();
			Money amount = new Money(dis.readLong());
			int catid = dis.readInt();
			long date = dis.readLong();
			String note = dis.readUTF();
			return new Transaction(deleted, amount, catid, date,
					note, bs);
		} finally {
			dis.close();
		}
	}

	/**
	 * Creates new bookkeeping transaction.
	 * @param deleted Flag of deleted records. Such records should be cleaned up before export or analysis.
	 * @param amount Money amount.
	 * @param categoryId Category identifier
	 * @param date Transaction date
	 * @param note Transaction note, which could be set by user. Could be null.
	 * @param store Store object, to which this transaction is related to.
	 */
	public Transaction(final boolean deleted, final Money amount,
			final int categoryId, final long date, final String note,
			final BookStore store) {
		super();
		final String note2;
		// Null notes become empty, so serialization and describe never see null.
		if (note == null) {
			note2 = "";
		} else {
			note2 = note;
		}

		Money amount2;
		if (amount != null) {
		    // TODO: check if we actually should clone this.
			amount2 = amount;
		} else {
			// A missing amount becomes a zero Money, so getAmount never returns null.
			amount2 = new Money();
		}
		this.deleted = deleted;
		this.amount = amount2;
		this.categoryId = categoryId;
		this.date = date;
		this.note = note2;
		this.store = store;
	}

	/**
	 * Returnes current amount attached to this bookkeeping transaction.
	 * @return Money object reference.
	 */
	public final Money getAmount() {
		return amount;
	}

	/**
	 * Returnes current category identifier.
	 * @return category identifier.
	 */
	public final int getCategoryId() {
		return categoryId;
	}

	/**
	 * Returnes current date attached to this bookkeeping transaction.
	 * @return date entity.
	 */
	public final long getDate() {
		return date;
	}

	/**
	 * Return date as string for user display. 
	 * @return date string.
	 */
	public final String formatDate() {
		// Output format is yyyy/MM/dd HH:mm:ss in the device default time zone. Month 3 becomes
		// "03"; the year is not padded.
		String output = "";
		final Calendar calendar;
		(calendar = Calendar.getInstance()).setTime(new Date(this.date));
		final int year = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, hence the +1.
		final int month = calendar.get(Calendar.MONTH) + 1;
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		final int second = calendar.get(Calendar.SECOND);
		output += Integer.toString(year);
		output += '/';
		if (month < 10) {
			output += '0';
		}
		output += Integer.toString(month);
		output += '/';
		if (day < 10) {
			output += '0';
		}
		output += Integer.toString(day);
		output += ' ';
		if (hour < 10) {
			output += '0';
		}
		output += Integer.toString(hour);
		output += ':';
		if (minute < 10) {
			output += '0';
		}
		output += Integer.toString(minute);
		output += ':';
		if (second < 10) {
			output += '0';
		}
		output += Integer.toString(second);
		return output;
	}

	/**
	 * Returnes current note attached to this bookkeeping transaction.
	 * 
	 * @return string note.
	 */
	public final String getNote() {
		return note;
	}

	/**
	 * Get store associated with this transaction
	 * 
	 * @return store entity.
	 */
	public final BookStore getStore() {
		return store;
	}

	/**
	 * Is this record was deleted or not.
	 * 
	 * @return deletion mark.
	 */
	public final boolean isDeleted() {
		return deleted;
	}

	/**
	 * Gets short transaction description
	 * 
	 * @return transaction text representation
	 * @throws WrappedException
	 *             if any error occurs during string creation.
	 */
	public final String describe() throws WrappedException {
		// Any failure, including the category lookup, is wrapped so callers deal with a single
		// exception type.
		try {
			String result = "";
			final int hour;
			final int minute;
			final Calendar calendar;
			(calendar = Calendar.getInstance()).setTime(new Date(this.date));
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			if (hour < 10) {
				result += '0';
			}
			result += Integer.toString(hour);
			result += ':';
			if (minute < 10) {
				result += '0';
			}
			result += Integer.toString(minute);
			result += ' ';
			result += this.amount.toString();
			result += "y.e.";
			result += " - ";
			result += this.note;
			// Category id 0 means no category. Other ids are read from the store on every call.
			if (this.categoryId != 0) {
				result += " [";
				result += this.store.getCategory(this.categoryId).getName();
				result += "]";
			}

			return result;
		} catch (Exception e) {
			throw new WrappedException(e);
		}
	}

	/**
	 * Marks transaction as deleted, or with false as not deleted.
	 */
	public final void setDeleted(final boolean d) {
		this.deleted = d;
	}
}
