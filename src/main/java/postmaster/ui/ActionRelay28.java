/*
 * Forwards each action event unchanged to onSeventhAction on the ConnectionPanel passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay28 implements java.awt.event.ActionListener {
    private final ConnectionPanel target;

    ActionRelay28(ConnectionPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onSeventhAction(evt);
    }
}
