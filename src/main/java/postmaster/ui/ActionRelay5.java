/*
 * Forwards each action event unchanged to onOkClicked on the PreferencesDialog it was built with.
 */
package postmaster.ui;

class ActionRelay5 implements java.awt.event.ActionListener {
    private final PreferencesDialog target;

    ActionRelay5(PreferencesDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onOkClicked(evt);
    }
}
