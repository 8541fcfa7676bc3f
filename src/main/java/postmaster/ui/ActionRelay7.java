/*
 * Forwards each action event unchanged to onOkAction on the ProgramDialog it was built with.
 */
package postmaster.ui;

class ActionRelay7 implements java.awt.event.ActionListener {
    private final ProgramDialog target;

    ActionRelay7(ProgramDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onOkAction(evt);
    }
}
