/*
 * Forwards each action event to OptionsPanel.openDetailDialog, passing the event unchanged to the
 * panel supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for <b>openDetailDialog()</b>
 */
class OptionsPanelDetailHandler implements ActionListener {

    OptionsPanelDetailHandler(OptionsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.openDetailDialog(event);
    }

    private final OptionsPanel _adaptee;
}
