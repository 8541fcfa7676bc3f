package postmaster.ui;

import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Common part of the server option dialogs: Escape closes them while they
 * are shown, they keep the size they were given, and closing hands the
 * main frame back.
 */
abstract class FixedSizeDialog extends JDialog {

    KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    EscapeKeyDialogCloser keyFilter = new EscapeKeyDialogCloser(this);

    private int fixedWidth;
    private int fixedHeight;

    FixedSizeDialog(JFrame frame) {
        super(frame);
    }

    FixedSizeDialog(JFrame frame, String title, boolean modal) {
        super(frame, title, modal);
    }

    public void show() {
        focusManager.addKeyEventPostProcessor(keyFilter);
        super.show();
    }

    public void hide() {
        focusManager.removeKeyEventPostProcessor(keyFilter);
        super.hide();
    }

    /**
     * Gives the dialog its size and keeps it from being resized.
     */
    void fixSize(int width, int height) {
        fixedWidth = width;
        fixedHeight = height;
        this.setSize(width, height);
        this.setResizable(false);
    }

    void close() {
        hide();
        MainFrame.clearActiveDialog();
        dispose();
    }

    void onResized(ComponentEvent e) {
        this.setSize(fixedWidth, fixedHeight);
    }

    // Stands for the decode call of the neighbouring panels; the text stays as given.
    static String decode(String s) {
        return s;
    }
}
