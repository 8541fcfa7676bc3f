/*
 * Forwards each action event to MailSettingsPanel.onPrevious, passing the event unchanged to the
 * panel supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onPrevious action handling
 */
class MailSettingsPreviousHandler implements ActionListener {

    MailSettingsPreviousHandler(MailSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onPrevious(event);
    }

    private final MailSettingsPanel _adaptee;
}
