/*
 * Forwards each action event to LoginPanel.onSave, passing the event unchanged to the panel
 * supplied when the listener was built.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named class for onSave action event handling
 */
class LoginPanelSaveHandler implements ActionListener {

    private final LoginPanel _adaptee;

    LoginPanelSaveHandler(LoginPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent evt) {
        _adaptee.onSave(evt);
    }

}
