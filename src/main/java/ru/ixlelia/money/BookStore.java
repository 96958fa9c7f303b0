package ru.ixlelia.money;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Investment book possess two record stores for operation. One is for
 * transactions and another is for categories. It would be really sad to loose
 * records. So we will just keep feet, head and tail straight and leave no stone
 * unturned.
 */
public final class BookStore {
	/**
	 * Reference to RecordStore for operations with transactions.
	 */
	private RecordStore recordStore;
	/**
     * Reference to RecordStore for operations with category.
	 */
	private RecordStore categoryStore;
	/**
	 * Book name.
	 */
	private String bookName;

	/**
	 * Construct record store based on book name.
	 * 
	 * @param name
	 *            Name among what RecordStore will be properly identified.
	 * @throws RecordStoreException
	 *             If error happens during operations with Record Store.
	 */
	public BookStore(final String name) throws RecordStoreException {
		// Without this check, concatenation would silently open stores named with the text "null".
		if (name == null) {
			throw new NullPointerException();
		}
		// Both stores are created if missing. If the second open fails, close releases the first
		// before the exception is rethrown.
		try {
			this.bookName = name;
			this.recordStore = RecordStore.openRecordStore("MONEYBOOK_" + bookName,
					true);
			this.categoryStore = RecordStore.openRecordStore("MONEYCATS_" + bookName,
					true);
		} catch (final RecordStoreException e) {
			this.close();
			throw e;
		}
	}

