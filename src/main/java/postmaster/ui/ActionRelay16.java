/*
 * Forwards each action event unchanged to onCancelAction on the LoginDialog it was built with.
 */
package postmaster.ui;

class ActionRelay16 implements java.awt.event.ActionListener {
    private final LoginDialog target;

    ActionRelay16(LoginDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onCancelAction(evt);
    }
}
