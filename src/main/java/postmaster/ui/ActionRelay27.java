/*
 * Forwards each action event unchanged to onSixthAction on the ConnectionPanel it was built with.
 */
package postmaster.ui;

class ActionRelay27 implements java.awt.event.ActionListener {
    private final ConnectionPanel target;

    ActionRelay27(ConnectionPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onSixthAction(evt);
    }
}
