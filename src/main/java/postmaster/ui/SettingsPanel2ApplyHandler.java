/*
 * Forwards each action event to SettingsPanel2.onApply, passing the event unchanged to the panel
 * supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onApply action event handling
 */
class SettingsPanel2ApplyHandler implements ActionListener {

    SettingsPanel2ApplyHandler(SettingsPanel2 adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onApply(event);
    }

    private final SettingsPanel2 _adaptee;
}
