/*
 * Forwards each action event to MailSettingsPanel.onDelete3, passing the event unchanged to the
 * panel supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onDelete3 action event handling
 */
class MailSettingsDelete3Handler implements ActionListener {

    MailSettingsDelete3Handler(MailSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onDelete3(event);
    }

    private final MailSettingsPanel _adaptee;
}
