/*
 * Forwards each action event unchanged to onCloseAction on the UserListDialog it was built with.
 */
package postmaster.ui;

class ActionRelay29 implements java.awt.event.ActionListener {
    private final UserListDialog target;

    ActionRelay29(UserListDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onCloseAction(evt);
    }
}
