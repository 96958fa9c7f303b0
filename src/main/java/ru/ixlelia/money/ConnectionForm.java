/*
 * Builds a form that asks for an email address and, only when connections are enabled, offers an
 * exclusive three-way choice whose selected index is mapped to a connection-string suffix. Labels
 * come from numeric Messages lookups.
 */
package ru.ixlelia.money;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ConnectionForm extends Form {
    private ChoiceGroup connectionType;
    private TextField emailField;
    private final boolean connectionEnabled;

    public ConnectionForm(boolean connectionEnabled) {
        super(Messages.getString(71));
        this.connectionEnabled = connectionEnabled;
        // Starts empty, accepts at most 256 characters and uses the email-address input
        // constraint.
        emailField = new TextField(Messages.getString(72), null, 256, TextField.EMAILADDR);
        append(emailField);
        if (connectionEnabled) {
            connectionType = new ChoiceGroup(Messages.getString(62), Choice.EXCLUSIVE);
            connectionType.append(Messages.getString(63), null);
            // Append order fixes indices 0, 1 and 2, which getConnectionSuffix switches on;
            // reordering these lines changes which suffix each label yields.
            connectionType.append(Messages.getString(65), null);
            connectionType.append(Messages.getString(64), null);
            append(connectionType);
        }
    }

    public final String getConnectionSuffix() {
        if (connectionEnabled) {
            // The enabled check comes first because connectionType is created only when
            // connections are enabled.
            switch (connectionType.getSelectedIndex()) {
                case 0:
                    return ";deviceside=true";
                case 1:
                    return ";deviceside=false";
                case 2:
                    return ";interface=wifi";
            }
            // Reached for any selected index outside 0 to 2.
            return null;
        } else {
            // Callers get null whenever connections are disabled.
            return null;
        }
    }

    public final String getEmail() {
        return emailField.getString();
    }
}
