/*
 * Forwards each item-state change, selection and deselection alike, to onTab8ItemChanged on the
 * held MainFrame.
 */
package postmaster.ui;

class ItemRelay8 implements java.awt.event.ItemListener {
    private final MainFrame target;

    ItemRelay8(MainFrame target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onTab8ItemChanged(evt);
    }
}
