/*
 * Handles a dialog's window-close request by hiding and disposing that dialog, then ending the
 * whole program with status 1.
 */
package postmaster.convert;

import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * <p>Closes the dialog and exits the program</p>
 */
class DialogCloseAdapter extends WindowAdapter
{
	public void windowClosing(final WindowEvent event)
	{
		Dialog objSource = (Dialog)event.getSource();
		objSource.setVisible(false);
		objSource.dispose();
		System.exit(1);
	}
}
