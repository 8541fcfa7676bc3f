/*
 * Places frames and dialogs at the center of the screen or of a parent frame. centerDialogShow and
 * centerDialog also register the dialog through MainFrame.setActiveDialog before moving it, and
 * only centerDialog leaves it hidden.
 */
package postmaster.ui;

import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class DialogPlacer {

    public static void centerFrame(JFrame frame) {

        Toolkit kit = frame.getToolkit();
        // Position is the screen midpoint minus half the frame size: on a 1920-wide screen, a
        // 400-wide frame gets its left edge at 960 - 200 = 760.
        frame.move((int) (kit.getScreenSize().getWidth() / 2.0) - (frame.getSize().width / 2), (int) (kit.getScreenSize().getHeight() / 2.0) - (frame.getSize().height / 2));
        frame.show();
        frame.toFront();

    } // centerFrame()

    public static void centerDialogShow(JDialog dialog, JFrame parent) {

        // Centers over the parent's on-screen location: a parent at x 100 and 800 wide, with a
        // 300-wide dialog, gives 100 + 400 - 150 = 350. A dialog larger than its parent starts
        // beyond the parent's edge.
        int x = parent.getLocation().x + ((parent.getSize().width / 2) - (dialog.getSize().width / 2));
        int y = parent.getLocation().y + ((parent.getSize().height / 2) - (dialog.getSize().height / 2));

        MainFrame.setActiveDialog(dialog);

        dialog.move(x, y);
        dialog.show();

    } // centerDialogShow()

    public static void centerDialog(JDialog dialog, JFrame parent) {

        int x = parent.getLocation().x + ((parent.getSize().width / 2) - (dialog.getSize().width / 2));
        int y = parent.getLocation().y + ((parent.getSize().height / 2) - (dialog.getSize().height / 2));

        MainFrame.setActiveDialog(dialog);

        dialog.move(x, y);

    } // centerDialog()

    public static void centerDialogAndShow(JDialog dialog, JFrame parent) {

        // Same placement as centerDialogShow, but the dialog is not registered as the active
        // dialog.
        dialog.move((parent.getLocation().x + ((parent.getSize().width / 2) - (dialog.getSize().width / 2))), (parent.getLocation().y + ((parent.getSize().height / 2) - (dialog.getSize().height / 2))));
        dialog.show();

    }

} // DialogPlacer class
