/*
 * Forwards each action event to MailSettingsPanel.onReset, passing the event unchanged to the
 * panel supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onReset action event handling
 */
class MailSettingsResetHandler implements ActionListener {

    MailSettingsResetHandler(MailSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onReset(event);
    }

    private final MailSettingsPanel _adaptee;
}
