/*
 * Forwards each item-state change, selection and deselection alike, to onAdvancedToggled on the
 * held AccountSettingsPanel.
 */
package postmaster.ui;

class ItemRelay3 implements java.awt.event.ItemListener {
    private final AccountSettingsPanel target;

    ItemRelay3(AccountSettingsPanel target) {
        this.target = target;
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        target.onAdvancedToggled(evt);
    }
}
