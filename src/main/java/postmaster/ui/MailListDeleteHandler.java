/*
 * Forwards each action event to MailListDialog.deleteSelected, passing the event unchanged to the
 * dialog supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for deleting selected mails
 */
class MailListDeleteHandler implements ActionListener {

    MailListDeleteHandler(MailListDialog adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.deleteSelected(event);
    }

    private final MailListDialog _adaptee;
}
