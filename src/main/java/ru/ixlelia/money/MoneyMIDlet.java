/*
 * Runs a money-book application on a MIDP phone: a list of books, each book's transactions day by
 * day, an entry editor, monthly bar and pie reports, export, recurrence and book deletion.
 * commandAction is the single entry point for user input and dispatches on which screen raised the
 * command. Screens are rebuilt rather than reused: each show method detaches the previous
 * instance, creates a fresh one, wires in the shared ticker, this listener and the long-lived
 * Command objects, then makes it current. State shared across screens is the open BookStore in
 * currentBook, the current bookView and the ticker. Package-private static helpers that take the
 * instance give other classes in the package access to its private members.
 */
package ru.ixlelia.money;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ResourceStrings;

/**
 * 
 * MoneyMIDlet is responsible for handling UI things.
 * 
 * 
 */
public class MoneyMIDlet extends MIDlet implements CommandListener {
	/**
	 * Prefix of the default ticker text.
	 */
	public static final String PROGRAM_TITLE = "Money ";

	// ui
	private Display display;

	/**
	 * Root screen listing the book names from BookStore.listBooks(); rebuilt on every return to
	 * it.
	 */
	private List bookList;
	private List reportMenu;

	private TextBox nameBox;
	/**
	 * Day view of currentBook; its date and selection feed mark-done, edit, repeat, copy and the
	 * return from reports.
	 */
	private TransactionList bookView;
	/**
	 * Editor for a new or existing transaction; whichever it is, its OK handler reads
	 * getOriginal() to decide between add and update.
	 */
	private TransactionForm entryEditor;

	private PieChartCanvas statsView;
	private BarChartCanvas summaryView;

	/**
	 * One ticker object shared by every screen, so updating its text changes what all screens
	 * show; it starts as PROGRAM_TITLE plus the MIDlet-Version property.
	 */
	private Ticker ticker;

	/**
	 * Lets startApp build the book list only on the first call, so resuming after pauseApp keeps
	 * the current screen.
	 */
	private boolean firstStart = true;

	// commands
	private Command exitCommand;
	private Command backCommand;
	private Command okCommand;
	private Command newBookCommand;
	private Command reportCommand;
	private Command exportCommand;
	private Command deleteBookCommand;

	private Command closeBookCommand;
	private Command addEntryCommand;
	private Command markDoneCommand;
	private Command editEntryCommand;

	private Command repeatCommand;

	private Command copyEntryCommand;

	private Command nextDayCommand;
	private Command previousDayCommand;
	private Command pickDateCommand;

	private Command showLegendCommand;
	private Command hideLegendCommand;

	/**
	 * Store of the open book; null while the book list is showing, set on open or create and
	 * cleared on close.
	 */
	private BookStore currentBook = null;

	private ConnectionForm exportForm;

	private RecurrenceForm repeatForm;

	private Command prevPeriodCommand;
	private Command nextPeriodCommand;
/**
 * Confirmation screen for deleting the book selected in bookList.
 */
private Form deleteForm;
	private Command confirmDeleteCommand;
	private Command cancelDeleteCommand;
	private Form dateForm;
	/**
	 * Survives rebuilds of dateForm so the next pick starts from the date chosen last time instead
	 * of today.
	 */
	private DateField dateField;

