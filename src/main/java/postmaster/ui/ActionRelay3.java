/*
 * Forwards each action event unchanged to onOkClicked on the AccountSettingsPanel passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay3 implements java.awt.event.ActionListener {
    private final AccountSettingsPanel target;

    ActionRelay3(AccountSettingsPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onOkClicked(evt);
    }
}