	/**
     * Writes string to output stream.
	 */
	private static void writeString(final OutputStream os, final String s)
			throws IOException {
		// writeUTF prepends a two-byte length, which is skipped so only the encoded characters
		// reach the stream. Strings whose encoding exceeds 65535 bytes make writeUTF throw.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(s);
			final byte[] data = baos.toByteArray();
			// We won't duplicate array size along with data
			os.write(data, 2, data.length - 2);
		} finally {
			baos.close();
		}
	}

	/**
	 * Writes character to output stream.
	 */
	private static void writeChar(final OutputStream os, final char ch)
			throws IOException {
		writeString(os, new String(new char[] { ch }));
	}

	/**
	 * Packs current record store as CSV file and sends it into our server.
	 */
	public final static String uploadExport(final String bookname,
			String connectionSuffix, final String email)
			throws RecordStoreException, IOException {
		// The whole CSV is built in memory: a header row from messages 0 to 3, then one row per
		// non-deleted transaction as date;amount;note;category with quoted fields.
		final StringBuffer result = new StringBuffer();
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HttpConnection hc = null;
		OutputStream os = null;
		InputStream is = null;
		RecordEnumeration re = null;
		// This method opens its own store instance, and the finally block closes it.
		final BookStore instance = new BookStore(bookname);
		try {
			writeString(baos, '"' + Messages.get(0) + '"');
			writeChar(baos, ';');
			writeString(baos, '"' + Messages.get(1) + '"');
			writeChar(baos, ';');
			writeString(baos, '"' + Messages.get(2) + '"');
			writeChar(baos, ';');
			writeString(baos, '"' + Messages.get(3) + '"');
			writeChar(baos, '\n');

			// With no filter or comparator, rows come out in whatever order the enumeration gives.
			re = instance.recordStore.enumerateRecords(null, null, false);
			
			
			while (re.hasNextElement()) {
				Transaction transaction = instance.getTransaction(re
						.nextRecordId());
				if (!transaction.isDeleted()) {
					writeString(baos, '"' + transaction.formatDate() + '"');
					writeChar(baos, ';');
					writeString(baos, '"' + transaction.getAmount().toString() + '"');
					writeChar(baos, ';');
					// Note could be null
					if (transaction.getNote() != null) {
						writeString(baos, '"' + transaction.getNote() + '"');
					}
					writeChar(baos, ';');
					// Only ids above 0 are looked up. Otherwise the field is left empty, and the
					// newline still ends the row.
					if (transaction.getCategoryId() > 0) {
						NamedNote category = 
							instance.getCategory(transaction.getCategoryId());
						writeString(baos, '"' + category.getName() + '"');
					}
					// If something is wrong it will throw IOException
					writeChar(baos, '\n');
				}
			}

			byte[] csv = baos.toByteArray();

			baos.close();

			// connectionSuffix is appended verbatim after the path; null means no suffix.
			if (connectionSuffix == null) {
				connectionSuffix = "";
			}
			// The system property money.export.url, where set, is the address posted to.
			String url = System.getProperty("money.export.url");
			if (url == null) {
				url = "https://export.example/money/export2.php";
			}

			hc = (HttpConnection) Connector.open(url + connectionSuffix);
			hc.setRequestMethod(HttpConnection.POST);
			hc.setRequestProperty("User-Agent", "Money ");
			hc.setRequestProperty("Content-Type", "text/csv");
			// The length comes from the finished byte array, so it matches the body exactly.
			hc.setRequestProperty("Content-Length", Integer.toString(csv.length));
			hc.setRequestProperty("Money-Language", System
					.getProperty("microedition.locale"));
			hc.setRequestProperty("Money-Email", email);
			os = hc.openOutputStream();
			os.write(csv);
			final int rc;
			// Any status other than 200 becomes an IOException carrying the code and message.
			if ((rc = hc.getResponseCode()) != HttpConnection.HTTP_OK) {
				throw new IOException("Bad server response: " + rc
						+ ": "
						+ hc.getResponseMessage());
			}
			is = hc.openInputStream();
			int len;

			// Each byte is cast to a char on its own, so only single-byte text comes back
			// unchanged.
			while ((len = is.read()) != -1) {
				result.append((char) len);
			}
		} finally {
			// Each resource is released only if it was opened, and the store is closed last
			// whatever failed: a failed close of the connection's streams or of the connection
			// itself skips none of the rest.
			if (re != null) {
				re.destroy();
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (final IOException e) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (final IOException e) {
			}
			try {
				if (hc != null) {
					hc.close();
				}
			} catch (final IOException e) {
			}
			instance.close();
		}

		return result.toString();
	}

	/**
	 * Lists all books stored in this database. TODO: that will be better to
	 * separate list of books and list of categories.
	 * 
	 * @return string array, where each element means one record store name.
	 */
	public final static String[] listBooks() {
		final String[] stores;
		// listRecordStores returns null when the suite has no stores; that case is mapped to an
		// empty array.
		if ((stores = RecordStore.listRecordStores()) == null) {
			return new String[] {};
		} else {
			final Vector result = new Vector();
			for (int i = 0; i < stores.length; i++) {
				// Only transaction stores are listed, and the prefix is stripped to give book
				// names.
				if (stores[i].startsWith("MONEYBOOK_")) {
					result.addElement(stores[i].substring("MONEYBOOK_".length()));
				}
			}
			final String[] strings = new String[result.size()];
			for (int i = 0; i < result.size(); i++) {
				strings[i] = (String) result.elementAt(i);
			}
			return strings;
		}
	}

	/**
	 * Returns name of book store attached this store instance.
	 * 
	 * @return store name.
	 */
	public final String getName() {
		return this.bookName;
	}

	/**
	 * Returns actual category count of this store.
	 */
	public final int getCategoryCount() throws RecordStoreException {
		// Fields are null after close, and any use after that throws RecordStoreException.
		if (this.categoryStore == null) {
			throw new RecordStoreException();
		}
		return this.categoryStore.getNumRecords();
	}

	/**
     * Adds one more category into store.
     * @param category Category note entity.
     * @return identifier of category inserted. 
	 */
	public final int addCategory(final NamedNote category) throws RecordStoreException {
		if (this.categoryStore == null) {
			throw new RecordStoreException();
		}
		final byte[] data = category.serialize();
		// Returns the record id the store assigned, which getCategory takes.
		return this.categoryStore.addRecord(data, 0, data.length);
	}

	/**
     * Add one more transaction into store.
     * @param transaction Transaction entity.
     * @return identifier of transaction inserted.
	 */
	public final int addTransaction(final Transaction transaction)
			throws RecordStoreException, IOException {
		if (this.recordStore == null) {
			throw new RecordStoreException();
		}
		final byte[] data = transaction.toBytes();
		return this.recordStore.addRecord(data, 0, data.length);
	}

	/**
	 * Updates contents of existing transaction record.
	 * 
	 * @param recordId
	 *            Identifier of transaction, which wish to be updated.
	 */
	public final void updateTransaction(final int recordId, final Transaction t)
			throws RecordStoreException, IOException {
		if (this.recordStore == null) {
			throw new RecordStoreException();
		}
		final byte[] data = t.toBytes();
		// setRecord replaces the whole record with the new bytes.
		this.recordStore.setRecord(recordId, data, 0, data.length);
	}

	/**
	 * Stops all cooperation with store and releases all cached resources.
	 */
	public final void close() throws RecordStoreException {
		// Fields are nulled after closing, so a second call does nothing.
		if (this.recordStore != null) {
			this.recordStore.closeRecordStore();
			this.recordStore = null;
		}

		if (this.categoryStore != null) {
			this.categoryStore.closeRecordStore();
			this.categoryStore = null;
		}
	}

	/**
	 * Retrieves category entity for specified category identifier.
	 * 
	 * @param categoryId
	 *            Category identifier.
	 * @return category entity.
	 */
	public final NamedNote getCategory(final int categoryId)
			throws RecordStoreException, IOException {
		if (this.categoryStore == null) {
			throw new RecordStoreException();
		}
		final byte[] data = this.categoryStore.getRecord(categoryId);
		return NamedNote.deserialize(data);
	}

	/**
	 * Retrieves transaction entity for specifued record identifier.
	 * 
	 * @param recordId
	 *            Record identifier.
	 * @return transaction entity.
	 */
	public final Transaction getTransaction(final int recordId)
			throws RecordStoreException, IOException {
		if (this.recordStore == null) {
			throw new RecordStoreException();
		}
		final byte[] data = this.recordStore.getRecord(recordId);
		final Transaction result = Transaction.fromBytes(data, this);
		return result;
	}

	/**
	 * Retrieves all transactions, which are included by period of time.
	 * 
	 * @param date_start
	 *            Period start
	 * @param date_finish
	 *            Period finish
	 * @param recordIds
	 *            optional parameter, used to store found record identifiers.
	 *            Specify null if you wish to ignore this feature. Each integer
	 *            object added to this Vector will represent one transaction
	 *            record identifier.
	 * @return set of transactions found by date criteria.
	 * @throws RecordStoreException
	 *             In case of any failure.
	 */
	public final Transaction[] findTransactions(final long date_start,
			final long date_finish, final Vector recordIds,
			final boolean arr_arg)
			throws RecordStoreException, IOException {

		final Vector arr = new Vector();
		if (this.recordStore == null) {
			throw new RecordStoreException();
		}
		// Record ids are visited from the record count down to 1, so results and recordIds come
		// out highest id first.
		int rcnt = this.recordStore.getNumRecords();
		while (rcnt > 0) {
			Transaction t = getTransaction(rcnt);
			if (!t.isDeleted()) {
				long date = t.getDate();
				// Both period bounds are inclusive.
				if (date >= date_start && date <= date_finish) {
					arr.addElement(t);
					if (recordIds != null) {
						recordIds.addElement(new Integer(rcnt));
					}
				}
			}
			rcnt--;
		}
		final Transaction[] result = new Transaction[arr.size()];
		for (int i = 0; i < arr.size(); i++) {
			result[i] = (Transaction) arr.elementAt(i);
		}
		return result;
	}
}
