/*
 * Forwards each item-state change, selection and deselection alike, to onTab5ItemChanged on the
 * held MainFrame.
 */
package postmaster.ui;

class ItemRelay5 implements java.awt.event.ItemListener {
    private final MainFrame target;

    ItemRelay5(MainFrame target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onTab5ItemChanged(evt);
    }
}
