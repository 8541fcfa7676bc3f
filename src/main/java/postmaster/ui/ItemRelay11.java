/*
 * Forwards each item-state change, selection and deselection alike, to onTab10ItemChanged on the
 * held MainFrame.
 */
package postmaster.ui;

class ItemRelay11 implements java.awt.event.ItemListener {
    private final MainFrame target;

    ItemRelay11(MainFrame target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onTab10ItemChanged(evt);
    }
}
