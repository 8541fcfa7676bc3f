/*
 * Forwards each action event to MailSettingsPanel.onClear3, passing the event unchanged to the
 * panel supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onClear3 action event handling
 */
class MailSettingsClear3Handler implements ActionListener {

    MailSettingsClear3Handler(MailSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onClear3(event);
    }

    private final MailSettingsPanel _adaptee;
}
