/*
 * Forwards each item-state change, selection and deselection alike, to onFirstItemChanged on the
 * held TimesEditorPanel.
 */
package postmaster.ui;

class ItemRelay15 implements java.awt.event.ItemListener {
    private final TimesEditorPanel target;

    ItemRelay15(TimesEditorPanel target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onFirstItemChanged(evt);
    }
}
