/*
 * Forwards each action event to MailSettingsPanel.onClear4, passing the event unchanged to the
 * panel supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onClear4 action event handling
 */
class MailSettingsClear4Handler implements ActionListener {

    MailSettingsClear4Handler(MailSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onClear4(event);
    }

    private final MailSettingsPanel _adaptee;
}
