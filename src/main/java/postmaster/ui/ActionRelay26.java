/*
 * Forwards each action event unchanged to onFifthAction on the ConnectionPanel it was built with.
 */
package postmaster.ui;

class ActionRelay26 implements java.awt.event.ActionListener {
    private final ConnectionPanel target;

    ActionRelay26(ConnectionPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onFifthAction(evt);
    }
}
