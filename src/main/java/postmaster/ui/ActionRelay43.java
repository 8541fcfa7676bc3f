/*
 * Forwards each action event unchanged to onSave on the OptionsDialog2 it was built with.
 */
package postmaster.ui;

class ActionRelay43 implements java.awt.event.ActionListener {
    private final OptionsDialog2 target;

    ActionRelay43(OptionsDialog2 target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onSave(evt);
    }
}
