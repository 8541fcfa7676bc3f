package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for OK button action event handling
 */
class MessageDialog3OkHandler implements ActionListener {

    /**
     * Constructor
     *
     * @param adaptee MessageDialog3
     */
    MessageDialog3OkHandler(MessageDialog3 adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        _adaptee.onOkClicked(e);
    }

    private final MessageDialog3 _adaptee;
}
