/*
 * Routes every action event to the setup frame's cancel handler, holding only the frame reference
 * given at construction.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Слушатель события [Cancel]
 */
class SecondaryActionListener implements ActionListener {

    private final SetupFrame fWindowComponent;

    SecondaryActionListener(SetupFrame f) {
        fWindowComponent = f;
    }

    public void actionPerformed(ActionEvent ev) {
        fWindowComponent.onCancelPressed(ev);
    }
}
