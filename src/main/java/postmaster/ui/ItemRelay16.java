/*
 * Forwards each item-state change, selection and deselection alike, to onSecondItemChanged on the
 * held TimesEditorPanel.
 */
package postmaster.ui;

class ItemRelay16 implements java.awt.event.ItemListener {
    private final TimesEditorPanel target;

    ItemRelay16(TimesEditorPanel target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onSecondItemChanged(evt);
    }
}
