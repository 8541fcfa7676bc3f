package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for OK button action event handling
 */
class MessageDialog2OkHandler implements ActionListener {

    /**
     * Constructor
     *
     * @param adaptee MessageDialog2
     */
    MessageDialog2OkHandler(MessageDialog2 adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        _adaptee.onOkClicked(e);
    }

    private final MessageDialog2 _adaptee;
}