	/**
	 * Constructor
	 */
	public MoneyMIDlet() {
		// Resources are loaded before any Messages.get call below builds command labels.
		ResourceStrings.loadResources("money");

		display = Display.getDisplay(this);

		// The commands are created once and reused by every rebuilt screen, which lets
		// removeCommand and the identity checks in commandAction compare against the same objects;
		// the third argument orders commands of the same type in the menu, lower first.
		newBookCommand = new Command(Messages.get(4), Command.SCREEN, 10);

		exitCommand = new Command(Messages.get(5), Command.EXIT, 99);
		okCommand = new Command(Messages.get(6), Command.OK, 0);
		backCommand = new Command(Messages.get(7), Command.CANCEL, 0);
		closeBookCommand = new Command(Messages.get(8), Command.BACK, 98);

		addEntryCommand = new Command(Messages.get(9), Command.SCREEN, 11);
		markDoneCommand = new Command(Messages.get(10), Command.SCREEN, 12);
		editEntryCommand = new Command(Messages.get(28), Command.SCREEN, 13);

		nextDayCommand = new Command(Messages.get(11), Command.SCREEN, 15);
		previousDayCommand = new Command(Messages.get(12), Command.SCREEN, 14);
		pickDateCommand = new Command(Messages.get(73), Command.SCREEN, 16);

		repeatCommand = new Command(Messages.get(49), Command.SCREEN, 17);

		copyEntryCommand = new Command(Messages.get(74), Command.SCREEN, 18);

		reportCommand = new Command(Messages.get(13), Command.SCREEN, 19);

		exportCommand = new Command(Messages.get(14), Command.SCREEN, 20);
		deleteBookCommand = new Command(Messages.get(15), Command.SCREEN, 21);

		showLegendCommand = new Command(Messages.get(47), Command.SCREEN, 22);
		hideLegendCommand = new Command(Messages.get(48), Command.SCREEN, 23);

		prevPeriodCommand = new Command(Messages.get(66), Command.SCREEN, 24);
		nextPeriodCommand = new Command(Messages.get(67), Command.SCREEN, 25);

		confirmDeleteCommand = new Command(Messages.get(69), Command.OK, 0);
		cancelDeleteCommand = new Command(Messages.get(70), Command.CANCEL, 0);

		// Default ticker text, restored after closing a book and after an export.
		ticker = new Ticker(PROGRAM_TITLE + getAppProperty("MIDlet-Version"));
	}

	/**
	 * Starts
	 */
	public void startApp() {
		// MIDP may call startApp again after a pause; only the first call shows the book list.
		if (firstStart) {
			firstStart = false;
			showBookList();
		}
	}

	/**
	 * Pauses
	 */
	public void pauseApp() {
	}

	/**
	 * Exits
	 * @param unconditional
	 */
	public void destroyApp(boolean unconditional) {
	}
	
	/**
	 * Generates a human-readable string representation of the given
	 * date.
	 * 
	 * @param d
	 *            The date to process.
	 * @return The name of the month which contains the specified point in time,
	 *         and the year.
	 */
	private static String monthYearLabel(Date d) {
		// Worked case: a date whose Calendar month is MARCH gives message 31, a space, then the
		// four-digit year from Calendar.YEAR.
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		String monthLabel = "";

		switch (c.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			monthLabel += Messages.get(29);
			break;
		case Calendar.FEBRUARY:
			monthLabel += Messages.get(30);
			break;
		case Calendar.MARCH:
			monthLabel += Messages.get(31);
			break;
		case Calendar.APRIL:
			monthLabel += Messages.get(32);
			break;
		case Calendar.MAY:
			monthLabel += Messages.get(33);
			break;
		case Calendar.JUNE:
			monthLabel += Messages.get(34);
			break;
		case Calendar.JULY:
			monthLabel += Messages.get(35);
			break;
		case Calendar.AUGUST:
			monthLabel += Messages.get(36);
			break;
		case Calendar.SEPTEMBER:
			monthLabel += Messages.get(37);
			break;
		case Calendar.OCTOBER:
			monthLabel += Messages.get(38);
			break;
		case Calendar.NOVEMBER:
			monthLabel += Messages.get(39);
			break;
		case Calendar.DECEMBER:
			monthLabel += Messages.get(40);
			break;
		}

		return monthLabel + " " + c.get(Calendar.YEAR);
	}

	/**
	 * Shows a modal alert.
	 * 
	 * @param e
	 *            The exception to display.
	 * @param next
	 *            The screen to go to when the alert is dismissed.
	 */
	private void showException(Exception e, Displayable next) {
		// Error alert stays until dismissed and shows the exception's toString text.
		Alert alert = new Alert(Messages.get(16));
		alert.setTimeout(Alert.FOREVER);
		alert.setString(e.toString());
		alert.setTicker(ticker);

		// With no next screen, MIDP returns to the screen that was current before the alert once
		// it is dismissed.
		if (next == null) {
			display.setCurrent(alert);
		} else {
			display.setCurrent(alert, next);
		}

		e.printStackTrace();
	}

