/*
 * Forwards each action event unchanged to onCancel on the TabbedDialog it was built with.
 */
package postmaster.ui;

class ActionRelay41 implements java.awt.event.ActionListener {
    private final TabbedDialog target;

    ActionRelay41(TabbedDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onCancel(evt);
    }
}
