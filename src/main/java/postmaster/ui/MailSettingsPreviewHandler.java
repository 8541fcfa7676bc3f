/*
 * Forwards each action event to MailSettingsPanel.onPreview, passing the event unchanged to the
 * panel supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named class for onPreview event handling
 */
class MailSettingsPreviewHandler implements ActionListener {

    MailSettingsPreviewHandler(MailSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onPreview(event);
    }

    private final MailSettingsPanel _adaptee;
}
