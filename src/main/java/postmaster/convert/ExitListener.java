/*
 * Ends the whole JVM with exit status 0 when activated, reporting success to the caller.
 */
package postmaster.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitListener
        implements ActionListener {
    public void actionPerformed( ActionEvent e ) {
        System.exit( 0 );
    }
}
