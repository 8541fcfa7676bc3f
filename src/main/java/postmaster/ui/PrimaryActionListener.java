/*
 * Forwards each action event it receives to the setup frame's OK handler, passing the event
 * through unchanged.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Слушатель события [Ok]
 */
class PrimaryActionListener implements ActionListener {

    private final SetupFrame fComponent;

    PrimaryActionListener(SetupFrame frame) {
        fComponent = frame;
    }

    public void actionPerformed(ActionEvent e) {
        fComponent.onOkPressed(e);
    }
}
