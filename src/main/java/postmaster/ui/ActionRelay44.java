/*
 * Forwards each action event unchanged to onCancel on the OptionsDialog2 it was built with.
 */
package postmaster.ui;

class ActionRelay44 implements java.awt.event.ActionListener {
    private final OptionsDialog2 target;

    ActionRelay44(OptionsDialog2 target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onCancel(evt);
    }
}
