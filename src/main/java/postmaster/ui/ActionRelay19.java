/*
 * Forwards each action event unchanged to onConfirm on the PreferencesPanel it was built with.
 */
package postmaster.ui;

class ActionRelay19 implements java.awt.event.ActionListener {
    private final PreferencesPanel target;

    ActionRelay19(PreferencesPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onConfirm(evt);
    }
}
