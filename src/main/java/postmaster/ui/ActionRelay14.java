/*
 * Forwards each action event unchanged to onNextAction on the PageViewerDialog it was built with.
 */
package postmaster.ui;

class ActionRelay14 implements java.awt.event.ActionListener {
    private final PageViewerDialog target;

    ActionRelay14(PageViewerDialog target) {
        this.target = target;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        target.onNextAction(evt);
    }
}
