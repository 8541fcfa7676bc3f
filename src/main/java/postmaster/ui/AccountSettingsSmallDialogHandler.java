/*
 * Forwards each action event from its component to AccountSettingsPanel.showSmallDialog, passing
 * the event through unchanged to the panel given at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for <b>showSmallDialog()</b>
 */
class AccountSettingsSmallDialogHandler implements ActionListener {

    AccountSettingsSmallDialogHandler(AccountSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.showSmallDialog(event);
    }

    private final AccountSettingsPanel _adaptee;
}
