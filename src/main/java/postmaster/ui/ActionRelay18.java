/*
 * Forwards each action event unchanged to onLoginAction on the LoginDialog it was built with.
 */
package postmaster.ui;

class ActionRelay18 implements java.awt.event.ActionListener {
    private final LoginDialog target;

    ActionRelay18(LoginDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onLoginAction(evt);
    }
}