	/**
	 * Shows a message on the specified screen.
	 * 
	 * @param msg
	 *            The message to display.
	 * @param next
	 *            The screen to go to when the alert is dismissed.
	 * @param modal
	 *            True for a modal alert, false for one that automatically
	 *            dismisses after one second.
	 */
	private void showMessage(String msg, Displayable next, boolean modal) {
		Alert ok = new Alert(Messages.get(17));
		// Modal messages wait for the user; others vanish after 1000 ms and return to next.
		ok.setTimeout(modal ? Alert.FOREVER : 1000);
		ok.setString(msg);
		ok.setTicker(ticker);

		if (next == null) {
			display.setCurrent(ok);
		} else {
			display.setCurrent(ok, next);
		}
	}

	/**
	 * Shows the root screen.
	 */
	private void showBookList() {
		// Detaches the previous list from this listener and the shared ticker before a new one
		// replaces it.
		if (bookList != null) {
			bookList.setCommandListener(null);
			bookList.removeCommand(newBookCommand);
			bookList.removeCommand(deleteBookCommand);
			bookList.removeCommand(exitCommand);
			bookList.setTicker(null);
		}

		bookList = new List(Messages.get(18), List.IMPLICIT);
		// The list is refilled from storage each time, so deleted or newly created books show up.
		String[] books = BookStore.listBooks();

		for (int i = 0; i < books.length; i++) {
			bookList.append(books[i], null);
		}

		bookList.setTicker(ticker);

		bookList.setCommandListener(this);

		bookList.addCommand(newBookCommand);
		bookList.addCommand(exportCommand);
		bookList.addCommand(deleteBookCommand);

		bookList.addCommand(exitCommand);

		display.setCurrent(bookList);
	}

	/**
	 * Shows the entries of the current book.
	 * 
	 * @param focusOnDate
	 *            The date to show.
	 */
	private void showBookView(Date focusOnDate) {
		// Same teardown as the other screens: the old view stops sending commands here and drops
		// the shared ticker.
		if (bookView != null) {
			bookView.setCommandListener(null);
			bookView.removeCommand(closeBookCommand);
			bookView.removeCommand(addEntryCommand);
			bookView.removeCommand(markDoneCommand);
			bookView.removeCommand(editEntryCommand);
			bookView.removeCommand(previousDayCommand);
			bookView.removeCommand(nextDayCommand);
			bookView.removeCommand(pickDateCommand);
			bookView.removeCommand(repeatCommand);
			bookView.removeCommand(copyEntryCommand);
			bookView.removeCommand(reportCommand);
			bookView.setTicker(null);
		}

		// The new view loads currentBook's entries for focusOnDate; loading errors are collected
		// in the view rather than thrown.
		bookView = new TransactionList(currentBook, focusOnDate);
		bookView.setTicker(ticker);

		// show the user errors we discovered while loading the list
		while (!bookView.getErrors().empty()) {
			showException((Exception) bookView.getErrors().pop(), null);
		}

		bookView.setCommandListener(this);

		bookView.addCommand(closeBookCommand);
		bookView.addCommand(addEntryCommand);
		bookView.addCommand(markDoneCommand);
		bookView.addCommand(editEntryCommand);
		bookView.addCommand(previousDayCommand);
		bookView.addCommand(nextDayCommand);
		bookView.addCommand(pickDateCommand);
		bookView.addCommand(repeatCommand);
		bookView.addCommand(copyEntryCommand);
		bookView.addCommand(reportCommand);

		display.setCurrent(bookView);
		// A MidletStartThread on this MIDlet is started each time the view is rebuilt, after it
		// has been made current.
		new MidletStartThread(this).start();
	}

