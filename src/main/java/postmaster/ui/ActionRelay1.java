/*
 * Forwards each action event unchanged to showMediumDialog on the AccountSettingsPanel passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay1 implements java.awt.event.ActionListener {
    private final AccountSettingsPanel target;

    ActionRelay1(AccountSettingsPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.showMediumDialog(evt);
    }
}
