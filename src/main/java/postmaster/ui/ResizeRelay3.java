/*
 * Sends resize events to LoginDialog.onDialogResized; other component events hit
 * ComponentAdapter's empty defaults.
 */
package postmaster.ui;

class ResizeRelay3 extends java.awt.event.ComponentAdapter {
    private final LoginDialog target;

    ResizeRelay3(LoginDialog target) {
        this.target = target;
    }

    public void componentResized(java.awt.event.ComponentEvent evt) {
        target.onDialogResized(evt);
    }
}
