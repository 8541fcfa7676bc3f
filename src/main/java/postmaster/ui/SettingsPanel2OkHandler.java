package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onOk action event handling
 */
class SettingsPanel2OkHandler implements ActionListener {

    SettingsPanel2OkHandler(SettingsPanel2 adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onOk(event);
    }

    private final SettingsPanel2 _adaptee;
}
