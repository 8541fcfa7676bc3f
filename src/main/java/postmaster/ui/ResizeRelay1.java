/*
 * Sends resize events to ProgramDialog.onResized; other component events hit ComponentAdapter's
 * empty defaults.
 */
package postmaster.ui;

class ResizeRelay1 extends java.awt.event.ComponentAdapter {
    private final ProgramDialog target;

    ResizeRelay1(ProgramDialog target) {
        this.target = target;
    }

    public void componentResized(java.awt.event.ComponentEvent evt) {
        target.onResized(evt);
    }
}
