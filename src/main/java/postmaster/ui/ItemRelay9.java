/*
 * Forwards each item-state change, selection and deselection alike, to onTab9ItemChanged on the
 * held MainFrame.
 */
package postmaster.ui;

class ItemRelay9 implements java.awt.event.ItemListener {
    private final MainFrame target;

    ItemRelay9(MainFrame target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onTab9ItemChanged(evt);
    }
}
