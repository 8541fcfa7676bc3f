/*
 * Forwards each action event unchanged to onEighthAction on the ConnectionPanel it was built with.
 */
package postmaster.ui;

class ActionRelay22 implements java.awt.event.ActionListener {
    private final ConnectionPanel target;

    ActionRelay22(ConnectionPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onEighthAction(evt);
    }
}
