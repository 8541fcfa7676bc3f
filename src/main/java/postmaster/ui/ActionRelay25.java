/*
 * Forwards each action event unchanged to onFourthAction on the ConnectionPanel it was built with.
 */
package postmaster.ui;

class ActionRelay25 implements java.awt.event.ActionListener {
    private final ConnectionPanel target;

    ActionRelay25(ConnectionPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onFourthAction(evt);
    }
}
