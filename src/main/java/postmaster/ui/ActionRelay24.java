/*
 * Forwards each action event unchanged to onThirdAction on the ConnectionPanel it was built with.
 */
package postmaster.ui;

class ActionRelay24 implements java.awt.event.ActionListener {
    private final ConnectionPanel target;

    ActionRelay24(ConnectionPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onThirdAction(evt);
    }
}
