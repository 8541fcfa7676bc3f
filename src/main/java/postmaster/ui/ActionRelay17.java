/*
 * Forwards each action event unchanged to onActionPerformed on the LoginDialog it was built with.
 */
package postmaster.ui;

class ActionRelay17 implements java.awt.event.ActionListener {
    private final LoginDialog target;

    ActionRelay17(LoginDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onActionPerformed(evt);
    }
}
