/*
 * Forwards each action event unchanged to onReloadClicked on the AccountSettingsPanel passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay4 implements java.awt.event.ActionListener {
    private final AccountSettingsPanel target;

    ActionRelay4(AccountSettingsPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onReloadClicked(evt);
    }
}
