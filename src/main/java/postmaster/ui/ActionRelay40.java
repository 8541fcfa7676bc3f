/*
 * Forwards each action event unchanged to onReset on the PostmasterOptionsPanel passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay40 implements java.awt.event.ActionListener {
    private final PostmasterOptionsPanel target;

    ActionRelay40(PostmasterOptionsPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onReset(evt);
    }
}
