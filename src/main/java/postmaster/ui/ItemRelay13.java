/*
 * Forwards each item-state change, selection and deselection alike, to onTab3ItemChanged on the
 * held MainFrame.
 */
package postmaster.ui;

class ItemRelay13 implements java.awt.event.ItemListener {
    private final MainFrame target;

    ItemRelay13(MainFrame target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onTab3ItemChanged(evt);
    }
}
