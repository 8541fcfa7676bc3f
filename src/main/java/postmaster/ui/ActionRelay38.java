/*
 * Forwards each action event unchanged to onOptions on the PostmasterOptionsPanel passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay38 implements java.awt.event.ActionListener {
    private final PostmasterOptionsPanel target;

    ActionRelay38(PostmasterOptionsPanel target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onOptions(evt);
    }
}
