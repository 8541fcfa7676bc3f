/*
 * Forwards each action event to MailSettingsPanel.onReload, passing the event unchanged to the
 * panel supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named class for onReload event handling
 */
class MailSettingsReloadHandler implements ActionListener {

    MailSettingsReloadHandler(MailSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onReload(event);
    }

    private final MailSettingsPanel _adaptee;
}
