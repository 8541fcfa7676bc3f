/*
 * Closes INIConverter's shared popup dialog and frees its window resources when the button is
 * pressed.
 */
package postmaster.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener
        implements ActionListener {
    public void actionPerformed( ActionEvent e ) {
        INIConverter.getPopupDialog().dispose();
    }
}
