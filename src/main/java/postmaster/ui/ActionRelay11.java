/*
 * Like ActionRelay10, forwards each action event unchanged to onCloseAction on the
 * PageViewerDialog it holds.
 */
package postmaster.ui;

class ActionRelay11 implements java.awt.event.ActionListener {
    private final PageViewerDialog target;

    ActionRelay11(PageViewerDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onCloseAction(evt);
    }
}
