/*
 * Forwards each action event to MessageDialog.onCancelClicked, passing the event unchanged to the
 * dialog supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onCancelClicked event handling
 */
class MessageDialogCancelHandler implements ActionListener {

    MessageDialogCancelHandler(MessageDialog adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onCancelClicked(event);
    }

    private final MessageDialog _adaptee;
}