	/**
	 * Display an entry edit form.
	 * 
	 * @param e
	 *            The {@link Transaction} to edit, or null
	 *            to create a new one.
	 */
	private void showEntryEditor(Transaction e) {
		// Detaches the previous editor before building a replacement.
		if (entryEditor != null) {
			entryEditor.setCommandListener(null);
			entryEditor.removeCommand(okCommand);
			entryEditor.removeCommand(backCommand);
			entryEditor.setTicker(null);
		}

		// A store failure while the categories load is shown, and the form is not opened.
		try {
			// A null transaction builds a blank form bound to currentBook; otherwise the form is
			// filled from the given transaction.
			if (e == null) {
				entryEditor = new TransactionForm(currentBook);
			} else {
				entryEditor = new TransactionForm(e);
			}
		} catch (RecordStoreException err) {
			showException(err, null);
			return;
		} catch (IOException err) {
			showException(err, null);
			return;
		}

		entryEditor.setTicker(ticker);
		entryEditor.setCommandListener(this);
		entryEditor.addCommand(okCommand);
		entryEditor.addCommand(backCommand);
		display.setCurrent(entryEditor);
	}

	/**
	 * Show a selector which lets the user choose which report to print.
	 */
	private void showReportMenu() {
		if (reportMenu != null) {
			reportMenu.setCommandListener(null);
			reportMenu.removeCommand(backCommand);
			reportMenu.setTicker(null);
		}

		// Entry 0 is the bar-chart summary and entry 1 the pie-chart statistics; commandAction
		// switches on those indexes.
		reportMenu = new List(Messages.get(13), List.IMPLICIT);
		String[] reports = new String[] { Messages.get(20),
				Messages.get(21), };

		for (int i = 0; i < reports.length; i++) {
			reportMenu.append(reports[i], null);
		}

		reportMenu.setTicker(ticker);
		reportMenu.setCommandListener(this);
		reportMenu.addCommand(backCommand);

		display.setCurrent(reportMenu);
	}

    /**
     * Tests whether the device we're running on is a Blackberry.
     * 
     * @return True if we're on a blackberry, false otherwise.
     */
    public static boolean isBlackberry() {
        try {
            // Detection depends only on whether this platform class can be loaded; when it is
            // absent, ClassNotFoundException yields false.
            Class c = Class.forName("net.rim.device.api.system.DeviceInfo");
            
            if (c != null) { 
                return true;
            } else { 
                return false;
            }
        } catch(ClassNotFoundException e) {
            return false;
        }
    }

