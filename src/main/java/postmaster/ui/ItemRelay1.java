/*
 * Forwards each item-state change, selection and deselection alike, to onRemoteSelected on the
 * held AccountSettingsPanel.
 */
package postmaster.ui;

class ItemRelay1 implements java.awt.event.ItemListener {
    private final AccountSettingsPanel target;

    ItemRelay1(AccountSettingsPanel target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onRemoteSelected(evt);
    }
}
