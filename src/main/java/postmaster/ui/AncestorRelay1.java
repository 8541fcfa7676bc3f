/*
 * Passes only ancestor-added events to onAncestorAdded on the held ConnectionPanel; moved and
 * removed events are dropped.
 */
package postmaster.ui;

class AncestorRelay1 implements javax.swing.event.AncestorListener {
    private final ConnectionPanel target;

    AncestorRelay1(ConnectionPanel target) {
        this.target = target;
    }

    public void ancestorAdded(javax.swing.event.AncestorEvent evt) {
        target.onAncestorAdded(evt);
    }

    /**
     * Empty bodies are kept because AncestorListener requires all three methods.
     */
    public void ancestorMoved(javax.swing.event.AncestorEvent evt) {
        // unhandled AncestorEvent
    }

    public void ancestorRemoved(javax.swing.event.AncestorEvent evt) {
        // unhandled AncestorEvent
    }
}
