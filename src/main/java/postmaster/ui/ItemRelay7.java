/*
 * Forwards each item-state change, selection and deselection alike, to onTab7ItemChanged on the
 * held MainFrame.
 */
package postmaster.ui;

class ItemRelay7 implements java.awt.event.ItemListener {
    private final MainFrame target;

    ItemRelay7(MainFrame target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onTab7ItemChanged(evt);
    }
}
