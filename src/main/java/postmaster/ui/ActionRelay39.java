/*
 * Forwards each action event unchanged to onOk on the PostmasterOptionsPanel passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay39 implements java.awt.event.ActionListener {
    private final PostmasterOptionsPanel target;

    ActionRelay39(PostmasterOptionsPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onOk(evt);
    }
}
