/*
 * Forwards each action event unchanged to onCloseAction on the PageViewerDialog passed at
 * construction.
 */
package postmaster.ui;

class ActionRelay10 implements java.awt.event.ActionListener {
    private final PageViewerDialog target;

    ActionRelay10(PageViewerDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onCloseAction(evt);
    }
}
