/*
 * Sends resize events to PageViewerDialog.onResized; other component events hit ComponentAdapter's
 * empty defaults.
 */
package postmaster.ui;

class ResizeRelay2 extends java.awt.event.ComponentAdapter {
    private final PageViewerDialog target;

    ResizeRelay2(PageViewerDialog target) {
        this.target = target;
    }

    public void componentResized(java.awt.event.ComponentEvent evt) {
        target.onResized(evt);
    }
}
