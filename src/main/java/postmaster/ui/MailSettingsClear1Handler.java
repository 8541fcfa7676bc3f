/*
 * Forwards each action event to MailSettingsPanel.onClear1, passing the event unchanged to the
 * panel supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onClear1 action handling
 */
class MailSettingsClear1Handler implements ActionListener {

    MailSettingsClear1Handler(MailSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onClear1(event);
    }

    private final MailSettingsPanel _adaptee;
}
