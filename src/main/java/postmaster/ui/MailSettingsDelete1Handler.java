/*
 * Forwards each action event to MailSettingsPanel.onDelete1, passing the event unchanged to the
 * panel supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onDelete1 action event handling
 */
class MailSettingsDelete1Handler implements ActionListener {

    MailSettingsDelete1Handler(MailSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onDelete1(event);
    }

    private final MailSettingsPanel _adaptee;
}
