/*
 * Forwards each action event to MailSettingsPanel.onDelete4, passing the event unchanged to the
 * panel supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onDelete4 action event handling
 */
class MailSettingsDelete4Handler implements ActionListener {

    MailSettingsDelete4Handler(MailSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onDelete4(event);
    }

    private final MailSettingsPanel _adaptee;
}
