/*
 * Ends the whole JVM with exit status 1 when activated, reporting failure to the caller.
 */
package postmaster.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitErrorListener
        implements ActionListener {
    public void actionPerformed( ActionEvent e ) {
        System.exit( 1 );
    }
}
