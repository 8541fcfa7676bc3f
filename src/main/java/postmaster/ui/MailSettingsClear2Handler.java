/*
 * Forwards each action event to MailSettingsPanel.onClear2, passing the event unchanged to the
 * panel supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onClear2 action handling
 */
class MailSettingsClear2Handler implements ActionListener {

    MailSettingsClear2Handler(MailSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onClear2(event);
    }

    private final MailSettingsPanel _adaptee;
}
