/*
 * Forwards each action event unchanged to onCancelClicked on the PreferencesDialog passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay6 implements java.awt.event.ActionListener {
    private final PreferencesDialog target;

    ActionRelay6(PreferencesDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onCancelClicked(evt);
    }
}
