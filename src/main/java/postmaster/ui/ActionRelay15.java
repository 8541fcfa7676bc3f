/*
 * Forwards each action event unchanged to onLastAction on the PageViewerDialog it was built with.
 */
package postmaster.ui;

class ActionRelay15 implements java.awt.event.ActionListener {
    private final PageViewerDialog target;

    ActionRelay15(PageViewerDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onLastAction(evt);
    }
}
