/*
 * Forwards each action event to OptionsPanel.saveSelection, passing the event unchanged to the
 * panel supplied when this listener was built.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for <b>saveSelection()</b> event handling
 */
class OptionsPanelSaveSelectionHandler implements ActionListener {

    OptionsPanelSaveSelectionHandler(OptionsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.saveSelection(event);
    }

    private final OptionsPanel _adaptee;
}
