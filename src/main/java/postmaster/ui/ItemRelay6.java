/*
 * Forwards each item-state change, selection and deselection alike, to onTab6ItemChanged on the
 * held MainFrame.
 */
package postmaster.ui;

class ItemRelay6 implements java.awt.event.ItemListener {
    private final MainFrame target;

    ItemRelay6(MainFrame target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onTab6ItemChanged(evt);
    }
}