	/**
	 * This method handles user input.
	 * 
	 * @param c
	 *            The Command that was invoked.
	 * @param d
	 *            The screen upon which it was invoked.
	 */
	public void commandAction(Command c, Displayable d) {
		// Dispatch is by identity of the screen that raised the command; stale screens from
		// earlier rebuilds match no field and fall through.
		if (d == bookList) {
			if (c == List.SELECT_COMMAND) {
				// getSelectedIndex is -1 when the list is empty, so nothing is opened.
				if (bookList.getSelectedIndex() != -1) {
					try {
						// Opens the store named by the selected entry, shows today, then overlays
						// a short message that returns to the new view.
						currentBook = new BookStore(bookList
								.getString(bookList.getSelectedIndex()));
						showBookView(new Date());
						showMessage(Messages.get(24) + " "
								+ currentBook.getName() + " "
								+ Messages.get(41), bookView, false);
					} catch (RecordStoreException e) {
						showException(e, null);
					}
				}
			} else if (c == newBookCommand) {
				if (nameBox != null) {
					nameBox.setCommandListener(null);
					nameBox.removeCommand(okCommand);
					nameBox.removeCommand(backCommand);
					nameBox.setTicker(null);
				}

				// New book names are limited to 32 characters of any input type.
				nameBox = new TextBox(Messages.get(4), "", 32, TextField.ANY);
				nameBox.setTicker(ticker);
				nameBox.setCommandListener(this);
				nameBox.addCommand(okCommand);
				nameBox.addCommand(backCommand);
				display.setCurrent(nameBox);
			} else if (c == deleteBookCommand) {
				// The form is only offered when a book is selected; the confirm handler later
				// reads the same bookList selection, which stays put because the list is not
				// rebuilt in between.
				if (bookList.getSelectedIndex() != -1) {
					if (deleteForm != null) {
						deleteForm.setCommandListener(null);
						deleteForm.removeCommand(confirmDeleteCommand);
						deleteForm.removeCommand(cancelDeleteCommand);
					}

					deleteForm = new Form(Messages.get(15));
					deleteForm.append(Messages.get(68));

					deleteForm.setCommandListener(this);
					deleteForm.addCommand(confirmDeleteCommand);
					deleteForm.addCommand(cancelDeleteCommand);

					display.setCurrent(deleteForm);
				}
			} else if (c == exportCommand) {
				if (bookList.getSelectedIndex() != -1) {
					// The export form is built with the BlackBerry flag from isBlackberry().
					boolean blackberry = isBlackberry();
					if (exportForm != null) {
						exportForm.setCommandListener(null);
						exportForm.removeCommand(okCommand);
						exportForm.removeCommand(backCommand);
					}
					
					exportForm = new ConnectionForm(blackberry);
					
					exportForm.setCommandListener(this);
					exportForm.addCommand(okCommand);
					exportForm.addCommand(backCommand);
					display.setCurrent(exportForm);
				}
			}
		} else if (d == nameBox) {
			if (c == okCommand) {
				try {
					// A failing BookStore constructor leaves the name box current, with the error
					// alert shown over it.
					currentBook = new BookStore(nameBox.getString());
					showBookView(new Date());
					showMessage(Messages.get(24) + " " + currentBook.getName()
							+ " " + Messages.get(41), bookView, false);
				} catch (IllegalArgumentException e) {
					showException(e, null);
				} catch (RecordStoreException e) {
					showException(e, null);
				}
			} else if (c == backCommand) {
				showBookList();
			}
		} else if (d == bookView) {
			if (c == closeBookCommand) {
				try {
					// If close throws, currentBook and the book view stay as they were and only
					// the error is shown.
					currentBook.close();
					currentBook = null;
					showBookList();
					ticker.setString(PROGRAM_TITLE
							+ getAppProperty("MIDlet-Version"));
				} catch (RecordStoreException e) {
					showException(e, null);
				}
			} else if (c == addEntryCommand) {
				showEntryEditor(null);
			} else if (c == List.SELECT_COMMAND || c == editEntryCommand) {
				if (bookView.getSelectedTransaction() != null) {
					showEntryEditor(bookView.getSelectedTransaction());
				}
			} else if (c == nextDayCommand) {
				showBookView(bookView.nextDay());
			} else if (c == previousDayCommand) {
				showBookView(bookView.previousDay());
			} else if (c == pickDateCommand) {
				if (dateForm != null) {
					dateForm.setCommandListener(null);
					dateForm.removeCommand(okCommand);
					dateForm.removeCommand(backCommand);
				}

				dateForm = new Form(Messages.get(73));
				// Seeds the picker with the previously chosen date, or today on first use; the old
				// field is read before it is replaced.
				Date d2 = dateField == null ? new Date() : dateField.getDate();
				dateField = new DateField(null, DateField.DATE);
				dateField.setDate(d2);
				dateForm.append(dateField);
				dateForm.setCommandListener(this);
				dateForm.addCommand(okCommand);
				dateForm.addCommand(backCommand);
				display.setCurrent(dateForm);
			} else if (c == markDoneCommand) {
				try {
					// get the entry pointed to by the editor, mark done, and
					// update it
					int index = bookView.getSelectedRecordId();
					Transaction e = currentBook.getTransaction(index);
					// Marking done sets the transaction's deleted flag and writes it back under
					// the same record id.
					e.setDeleted(true);
					currentBook.updateTransaction(index, e);

					// redraw the window and tell the user what we've done
					showBookView(bookView.getDate());
					showMessage(Messages.get(44), bookView, false);
				} catch (NoSuchElementException err) {
					// nothing selected or no entries at all
				} catch (RecordStoreException err) {
					showException(err, null);
				} catch (IOException err) {
					showException(err, null);
				}
			} else if (c == reportCommand) {
				showReportMenu();
			} else if (c == repeatCommand) {
				Transaction e = bookView.getSelectedTransaction();

				// The old form is detached even when no new one is built because nothing is
				// selected.
				if (repeatForm != null) {
					repeatForm.setCommandListener(null);
					repeatForm.removeCommand(okCommand);
					repeatForm.removeCommand(backCommand);
					repeatForm.setTicker(null);
				}

				if (e != null) {
					repeatForm = new RecurrenceForm(e);
					repeatForm.setTicker(ticker);
					repeatForm.setCommandListener(this);
					repeatForm.addCommand(okCommand);
					repeatForm.addCommand(backCommand);
					display.setCurrent(repeatForm);
				}
			} else if (c == copyEntryCommand) {
				Transaction e = bookView.getSelectedTransaction();

				try {
					// The copy keeps the done flag, amount, category, note and store of the
					// selected entry but takes the current time as its date, so the view jumps to
					// today.
					e.getStore().addTransaction(
							new Transaction(e.isDeleted(), e.getAmount(), e
									.getCategoryId(), new Date().getTime(), e
									.getNote(), e.getStore()));
					showBookView(new Date());
					showMessage(Messages.get(45), bookView, false);
				} catch (Exception err) {
					showException(err, null);
				}
			}
		} else if (d == entryEditor) {
			if (c == okCommand) {
				Transaction e;

				try {
					// buildTransaction may reject the form input with IllegalArgumentException,
					// which is shown while the editor stays current.
					e = entryEditor.buildTransaction();

					Transaction original = entryEditor.getOriginal();

					if (original == null) {
						currentBook.addTransaction(e);
					} else {
						// Updates use bookView's selected record id; the editor was opened from
						// that selection and bookView is not rebuilt while the editor is up, so
						// the id still refers to the edited entry.
						currentBook.updateTransaction(bookView
								.getSelectedRecordId(), e);
					}

					// go back to the entryViewer with the focusDate set to
					// the day we just did something with, and show a
					// message
					showBookView(new Date(e.getDate()));
					showMessage(Messages.get(45), bookView, false);
				} catch (NoSuchElementException err) {
					// nothing selected or no entries at all
				} catch (IllegalArgumentException err) {
					showException(err, null);
				} catch (RecordStoreException err) {
					showException(err, null);
				} catch (IOException err) {
					showException(err, null);
				}
			} else if (c == backCommand) {
				showBookView(new Date());
			}
		} else if (d == reportMenu) {
			if (c == backCommand) {
				// Returns to the day the user was on before opening the reports.
				showBookView(bookView.getDate());
			} else if (c == List.SELECT_COMMAND) {
				switch (reportMenu.getSelectedIndex()) {
				case 0:
					if (summaryView != null) {
						summaryView.setCommandListener(null);
						summaryView.removeCommand(okCommand);

						summaryView.removeCommand(prevPeriodCommand);
						summaryView.removeCommand(nextPeriodCommand);
					}

					Date ss = new Date();
					Date ee = new Date();
					// monthRange writes the bounds of the current month into ss and ee, which then
					// become the chart's range.
					Summarizer.monthRange(new Date(), ss, ee);
					summaryView = new BarChartCanvas(currentBook, ss, ee);
					summaryView.setCommandListener(this);

					summaryView.addCommand(okCommand);

					summaryView.addCommand(prevPeriodCommand);
					summaryView.addCommand(nextPeriodCommand);
					// The caption is taken from the range start, e.g. the first of the month gives
					// that month's name and year.
					summaryView.setCaption(monthYearLabel(ss));

					display.setCurrent(summaryView);
					break;
				case 1:
					if (statsView != null) {
						statsView.setCommandListener(null);
						statsView.removeCommand(okCommand);

						statsView.removeCommand(prevPeriodCommand);
						statsView.removeCommand(nextPeriodCommand);
					}

					ss = new Date();
					ee = new Date();
					Summarizer.monthRange(new Date(), ss, ee);
					statsView = new PieChartCanvas(currentBook, ss, ee);
					statsView.setCommandListener(this);

					statsView.addCommand(okCommand);
					// Only the pie view carries the legend toggle; it starts with the legend
					// hidden, so show is offered first.
					statsView.addCommand(showLegendCommand);

					statsView.addCommand(prevPeriodCommand);
					statsView.addCommand(nextPeriodCommand);
					statsView.setCaption(monthYearLabel(ss));

					display.setCurrent(statsView);
				}
			}
		} else if (d == summaryView) {
			if (c == okCommand) {
				showBookView(bookView.getDate());
			} else if (c == prevPeriodCommand) {
				// Steps back one month from the chart's current start and writes the new bounds
				// into ss and ee before the chart and caption are updated.
				Summarizer s = new Summarizer(currentBook);
				Date p = summaryView.getStartDate();
				Date ss = new Date();
				Date ee = new Date();
				s.previousMonth(p, ss, ee);
				summaryView.setRange(ss, ee);
				summaryView.setCaption(monthYearLabel(ss));
			} else if (c == nextPeriodCommand) {
				Summarizer s = new Summarizer(currentBook);
				Date p = summaryView.getStartDate();
				Date ss = new Date();
				Date ee = new Date();
				// Mirror of the previous-period case, one month forward.
				s.nextMonth(p, ss, ee);
				summaryView.setRange(ss, ee);
				summaryView.setCaption(monthYearLabel(ss));
			}
		} else if (d == statsView) {
			if (c == okCommand) {
				showBookView(bookView.getDate());
			} else if (c == showLegendCommand) {
				// The legend toggle swaps show for hide, so exactly one of the two commands is on
				// the canvas at any time.
				statsView.toggleLegend();
				statsView.removeCommand(showLegendCommand);
				statsView.addCommand(hideLegendCommand);
			} else if (c == hideLegendCommand) {
				statsView.toggleLegend();
				statsView.removeCommand(hideLegendCommand);
				statsView.addCommand(showLegendCommand);
			} else if (c == prevPeriodCommand) {
				Summarizer s = new Summarizer(currentBook);
				Date p = statsView.getStartDate();
				Date ss = new Date();
				Date ee = new Date();

				s.previousMonth(p, ss, ee);
				statsView.setRange(ss, ee);
				statsView.setCaption(monthYearLabel(ss));
			} else if (c == nextPeriodCommand) {
				Summarizer s = new Summarizer(currentBook);
				Date p = statsView.getStartDate();
				Date ss = new Date();
				Date ee = new Date();

				// Same month stepping as the bar chart, applied to the pie chart.
				s.nextMonth(p, ss, ee);
				statsView.setRange(ss, ee);
				statsView.setCaption(monthYearLabel(ss));
			}
		} else if (d == exportForm) {
			if (c == okCommand || c == List.SELECT_COMMAND) {
				// Export runs in a RefreshThread rather than inside this handler.
				RefreshThread t = new RefreshThread(this);
				t.start();
			} else if (c == backCommand) {
				showBookList();
			}
		} else if (d == repeatForm) {
			if (c == okCommand) {
				// OK is removed first so a second press cannot start another MidletInitThread
				// while the first runs.
				repeatForm.removeCommand(okCommand);
				MidletInitThread t = new MidletInitThread(this);
				t.start();
			} else if (c == backCommand) {
				// Back discards the recurrence settings and returns to today.
				repeatForm.cancel();
				showBookView(new Date());
			}
		} else if (d == deleteForm) {
			if (c == confirmDeleteCommand) {
				try {
					String n = bookList.getString(bookList.getSelectedIndex());
					// A book consists of two record stores, its entries and its categories, both
					// named from the book name; if the first delete throws, the second is not
					// tried.
					RecordStore.deleteRecordStore("MONEYBOOK_" + n);
					RecordStore.deleteRecordStore("MONEYCATS_" + n);
					showBookList();
					showMessage(Messages.get(24) + " " + n + " "
							+ Messages.get(42), bookList, false);
				} catch (RecordStoreException e) {
					showException(e, null);
				}
			} else {
				// Keep goes back to a rebuilt book list; Delete has shown its message or error.
				showBookList();
			}
		} else if (d == dateForm) {
			if (c == okCommand) {
				// Opens the view on the picked date; back returns to today.
				showBookView(dateField.getDate());
			} else if (c == backCommand) {
				showBookView(new Date());
			}
		}

		// Checked after the screen dispatch, so exit works from any screen that carries
		// exitCommand, currently the book list.
		if (c == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		}
	}

