/*
 * Forwards each action event to MailListDialog.archiveSelected, passing the event unchanged to the
 * dialog supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for archiving selected mails
 */
class MailListArchiveHandler implements ActionListener {

    MailListArchiveHandler(MailListDialog adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.archiveSelected(event);
    }

    private final MailListDialog _adaptee;
}
