/*
 * Gathers the fields of one transaction, either blank for a new one or filled from an existing
 * one, and turns the entered values into a new Transaction. Both constructors call buildFields
 * before setting any field, because it creates the items and fills the category list from the
 * store. buildTransaction then reads the items back and parses the amount text by hand. When a
 * payee is typed, it first adds that payee as a category.
 */
package ru.ixlelia.money;

import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

public final class TransactionForm extends Form {
    
    private BookStore store;
    private Transaction original;
    
    private DateField dateField;
    private TextField amountField;
    private TextField noteField;
    private ChoiceGroup categoryGroup;
    private TextField payeeField;
    
    /**
     * Creates a new instance of TransactionForm for a new transaction
     *
     * @param store the store, in which the transaction shall be placed
     */
    public TransactionForm(BookStore store) throws RecordStoreException, IOException {
        super(Messages.getString(9));
        this.store = store;
        // A null original marks a new transaction; buildTransaction then sets the deleted flag to
        // false.
        original = null;
        
        buildFields();
        
        dateField.setDate(new Date());
    }
    
    /**
     * Creates a new instance of TransactionForm for editing
     *
     * @param t the transaction to edit
     */
    public TransactionForm(Transaction t) throws RecordStoreException, IOException {
        super(Messages.getString(28));
        this.store = t.getStore();
        this.original = t;
        
        buildFields();
        
        dateField.setDate(new Date(t.getDate()));
        amountField.setString(t.getAmount().toString());
        noteField.setString(t.getNote());
        // This selects by category id because buildFields puts a placeholder at index 0 and
        // category i at index i.
        categoryGroup.setSelectedIndex(t.getCategoryId(), true);
    }
    
    private void buildFields() throws RecordStoreException, IOException {
        dateField = new DateField(Messages.getString(27),
                DateField.DATE_TIME);
        // DECIMAL input is used only when microedition.profiles mentions 2.0, 2.1 or 3.0.
        // Otherwise any text is allowed, and buildTransaction refuses what it cannot parse.
        amountField = new TextField(Messages.getString(1) +
                " (" + "y.e." + ")", null, 32,
                (System.getProperty("microedition.profiles") != null && System.getProperty("microedition.profiles").indexOf("2.0") >= 0 ||
                System.getProperty("microedition.profiles") != null &&
                System.getProperty("microedition.profiles").indexOf("2.1") >= 0 ||
                System.getProperty("microedition.profiles") != null &&
                System.getProperty("microedition.profiles").indexOf("3.0") >= 0) ?
            TextField.DECIMAL : TextField.ANY);
        noteField = new TextField(Messages.getString(2), null,
                128, TextField.ANY);
        categoryGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
        payeeField = new TextField(Messages.getString(3), null,
                32, TextField.ANY);
        
        append(dateField);
        append(amountField);
        append(noteField);
        append(payeeField);
        
        append(categoryGroup);
        
        // Index 0 stands for no category (id 0); the loop fills ids 1 to getCategoryCount in
        // order, so index equals id.
        categoryGroup.append("<" +
                Messages.getString(26) + ">", null);
        for (int i = 1; i <= store.getCategoryCount(); i++) {
            categoryGroup.append(store.getCategory(i).getName(), null);
        }
    }
    
    /**
     * Returns the transaction created by this form.
     *
     * @return the transaction
     */
    public final Transaction buildTransaction() throws RecordStoreException {
        int catId = 0;
        
        // A typed payee wins over the list: it is stored as a new category with an empty note, and
        // its returned id is used.
        if (payeeField.getString() != null && payeeField.getString().length() > 0) {
            NamedNote person = new NamedNote(payeeField.getString(), null);
            catId = store.addCategory(person);
        } else {
            if (categoryGroup.getSelectedIndex() >= 0)
                catId = categoryGroup.getSelectedIndex();
        }
        
        boolean positive = true;
        int dollars = 0;
        int cents = 0;
        if (amountField.getString() != null) {
            String amount = amountField.getString().trim();
            
            // A leading minus stays in the text. It makes the parsed dollars negative, which
            // Math.abs undoes, so only positive carries the sign.
            if (amount.startsWith("-"))
                positive = false;
            else if (amount.startsWith("+")) {
                amount = amount.substring(1);
            }
            
            int separator = amount.indexOf(".");
            int comma = amount.indexOf(",");
            
            // A dot takes precedence over a comma; with neither, the whole text is dollars.
            if (separator == -1) separator = comma;
            if (separator == -1)
                separator = amount.length();
            
            String centsString = "0";
            String dollarsString = amount.substring(0, separator);
            // Zeros pad the text so two digits follow the separator, and later digits are dropped:
            // "1.5" gives cents 50, "1." gives 00, "12.345" gives 34.
            if (separator < amount.length()) {
                while (separator + 3 > amount.length()) amount += "0";
                centsString = amount.substring(separator + 1, separator + 3);
            }
            
            // No digits before the separator, as in ".5" or "-,5", count as 0. Any other text that
            // fails to parse, such as "abc" or "1,234.50", is refused and nothing is saved.
            if (dollarsString.length() == 0 || dollarsString.equals("-")) dollarsString += "0";
            try {
                dollars = Integer.parseInt(dollarsString);
                cents = Integer.parseInt(centsString);
            } catch (Exception e) {
                throw new IllegalArgumentException("Error parsing " + dollarsString + "." + centsString);
            }
            
            // A minus after the separator, as in "1.-5", parses to -5 and is turned into 5.
            if (cents < 0) cents = -cents;
            while (cents > 99) cents = cents / 10;
        }
        
        // Worked through: "-3,07" gives negative, dollars "-3" and cents "07", hence Money(false,
        // 3, 7), that is -3.07.
        return new Transaction(original == null ? false : original.isDeleted(),
                new Money(positive, Math.abs(dollars), (byte)Math.abs(cents)),
                catId, dateField.getDate().getTime(), noteField.getString(),
                store);
    }
    
    /**
     * Gets the original transaction object.
     *
     * @return the original transaction
     */
    public final Transaction getOriginal() {
        // Null for a form made for a new transaction.
        return original;
    }

}
