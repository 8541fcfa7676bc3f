/*
 * Forwards each action event unchanged to onOk on the TabbedDialog it was built with.
 */
package postmaster.ui;

class ActionRelay42 implements java.awt.event.ActionListener {
    private final TabbedDialog target;

    ActionRelay42(TabbedDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onOk(evt);
    }
}
