/*
 * Forwards each item-state change, selection and deselection alike, to onLocalSelected on the held
 * AccountSettingsPanel.
 */
package postmaster.ui;

class ItemRelay2 implements java.awt.event.ItemListener {
    private final AccountSettingsPanel target;

    ItemRelay2(AccountSettingsPanel target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onLocalSelected(evt);
    }
}
