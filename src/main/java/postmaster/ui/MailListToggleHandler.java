package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for toggling the selection of list entries
 */
class MailListToggleHandler implements ActionListener {

    MailListToggleHandler(MailListDialog adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onToggleSelection(event);
    }

    private final MailListDialog _adaptee;
}
