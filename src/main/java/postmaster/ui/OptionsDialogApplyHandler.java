/*
 * Forwards each action event to OptionsDialog.onApplyClicked, passing the event unchanged to the
 * dialog supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onApplyClicked event handling
 */
class OptionsDialogApplyHandler implements ActionListener {

    OptionsDialogApplyHandler(OptionsDialog adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onApplyClicked(event);
    }

    private final OptionsDialog _adaptee;
}
