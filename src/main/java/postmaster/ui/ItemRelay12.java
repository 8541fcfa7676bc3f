/*
 * Forwards each item-state change, selection and deselection alike, to onTab2ItemChanged on the
 * held MainFrame.
 */
package postmaster.ui;

class ItemRelay12 implements java.awt.event.ItemListener {
    private final MainFrame target;

    ItemRelay12(MainFrame target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onTab2ItemChanged(evt);
    }
}