	/**
	 * Updates the ticker at the top of the screen with the totals of the day,
	 * the week and the month.
	 */
	static void updateTicker(MoneyMIDlet m) {
		String text = "";

		try {
			// Totals come from a Summarizer over the open book, starting with today's total.
			Summarizer s = new Summarizer(m.currentBook);
			Date d = new Date();
			text += " " + Messages.get(19) + " "
					+ s.dayTotal(d);

			// the week starts on monday
			Date ss = new Date();
			Date ee = new Date();
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			long offset = 0;

			// Maps the Calendar weekday to days since Monday, e.g. Wednesday gives 2 and Sunday
			// gives 6.
			switch (c.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				offset = 6;
				break;
			case Calendar.MONDAY:
				offset = 0;
				break;
			case Calendar.TUESDAY:
				offset = 1;
				break;
			case Calendar.WEDNESDAY:
				offset = 2;
				break;
			case Calendar.THURSDAY:
				offset = 3;
				break;
			case Calendar.FRIDAY:
				offset = 4;
				break;
			case Calendar.SATURDAY:
				offset = 5;
				break;
			}

			// Worked case: on Wednesday, midnight minus 2 days of 86,400,000 ms is Monday 00:00,
			// and the end is that plus 604,800,000 ms, the next Monday 00:00; offset is long, so
			// the subtraction is done in long.
			long startTime = c.getTime().getTime() - offset * 24 * 60 * 60
					* 1000;
			long endTime = startTime + 7 * 24 * 60 * 60 * 1000;
			ss.setTime(startTime);
			ee.setTime(endTime);
			text += " | " + Messages.get(22) + " "
					+ s.totalBetween(ss.getTime(), ee.getTime());
			ss = new Date();
			ee = new Date();
			// The month total reuses monthRange for the current date, the same bounds the reports
			// start with.
			Summarizer.monthRange(d, ss, ee);
			text += " | " + Messages.get(23) + " "
					+ s.totalBetween(ss.getTime(), ee.getTime());
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// The ticker is only set when the text has changed. A store error, as when the book has
		// been closed meanwhile, leaves the ticker as it was rather than partial or empty.
		if (!(m.ticker.getString().equals(text))) {
			m.ticker.setString(text);
		}
	}

	/**
	 * @return Returns the exportForm.
	 */
	static ConnectionForm getExportForm(MoneyMIDlet m) {
		// Package access to the current export form, which is replaced each time export is chosen.
		return m.exportForm;
	}

	/**
	 * Package access to the shared OK command, so other classes can compare against or re-add the
	 * same object.
	 */
	static Command getOkCommand(MoneyMIDlet m) {
		return m.okCommand;
	}

	/**
	 * While the upload runs the ticker shows message 25; the result string or any exception is
	 * then shown modally over the book list.
	 */
	static void exportBook(MoneyMIDlet m, String connectionSuffix,
			String email) {
		m.ticker.setString(Messages.get(25));

		try {
			String title;
			// Exports the book currently selected in bookList, which is the list the export form
			// was opened from.
			title = m.bookList.getString(m.bookList.getSelectedIndex());
			String s = BookStore.uploadExport(title, connectionSuffix,
						email);
			m.showMessage(s, m.bookList, true);
		} catch (Exception err) {
			m.showException(err, m.bookList);
		}

		// The default ticker text is restored after success and failure alike.
		m.ticker.setString(PROGRAM_TITLE + m.getAppProperty("MIDlet-Version"));
	}

	/**
	 * Package entry point to rebuild the book view on a given date from outside this class.
	 */
	static void openBookAt(MoneyMIDlet m, Date date) {
			m.showBookView(date);
	}

	/**
	 * Package access to the current day view, which changes each time showBookView runs.
	 */
	static TransactionList getBookView(MoneyMIDlet m) {
		return m.bookView;
	}

	/**
	 * Shows a non-modal one-second message that returns to next.
	 */
	static void showMessageOn(MoneyMIDlet m, String msg, Displayable next) {
		m.showMessage(msg, next, false);
	}

	/**
	 * Package access to the current recurrence form, or null if none has been opened yet.
	 */
	static RecurrenceForm getRepeatForm(MoneyMIDlet m) {
		return m.repeatForm;
	}
}
