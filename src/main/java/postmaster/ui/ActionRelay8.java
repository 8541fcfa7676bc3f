/*
 * Forwards each action event unchanged to onCancelAction on the ProgramDialog it was built with.
 */
package postmaster.ui;

class ActionRelay8 implements java.awt.event.ActionListener {
    private final ProgramDialog target;

    ActionRelay8(ProgramDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onCancelAction(evt);
    }
}
