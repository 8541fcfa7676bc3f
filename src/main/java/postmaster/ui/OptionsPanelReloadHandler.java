/*
 * Forwards each action event to OptionsPanel.onReload, passing the event unchanged to the panel
 * supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Named internal class for <b>onReload()</b> event handling
 */
class OptionsPanelReloadHandler implements ActionListener {

    OptionsPanelReloadHandler(OptionsPanel adaptee) {
        _adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent event) {
        _adaptee.onReload(event);
    }

    private final OptionsPanel _adaptee;
}
