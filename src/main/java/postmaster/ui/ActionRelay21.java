/*
 * Forwards each action event unchanged to onFirstAction on the ConnectionPanel it was built with.
 */
package postmaster.ui;

class ActionRelay21 implements java.awt.event.ActionListener {
    private final ConnectionPanel target;

    ActionRelay21(ConnectionPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onFirstAction(evt);
    }
}
