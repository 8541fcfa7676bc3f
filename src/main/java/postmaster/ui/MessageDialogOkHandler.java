/*
 * Forwards each action event to MessageDialog.onOkClicked, passing the event unchanged to the
 * dialog supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onOkClicked event handling
 */
class MessageDialogOkHandler implements ActionListener {

    MessageDialogOkHandler(MessageDialog adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onOkClicked(event);
    }

    private final MessageDialog _adaptee;
}
