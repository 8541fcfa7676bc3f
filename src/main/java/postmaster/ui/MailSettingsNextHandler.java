/*
 * Forwards each action event to MailSettingsPanel.onNext, passing the event unchanged to the panel
 * supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onNext action event handling
 */
class MailSettingsNextHandler implements ActionListener {

    MailSettingsNextHandler(MailSettingsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onNext(event);
    }

    private final MailSettingsPanel _adaptee;
}
