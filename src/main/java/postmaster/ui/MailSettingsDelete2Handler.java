/*
 * Forwards each action event to MailSettingsPanel.onDelete2, passing the event unchanged to the
 * panel supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onDelete2 action event handling
 */
class MailSettingsDelete2Handler implements ActionListener {

    MailSettingsDelete2Handler(MailSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onDelete2(event);
    }

    private final MailSettingsPanel _adaptee;
}
