/*
 * Forwards each item-state change, selection and deselection alike, to onWrapToggled on the held
 * PageViewerDialog.
 */
package postmaster.ui;

class ItemRelay4 implements java.awt.event.ItemListener {
    private final PageViewerDialog target;

    ItemRelay4(PageViewerDialog target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onWrapToggled(evt);
    }
}
