/*
 * Forwards each action event to MailSettingsPanel.onSave, passing the event unchanged to the panel
 * supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onSave action event handling
 */
class MailSettingsSaveHandler implements ActionListener {

    MailSettingsSaveHandler(MailSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onSave(event);
    }

    private final MailSettingsPanel _adaptee;
}
