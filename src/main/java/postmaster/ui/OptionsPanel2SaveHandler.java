/*
 * Forwards each action event to OptionsPanel2.onSave, passing the event unchanged to the panel
 * supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for onSave event handling
 */
class OptionsPanel2SaveHandler implements ActionListener {

    OptionsPanel2SaveHandler(OptionsPanel2 adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onSave(event);
    }

    private final OptionsPanel2 _adaptee;
}
