/*
 * Forwards each item-state change, selection and deselection alike, to onTab4ItemChanged on the
 * held MainFrame.
 */
package postmaster.ui;

class ItemRelay14 implements java.awt.event.ItemListener {
    private final MainFrame target;

    ItemRelay14(MainFrame target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onTab4ItemChanged(evt);
    }
}
