/*
 * Forwards each action event unchanged to onApplyAction on the ProgramDialog it was built with.
 */
package postmaster.ui;

class ActionRelay9 implements java.awt.event.ActionListener {
    private final ProgramDialog target;

    ActionRelay9(ProgramDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onApplyAction(evt);
    }
}
