/*
 * Dismisses INIConverter's shared popup dialog by disposing it whenever the action fires.
 */
package postmaster.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DismissListener implements ActionListener {
    public void actionPerformed( ActionEvent e ) {
        INIConverter.getPopupDialog().dispose();
    }
}
