package postmaster.ui;

import java.awt.KeyEventPostProcessor;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;

/**
 * Closes a dialog when the escape key is keyed.  Sample usage:
 * <pre>
 * KeyboardFocusManager m =
 *     KeyboardFocusManager.getCurrentKeyboardFocusManager();
 * EscapeKeyDialogCloser closer = new EscapeKeyDialogCloser(dialog);
 * m.addKeyEventPostProcessor(closer);
 * </pre>
 */
public class EscapeKeyDialogCloser implements KeyEventPostProcessor {
    /**
     * Public and replaceable through setDialog; must be non-null before Escape arrives.
     */
    public JDialog dialog;

    public EscapeKeyDialogCloser(JDialog target) {
        setDialog(target);
    }

    @Override
    public boolean postProcessKeyEvent(KeyEvent e) {
        // Checks only the key code, so both press and release of Escape match.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            dialog.hide();
            dialog.dispose();
        }
        // Returning false lets further post-processors see the event
        return false;
    }

    /**
     * Retargets the closer; later Escape events close the new dialog instead.
     */
    public void setDialog(JDialog dialog) {
        this.dialog = dialog;
    }
}
