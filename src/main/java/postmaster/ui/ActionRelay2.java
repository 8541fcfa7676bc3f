/*
 * Forwards each action event unchanged to showLargeDialog on the AccountSettingsPanel passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay2 implements java.awt.event.ActionListener {
    private final AccountSettingsPanel target;

    ActionRelay2(AccountSettingsPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.showLargeDialog(evt);
    }
}
