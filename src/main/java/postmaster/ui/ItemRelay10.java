/*
 * Forwards each item-state change, selection and deselection alike, to onTab1ItemChanged on the
 * held MainFrame.
 */
package postmaster.ui;

class ItemRelay10 implements java.awt.event.ItemListener {
    private final MainFrame target;

    ItemRelay10(MainFrame target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onTab1ItemChanged(evt);
    }
}
