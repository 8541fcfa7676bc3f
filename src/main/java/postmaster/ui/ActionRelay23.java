/*
 * Forwards each action event unchanged to onSecondAction on the ConnectionPanel it was built with.
 */
package postmaster.ui;

class ActionRelay23 implements java.awt.event.ActionListener {
    private final ConnectionPanel target;

    ActionRelay23(ConnectionPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onSecondAction(evt);
    }
}
